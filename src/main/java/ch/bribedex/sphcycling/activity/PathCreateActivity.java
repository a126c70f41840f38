package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.fragment.StaticMapFragment;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class PathCreateActivity extends SherlockFragmentActivity {

	private static final String TAG = "SPH." + PathCreateActivity.class.getSimpleName();
	private Activity activity;
	private FragmentManager fm;
	private StaticMapFragment fragment;
	private Bundle fragmentBundle;
	private Button btnSummary, btnSave;
	private EditText txtPathName;
	private CheckBox cbSharePath;
	private ImageButton btnHelpSharePath;
	private int measureUnits = 0;
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private long sessionId;
	private Session session;
	private String pathName = "";
	private boolean isPathPublic;
	/**
	 * Lets the anonymous runnables below reach this activity as a Context.
	 */
	final Context contextHere = this;
	boolean resultCreatePath = false;
	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path_create);
		System.gc();
		activity = this;
		fm = getSupportFragmentManager();
		// retrieve the resources
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		// retrieve the measure units from the preferences
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		// initialize buttons
		btnSummary = (Button) activity.findViewById(R.id.aPathCreator_btnSummary);
		btnHelpSharePath = (ImageButton) activity.findViewById(R.id.aPathCreator_btnHelpSharePath);
		btnSave = (Button) activity.findViewById(R.id.aPathCreator_btnSaving);
		txtPathName = (EditText) activity.findViewById(R.id.aPathCreator_txtName);
		cbSharePath = (CheckBox) activity.findViewById(R.id.aPathCreator_cbShare);
		// enable back navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// check google play services availability
		int gms = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (gms == ConnectionResult.SERVICE_MISSING || gms == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || gms == ConnectionResult.SERVICE_DISABLED) {
			GooglePlayServicesUtil.getErrorDialog(gms, this, 0).show();
		}
		
		//obtain the extra bundle, if it exists
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			sessionId = bundle.getLong("ID");
			// restore the path name and privacy passed by the caller, if any
			if (!bundle.getString("PathName").isEmpty()) {
				pathName = bundle.getString("PathName");
				txtPathName.setText(pathName);
				// Privacy is restored only together with a non-empty path name.
				isPathPublic = bundle.getBoolean("PathPrivacy");
				cbSharePath.setChecked(isPathPublic);
			}
			session = tdTrainerProviderUtils.getSession(sessionId);
		}

		FragmentManager fm = getSupportFragmentManager();
		fragment = (StaticMapFragment) fm.findFragmentById(R.id.aPathCreator_pager);
		fragmentBundle = new Bundle();
		fragmentBundle.putString("index", "MapDetail");

		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			fragment = (StaticMapFragment) StaticMapFragment.instantiate(activity, StaticMapFragment.class.getName(), fragmentBundle);
			ft.add(R.id.aPathCreator_pager, fragment);
			ft.commit();
		} else {
			fragment = (StaticMapFragment) StaticMapFragment.instantiate(activity, StaticMapFragment.class.getName(), fragmentBundle);
			fm.beginTransaction().replace(R.id.aPathCreator_pager, fragment).commit();
		}
		// inform the fragment that is used in this activity
		fragment.inGps = true;
		// Must run before the pending check below, since it is what fills pendingPoints. It reads
		// sessionId, which stays 0 when the intent has no extras.
		chartDataLoader();
		// check if there are some pending data
		if (!pendingPoints.isEmpty())
			fragment.passArrayPoints(pendingPoints);

		// load the summary activity
		btnSummary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View V) {
				Intent intent = new Intent(activity, ReportActivity.class);
				intent.putExtra("WHERE", "SUMMARY");
				intent.putExtra("ID", sessionId);
				intent.putExtra("SourceActivity", "PathCreate");
				// pass the current path name and path privacy along
				intent.putExtra("PathName", txtPathName.getText().toString());
				intent.putExtra("PathPrivacy", cbSharePath.isChecked());
				activity.startActivity(intent);
				// The name and privacy travel with the intent because this activity finishes and
				// is rebuilt from extras when it is opened again.
				activity.finish();
			}
		});

		btnHelpSharePath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View V) {
				showHelpDialog();
			}
		});

		// save button
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View V) {
				// if empty, use default name
				if (txtPathName.getText().toString().isEmpty()) {
					// An empty name becomes the default label plus the session's start date.
					// startReal is multiplied by 1000L, as a long, to get milliseconds.
					pathName = getString(R.string.path_name_default) + " " + StringUtils.formatDateDMY(session.getStartReal() * 1000L);
				} else {
					pathName = txtPathName.getText().toString();
				}
				// check if the path name has already been used
				boolean isAlreadyUsed = tdTrainerProviderUtils.checkPathNameForDuplicates(pathName);
				// alert the duplicated entry
				if (isAlreadyUsed) {
					// A duplicate name only shows a toast; nothing is saved, and the user can edit
					// the name and try again.
					Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
				} else {
					// Privacy is read from the checkbox only at save time.
					isPathPublic = cbSharePath.isChecked();
					// create the path
					savePath();
				}

			}
		});// end save button
	}// end onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}// end onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backActivity();
			break;
		default:
			break;
		}
		// Returns false even after handling home.
		return false;
	}// end onOptionsItemSelected

	@Override
	public void onBackPressed() {
		backActivity();
	}

	private void backActivity() {
		// Back always opens the list on its add-path page rather than returning to the previous
		// screen.
		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "AddPath");
		activity.startActivity(intent);
		activity.finish();
	}// end backActivity

	//retrieve the data 
	private void chartDataLoader() {
		boolean firstTime = true;
		double startSessionTime;
		// setup the cursor
		final long first = tdTrainerProviderUtils.getFirstSessionSampleId(sessionId);
		final long last = tdTrainerProviderUtils.getLastSessionSampleId(sessionId);

		// Open a cursor on first/last. Might want to reduce from last but let's
		// keep the code simple.
		final Cursor cursor;

		double time_now;
		// Stays NaN until the first sample is read.
		double prevTimestamp = Double.NaN;
		// read the start of the session
		startSessionTime = tdTrainerProviderUtils.getSession(sessionId).getStartReal();
		// open a cursor on the DB
		cursor = tdTrainerProviderUtils.getSessionSampleCursor(sessionId, first, (int) (last - first), false);

		// iterate
		while (cursor != null && cursor.moveToNext()) {

			// read the relative timestamp
			time_now = (double) cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_relative"));

			// The first sample has no earlier point to interpolate from, so it only seeds
			// prevTimestamp and the list.
			if (firstTime) {
				prevTimestamp = time_now;
				firstTime = false;
				double[] data = new double[3];
				//read latitude and longitude
				data[0] = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
				data[1] = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
				// read the altitude
				data[2] = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude"));
				// convert to feet
				double altitude = data[2];
				if (measureUnits != 0) {
					// A nonzero unit setting converts altitude from metres to feet (1 m is about
					// 3.2808 ft); 0 keeps metres.
					altitude *= 3.28083989376;
				}
				//set the altitude
				data[2] = altitude;
				//add the point to the array of points
				pendingPoints.add(data);
			} else {
				// When more than 5 time units pass since the last kept sample, evenly spaced
				// synthetic points are added before this real one. There are gap/3 - 1 of them: a
				// gap of 12 gives 3 points, each advancing one third of the latitude and longitude
				// difference.
				double[] data = new double[3];
				double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
				// fill gaps longer than 5 time units with interpolated points
				if (time_now - prevTimestamp > 5) {
					//calculate how many points generate
					double numLocationFittizie = ((time_now - prevTimestamp) / 3) - 1;
					//difference between this point and the last one
					double latDifference = (latitude - pendingPoints.get(pendingPoints.size() - 1)[0]) / numLocationFittizie;
					//latitude of the last point
					double latFittizia = pendingPoints.get(pendingPoints.size() - 1)[0];
					//difference between this point and the last one
					double lngDifference = (longitude - pendingPoints.get(pendingPoints.size() - 1)[1]) / numLocationFittizie;
					//longitude of the last point
					double lngFittizia = pendingPoints.get(pendingPoints.size() - 1)[1];
					//iterate the creation of points generated 
					for (int i = 1; i <= numLocationFittizie; i++) {
						// Steps add up from the last real point, so the final synthetic point
						// lands on this sample's coordinates.
						latFittizia += latDifference;
						lngFittizia += lngDifference;
						// Each synthetic point copies the last point in the list, so it keeps that
						// point's already converted altitude; only latitude and longitude are
						// replaced.
						double[] dataTemp = Arrays.copyOf(pendingPoints.get(pendingPoints.size() - 1), pendingPoints.get(pendingPoints.size() - 1).length);
						//set latitude and loingitude
						dataTemp[0] = latFittizia;
						dataTemp[1] = lngFittizia;
						//add the point to the array
						pendingPoints.add(dataTemp);
					}
				}
				//set latitude and longitude
				data[0] = latitude;
				data[1] = longitude;
				// read the altitude
				data[2] = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude"));
				// convert to feet
				double altitude = data[2];
				if (measureUnits != 0) {
					altitude *= 3.28083989376;
				}
				//set the altitude
				data[2] = altitude;
				//add the point to the points array
				pendingPoints.add(data);
				//keep trace of the time on the last point added
				prevTimestamp = time_now;
			}
		}
		// close the cursor
		if (cursor != null) {
			cursor.close();
		}
	}// end charDataLoader

	//try to create a path with some data obtained by the session
	private void savePath() {
		// Path creation runs off the UI thread so the progress dialog can be drawn while it works.
		Thread threadCreatePath = new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable(){
					public void run(){
						progress = ProgressDialog.show(contextHere, getString(R.string.path_creation_dialog_title), 
								  getString(R.string.path_creation_dialog_body), true,false);
					}
				});
				Log.e(TAG,"Generating a path from session: "+sessionId);
				// This runs on the worker thread. The result goes into a field that the UI
				// runnable below reads. That runnable is queued after the one showing the dialog,
				// so progress is set by the time it is dismissed.
				resultCreatePath = SystemUtils.createPathFromSession(activity, session, pathName, isPathPublic);
				runOnUiThread(new Runnable(){
					public void run(){
						progress.dismiss();
						if(resultCreatePath==false){
							Toast.makeText(contextHere, R.string.path_creation_failed, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(activity, R.string.toast_path_created, Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(activity, MultiListActivity.class);
							intent.putExtra("DestinationActivity", "Paths");
							activity.startActivity(intent);
							activity.finish();
						}
					}
				});
				
			}
		});
		threadCreatePath.start();
	}



	private void showHelpDialog() {
		Fragment prev = fm.findFragmentByTag("helper_dialog");
		// Skips opening a second help dialog while one with this tag is already shown.
		if (prev == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);
			HelperDialog myHelperDialog = new HelperDialog();
			// help topic about sharing a path
			myHelperDialog.passData(activity, 19);
			myHelperDialog.show(ft, "helper_dialog");

		}
	}

}
