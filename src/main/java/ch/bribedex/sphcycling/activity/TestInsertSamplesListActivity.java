/*
 * Lets the user enter the measured values for each step of a stored test and choose when the test
 * started. onCreate first inserts one empty sample per step if the test has none, then fills the
 * header fields and lists the samples through TestSampleCursorAdapter. Tapping a row opens the
 * Conconi dialog (heart rate only) or the Mader dialog (lactic acid and heart rate), chosen by the
 * test mode; both write back through updateTestSample. The date and time pickers keep the shared
 * dateTest array current. The save button and the back navigation both turn dateTest into start
 * and stop timestamps on the test, then open the test history list.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * SimpleDateFormat is built below with fixed patterns and no Locale, so the lint warning for that
 * is silenced for the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class TestInsertSamplesListActivity extends SherlockFragmentActivity {
	/**
	 * getView reads only indices 2 to 5 of this array by position (index, heart rate, lactic acid,
	 * value), so reordering it changes which column fills which view.
	 */
	private static final String[] TestSamplesUiBindFrom = new String[] { "_id", "sample_interval", "sample_index", "heart_rate", "lactic_acid", "sample_value" };
	/**
	 * getView uses these by position: 0 step number, 1 lactic acid, 2 heart rate, 3 sample value
	 * text, 4 the speed or power icon.
	 */
	private static final int[] TestSamplesUiBindTo = new int[] { R.id.rTestSample_txtSampleNumber, R.id.rTestSample_txtAcidLactic, R.id.rTestSample_txtHeartRate, R.id.rTestSample_txtSampleValue, R.id.rTestSample_imgSampleValue };

	private TimePickerDialog.OnTimeSetListener timeListener;
	private DatePickerDialog.OnDateSetListener dateListener;
	private Activity activity;
	private Test test;
	private ListView listView;
	/**
	 * Sample IDs in the same "_id" order as the list cursor, so a list position maps straight to
	 * the sample ID that a tap edits.
	 */
	private List<Long> testSamplesId;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private Long testId;
	/**
	 * Unit preference read in onCreate and used by the adapter to format speed values.
	 */
	private int measureUnits = 0;
	/**
	 * Picker working values; calendarMonth is 0-based while a date picker is being opened, and
	 * 1-based after a date is picked.
	 */
	private int calendarDay, calendarMonth, calendarYear, calendarHour, calendarMinute;
	// year, month (1-12), day, hour, minute of the test start
	private int[] dateTest = new int[5];
	private ListAdapter mAdapter;
	/**
	 * Test type: onCreate treats 2 as power and any other value as speed for the header, while the
	 * adapter shows speed only for 1.
	 */
	private int testType;
	private EditText txtInsertDate, txtInsertStartTime, txtStopTime;
	private Button btnSave;
	private TextView txtTestModel, txtOffset, txtIncrementValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_insert_samples_list);
		activity = this;
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry this extra; getExtras() returning null would fail here.
		testId = bundle.getLong("ch.bribedex.sphcycling.extra.testId");
		// Inserts one empty sample per planned step, when the test has none yet, before the list
		// cursor and ID list are read below, so both include the new rows.
		if (tdTrainerProviderUtils.getAllTestSamplesIDs(testId, "_id").isEmpty()) {
			createEmptySamples();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		txtInsertDate = (EditText) findViewById(R.id.aTestInsertSamples_txtDate);
		txtTestModel = (TextView) findViewById(R.id.aTestInsertSamples_txtTestModel);
		txtInsertStartTime = (EditText) findViewById(R.id.aTestInsertSamples_txtStartTime);
		txtStopTime = (EditText) findViewById(R.id.aTestInsertSamples_txtStopTime);
		txtOffset = (TextView) findViewById(R.id.aTestInsertSamples_txtOffset);
		txtIncrementValue = (TextView) findViewById(R.id.aTestInsertSamples_txtIncrement);
		btnSave = (Button) findViewById(R.id.aTestInsertSamples_btnSave);

		// Not focusable, so a tap reaches the click listeners that open the pickers instead of
		// bringing up the keyboard.
		txtInsertDate.setFocusable(false);
		txtInsertStartTime.setFocusable(false);
		test = tdTrainerProviderUtils.getTest(testId);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	
		txtInsertStartTime.setText(sdf.format(SystemUtils.getCurrentTimeMillis()));
		// Reads the hour and minute back from the "HH:mm" text, e.g. "09:45" gives 9 and 45.
		dateTest[3] = Integer.parseInt(txtInsertStartTime.getText().toString().substring(0, 2));
		dateTest[4] = Integer.parseInt(txtInsertStartTime.getText().toString().substring(3, 5));
		// Start as seconds after midnight; 09:45 gives 9*3600 + 45*60 = 35100. Adding count ×
		// duration (e.g. 10 × 180 = 1800) gives the stop time, from which only the first five
		// characters are shown.
		int startTime = dateTest[3] * 60 * 60 + dateTest[4] * 60;
		String stime = StringUtils.formatCronoTime(startTime + (test.getSamplesCount() * test.getSamplesDuration()));		
		txtStopTime.setText(stime.substring(0, 5));
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		txtInsertDate.setText(sdfDate.format(SystemUtils.getCurrentTimeMillis()));
		// Fixed positions in "dd/MM/yyyy": year at characters 6-10, month (1-12) at 3-5, day at
		// 0-2.
		dateTest[0] = Integer.parseInt(txtInsertDate.getText().toString().substring(6, 10));
		dateTest[1] = Integer.parseInt(txtInsertDate.getText().toString().substring(3, 5));
		dateTest[2] = Integer.parseInt(txtInsertDate.getText().toString().substring(0, 2));

		// Mode 1 is labelled Conconi and any other mode Mader; the same test decides which dialog
		// a row tap opens.
		txtTestModel.setText(test.getTestMode() == 1 ? R.string.test_list_method_conconi : R.string.test_list_method_mader);
		testType = test.getTestType();
		if (testType == 2) {// POWER
			txtOffset.setText(StringUtils.formatPower(activity, test.getSamplesOffset(), true));
			txtIncrementValue.setText(StringUtils.formatPower(activity, test.getSamplesIncrement(), true));
		} else {
			// Reads the same preference as the field, for the header speed formatting.
			int measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
			txtOffset.setText(StringUtils.formatSpeed(activity, test.getSamplesOffset(), measureUnits, true));
			txtIncrementValue.setText(StringUtils.formatSpeed(activity, test.getSamplesIncrement(), measureUnits, true));
		}
		listView = (ListView) activity.findViewById(R.id.aTestInsertSamples_List);
		String selection = "test_id_fk=?";
		String[] selectionArgs = { Long.toString(testId) };
		// The adapter takes over this cursor; onDestroy releases it through changeCursor(null).
		Cursor cursor = tdTrainerProviderUtils.getTestSampleCursor(selection, selectionArgs, "_id");
		mAdapter = new TestSampleCursorAdapter(activity, R.layout.row_test_sample, cursor, TestSamplesUiBindFrom, TestSamplesUiBindTo);
		listView.setAdapter(mAdapter);

		// Read after the samples exist and in the same "_id" order as the cursor, so it lines up
		// with list positions.
		testSamplesId = tdTrainerProviderUtils.getAllTestSamplesIDs(testId, "_id");

		listView.setFocusable(true);
		listView.requestFocus();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ViewContainer, View view, int position, long posId) {
				// Removes any dialog still under the "dialog" tag and puts the transaction on the
				// back stack, so one sample dialog is shown at a time and Back closes it.
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Loads the tapped sample so that its stored values prefill the dialog.
				TestSample testsample = tdTrainerProviderUtils.getTestSample(testSamplesId.get(position));
				if (test.getTestMode() == 1) {
					TestConconiSampleValuesDialog conconiDialog = new TestConconiSampleValuesDialog();
					// passData runs right after show; show only commits the transaction, so the
					// dialog is built later and already sees these values.
					conconiDialog.show(ft, "dialog");
					conconiDialog.passData((TestInsertSamplesListActivity) activity, testSamplesId.get(position), testsample.getHeartrate());
				} else {
					TestMaderSampleValuesDialog maderDialog = new TestMaderSampleValuesDialog();
					maderDialog.show(ft, "dialog");
					maderDialog.passData((TestInsertSamplesListActivity) activity, testSamplesId.get(position), testsample.getLacticAcid(), testsample.getHeartrate());
				}
			}
		});

		// A picked time replaces the start text, recomputes the stop text the same way onCreate
		// does, and stores hour and minute in dateTest for saving.
		timeListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calendarHour = hourOfDay;
				calendarMinute = minute;
		
				// Every picked time, 00:00 included, replaces the start and stop times.
				if(calendarHour >= 0 && calendarMinute >= 0){
					String sHour, sMinute;				
					// Zero-pads to two digits so the text keeps the "HH:mm" layout that the click
					// listener splits on.
					if (calendarHour < 10) {
						sHour = "0" + String.valueOf(calendarHour);
					} else {
						sHour = String.valueOf(calendarHour);
					}
				
					if (calendarMinute < 10) {
						sMinute = "0" + String.valueOf(calendarMinute);
					} else {
						sMinute = String.valueOf(calendarMinute);
					}
				
					txtInsertStartTime.setText(sHour + ":" + sMinute);
					
					int numSamples = test.getSamplesCount();
					int samplesDuration = test.getSamplesDuration();
					int startTime = calendarHour * 60 * 60 + calendarMinute * 60;
					String stime = StringUtils.formatCronoTime(startTime + (numSamples * samplesDuration));
					dateTest[3] = calendarHour;
					dateTest[4] = calendarMinute;
					txtStopTime.setText(stime.substring(0, 5));
				}
			}
		};

		txtInsertStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Seeds the picker from the shown "HH:mm" text; the 12 or 24 hour display follows
				// the system setting.
				String[] splitTime = txtInsertStartTime.getText().toString().split(":");
				calendarHour = Integer.parseInt(splitTime[0]);
				calendarMinute = Integer.parseInt(splitTime[1]);
				new TimePickerDialog(activity, timeListener, calendarHour, calendarMinute, DateFormat.is24HourFormat(activity)).show();
			}
		});

		// DatePicker months are 0-based, so the picked month is increased by one before formatting
		// and storing.
		dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				calendarYear = year;
				calendarMonth = monthOfYear + 1;
				calendarDay = dayOfMonth;
				String sMonth, sDay;
				if (calendarMonth < 10) {
					sMonth = "0" + String.valueOf(calendarMonth);
				} else {
					sMonth = String.valueOf(calendarMonth);
				}
				if (calendarDay < 10) {
					sDay = "0" + String.valueOf(calendarDay);
				} else {
					sDay = String.valueOf(calendarDay);
				}
				if(calendarYear != 0 || calendarMonth != 0 || calendarDay != 0){
					// Writes the "dd/MM/yyyy" text that the click listener below parses, and keeps
					// year, 1-based month and day in dateTest.
					txtInsertDate.setText(sDay + "/" + sMonth + "/" + String.valueOf(calendarYear));
					dateTest[0] = calendarYear;
					dateTest[1] = calendarMonth;
					dateTest[2] = calendarDay;
				}
			}
		};

		txtInsertDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Splits "dd/MM/yyyy" and lowers the month by one because DatePickerDialog expects
				// 0-based months.
				String[] splitDate = txtInsertDate.getText().toString().split("/");
				calendarDay = (Integer.parseInt(splitDate[0]));
				calendarMonth = (Integer.parseInt(splitDate[1]) - 1);
				calendarYear = (Integer.parseInt(splitDate[2]));
				new DatePickerDialog(activity, dateListener, calendarYear, calendarMonth, calendarDay).show();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the test so the timestamps are written onto its current stored row.
				Test test = tdTrainerProviderUtils.getTest(testId);
				Calendar calendar = Calendar.getInstance();
				// Month goes back to 0-based for Calendar; seconds and milliseconds are not set,
				// so they keep the values from the moment getInstance ran.
				calendar.set(dateTest[0], dateTest[1] - 1, dateTest[2], dateTest[3], dateTest[4]);
				long startTimeStamp = SystemUtils.GetEpocDateTime(calendar.getTimeInMillis());
				test.setStartTimestamp(startTimeStamp);
				// Stop timestamp is start plus step count × step duration, the same span used for
				// the stop time text.
				test.setStopTimestamp(startTimeStamp + (test.getSamplesCount() * test.getSamplesDuration()));
				// Sets sync time to -1, as updateTestSample also does after each sample edit.
				test.setSynctime(-1);
				tdTrainerProviderUtils.updateTest(test);

				// Opens the multi-list screen on its "TestHistory" destination and finishes this
				// screen.
				Intent intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "TestHistory");
				activity.startActivity(intent);
				activity.finish();		
			}
		});
	}

	@Override
	public void onDestroy() {
		// changeCursor(null) closes the adapter's cursor, which was opened in onCreate.
		if (mAdapter != null) {
			((SimpleCursorAdapter) mAdapter).changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				backActivity();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		backActivity();
	}

	/**
	 * Same steps as the save button: stores start and stop timestamps from dateTest, then opens
	 * the test history.
	 */
	private void backActivity() {
		Test test = tdTrainerProviderUtils.getTest(testId);
		Calendar calendar = Calendar.getInstance();
		calendar.set(dateTest[0], dateTest[1] - 1, dateTest[2], dateTest[3], dateTest[4]);
		long startTimeStamp = SystemUtils.GetEpocDateTime(calendar.getTimeInMillis());
		test.setStartTimestamp(startTimeStamp);
		test.setStopTimestamp(startTimeStamp + (test.getSamplesCount() * test.getSamplesDuration()));
		test.setSynctime(-1);
		tdTrainerProviderUtils.updateTest(test);

		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "TestHistory");
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Inserts samples with index 1..count and value offset + (index-1) × increment; offset 100,
	 * increment 20 and 5 steps give 100, 120, 140, 160, 180.
	 */
	private void createEmptySamples() {
		Test test = tdTrainerProviderUtils.getTest(testId);
		TestSample testSample;
		Uri uri;
		long firstId, lastId = -1, testSampleId;
		int numSamples = test.getSamplesCount();
		firstId = -1;
		for (int index = 1; index <= numSamples; index++) {
			testSample = new TestSample();
			testSample.setSampleIndex(index);
			testSample.setSampleInterval(test.getSamplesDuration());
			testSample.setSampleValue(test.getSamplesOffset() + ((index-1) * test.getSamplesIncrement()));
			testSample.setTestId(testId);
			testSample.setSampleStep(test.getSamplesIncrement());
			uri = tdTrainerProviderUtils.insertTestSample(testSample);
			// The new sample's ID is the last segment of the URI returned by the insert.
			testSampleId = Long.valueOf(uri.getLastPathSegment());
			// firstId takes the first inserted ID and lastId the latest; with zero steps both stay
			// -1 and are stored that way.
			if (firstId == -1) {
				firstId = testSampleId;
			}
			lastId = testSampleId;
		}
		test.setFirstId(firstId);
		test.setLastId(lastId);
		tdTrainerProviderUtils.updateTest(test);
	}

	/**
	 * getView is overridden to bind each row by hand, reading columns by name from the cursor at
	 * the row's position.
	 */
	public class TestSampleCursorAdapter extends SimpleCursorAdapter {

		private Context context;
		private int layout;
		private Cursor c;
		private String[] from;
		private int[] to;

		public TestSampleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {

			// Reuses a recycled row view when given one, otherwise inflates a new row with no
			// parent.
			View v = inView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			// Moves the shared cursor to this row before reading, since rows may be built in any
			// order.
			this.c.moveToPosition(pos);
			int index = c.getInt(c.getColumnIndexOrThrow(from[2]));
			int heartRate = c.getInt(c.getColumnIndexOrThrow(from[3]));
			float acidLactic = c.getFloat(c.getColumnIndexOrThrow(from[4]));
			float sampleValue = c.getFloat(c.getColumnIndexOrThrow(from[5]));

			((TextView) v.findViewById(to[0])).setText(Integer.toString(index));
			// 0 is what updateTestSample stores for an empty entry, so 0 is shown as the
			// unknown-value text.
			if (heartRate == 0) {
				((TextView) v.findViewById(to[2])).setText(R.string.value_unknown);
			} else {
				((TextView) v.findViewById(to[2])).setText(StringUtils.formatHeartrate(context, heartRate, true));
			}
			// Lactic acid 0 likewise means not entered and is shown as unknown.
			if (acidLactic == 0) {
				((TextView) v.findViewById(to[1])).setText(R.string.value_unknown);
			} else {
				((TextView) v.findViewById(to[1])).setText(StringUtils.formatAcidLactic(this.context, acidLactic));
			}

			// Type 1 shows the value as speed with the user's units and the speed icon; any other
			// type shows power.
			if (testType == 1) {
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatSpeed(this.context, sampleValue, measureUnits, true));
				((ImageView) v.findViewById(to[4])).setImageResource(R.drawable.ic_speed);
			} else {
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatPower(this.context, sampleValue, true));
				((ImageView) v.findViewById(to[4])).setImageResource(R.drawable.ic_power);
			}
			// The background is set on every bind because row views are reused.
			v.setBackgroundResource(R.drawable.listitem_default);

			return v;
		}
	}

	/**
	 * Dialog for Conconi tests: edits only the sample's heart rate.
	 */
	public static class TestConconiSampleValuesDialog extends DialogFragment {
		private EditText txtHeartrate;
		/**
		 * Holds the sample ID given to passData and saved across recreation, despite the field
		 * name.
		 */
		private long testId;
		/**
		 * Prefill value; 0 leaves the field empty.
		 */
		private int dialogHeartRate;
		private TestInsertSamplesListActivity activity;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// When recreated by the system, passData was not called: take the activity again and
			// the sample id from the saved state.
			if (activity == null && savedInstanceState != null) {
				activity = (TestInsertSamplesListActivity) getActivity();
				testId = savedInstanceState.getLong("TestSampleId");
			}
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.dialog_test_sample_values_conconi, null);
			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);
		
			if (dialogHeartRate == 0) {
				txtHeartrate.setText("");
			} else {
				txtHeartrate.setText(String.valueOf(dialogHeartRate));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String heartrate = txtHeartrate.getText().toString();
					// Empty input saves nothing. Otherwise the value is clamped to 30..220 with a
					// warning toast (e.g. 250 becomes "220"), then stored with lactic acid "0.0",
					// which updateTestSample parses to 0.
					if (!heartrate.isEmpty()) {
						float heartrateNumeric = Float.parseFloat(heartrate);
						if (heartrateNumeric > 220.0F) {
							heartrate = String.valueOf(220);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						} else if (heartrateNumeric < 30.0F) {
							heartrate = String.valueOf(30);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						}
						((TestInsertSamplesListActivity) getActivity()).updateTestSample(Float.toString(0), heartrate, testId);
						dialog.dismiss();
					}
				}
			});
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setView(layout);
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saved under the key that onCreateDialog reads when the dialog is recreated.
			outState.putLong("TestSampleId", testId);
		}

		/**
		 * Must be called before the dialog is built so the sample ID and prefill are set.
		 */
		public void passData(TestInsertSamplesListActivity activity, long Id, int defaultHeartRate) {
			this.activity = activity;
			testId = Id;
			dialogHeartRate = defaultHeartRate;
		}
	}

	/**
	 * Dialog for Mader tests: edits both lactic acid and heart rate of one sample.
	 */
	public static class TestMaderSampleValuesDialog extends DialogFragment {

		private EditText txtHeartrate, txtLacticAcid;
		private long testId;
		private int dialogHeartRate;
		private TestInsertSamplesListActivity activity;
		private float dialogAcidLactic;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// When recreated by the system, passData was not called: take the activity again and
			// the sample id from the saved state.
			if (activity == null && savedInstanceState != null) {
				activity = (TestInsertSamplesListActivity) getActivity();
				testId = savedInstanceState.getLong("TestSampleId");
			}
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.dialog_test_sample_values_mader, null);
			txtLacticAcid = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);
			if (dialogHeartRate == 0) {
				txtHeartrate.setText("");
			} else {
				txtHeartrate.setText(String.valueOf(dialogHeartRate));
			}
			// Lactic acid 0 means not entered and leaves the field empty.
			if (dialogAcidLactic == 0) {
				txtLacticAcid.setText("");
			} else {
				txtLacticAcid.setText(String.valueOf(dialogAcidLactic));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String lacticAcid = txtLacticAcid.getText().toString();
					String heartrate = txtHeartrate.getText().toString();
					// Saving happens only when at least one field is filled; an empty field is
					// passed as "" and stored as 0.
					boolean isLacticAcidInserted = !lacticAcid.isEmpty();
					boolean isHeartrateInserted = !heartrate.isEmpty();
					if (isLacticAcidInserted || isHeartrateInserted) {
						boolean shouldShowToast = false;
						if (isLacticAcidInserted) {
							float lacticAcidNumeric = Float.parseFloat(lacticAcid);
							// Clamps lactic acid to 1..25, e.g. 30 becomes "25.0" and 0.5 becomes
							// "1.0".
							if (lacticAcidNumeric > 25.0F) {
								lacticAcid = String.valueOf(25.0F);
								shouldShowToast = true;
							} else if (lacticAcidNumeric < 1.0F) {
								lacticAcid = String.valueOf(1.0F);
								shouldShowToast = true;
							}
						} else {
							lacticAcid = "";
						}
						// Heart rate gets the same 30..220 clamp as the Conconi dialog.
						if (isHeartrateInserted) {
							float heartrateNumeric = Float.parseFloat(heartrate);
							if (heartrateNumeric > 220.0F) {
								heartrate = String.valueOf(220);
								shouldShowToast = true;
							} else if (heartrateNumeric < 30.0F) {
								heartrate = String.valueOf(30);
								shouldShowToast = true;
							}
						} else {
							heartrate = "";
						}
						// One toast covers both fields, even when both were clamped.
						if (shouldShowToast) {
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						}
						((TestInsertSamplesListActivity) getActivity()).updateTestSample(lacticAcid, heartrate, testId);
						dialog.dismiss();
					}
				}
			});
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setView(layout);
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("TestSampleId", testId);
		}

		public void passData(TestInsertSamplesListActivity activity, long Id, float defaultAcidLactic, int defaultHeartRate) {
			this.activity = activity;
			testId = Id;
			dialogAcidLactic = defaultAcidLactic;
			dialogHeartRate = defaultHeartRate;
		}
	}

	/**
	 * Called by both dialogs through their activity; empty strings become 0, and the loaded sample
	 * is updated before its parent test's sync time is set to -1.
	 */
	private synchronized void updateTestSample(String lacticAcid, String heartrate, long id) {
		float insertedLacticAcid = 0;
		int i = 0;
	
		if (lacticAcid.isEmpty()) {
			insertedLacticAcid = 0;
		} else {
			insertedLacticAcid = Float.parseFloat(lacticAcid);
		}
		if (heartrate.isEmpty()) {
			i = 0;
		} else {
			i = Integer.parseInt(heartrate);
		}
		
		TestSample testSample = tdTrainerProviderUtils.getTestSample(id);
		testSample.setLacticAcid(insertedLacticAcid);		
		testSample.setHeartrate(i);
		
		tdTrainerProviderUtils.updateTestSample(testSample);

		Test test = tdTrainerProviderUtils.getTest(testSample.getTestId());
		test.setSynctime(-1);
		tdTrainerProviderUtils.updateTest(test);
	}
}
