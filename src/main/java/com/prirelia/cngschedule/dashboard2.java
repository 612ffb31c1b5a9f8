/*
 * Shows the gas supply schedule, rate and open or closed status for one chosen province, with
 * banner and interstitial ads. On start it redraws the screen from values saved in private
 * preferences, and on first launch it opens the province picker. Choosing a province or pressing
 * reload starts connectFromServer, which posts a request on a background thread and parses the
 * JSON reply. The result goes as a Bundle to the main-thread handler, which updates the views,
 * saves the data back to preferences and closes the progress dialog.
 */
package com.prirelia.cngschedule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class dashboard2 extends ActionBarActivity {
	ListView ls;
	ImageView cngStatusImage;

	Calendar c;
	SimpleDateFormat df;

	InterstitialAd mInterstitialAd;

	String ProvinceName;
	SharedPreferences sharedpreferences;

	TextView reloadDate, txtViewStatus, txtRate;

	ProgressDialog progress;
	AlertDialog alert;
	/**
	 * Province choices; the picker's click position indexes this array, and the chosen name is
	 * also the key looked up in the server's JSON.
	 */
	final String[] names = { "Sindh", "Punjab", "KPK" };
	String[] days;
	String[] date;

	/**
	 * True when any schedule date equals today's date; this drives the Open or Close label and
	 * lock icon.
	 */
	boolean checkTodayDate;

	/**
	 * Matches the date half of each server entry, so today formatted with it can be compared as a
	 * plain string.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard2);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3F51B5")));

		// ADS Banner
		AdView mAdView = findViewById(R.id.adView); // Ad Banner
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		mInterstitialAd = new InterstitialAd(this); // Ad Interstitial
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// A new interstitial is loaded here and again after each close, so one is usually ready
		// when a fetch starts.
		requestNewInterstitial();
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});

		// Progress dialog
		progress = new ProgressDialog(this);

		// initialize view objects
		txtViewStatus = findViewById(R.id.txtStatus);
		cngStatusImage = findViewById(R.id.cngStatusImage);
		reloadDate = findViewById(R.id.reloadDate);
		txtRate = findViewById(R.id.txtRate);
		ls = findViewById(R.id.listView);

		// Get data from preferences
		sharedpreferences = getPreferences(MODE_PRIVATE);
		// The flag is cleared before the picker opens, so the dialog appears once even if the user
		// dismisses it without choosing.
		boolean firstTime = sharedpreferences.getBoolean("firstTime", true);
		if (firstTime) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putBoolean("firstTime", false);
			editor.commit();
			customDialogBox();
		}
		// An empty name means no province was chosen yet; connectFromServer then refuses to fetch.
		ProvinceName = sharedpreferences.getString("ProvinceName", "");
		getSupportActionBar().setTitle("  " + ProvinceName);
		txtRate.setText(sharedpreferences.getString("CNGRate", "0.0") + "/Kg");
		String updateTime = sharedpreferences.getString("UpdatedTime", "");
		if (!updateTime.equals(""))
			reloadDate.setText("Last Updated: " + updateTime);
		checkTodayDate = sharedpreferences.getBoolean("CheckStatus", false);
		if (checkTodayDate) {
			txtViewStatus.setText("Open");
			cngStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.lock_open_white));
		} else {
			txtViewStatus.setText("Close");
			cngStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.lock_close_white));
		}

		int Length = 0;
		// Saved rows are read only if Day0 exists; otherwise Length stays 0 and itemsUpdate shows
		// an empty list.
		if (!sharedpreferences.getString("Day0", "").equals("")) {
			Length = sharedpreferences.getInt("ArrayLength", 0);
			days = new String[Length];
			date = new String[Length];
			for (int i = 0; i < Length; i++) {
				days[i] = sharedpreferences.getString("Day" + i, "");
				date[i] = sharedpreferences.getString("Date" + i, "");
			}
		} else {
			days = new String[] { "" };
			date = new String[] { "" };
		}

		itemsUpdate(Length, days, date);

		// Receive data from thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Reset before the scan so a true value from an earlier fetch cannot outlive a
				// schedule that no longer contains today.
				checkTodayDate = false;
				Bundle bundle = message.getData();
				// Only the failure path puts this key, so a data bundle falls back to true.
				boolean checkSuccess = bundle.getBoolean("CheckSuccess", true);
				if (!checkSuccess) {
					progress.dismiss();
					Toast.makeText(getApplicationContext(), "Data failed, Check your internet connection",
							Toast.LENGTH_SHORT).show();
				} else {
					String cngRates = bundle.getString("Rate");
					txtRate.setText(cngRates + "/Kg");
					// The bundle holds Rate plus one DayN entry per row, so Rate and seven days
					// give 8 keys and Length 7.
					int Length = bundle.size() - 1;
					days = new String[Length];
					date = new String[Length];
					for (int i = 0; i < Length; i++) {
						String getJSONData = bundle.getString("Day" + i);
						// Each entry is split on commas: part 0 is the day label and part 1 the
						// yyyy-MM-dd date.
						days[i] = getJSONData.split(",")[0];
						date[i] = getJSONData.split(",")[1];

						try {
							Calendar currentDate = Calendar.getInstance();
							if (date[i].equals(sdf.format(currentDate.getTime())))
								checkTodayDate = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (checkTodayDate) {
						txtViewStatus.setText("Open");
						cngStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.lock_open_white));
					} else {
						txtViewStatus.setText("Close");
						cngStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.lock_close_white));
					}

					itemsUpdate(Length, days, date);

					// Time Update
					String updateTime = UpdateTime();
					reloadDate.setText("Last Updated: " + updateTime);

					// Save Data in Shared Preferences
					SharedPreferences.Editor editor = sharedpreferences.edit();
					// ArrayLength bounds the next read in onCreate, so DayN keys left over from a
					// longer earlier schedule are never shown.
					editor.putInt("ArrayLength", days.length);
					editor.putString("UpdatedTime", updateTime);
					editor.putString("CNGRate", cngRates);
					editor.putBoolean("CheckStatus", checkTodayDate);
					for (int i = 0; i < days.length; i++) {
						editor.putString("Day" + i, days[i]);
						editor.putString("Date" + i, date[i]);
					}
					editor.commit();
					progress.dismiss();
				}

			}
		};
	}

	/**
	 * Builds a fresh request for each load, because a shown interstitial cannot be shown again.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	// Update Items In ListView
	private void itemsUpdate(int Length, String[] days, String[] date) {
		// Length, not the array size, bounds the loop, and both arrays must hold at least Length
		// items; a zero length or null array gives an empty adapter that clears the list.
		ArrayList<ScheduleList> list = new ArrayList<ScheduleList>();
		if (Length != 0) {
			if (days != null && date != null) {
				for (int i = 0; i < Length; i++) {
					list.add(new ScheduleList(days[i], date[i]));
				}
			}
		}
		CustomArrayAdapter aa = new CustomArrayAdapter(dashboard2.this, R.layout.datarows, list);
		ls.setAdapter(aa);
	}

	// Time update
	private String UpdateTime() {
		c = Calendar.getInstance();
		// Day/month/two-digit year with 24-hour time followed by the AM/PM marker; this text is
		// both shown and saved as UpdatedTime.
		df = new SimpleDateFormat("dd/MM/yy HH:mm aaa");
		return df.format(c.getTime());
	}

	// Custom Dialog box for province selection
	private void customDialogBox() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		View convertView = getLayoutInflater().inflate(R.layout.dialog, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle("Select Provinces");
		ListView lv = convertView.findViewById(R.id.listView1);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		lv.setAdapter(adapter);
		alert = alertDialog.create();
		alert.show();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saved before fetching so reloads and later launches use this province even if
				// the fetch fails.
				ProvinceName = names[position];

				// Save Province name in sharedpreferences
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("ProvinceName", ProvinceName);
				editor.commit();

				getSupportActionBar().setTitle("  " + ProvinceName);

				// The fetch starts whether or not the ad is ready; the progress dialog and the ad
				// can be on screen together.
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
					connectFromServer(ProvinceName);
				} else {
					connectFromServer(ProvinceName);
				}

				alert.dismiss();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dashboard2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_settings:
			break;
		case R.id.action_dialog:
			customDialogBox();
			break;
		case R.id.action_reload:
			// Reload uses the province already saved; if none was chosen, connectFromServer only
			// shows a prompt.
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
				connectFromServer(ProvinceName);
			} else {
				connectFromServer(ProvinceName);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// Close the dialogs with the screen; a reply that comes later still saves its data
	@Override
	protected void onDestroy() {
		// The progress dialog always exists after onCreate, but alert is null until the picker has
		// been opened.
		progress.dismiss();
		if (alert != null)
			alert.dismiss();
		super.onDestroy();
	}

	// Handler callback
	Handler handler;

	public void connectFromServer(final String name) {
		if (name.equals("")) {
			Toast.makeText(getApplicationContext(), "Select Province", Toast.LENGTH_SHORT).show();
		} else {
			progress.setMessage("Wait while loading...");
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setIndeterminate(true);
			progress.show();

			// Network work runs off the main thread; its only link back to the screen is a message
			// to handler.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						HttpClient httpClient = new DefaultHttpClient();
						// The server address can be overridden by the ServerUrl preference; the
						// literal is only the fallback.
						HttpPost httpPost = new HttpPost(sharedpreferences.getString("ServerUrl", "http://schedule.example/test.php"));
						httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

						JSONObject param = new JSONObject();
						// The request body is the same for every province; the reply is narrowed
						// to one province by name below.
						param.put("days", "0");
						param.put("date", "1");
						httpPost.setEntity(new StringEntity(param.toString(), "utf-8"));
						HttpResponse response = httpClient.execute(httpPost);
						String result = EntityUtils.toString(response.getEntity());
						Bundle bundle = new Bundle();
						JSONObject jsonResult = new JSONObject(result);
						// Get CNG Rates
						JSONObject getProvinceRates = jsonResult.getJSONObject("Rates");
						// Rates maps province names to rate strings; a missing name throws and
						// becomes the failure message.
						String getCNGRates = getProvinceRates.getString(name);
						bundle.putString("Rate", getCNGRates);

						// Get Province Schedule
						JSONObject getProvinceSchedule = jsonResult.getJSONObject("ProvinceSchedule");
						JSONObject getData = getProvinceSchedule.getJSONObject(name);
						// The province's schedule object is keyed "0", "1" and so on; a gap in
						// those keys makes getString throw, so the whole fetch fails. The backward
						// order has no effect, since a Bundle is keyed.
						for (int i = getData.length() - 1; i >= 0; i--) {
							bundle.putString("Day" + i, getData.getString(String.valueOf(i)));
						}
						Message msg = new Message();
						msg.setData(bundle);
						handler.sendMessage(msg);
					} catch (Exception ex) {
						ex.printStackTrace();
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putBoolean("CheckSuccess", false);
						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			};
			t.start();
		}
	}
}
