/*
 * Collects the settings of an incremental cycling test, checks them, stores a Test through the
 * provider and opens the screen for the chosen acquisition mode. Listeners on the radio groups and
 * spinners copy each choice into fields (test type, method, acquisition mode, pause, equipment)
 * and update unit labels and which rows are visible. A nested minute/second picker writes into
 * samplesDurationArr, and retrieveDuration turns that into seconds. When the start button is
 * pressed, launchNewTest reads all of this state, validates it in a fixed order and either shows a
 * toast or saves the test and moves on. The help buttons share one listener that opens a
 * HelperDialog.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.PayDialog;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TestSetupActivity extends SherlockFragmentActivity {

	private static final String TAG = "SPH." + TestSetupActivity.class.getSimpleName();
	
	private Activity activity;
	
	/**
	 * Read from preferences, with -1 when nothing is stored; values of 2 or more unlock the Mader
	 * method, and lower values show the pay row instead.
	 */
	private int accountLevel;
	private TDTrainerProviderUtils tdtProviderUtils;
	private int sdkLevel;
	/**
	 * 0 selects km/h labels and the km/h-to-m/s factor; any other value selects mph.
	 */
	private int measureUnits;
	private Calendar mSamplesDuration;

	//EditTexts
	private EditText txtStartValue;
	private EditText txtStepValue;
	private EditText txtSamplesCount;
	private EditText txtSamplesDuration;
	private EditText txtEliteSpeedRef;
	private TextView lblStartValueUnits;
	private TextView lblStepValueUnits;
	private TextView lblEliteSpeedRefUnits;
	private TextView lblPause;
	
	//Spinners
	private Spinner spnrEquipment;
	private Spinner spnrPause;
	private ArrayAdapter<CharSequence> adapterPause;
	private ArrayAdapter<CharSequence> adapterEquip;

	/**
	 * Parallel to equipIds: a spinner position indexes both arrays, and slot 0 is a "-"
	 * placeholder.
	 */
	private CharSequence[] equipName;
    private int[] equipIds;
	
    //RadioButton
	private RadioGroup rdgTestDataAcquisition;
	private RadioGroup rdgTestType;
	private RadioButton rbtPower;
	private RadioButton rbtSpeed;
	private RadioGroup rdgTestMethod;
	private RadioButton rbtConconi;
	private RadioButton rbtMader;
	private RadioButton rbtExecute; 
	private RadioButton rbtInsert;
	private RadioButton rbtElite;
	
	private RelativeLayout layDividerPause;
	private RelativeLayout layMaderPay;
	
	/**
	 * Stays true unless the Mader listener runs, and that listener is only installed for account
	 * level 2 or more.
	 */
	private boolean testMethodConconi = true;
	private boolean testTypePower = true;
	
	/**
	 * Switched by the acquisition radio group; launchNewTest uses it to choose the validation for
	 * the speed reference and the activity to open.
	 */
	private final int DO_EXECUTE = 0, DO_INSERT = 1, DO_ELITE = 2;
	private int acquisitionMode = DO_EXECUTE;
	
	/**
	 * -1 for manual, 0 for no pause, otherwise the number parsed from the selected spinner label.
	 */
	private int pauseDuration = 0;
	
	/**
	 * Holds {minutes, seconds}. The picker dialog receives this same array reference, so the
	 * values it shows when reopened are the ones stored here.
	 */
	private int[] samplesDurationArr = new int[2];
	private RelativeLayout layEquipment;
	/**
	 * Equipment id from equipIds, or -1 while the "-" placeholder is selected; launchNewTest
	 * rejects speed tests while it is -1.
	 */
	private int chosenEquipmentConfiguration = -1;
	
	//Buttons
	private ImageButton btnHelpTypology;
	private ImageButton btnHelpType;
	private ImageButton btnHelpEquipment;
	private ImageButton btnHelpData;
	private ImageButton btnHelpPause;
	private ImageButton btnHelpExecute;

	private LinearLayout layRowDowner;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires every view once. The listeners only change fields and visibility; nothing is saved
		// until launchNewTest runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_setup);
		
		activity = this;

        // Read before the Mader gating further down, which depends on it.
        accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
       
		sdkLevel = android.os.Build.VERSION.SDK_INT;
		
		//Action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

		//View IDs
		txtStartValue = (EditText)findViewById(R.id.aTestSetup_txtStartOffsetValue);
		lblStartValueUnits = (TextView)findViewById(R.id.aTestSetup_lblStartOffsetUnit);
		txtStepValue = (EditText)findViewById(R.id.aTestSetup_txtStepValue);
		layDividerPause = (RelativeLayout)findViewById(R.id.aTestSetup_rDivisorPause);
		lblPause = (TextView)findViewById(R.id.aTestSetup_lblPause);
		lblStepValueUnits = (TextView)findViewById(R.id.aTestSetup_lblStepValueUnit);
		txtSamplesCount = (EditText)findViewById(R.id.aTestSetup_txtSamplesCount);
		txtSamplesDuration = (EditText)findViewById(R.id.aTestSetup_txtSamplesDuration);
		txtEliteSpeedRef = (EditText)findViewById(R.id.aTestSetup_txtEliteSpeedRef);
		lblEliteSpeedRefUnits = (TextView)findViewById(R.id.aTestSetup_txtEliteSpeedRefUnit);
		layRowDowner = (LinearLayout)findViewById(R.id.aTestSetup_lRowDowner);
		layMaderPay = (RelativeLayout)findViewById(R.id.aTestSetup_layMaderPay);
		layEquipment = (RelativeLayout) findViewById(R.id.aTestSetup_layEquip);
		spnrEquipment = (Spinner)findViewById(R.id.aTestSetup_spnrEquipment);
		
		btnHelpTypology = (ImageButton)findViewById(R.id.aTestSetup_btnHelpTestTypology);
		btnHelpType = (ImageButton)findViewById(R.id.aTestSetup_btnHelpTestType);
		btnHelpEquipment = (ImageButton)findViewById(R.id.aTestSetup_btnHelpTestEquipment);
		btnHelpData = (ImageButton)findViewById(R.id.aTestSetup_btnHelpTestData);
		btnHelpPause = (ImageButton)findViewById(R.id.aTestSetup_btnHelpTestPause);
		btnHelpExecute = (ImageButton)findViewById(R.id.aTestSetup_btnHelpTestExecute);
		
		//Impostazioni iniziali di alcuni elementi dell'interfaccia in base alle preferenze utente selezionate
		if (measureUnits == 0) {
			// The elite speed reference is typed in the user's unit and is converted to m/s in
			// launchNewTest.
			lblEliteSpeedRefUnits.setText(R.string.unit_kilometer_per_hour);
		} else {
			lblEliteSpeedRefUnits.setText(R.string.unit_mile_per_hour);
		}
		
		// With focus disabled no keyboard opens, so a tap goes to the click listener below, which
		// shows the picker instead of allowing typed text.
		txtSamplesDuration.setFocusable(false);	
		txtSamplesDuration.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any earlier picker tagged "dialog" is removed in the same transaction, so only
				// one picker is showing at a time.
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
		        Fragment prev = fm.findFragmentByTag("dialog");
		        if (prev != null) {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);

		        // Create and show the dialog.
		        TestMinSecPickerDialog myTimePicker = new TestMinSecPickerDialog();
		        myTimePicker.show(ft, "dialog");
		        // show() only schedules the transaction, so onCreateDialog runs later and already
		        // sees the array passed here.
		        myTimePicker.passData(samplesDurationArr);
			}
		});
		
		//RadioButtons IDs
		rbtPower = (RadioButton)findViewById(R.id.aTestSetup_rbtPower);
		rbtSpeed = (RadioButton)findViewById(R.id.aTestSetup_rbtSpeed);
		rbtConconi = (RadioButton)findViewById(R.id.aTestSetup_rbtConconi);
		rbtMader = (RadioButton)findViewById(R.id.aTestSetup_rbtMader);
		rbtExecute = (RadioButton)findViewById(R.id.aTestSetup_rbtExecute);
		rbtInsert = (RadioButton)findViewById(R.id.aTestSetup_rbtInsert);
		rbtElite = (RadioButton)findViewById(R.id.aTestSetup_rbtElite);
		
		//Modifica del padding dei RadioButton in base alla versione Android e alla densità del dispositivo
		int px;
		// Left padding is 15 dp from Jelly Bean MR1 on and 40 dp before it, converted to pixels as
		// dp × densityDpi / 160. For example, at 320 dpi from API 17 on: 15 × 2 = 30 px.
		if (sdkLevel >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			px = Math.round(15 * (activity.getResources().getDisplayMetrics().densityDpi / 160f));
		} else {
			px = Math.round(40 * (activity.getResources().getDisplayMetrics().densityDpi / 160f));
		}
		
		// Only the left padding changes. The top, right and bottom values are copied from
		// rbtInsert, so all seven buttons share them.
		rbtPower.setPadding(px,		
				rbtInsert.getPaddingTop(),
				rbtInsert.getPaddingRight(),
				rbtInsert.getPaddingBottom());
		rbtSpeed.setPadding(px,		
				rbtInsert.getPaddingTop(),
				rbtInsert.getPaddingRight(),
				rbtInsert.getPaddingBottom());
		rbtConconi.setPadding(px,		
				rbtInsert.getPaddingTop(),
				rbtInsert.getPaddingRight(),
				rbtInsert.getPaddingBottom());
		rbtMader.setPadding(px,		
				rbtInsert.getPaddingTop(),
				rbtInsert.getPaddingRight(),
				rbtInsert.getPaddingBottom());
		rbtExecute.setPadding(px,		
				rbtInsert.getPaddingTop(),
				rbtInsert.getPaddingRight(),
				rbtInsert.getPaddingBottom());
		rbtInsert.setPadding(px,		
				rbtInsert.getPaddingTop(),
				rbtInsert.getPaddingRight(),
				rbtInsert.getPaddingBottom());
		rbtElite.setPadding(px,		
				rbtInsert.getPaddingTop(),
				rbtInsert.getPaddingRight(),
				rbtInsert.getPaddingBottom());
				
		
		rdgTestDataAcquisition = (RadioGroup)findViewById(R.id.aTestSetup_rdgExecuteTest);
		// Each mode sets acquisitionMode and the visibility of the pause row, the speed option and
		// layRowDowner. Insert hides the pause controls.
		rdgTestDataAcquisition.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (rbtExecute == (RadioButton)findViewById(checkedId)) {
					acquisitionMode = DO_EXECUTE;
					layDividerPause.setVisibility(View.VISIBLE);
					spnrPause.setVisibility(View.VISIBLE);
					lblPause.setVisibility(View.VISIBLE);
					rbtSpeed.setVisibility(View.VISIBLE);
					layRowDowner.setVisibility(View.GONE);
				} else if (rbtInsert == (RadioButton)findViewById(checkedId)) {
					acquisitionMode = DO_INSERT;
					layDividerPause.setVisibility(View.GONE);
					spnrPause.setVisibility(View.GONE);
					lblPause.setVisibility(View.GONE);
					rbtSpeed.setVisibility(View.VISIBLE);
					layRowDowner.setVisibility(View.GONE);
				} else {
					// Any button other than Execute or Insert counts as Elite. Elite hides Speed
					// and forces Power.
					acquisitionMode = DO_ELITE;
					layDividerPause.setVisibility(View.VISIBLE);
					spnrPause.setVisibility(View.VISIBLE);
					lblPause.setVisibility(View.VISIBLE);
					rbtSpeed.setVisibility(View.GONE);
					// Checking Power here fires the test-type listener below, which resets the
					// units to watts and sets testTypePower to true.
					rbtPower.setChecked(true);
					layRowDowner.setVisibility(View.VISIBLE);
				}
			}
		});
		
		rdgTestType = (RadioGroup)findViewById(R.id.aTestSetup_rdgTestType);
		// Power shows watt units and hides the equipment row. Speed shows km/h or mph according to
		// measureUnits and shows the equipment row, which launchNewTest requires for speed tests.
		rdgTestType.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (rbtPower == (RadioButton)findViewById(checkedId)) {
					lblStartValueUnits.setText(R.string.unit_watt);
					lblStepValueUnits.setText(R.string.unit_watt);
					layEquipment.setVisibility(View.GONE);
					testTypePower = true;
				} else {		
					if(measureUnits == 0){
						lblStartValueUnits.setText(R.string.unit_kilometer_per_hour);
						lblStepValueUnits.setText(R.string.unit_kilometer_per_hour);
					}else{
						lblStartValueUnits.setText(R.string.unit_mile_per_hour);
						lblStepValueUnits.setText(R.string.unit_mile_per_hour);
					}
					layEquipment.setVisibility(View.VISIBLE);
					testTypePower = false;
				}
			}
		});	
		
		//la modalita mader richiede un livello di account >= 2
        if(accountLevel >= 2){
        	// With level 2 or more the pay row is hidden. Otherwise it opens a PayDialog when
        	// tapped.
        	layMaderPay.setVisibility(View.GONE);
        }else{
        	layMaderPay.setVisibility(View.VISIBLE);
        	layMaderPay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new PayDialog(TestSetupActivity.this.activity, 1).show();
				}
			});
        	
		}		
		
		rdgTestMethod = (RadioGroup)findViewById(R.id.aTestSetup_rdgTestTypology); 
		// Below level 2 the Mader button is disabled and no listener is attached, so the method
		// always stays Conconi.
		if (accountLevel >= 2) {
			rbtMader.setEnabled(true);
			rdgTestMethod.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (rbtConconi == (RadioButton)findViewById(checkedId)) {
						testMethodConconi = true;
					} else {				
						testMethodConconi = false;
					}
					
				}
			});
		} else {
			rbtMader.setEnabled(false);
		}
		
		// The spinner lists the equipment returned for type 2, preceded by the placeholder entry.
		List<Equipment> equipments = tdtProviderUtils.getAllEquipmentsByType(2);
		equipName = new String[equipments.size() +1];
		equipIds = new int[equipments.size() +1];
		
		int i = 1;
		// Choosing the placeholder sets chosenEquipmentConfiguration back to -1, so a selection
		// can be undone.
		equipName[0] = "-";
		equipIds[0] = -1;
		for(Equipment equipment : equipments) {
			equipName[i] = equipment.getName();
			equipIds[i] = (int) equipment.getId();
			i++;
		}
		adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
		adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		spnrEquipment.setAdapter(adapterEquip);
		spnrEquipment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
				 // The position indexes equipIds directly because both arrays share the same
				 // order.
				 chosenEquipmentConfiguration = equipIds[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spnrPause = (Spinner)findViewById(R.id.aTestSetup_spnrPause);
		adapterPause = ArrayAdapter.createFromResource(this, R.array.test_samples_pause_values, android.R.layout.simple_spinner_item);
		adapterPause.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		spnrPause.setAdapter(adapterPause);
		// The selected label is compared with the localized strings. Manual maps to -1 and "no
		// pause" maps to 0; every other label is parsed as an integer.
		spnrPause.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
				String pauseDurationStr = parent.getSelectedItem().toString();
				
				if (pauseDurationStr.equals(getString(R.string.test_setup_pause_manual))) {
					pauseDuration = -1;
				} else if (pauseDurationStr.equals(getString(R.string.test_setup_pause_no))) {
					pauseDuration = 0;
				} else if (pauseDurationStr.equals(getString(R.string.test_setup_pause_short))) {
					pauseDuration = Integer.parseInt(pauseDurationStr);
				} else if (pauseDurationStr.equals(getString(R.string.test_setup_pause_medium))) {
					pauseDuration = Integer.parseInt(pauseDurationStr);
				} else {
					pauseDuration = Integer.parseInt(pauseDurationStr);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Runs after every help button has been found by id above.
		setupHelpButtonsListeners();

		mSamplesDuration = new GregorianCalendar();
        mSamplesDuration.set(Calendar.HOUR_OF_DAY, 0);
        mSamplesDuration.set(Calendar.MINUTE, 30);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation and the Back key both go through backActivity, which opens the history
		// list instead of returning to the previous screen.
		boolean result = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			backActivity();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		backActivity();
	}

	private void setupHelpButtonsListeners() {
		// A single instance serves all six help buttons and tells them apart by view id.
		TestSetupOnClickListener tsOnClickListener = new TestSetupOnClickListener(activity, getSupportFragmentManager());
		
		btnHelpTypology.setOnClickListener(tsOnClickListener);
		btnHelpType.setOnClickListener(tsOnClickListener);
		btnHelpEquipment.setOnClickListener(tsOnClickListener);
		btnHelpData.setOnClickListener(tsOnClickListener);
		btnHelpPause.setOnClickListener(tsOnClickListener);
		btnHelpExecute.setOnClickListener(tsOnClickListener);
	}
	
	/**
	 * Maps each help button to a choice number, and showHelpDialog maps that number to the value
	 * passed to HelperDialog.
	 */
	class TestSetupOnClickListener implements OnClickListener {

		Activity activity = null;
		
		final int SHOW_HELP_TYPOLOGY = 1, SHOW_HELP_TYPE = 2, SHOW_HELP_EQUIPMENT = 3,
				  SHOW_HELP_DATA = 4, SHOW_HELP_PAUSE = 5, SHOW_HELP_EXECUTE = 6;
		FragmentManager fm;
		
		TestSetupOnClickListener(Activity activity, FragmentManager fm) {
			this.activity = activity;
			this.fm = fm;
		}
		
		@Override
		public void onClick(View v) {
			
			if (v.getId() == R.id.aTestSetup_btnHelpTestTypology) {
		        showHelpDialog(SHOW_HELP_TYPOLOGY);
			} else if (v.getId() == R.id.aTestSetup_btnHelpTestType) {
		        showHelpDialog(SHOW_HELP_TYPE);
			} else if (v.getId() == R.id.aTestSetup_btnHelpTestEquipment) {
			        showHelpDialog(SHOW_HELP_EQUIPMENT);
			} else if (v.getId() == R.id.aTestSetup_btnHelpTestData) {
				showHelpDialog(SHOW_HELP_DATA);
			} else if (v.getId() == R.id.aTestSetup_btnHelpTestPause) {
				showHelpDialog(SHOW_HELP_PAUSE);
			} else if (v.getId() == R.id.aTestSetup_btnHelpTestExecute) {
				showHelpDialog(SHOW_HELP_EXECUTE);
			}
		}

		private void showHelpDialog(int choice) {
	        // When a "helper_dialog" fragment is already present, the tap is ignored, so repeated
	        // taps cannot stack help dialogs.
	        Fragment prev = fm.findFragmentByTag("helper_dialog");
	        if (prev == null) {	
		        FragmentTransaction ft = fm.beginTransaction();
		        ft.addToBackStack(null);

		        // Create and show the dialog.
				HelperDialog myHelperDialog = new HelperDialog();
				
				// The case labels are the literal values of the SHOW_HELP_* constants. A choice
				// outside 1–6 shows the dialog without passData.
				switch (choice) {
				case 1:
					myHelperDialog.passData(activity, 12);
					break;
				case 2:
					myHelperDialog.passData(activity, 13);
					break;
				case 3:
					myHelperDialog.passData(activity, 14);
					break;
				case 4:
					myHelperDialog.passData(activity, 15);
					break;
				case 5:
					myHelperDialog.passData(activity, 16);
					break;
				case 6:
					myHelperDialog.passData(activity, 17);
					break;

				default:
					break;
				}
				
		        myHelperDialog.show(ft, "helper_dialog");
	        }
			
		}
		
	}
	
	/**
	 * Public so the start button can call it; it only delegates to launchNewTest.
	 */
	public void onStartButton(View view) {
		launchNewTest();
	}
	
	private void launchNewTest() {
		
		// A duration of 0 means the picker was never confirmed or was confirmed as 0:00, and it is
		// reported as an incomplete entry.
		int duration = retrieveDuration();		
		String startValStr = txtStartValue.getText().toString();
		String stepValStr = txtStepValue.getText().toString();
		String samplesCountStr = txtSamplesCount.getText().toString();
		
		//Check su tutti i campi riempiti
		if (duration == 0 || startValStr.isEmpty() || stepValStr.isEmpty() || samplesCountStr.isEmpty()) {
			Toast.makeText(this, R.string.various_incomplete_entry, Toast.LENGTH_SHORT).show();
		} else {
			
			int samplesCount;
			try {
				samplesCount = Integer.valueOf(txtSamplesCount.getText().toString());
			} catch (NumberFormatException e) {
				// Too many digits for an int: treated as invalid and rejected below
				samplesCount = 0;
			}
			// The text fields were already checked for emptiness above, so each one holds some
			// text here.
			float samplesOffset = Float.valueOf(txtStartValue.getText().toString());
			float samplesIncrement = Float.valueOf(txtStepValue.getText().toString());
			int samplesDuration = retrieveDuration();			
			// type: 2 = power, 1 = speed
			byte testType;
			if(testTypePower){
				testType = 2;
			}else{
				testType = 1;
			}			
			// mode: 1 = Conconi, 2 = Mader
			byte testMode;
			if(testMethodConconi){
				testMode = 1;
			}else{
				testMode = 2;
			}			
			long createTimestamp = SystemUtils.getCurrentTimeSecs();			
			// speed tests are located outdoors and need an equipment
			byte testLocation;
			if(testType == 1){
				testLocation = 2;
			}else{
				testLocation = 1;
			}
		    // The speed reference is optional text. While it is empty, speedRef stays 0, which the
		    // Elite check below rejects and the other modes ignore.
		    String speedRefTxt = txtEliteSpeedRef.getText().toString();
		    float speedRef = 0.0f;
		    if (!speedRefTxt.isEmpty()){
		    	double conversion;
		    	double initialValue = Float.valueOf(speedRefTxt);
		    	if(measureUnits == 0){
		    		// Converts km/h to m/s by dividing by 3.6. In mph mode the factor is the m/s
		    		// value of one mph. Example: 90 km/h × (1/3.6) = 25 m/s.
		    		conversion = 1.0/3.6;
		    	}else{
		    		conversion = 0.4470400004105615;
		    	}		    	
		    	speedRef = (float)(initialValue*conversion);
		    }		    
			// Checks run in order and only the first failing one shows a message. Overflowing
			// counts were set to 0 above, so they fail here.
			if(samplesCount < 5){
				// Not enough samples
				Toast.makeText(this, R.string.test_setup_failed_samples, Toast.LENGTH_LONG).show();
				
			} else if(samplesOffset  > 1300 || samplesOffset < 0 || samplesOffset + (float)(samplesCount - 1) * samplesIncrement > 1300 ){
				// The range is checked in the entered units, before any conversion. It covers the
				// first sample and the last one, offset + (count − 1) × step. Example: offset 100,
				// step 25, count 10 gives 325 and passes; count 50 gives 1325 and fails.
				Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
				
			} else if(testLocation == 2 && chosenEquipmentConfiguration == -1){
				// Only speed tests need equipment. The alert explains the problem and the toast is
				// shown as well.
				showMissingEquipmentAlert();
				Toast.makeText(this, R.string.various_incomplete_entry, Toast.LENGTH_LONG).show();
				
			} else if(acquisitionMode != DO_INSERT && acquisitionMode != DO_EXECUTE && acquisitionMode != DO_ELITE){
				Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
			}else if(acquisitionMode == DO_ELITE && (speedRef > 27.8 || speedRef <= 0.0f)){
				Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
			} else {
				// From here on every check has passed. The test is built, stored and handed to the
				// next screen.
				Log.i(TAG, "All parameters accepted. Starting the new test...");
				
				//convert to SI
				if(testType == 1){
					// Only speed values are converted, using the same factors as speedRef.
					// Example: 36 km/h → 10 m/s. Power offsets and steps are stored as entered, in
					// watts.
					if(measureUnits == 0){
						samplesOffset = (float)(samplesOffset*(1.0/3.6));
						samplesIncrement = (float)(samplesIncrement*(1.0/3.6));
					}else{
						samplesOffset = (float)(samplesOffset*0.4470400004105615);
						samplesIncrement  = (float)(samplesIncrement*0.4470400004105615);
					}
				}
				
				Test test = new Test(testType, testMode, samplesCount,
									 samplesDuration, samplesOffset, samplesIncrement,
									 createTimestamp, pauseDuration, testLocation, chosenEquipmentConfiguration);
				
				Log.e(TAG, "Configured the new test: " + test.toString());
				
				// The provider returns the new row's URI, and its last path segment is parsed as
				// the test id that is passed on.
				Uri uri = tdtProviderUtils.insertTest(test);
				long testId = Long.valueOf(uri.getLastPathSegment());
				
				if(acquisitionMode == DO_ELITE){
					// The Elite screen receives the reference speed through preferences, in m/s,
					// instead of through the intent.
					PrefUtils.setFloat(activity, R.string.elite_test_speed_ref_key, speedRef);
					Log.e("XXX", "Salvo la velocit\u00c3\u00a0 di riferimento: " + speedRef);
				}
				
				if(testLocation == 2){
					// The chosen equipment is linked to the new test by storing the test id on it,
					// and the updated equipment is written back.
					Equipment equipment = tdtProviderUtils.getEquipment(chosenEquipmentConfiguration);
		    		equipment.setTestOutdoorId(testId);
		    		tdtProviderUtils.updateEquipment(equipment);
				}				
				Intent intent;
				// Each branch calls finish(), so Back from the next screen does not return to this
				// form. Insert and Execute pass the id under the same extra key.
				if(acquisitionMode == DO_INSERT){
					intent = new Intent(this, TestInsertSamplesListActivity.class);
					intent.putExtra("ch.bribedex.sphcycling.extra.testId", testId);				
					startActivity(intent);
					finish();
				}else if(acquisitionMode == DO_EXECUTE){
					intent = new Intent(this, MainTestActivity.class);		
					intent.putExtra("ch.bribedex.sphcycling.extra.testId", testId);				
					startActivity(intent);
					finish();
				}else{
					intent = new Intent(this, MainEliteTestActivity.class);
					// The Elite screen receives the id under the key "ID", not under the key used
					// by the other two branches.
					intent.putExtra("ID", testId);
					startActivity(intent);
					finish();
				}
			}			
		}	
	}
	
	/**
	 * Opens the list screen, asking it to show the test history, and finishes this activity.
	 */
	private void backActivity() {
		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "TestHistory");
		
		activity.startActivity(intent);
		activity.finish();
	}
	
	private int retrieveDuration() {
		// Converts {minutes, seconds} to seconds. Example: {5, 7} → 5 × 60 + 7 = 307.
		int sampleDuration = (int)(samplesDurationArr[0]*60) + samplesDurationArr[1];
		
		return sampleDuration;
	}
	
	
	//implementazione del metodo deputato alla comunicazione tra il dialog relativo al
	//cronometro e l'activity
	private void communicationDialogToActivity(String insertedMinutesStr,
			String insertedSecondsStr){ 
		
		// An empty string counts as 0. The OK handler already replaces a single empty field with
		// "0".
		samplesDurationArr[0] = !insertedMinutesStr.isEmpty()?Integer.parseInt(insertedMinutesStr):0;
		samplesDurationArr[1] = !insertedSecondsStr.isEmpty()?Integer.parseInt(insertedSecondsStr):0;
		
		// Single digits are padded for display only. Example: "5" and "7" are stored as {5, 7} and
		// shown as "05:07".
		if(insertedMinutesStr.length()==1)
			insertedMinutesStr = "0" + insertedMinutesStr;
		if(insertedSecondsStr.length()==1)
			insertedSecondsStr = "0" + insertedSecondsStr;
		
		String finalText = insertedMinutesStr + ":" + insertedSecondsStr;
		
		txtSamplesDuration.setText(finalText);
	}
	
	/**
	 * Static so that the framework can recreate it. It reaches the activity through getActivity()
	 * and casts it to TestSetupActivity, so it only works when hosted by that activity.
	 */
	public static class TestMinSecPickerDialog extends DialogFragment {
		private EditText txtMinutes;
		private EditText txtSeconds;
		private int[] samplesDurationArr;

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			//crea un layout utilizzando un layout inflater, in modo tale da
			//inserirlo successivamente nel dialog
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_min_sec_picker, null);
			
			txtMinutes = (EditText)layout.findViewById(R.id.dialogMinSecPicker_txtMinutes);
			txtSeconds = (EditText)layout.findViewById(R.id.dialogMinSecPicker_txtSeconds);
			
			final TextWatcher textWatcherMin = createTextWatcher(true); 
			final TextWatcher textWatcherSec = createTextWatcher(false); 
			
			txtMinutes.addTextChangedListener(textWatcherMin);
			txtSeconds.addTextChangedListener(textWatcherSec);
			
			//reimposta i valori dell'interfaccia in base alla precedente selezione
			//di minuti e secondi da parte dell'utente
			if (samplesDurationArr == null) {
				// When passData was not called before creation, the array is taken from the host
				// activity. This is the same array that passData would have passed.
				samplesDurationArr = ((TestSetupActivity) getActivity()).samplesDurationArr;
			}
			// Earlier values are shown only when at least one is non-zero. At 0:00 both fields
			// start empty.
			if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0){
				String minutesStr = Integer.toString(samplesDurationArr[0]);
				String secondsStr = Integer.toString(samplesDurationArr[1]);
				
				txtMinutes.setText(minutesStr);
				txtSeconds.setText(secondsStr);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.set_test_sample_duration);
			// The activity is updated only when at least one field has text. One empty field is
			// filled with "0"; with both empty, nothing is sent.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String minutes = txtMinutes.getText().toString();
					String seconds = txtSeconds.getText().toString();
					
					if (!minutes.isEmpty() || !seconds.isEmpty()) {
						if (minutes.isEmpty()) {
							minutes = "0";
						} else if (seconds.isEmpty()) {
							seconds = "0";
						}
					
						((TestSetupActivity) getActivity()).communicationDialogToActivity(minutes, seconds);
						// After this, the activity shows the new text and the stored value.
						dialog.dismiss();
					}

				}

			});
			
			/*
			 * Viene utilizzata la funzione setView.
			 * In questo caso l'argomento preso dalla funzione onCreateDialog(..)
			 * permette l'inserimento diretto
			 * del layout precedentemente generato all'interno del dialog.
			 */
			builder.setView(layout);
			return builder.create();
		}
		
		public void passData(int[] samplesDurationArr) {
			this.samplesDurationArr = samplesDurationArr;
		}
		
		/**
		 * Builds a watcher that clamps its field to 0–59. The flag chooses whether it writes to
		 * the minutes field or the seconds field.
		 */
		private TextWatcher createTextWatcher(boolean forMinutes) {
			TextWatcher textWatcher;
			
			if (forMinutes) {
				 textWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						
						
					}
			
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						
					}
			
					@Override
					public void afterTextChanged(Editable s) {
						if (!s.toString().isEmpty()) {
							int insertedValue;
							try {
								insertedValue = Integer.parseInt(s.toString());
							} catch (NumberFormatException e) {
								// Too many digits for an int, so above the limit as well
								insertedValue = Integer.MAX_VALUE;
							}
							//imposta un valore limite riguardo al numero di minuti selezionabili
							if (insertedValue > 59) {
								// Setting "59" runs this watcher again, but 59 passes the check,
								// so there is no loop. The cursor then moves to the end. Example:
								// typing "75" becomes "59".
								txtMinutes.setText("59");
								txtMinutes.setSelection(txtMinutes.getText().length());
							} else if (insertedValue < 0) {
								txtMinutes.setText("00");
								txtMinutes.setSelection(txtMinutes.getText().length());
							}
						}
					}
				};
			} else {
				textWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						
						
					}
			
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						
					}
			
					@Override
					public void afterTextChanged(Editable s) {
						if (!s.toString().isEmpty()) {
							int insertedValue;
							try {
								insertedValue = Integer.parseInt(s.toString());
							} catch (NumberFormatException e) {
								// Too many digits for an int, so above the limit as well
								insertedValue = Integer.MAX_VALUE;
							}
							//imposta un valore limite riguardo al numero di secondi selezionabili
							if (insertedValue > 59) {
								// Same clamp for seconds. Input too long for an int was turned
								// into Integer.MAX_VALUE above, so it also ends up as "59".
								txtSeconds.setText("59");
								txtSeconds.setSelection(txtSeconds.getText().length());
							} else if (insertedValue < 0) {
								txtSeconds.setText("00");
								txtSeconds.setSelection(txtSeconds.getText().length());
							}
						}
					}
				};
			}
			
			return textWatcher;
		}
	}
	
	/**
	 * Shows the missing-equipment warning as HTML-formatted text. Its OK button only closes the
	 * dialog, and the user stays on the form.
	 */
	public void showMissingEquipmentAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.various_warning));
		builder.setMessage(Html.fromHtml(getString(R.string.warning_test_setup_missing_equipment)));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		
			}
		});
		 
		builder.show();
	}

}
