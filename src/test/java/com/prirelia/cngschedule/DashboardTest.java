/*
 * Runs dashboard2 under Robolectric against a local ScheduleServer that reads a temporary data
 * file, and checks the province dialog, the rate and status texts, the day rows, the menu, and how
 * the screen behaves when a fetch fails. Each test gets a fresh file and a server on a free port
 * from startServer. Tests stop the server early when they need a fetch to fail. Helpers from Start
 * launch the activity, click dialog rows, wait for replies and read rows.
 */
package com.prirelia.cngschedule;

import static com.prirelia.cngschedule.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schedule.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File data;
	HttpServer server;
	String url;
	/**
	 * Sindh's dates include today, and the tests expect its status to be Open. Punjab lists only
	 * past dates, and the tests expect Close.
	 */
	String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
	/**
	 * Expected text of today's row: the English weekday, a space, then the date, matching how
	 * row() joins the two views (for example "Monday 2020-01-06").
	 */
	String todayRow = new SimpleDateFormat("EEEE yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());

	@Before
	public void startServer() throws Exception {
		data = folder.newFile();
		// Each line reads province, rate, then open dates.
		write("Sindh 68.50 2020-01-06 " + today + "\nPunjab 72.10 2020-01-07\n");
		// Port 0 lets the system choose a free port, and the real port is read back for url.
		server = ScheduleServer.start(0, data.getPath());
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/test.php";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Overwrites the whole file. The server rereads it on each request, so an edit shows on the
	 * next reload.
	 */
	void write(String text) throws Exception {
		Files.writeString(data.toPath(), text);
	}

	/**
	 * Row count is checked before the texts, so both missing rows and extra rows fail. Rows are
	 * compared in order.
	 */
	void assertScreen(dashboard2 app, String rate, String status, String... rows) {
		assertEquals(rate, app.txtRate.getText().toString());
		assertEquals(status, app.txtViewStatus.getText().toString());
		assertEquals(rows.length, app.ls.getCount());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], row(app, i));
	}

	@Test
	public void firstStartAsksForProvinceOnce() {
		dashboard2 app = launch(url);
		assertEquals("Select Provinces", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(3, dialogList().getCount());
		assertEquals("KPK", dialogList().getItemAtPosition(2));
		// Before any pick, the rate reads 0.0/Kg, the status reads Close and there are no rows.
		assertScreen(app, "0.0/Kg", "Close");
		assertEquals("", app.reloadDate.getText().toString());
		// Neither recreating this activity nor launching a new one shows the dialog again, even
		// though no province was picked.
		app.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialogList());
		// Clears the last dialog, so dialogList() can only see one opened by the new launch.
		ShadowDialog.reset();
		launch(url);
		assertNull(dialogList());
	}

	@Test
	public void pickFetchesAndNextStartShowsItWithoutFetch() throws Exception {
		dashboard2 app = launch(url);
		pick(0);
		assertTrue(app.progress.isShowing());
		await(app);
		assertEquals("  Sindh", app.getActionBar().getTitle());
		assertScreen(app, "68.50/Kg", "Open", "Monday 2020-01-06", todayRow);
		assertTrue(app.ls.getHeight() > 0);
		assertTrue(app.reloadDate.getText().toString().startsWith("Last Updated: "));
		// With the server down, the second launch cannot fetch. The equal "Last Updated" text and
		// the hidden spinner show that its screen comes from stored data.
		server.stop(0);
		dashboard2 next = launch(url);
		assertEquals("  Sindh", next.getActionBar().getTitle());
		assertScreen(next, "68.50/Kg", "Open", "Monday 2020-01-06", todayRow);
		assertEquals(app.reloadDate.getText().toString(), next.reloadDate.getText().toString());
		assertFalse(next.progress.isShowing());
		// Turning the screen while a fetch waits closes its spinner; the late reply is still taken
		try (ServerSocket silent = new ServerSocket(0)) {
			// A socket that never answers keeps the reload waiting. The try block closes it at its
			// end, and the waiting fetch then fails.
			next.sharedpreferences.edit().putString("ServerUrl", "http://127.0.0.1:" + silent.getLocalPort()).commit();
			shadowOf(next).clickMenuItem(R.id.action_reload);
			next.recreate();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(next.progress.isShowing());
		}
		// Waits up to about 5 s for a toast to appear.
		await(() -> ShadowToast.getTextOfLatestToast() == null);
		assertEquals("Data failed, Check your internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reloadShowsEditedFileAndFailureKeepsScreen() throws Exception {
		dashboard2 app = launch(url);
		pick(1);
		await(app);
		assertScreen(app, "72.10/Kg", "Close", "Tuesday 2020-01-07");
		// Punjab gets a new rate and two past dates, so it is still expected as Close with two
		// rows.
		write("Punjab 74.00 2020-01-08 2020-01-09\n");
		shadowOf(app).clickMenuItem(R.id.action_reload);
		await(app);
		assertScreen(app, "74.00/Kg", "Close", "Wednesday 2020-01-08", "Thursday 2020-01-09");
		server.stop(0);
		shadowOf(app).clickMenuItem(R.id.action_reload);
		// The reply to a failed fetch hides the spinner and leaves the last good screen in place.
		await(app);
		assertEquals("Data failed, Check your internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(app.progress.isShowing());
		assertScreen(app, "74.00/Kg", "Close", "Wednesday 2020-01-08", "Thursday 2020-01-09");
	}

	@Test
	public void menuReloadsOrReopensTheDialog() {
		dashboard2 app = launch(url);
		Menu menu = new RoboMenu(app);
		assertTrue(app.onCreateOptionsMenu(menu));
		assertEquals("Reload", menu.findItem(R.id.action_reload).getTitle());
		assertEquals("Select Province", menu.findItem(R.id.action_dialog).getTitle());
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
		// Dismissing the first-start dialog makes dialogList() return null until action_dialog
		// opens a new one.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(app).clickMenuItem(R.id.action_reload);
		// With no province picked, reload only shows this toast and starts no fetch.
		assertEquals("Select Province", ShadowToast.getTextOfLatestToast());
		assertFalse(app.progress.isShowing());
		shadowOf(app).clickMenuItem(R.id.action_dialog);
		assertEquals(3, dialogList().getCount());
	}
}
