/*
 * Shows one stored test: a header with its date, start and stop times, method, offset and
 * increment, and a list of its samples from the content provider. The test id comes from the
 * launching intent, and the test is loaded once into `test`. While the test is not read-only,
 * tapping a row opens a Conconi or Mader value dialog. That dialog clamps the input and calls back
 * into `updateTestSample`, which writes the sample, marks the test unsynced and sets
 * `isTestModified`. A confirmation dialog can lock the test. The chart menu item swaps in a chart
 * fragment, and `inChart` decides whether Back closes the chart or leaves the screen.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.fragment.TestChartFragment;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.List;

/**
 * List of test samples for given test.
 *
 */
@SuppressLint("InflateParams")
public class TestSamplesListActivity extends SherlockFragmentActivity{

	private static final String TAG = "SPH." + TestSamplesListActivity.class.getSimpleName();
	/**
	 * Cursor column names; `getView` reads entries 2 to 5 by position, so their order must stay
	 * sample index, heart rate, lactic acid, sample value.
	 */
	private static final String[] TestSamplesUiBindFrom = { "_id", "sample_interval", "sample_index", 
		"heart_rate", "lactic_acid", "sample_value"};
	/**
	 * View ids that `getView` addresses by position: 0 takes the sample index, 1 lactic acid, 2
	 * heart rate, 3 the sample value text and 4 the speed or power icon.
	 */
	private static final int[] TestSamplesUiBindTo = {R.id.rTestSample_txtSampleNumber, R.id.rTestSample_txtAcidLactic, 
		R.id.rTestSample_txtHeartRate, R.id.rTestSample_txtSampleValue, R.id.rTestSample_imgSampleValue};
	private Activity	activity;
	/**
	 * Name of the launching screen from the intent extras; `backActivity` navigates only when it
	 * is "MainTest" or "MainList".
	 */
	private String	from;
	private FragmentManager fm;
	private ListView listView;
	private ListAdapter mAdapter;
	private TextView txtDate, txtTestModel, txtIncrementValue, txtStartTime, txtStopTime, txtOffset;
	private Button btnReadonly;
	private ImageButton btnHelpReadonly;
	private Menu menuActivity;
	/**
	 * True while the chart container is shown; Back and `backFromChart` hide the chart and clear
	 * it before any navigation happens.
	 */
	private boolean inChart = false;
	public 	FrameLayout fragmentLayout;
	private RelativeLayout layReadonly;
	private TestChartFragment fragment;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private Long testId;
	/**
	 * Sample ids in the same `_id` order as the list cursor, so a tapped row position maps
	 * straight to the sample to edit.
	 */
	private List<Long> testSamplesId;
	private Test test;
	/**
	 * `isTestLocked` starts from the stored read-only flag and is set by the lock dialog;
	 * `isTestModified` is set by `updateTestSample` and shown as a toast on leaving.
	 */
	private boolean isTestLocked = false, isTestModified = false;
	/**
	 * `measureUnits` is read once here and used by the row adapter to format running speeds.
	 */
	private int testType, insertedHeartrate, measureUnits = 0;
	/**
	 * Together with `insertedHeartrate`, holds the last values parsed by `updateTestSample`, where
	 * an empty entry becomes 0.
	 */
	private float insertedLacticAcid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_samples_list);
		activity = this;

		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

		fm = getSupportFragmentManager();

		// Get info from original activity:
		Bundle	bundle = this.getIntent().getExtras();
		// Assumes the extras bundle is present; both keys are written by the launching screen.
		from = bundle.getString("SourceActivity");
		testId = bundle.getLong("TestId");

		// Loaded once; the lock dialog later reads this same instance through `activity.test`.
		test = tdTrainerProviderUtils.getTest(testId);

		//
		// GUI binding:
		//
		txtDate = (TextView) findViewById(R.id.aTestSamples_txtDate);
		txtTestModel = (TextView) findViewById(R.id.aTestSamples_txtTestModel);
		txtStartTime = (TextView) findViewById(R.id.aTestSamples_txtStartTime);
		txtStopTime = (TextView) findViewById(R.id.aTestSamples_txtStopTime);
		txtOffset = (TextView) findViewById(R.id.aTestSamples_txtOffset);
		txtIncrementValue = (TextView) findViewById(R.id.aTestSamples_txtIncrement);
		layReadonly = (RelativeLayout) findViewById(R.id.aTestSamples_layReadonly);
		btnReadonly = (Button) findViewById(R.id.aTestSamples_btnMakeReadonly);
		btnHelpReadonly = (ImageButton) findViewById(R.id.aTestSamples_btnHelpReadonly);

		//
		// Set test info on top bar:
		//
		isTestLocked = (test.getReadonly() == 1) ? true:false;

		// A locked test hides the lock panel entirely, so its help button only gets a listener
		// while the test can still be changed.
		if(isTestLocked)
			layReadonly.setVisibility(View.GONE);
		else{
			btnHelpReadonly.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Looking up the tag first keeps repeated taps from stacking several help
					// dialogs.
					Fragment prev = fm.findFragmentByTag("helper_dialog");
					if (prev == null){
						FragmentTransaction ft = fm.beginTransaction();
						ft.addToBackStack(null);
						HelperDialog myHelperDialog = new HelperDialog();
						myHelperDialog.passData(activity, 18);
						myHelperDialog.show(ft, "helper_dialog");
					}
				}
			});
		}

		// Start time:
		long startDate = test.getStartTimestamp();
		Calendar calendar = Calendar.getInstance();

		// Start and stop timestamps are stored in seconds, so they are scaled to milliseconds for
		// `Calendar`.
		calendar.setTimeInMillis(1000 * startDate);
		String year = Integer.toString(calendar.get(Calendar.YEAR));
		String month = Integer.toString(calendar.get(Calendar.MONTH) + 1); // jan = 0
		String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
		String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = Integer.toString(calendar.get(Calendar.MINUTE));
		String second = Integer.toString(calendar.get(Calendar.SECOND));

		// Each part is left-padded to two digits; for example, minute 5 becomes "05". Only a year
		// below 10 would change.
		if(year.length() == 1)
			year = "0" + year;
		if(month.length() == 1)
			month = "0" + month;
		if(day.length() == 1)
			day = "0" + day;
		if(hour.length() == 1)
			hour = "0" + hour;
		if(minute.length() == 1)
			minute = "0" + minute;
		if(second.length() == 1)
			second = "0" + second;

		// Shown day first, as day/month/year.
		txtDate.setText(day + "/" + month + "/" + year);
		txtStartTime.setText(hour + ":" + minute + ":" + second);

		// Stop time:
		long stopDate = test.getStopTimestamp();

		// The stop time reuses the same calendar and shows only the time of day, on the assumption
		// that it falls on the start date shown.
		calendar.setTimeInMillis(1000 * stopDate);
		hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
		minute = Integer.toString(calendar.get(Calendar.MINUTE));
		second = Integer.toString(calendar.get(Calendar.SECOND));

		if(hour.length() == 1)
			hour = "0" + hour;
		if(minute.length() == 1)
			minute = "0" + minute;
		if(second.length() == 1)
			second = "0" + second;

		txtStopTime.setText(hour + ":" + minute + ":" + second);

		// Testmode:
		if(test.getTestMode() == 1){
			txtTestModel.setText(R.string.test_list_method_conconi);
		}
		else{
			txtTestModel.setText(R.string.test_list_method_mader);
		}

		// Increment & Offset:
		// Test type:
		testType = test.getTestType();

		// Type 2 shows offset and increment as power; every other type shows them as speed in the
		// user's units.
		if(testType == 2){
			txtOffset.setText(StringUtils.formatPower(activity, test.getSamplesOffset(), true));
			txtIncrementValue.setText(StringUtils.formatPower(activity, test.getSamplesIncrement(), true));
		}
		else{
			int measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
			txtOffset.setText(StringUtils.formatSpeed(activity, test.getSamplesOffset(), measureUnits, true));
			txtIncrementValue.setText(StringUtils.formatSpeed(activity, test.getSamplesIncrement(), measureUnits, true));
		}

		listView = (ListView) activity.findViewById(R.id.aTestSamples_List);
		// Both this id list and the cursor below are requested with `_id` ordering, which keeps
		// list positions and ids aligned.
		testSamplesId = tdTrainerProviderUtils.getAllTestSamplesIDs(testId, "_id");

		String 	selection = 
				"test_id_fk=?";
		String[]	selectionArgs = new String[]{
				Long.toString(testId)};
		
		// The adapter takes ownership of this cursor; `onDestroy` releases it through
		// `changeCursor(null)`.
		Cursor cursor = tdTrainerProviderUtils.getTestSampleCursor(selection, selectionArgs, "_id");
		mAdapter = new TestSampleCursorAdapter(activity, R.layout.row_test_sample, cursor, TestSamplesUiBindFrom, TestSamplesUiBindTo);
		listView.setAdapter(mAdapter);
		listView.setFocusable(true);
		listView.requestFocus();

		listView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> ViewContainer, View view, int position, long posId)
			{
				// Taps on a locked test are ignored, so no value dialog can change its samples.
				if(!isTestLocked){
					FragmentTransaction ft = fm.beginTransaction();
					Fragment prev = fm.findFragmentByTag("dialog");

					// Any earlier value or lock dialog is removed in the same transaction before
					// the new one is added under the shared tag.
					if (prev != null){
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					TestSample testsample = tdTrainerProviderUtils.getTestSample(testSamplesId.get(position));

					if(test.getTestMode() == 1){
						TestConconiSampleValuesDialog conconiDialog = new TestConconiSampleValuesDialog();
						// `show` commits the transaction, which runs later on the main thread, so
						// `passData` right after it still fills the fields before `onCreateDialog`
						// reads them.
						conconiDialog.show(ft, "dialog");
						conconiDialog.passData((TestSamplesListActivity) activity, testSamplesId.get(position), testsample.getHeartrate());
					}
					else{
						TestMaderSampleValuesDialog maderDialog = new TestMaderSampleValuesDialog();
						maderDialog.show(ft, "dialog");
						// Mader samples pass the stored lactic acid and heart rate as the dialog's
						// starting values.
						maderDialog.passData((TestSamplesListActivity) activity, testSamplesId.get(position), testsample.getLacticAcid(), testsample.getHeartrate());
					}
				}
			}
		});

		// Opens the lock confirmation; this button exists only while the panel is visible, meaning
		// the test was not read-only at start.
		btnReadonly.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.d(TAG, "Starting test-closure procedure...");

				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");

				if (prev != null){
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				MakeTestReadonlyDialog makeTestReadonlyDialogDialog = new MakeTestReadonlyDialog();
				makeTestReadonlyDialogDialog.show(ft, "dialog");
				// The dialog hides `layReadonly` itself after a successful lock.
				makeTestReadonlyDialogDialog.passData((TestSamplesListActivity) activity, test, layReadonly);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.test_samples_list, menu);
		// Kept so that `backFromChart` and `backActivity` can show the chart item again.
		menuActivity = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				backActivity();
				break;
			// The chart opens only when every sample has the value its mode needs: heart rate for
			// mode 1 and lactic acid for mode 2. The first zero shows a single toast and stops the
			// loop.
			case R.id.action_show_chart:
				if (!inChart) {
					boolean hasValue = true;
					List<TestSample> samplesList = tdTrainerProviderUtils.getAllTestSamples(testId);

					for(TestSample sample : samplesList){
						if(test.getTestMode() == 1 && sample.getHeartrate() == 0){
							hasValue = false;
							Toast.makeText(activity, R.string.test_chart_not_available, Toast.LENGTH_SHORT).show();
							break;
						}
						else if(test.getTestMode() == 2 && sample.getLacticAcid() == 0){
							hasValue = false;
							Toast.makeText(activity, R.string.test_chart_not_available, Toast.LENGTH_SHORT).show();
							break;
						}
					}

					if(hasValue){
						Bundle fragmentBundle = new Bundle();

						// The fragment receives the mode as 1 or 2 and the type as 2 or 1; any
						// type other than 2 is sent as 1.
						if(test.getTestMode() == 1){
							fragmentBundle.putInt("TestMode", 1);
						}
						else{
							fragmentBundle.putInt("TestMode", 2); // Mader
						}

						if(test.getTestType() == 2){
							fragmentBundle.putInt("TestType", 2); // Cycling
						}
						else{
							fragmentBundle.putInt("TestType", 1); // Running
						}

						fragmentBundle.putLong("TestId", testId);
						// The sample count is passed along with the test id so the fragment knows
						// how many points to expect.
						fragmentBundle.putInt("TestSamples", samplesList.size());
						fragmentLayout = (FrameLayout)findViewById(R.id.aTestSamples_pager);
						fragmentLayout.setVisibility(View.VISIBLE);
						fragment = (TestChartFragment) fm.findFragmentById(R.id.aTestSamples_pager);

						// If the container already holds a chart, it is replaced by a new instance
						// built from the current arguments instead of being added twice.
						if(fragment == null){
							FragmentTransaction ft = fm.beginTransaction();
							fragment = (TestChartFragment) TestChartFragment.instantiate(
									activity, TestChartFragment.class.getName(), fragmentBundle);
							ft.add(R.id.aTestSamples_pager, fragment);
							ft.commit();
						}
						else{
							FragmentTransaction ft = fm.beginTransaction();
							fragment = (TestChartFragment) TestChartFragment.instantiate(
									activity, TestChartFragment.class.getName(), fragmentBundle);
							ft.replace(R.id.aTestSamples_pager, fragment);
							ft.commit();
						}
						inChart = true;
					}
				}
				break;
		}
		// Every item is reported as handled, including ids not matched above.
		return true;
	}

	@Override
	public void onBackPressed(){
		// Back is routed through `backActivity`, so an open chart is closed first instead of
		// leaving the screen.
		backActivity();
	}

	/**
	 * Public so the chart fragment's host can close it; this does the same as the chart branch of
	 * `backActivity` and does nothing when no chart is shown.
	 */
	public void backFromChart(){
		if (inChart) {
			fragmentLayout.setVisibility(View.GONE);
			menuActivity.findItem(R.id.action_show_chart).setVisible(true);
			inChart = false;
		}
	}

	/**
	* Return to the previous activity.
	*/
	private void backActivity(){
		if (inChart) {
			fragmentLayout.setVisibility(View.GONE);
			menuActivity.findItem(R.id.action_show_chart).setVisible(true);
			inChart = false;
		}
		else{
			// Leaving always starts the multi-list screen on its test-history page and finishes
			// this one, whichever of the two sources launched it.
			if(from.equals("MainTest") || from.equals("MainList")){
				if(isTestModified)
					Toast.makeText(activity, R.string.toast_test_modified, Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "TestHistory");
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}

	@Override
	protected void onDestroy(){
		if(mAdapter != null)
			((SimpleCursorAdapter) mAdapter).changeCursor(null);
		super.onDestroy();
	}

	/**
	* Updates a test sample with new values
	* @param newReferenceLactic lactic acid, empty for none
	* @param newReferenceHeartrate heartrate, empty for none
	* @param TestSampleId id of the test sample
	*/
	private synchronized void updateTestSample(String newReferenceLactic, String newReferenceHeartrate, long TestSampleId){
		// An empty string is stored as 0, which the row adapter shows as unknown; for example, ""
		// for lactic acid and "165" for heart rate store 0 and 165.
		insertedLacticAcid = newReferenceLactic.isEmpty() ? 0 : Float.parseFloat(newReferenceLactic);
		insertedHeartrate = newReferenceHeartrate.isEmpty() ? 0 : Integer.parseInt(newReferenceHeartrate);
	
		//
		// DB operations:
		//
		TestSample testSample = tdTrainerProviderUtils.getTestSample(TestSampleId);
		// Both fields are always overwritten, so a Conconi edit, which passes "0.0" for lactic
		// acid, also resets lactic acid to 0.
		testSample.setLacticAcid(insertedLacticAcid);
		testSample.setHeartrate(insertedHeartrate);
		tdTrainerProviderUtils.updateTestSample(testSample);

		// Set synchro time to marked as not synced:
		Test test = tdTrainerProviderUtils.getTest(testSample.getTestId());
		// A sync time of -1 marks the parent test as not synced after any sample change.
		test.setSynctime(-1);
		tdTrainerProviderUtils.updateTest(test);

		isTestModified = true;
	}

	/**
	* Defines the behavior of this dialog .-- makes the test readonly with a warning that cannot be reverted.
	*/
	public static class MakeTestReadonlyDialog  extends DialogFragment{
		/**
		 * Filled by `passData`; after the system recreates the dialog, these fields are null and
		 * the OK handler reloads them from the hosting activity.
		 */
		TestSamplesListActivity activity;
		Test closingTest;
		RelativeLayout closingLayout;
		private TDTrainerProviderUtils tdTrainerProviderUtils;

		public Dialog onCreateDialog(Bundle savedInstanceState){
			AlertDialog.Builder	deletDialog = new AlertDialog.Builder(getActivity());
			tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());

			deletDialog.setTitle(R.string.make_readonly_dialog_title);
			deletDialog.setMessage(R.string.make_readonly_dialog_message);

			deletDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int id){
					// A null test means `passData` was not called on this instance, so the test
					// and panel are taken from the current activity.
					if(closingTest == null){
						activity = (TestSamplesListActivity) getActivity();
						closingTest = activity.test;
						closingLayout = activity.layReadonly;
					}
					// Check data integrity and checks for zero values:
					List<TestSample> closingTestSamples = tdTrainerProviderUtils.getAllTestSamples(closingTest.getId());

					// Locking requires complete data: Conconi tests need a heart rate on every
					// sample, and all other modes need both heart rate and lactic acid. The first
					// zero aborts with a toast and nothing is written.
					for(TestSample closingTestSample : closingTestSamples){
						if(closingTest.getTestMode() == 1){
							if(closingTestSample.getHeartrate() == 0){
								Toast.makeText(activity, getString(R.string.make_readonly_procedure_failed), Toast.LENGTH_LONG).show();
								return;
							}
						}
						else if(closingTestSample.getHeartrate() == 0 || closingTestSample.getLacticAcid() == 0){
							Toast.makeText(activity, getString(R.string.make_readonly_procedure_failed), Toast.LENGTH_LONG).show();
							return;
						}
					}

					// The read-only flag and the unsynced sync time are saved together in one
					// update.
					closingTest.setReadonly(1);
					closingTest.setSynctime(-1);
					tdTrainerProviderUtils.updateTest(closingTest);
					Toast.makeText(activity, R.string.toast_test_closed, Toast.LENGTH_SHORT).show();

					closingLayout.setVisibility(View.GONE);
					// Setting the activity's flag makes later row taps ignored without reloading
					// the test.
					activity.isTestLocked = true;
					
					dialog.dismiss();
				}
			});

			deletDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss();
				}
			});
			return deletDialog.create();
		}

		/**
		* Passes data to the dialog.
		* @param activity calling activity
		* @param closingTest test to be set readonly
		* @param closingLayout readonly layout
		*/
		public void passData(TestSamplesListActivity activity, Test closingTest, RelativeLayout closingLayout){
			this.activity = activity;
			this.closingTest = closingTest;
			this.closingLayout = closingLayout;
		}
	}

	/**
	* Value entry dialog for Conconi test samples.
	*/
	public static class TestConconiSampleValuesDialog extends DialogFragment{
		/**
		 * `testId` here holds the id of the sample being edited, not the test's id; it is saved in
		 * `onSaveInstanceState` and read back after recreation.
		 */
		private	EditText	txtHeartrate;
		private	long	testId;
		private	int	dialogHeartRate;
		private	TestSamplesListActivity activity;

		public Dialog onCreateDialog(Bundle savedInstanceState){
			// When recreated by the system, passData was not called: take the activity again and
			// the sample id from the saved state.
			if(activity == null && savedInstanceState != null){
				activity = (TestSamplesListActivity) getActivity();
				testId = savedInstanceState.getLong("TestSampleId");
			}
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_test_sample_values_conconi, null);

			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);

			// A stored 0 means no value, so the field starts empty instead of showing "0".
			if(dialogHeartRate == 0)
				txtHeartrate.setText("");
			else
				txtHeartrate.setText(String.valueOf(dialogHeartRate));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// OK pressed:
					String newReferenceHeartrate = txtHeartrate.getText().toString();

					// Empty input saves nothing. A value outside 30 to 220 is clamped with a
					// toast; for example, 250 is saved as "220".
					if(!newReferenceHeartrate.isEmpty()){
						float insertedHeartrate = Float.parseFloat(newReferenceHeartrate);

						if(insertedHeartrate > 220){
							newReferenceHeartrate = String.valueOf(220);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						}
						else if(insertedHeartrate < 30){
							newReferenceHeartrate = String.valueOf(30);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						}

						((TestSamplesListActivity) getActivity()).updateTestSample(
								Float.toString(0), newReferenceHeartrate, testId);

						dialog.dismiss();
					}
				}
			});

			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// Cancel pressed
					dialog.dismiss();
				}
			});

			builder.setView(layout);
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState){
			super.onSaveInstanceState(outState);
			outState.putLong("TestSampleId", testId);
		}

		/**
		* Passes data to the dialog.
		* @param activity calling activity
		* @param Id test sample id
		* @param defaultHeartRate default heart rate
		*/
		public void passData(TestSamplesListActivity activity, long Id, int defaultHeartRate){
			this.activity = activity;
			testId = Id;
			dialogHeartRate = defaultHeartRate;
		}
	}

	/**
	* Value entry dialog for Mader test samples.
	*/
	public static class TestMaderSampleValuesDialog extends DialogFragment{
		/**
		 * Both inputs are optional, but at least one must be filled for OK to save anything.
		 */
		private	EditText	txtLacticAcid, txtHeartrate;
		private	long	testId;
		private	int	dialogHeartRate;
		private	float	dialogAcidLactic;
		private	TestSamplesListActivity activity;

		public Dialog onCreateDialog(Bundle savedInstanceState){
			// When recreated by the system, passData was not called: take the activity again and
			// the sample id from the saved state.
			if(activity == null && savedInstanceState != null){
				activity = (TestSamplesListActivity) getActivity();
				testId = savedInstanceState.getLong("TestSampleId");
			}
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_test_sample_values_mader, null);

			txtLacticAcid = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);

			if(dialogHeartRate == 0)
				txtHeartrate.setText("");
			else
				txtHeartrate.setText(String.valueOf(dialogHeartRate));

			// A lactic acid of 0 means unknown, so the field starts empty; any other value is
			// shown as the float text, such as "4.5".
			if(dialogAcidLactic == 0)
				txtLacticAcid.setText("");
			else
				txtLacticAcid.setText(String.valueOf(dialogAcidLactic));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// OK pressed:
					String newReferenceLactic = txtLacticAcid.getText().toString();
					String newReferenceHeartrate = txtHeartrate.getText().toString();
					boolean hasLactic, hasHeartrate;

					if(!newReferenceLactic.isEmpty())
						hasLactic = true;
					else
						hasLactic = false;

					if(!newReferenceHeartrate.isEmpty())
						hasHeartrate = true;
					else
						hasHeartrate = false;

					// When at least one field is filled, each filled value is clamped to its
					// range, lactic acid to 1 to 25 and heart rate to 30 to 220, and each empty
					// field is passed on as "". For example, "0.5" and "" store 1.0 and 0.
					if(hasLactic || hasHeartrate){
						boolean showWrongEntryToast = false;

						if(hasLactic){
							float insertedLactic = Float.parseFloat(newReferenceLactic);

							if(insertedLactic > 25){
								showWrongEntryToast = true;
								newReferenceLactic = String.valueOf(25.0F);
							}
							else if(insertedLactic < 1){
								showWrongEntryToast = true;
								newReferenceLactic = String.valueOf(1.0F);
							}
						}
						else{
							newReferenceLactic = "";
						}

						if(hasHeartrate){
							float insertedHeartrate = Float.parseFloat(newReferenceHeartrate);

							if(insertedHeartrate > 220){
								showWrongEntryToast = true;
								newReferenceHeartrate = String.valueOf(220);
							}
							else if(insertedHeartrate < 30){
								showWrongEntryToast = true;
								newReferenceHeartrate = String.valueOf(30);
							}
						}
						else{
							newReferenceHeartrate = "";
						}

						// Any clamping raises a single toast, even if both fields were adjusted.
						if(showWrongEntryToast)
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();

						((TestSamplesListActivity) getActivity()).updateTestSample(
								newReferenceLactic, newReferenceHeartrate, testId);

						dialog.dismiss();
					}
				}
			});

			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// Cancel pressed
					dialog.dismiss();
				}
			});

			builder.setView(layout);
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState){
			super.onSaveInstanceState(outState);
			outState.putLong("TestSampleId", testId);
		}

		/**
		* Passes data to the dialog.
		* @param activity calling activity
		* @param Id test sample id
		* @param defaultAcidLactic default acid lactic
		* @param defaultHeartRate default heart rate
		*/
		public void passData(TestSamplesListActivity activity, long Id, float defaultAcidLactic, int defaultHeartRate){
			this.activity = activity;
			testId = Id;
			dialogAcidLactic = defaultAcidLactic;
			dialogHeartRate = defaultHeartRate;
		}
	}

	/**
	 * Non-static so that rows can read the activity's `testType` and `measureUnits`; `getView`
	 * fills every row itself instead of using the base class binding.
	 */
	public class TestSampleCursorAdapter extends SimpleCursorAdapter{
		private Context	context;
		private	int	layout;
		private	Cursor	c;
		private String[] from;
		private int[] to;

		public TestSampleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent){
			// A recycled row view is reused; only a missing one is inflated from the row layout.
			View v = inView;

			if(v == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			// The cursor is moved to the row's position before each read, because the same cursor
			// serves every row.
			c.moveToPosition(pos);
			int index = c.getInt(c.getColumnIndexOrThrow(from[2]));
			int heartRate = c.getInt(c.getColumnIndexOrThrow(from[3]));
			float acidLactic = c.getFloat(c.getColumnIndexOrThrow(from[4]));
			float sampleValue = c.getFloat(c.getColumnIndexOrThrow(from[5]));

			((TextView) v.findViewById(to[0])).setText(Integer.toString(index));
			
			//
			// Heart rate:
			//
			if(heartRate == 0)
				((TextView) v.findViewById(to[2])).setText(R.string.value_unknown);
			else
				((TextView) v.findViewById(to[2])).setText(StringUtils.formatHeartrate(context, heartRate, true));

			//
			// Lactic acid:
			//
			if(acidLactic == 0)
				((TextView) v.findViewById(to[1])).setText(R.string.value_unknown);
			else
				((TextView) v.findViewById(to[1])).setText(StringUtils.formatAcidLactic(context, acidLactic));

			// Type 1 shows the value as speed in the user's units with a speed icon; every other
			// type shows power with a power icon.
			if(testType == 1){ // running
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatSpeed(context, sampleValue, measureUnits, true));
				((ImageView) v.findViewById(to[4])).setImageResource(R.drawable.ic_speed);
			}
			else{
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatPower(context, sampleValue, true));
				((ImageView) v.findViewById(to[4])).setImageResource(R.drawable.ic_power);
			}

			// The background is reset on every call, so a recycled view never keeps a background
			// from an earlier row.
			v.setBackgroundResource(R.drawable.listitem_default);

			return (v);
		}
	}
}
