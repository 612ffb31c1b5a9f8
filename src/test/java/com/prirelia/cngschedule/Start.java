/*
 * Holds the helpers that DashboardTest imports statically. Its run test launches the app against
 * the -Dserver URL and prints the screen. When -Dpick names a province, it also selects it, waits
 * for the reply and prints again.
 */
package com.prirelia.cngschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Starts the app in its host here, Robolectric, and prints its screen:
// mvn test -Dtest=Start -Dserver=http://127.0.0.1:8080/test.php [-Dpick=Sindh]
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		// When -Dserver is absent, launch leaves any stored ServerUrl as it is.
		dashboard2 app = launch(System.getProperty("server"));
		print(app);
		String pick = System.getProperty("pick");
		if (pick != null) {
			// The province name becomes its index in app.names, and that position is clicked in
			// the open dialog.
			pick(Arrays.asList(app.names).indexOf(pick));
			await(app);
			print(app);
		}
	}

	static dashboard2 launch(String serverUrl) {
		if (serverUrl != null)
			RuntimeEnvironment.getApplication().getSharedPreferences("dashboard2", Context.MODE_PRIVATE).edit()
					.putString("ServerUrl", serverUrl).commit();
		// The URL is stored before the activity is built, so it is already in place when setup
		// runs the activity's create and resume steps.
		return Robolectric.buildActivity(dashboard2.class).setup().get();
	}

	static ListView dialogList() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Gives null both when there is no dialog and when the latest one was dismissed, which
		// tests check with assertNull.
		return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.listView1) : null;
	}

	static void pick(int position) {
		shadowOf(dialogList()).performItemClick(position);
	}

	// The fetch answers from its own thread through the main looper
	static void await(dashboard2 app) throws InterruptedException {
		await(() -> app.progress.isShowing());
	}

	/**
	 * Loops at most 500 times, sleeping 10 ms and then running main-looper tasks. It stops without
	 * failing after about 5 s, and the caller's asserts decide.
	 */
	static void await(BooleanSupplier waiting) throws InterruptedException {
		for (int i = 0; i < 500 && waiting.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String row(dashboard2 app, int position) {
		// Builds a fresh row view from the adapter, with no view to recycle, instead of reading
		// on-screen children, so rows that were never laid out can still be read.
		android.view.View row = app.ls.getAdapter().getView(position, null, app.ls);
		return ((TextView) row.findViewById(R.id.txtDay)).getText() + " " + ((TextView) row.findViewById(R.id.txtDate)).getText();
	}

	static void print(dashboard2 app) {
		System.out.println("Title: " + app.getActionBar().getTitle());
		System.out.println(app.txtRate.getText() + " | " + app.txtViewStatus.getText() + " | " + app.reloadDate.getText());
		for (int i = 0; i < app.ls.getCount(); i++)
			System.out.println("  " + row(app, i));
		ListView dialog = dialogList();
		// The dialog is checked on every round, so nothing prints when no dialog is showing.
		for (int i = 0; dialog != null && i < dialog.getCount(); i++)
			System.out.println("Select Provinces: " + dialog.getItemAtPosition(i));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
