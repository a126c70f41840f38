/*
 * Collects the user's profile (names, gender, birth date, nationality, weight, height and unit
 * system) on one screen and checks seven fields before saving them to preferences. Weight is
 * always saved in kilograms and height in whole centimetres, whatever units are shown. The
 * "SourceActivity" extra, held in from, decides whether stored values are prefilled, where back
 * navigation goes, and is passed on to AccountPhotoActivity. measureUnits (0 metric, 1 imperial)
 * is shared by the unit listener, onStart, validation and saving.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccountCreateActivity extends SherlockFragmentActivity {
	private Activity activity;

	private EditText txtName, txtSurname, txtDateBirth, txtWeight, txtHeight;
	private TextView lblWeightUnit, lblHeightUnit;
	private RadioGroup rdgUnit, rdgGenre;
	private RadioButton rbtMetric, rbtImperial, rbtMale, rbtFemale;
	private Spinner spnrNationality;
	private Calendar myCalendar;
	private boolean isMale;
	/**
	 * 0 means metric (kg, cm) and 1 means imperial (lb, feet); read from preferences in onCreate
	 * and updated only by the unit radio listener.
	 */
	private int measureUnits;
	/**
	 * Text of the selected spinner entry, set only by the selection listener; onClick_btnNext
	 * treats the adapter's first entry as no choice made.
	 */
	private String nationality;

	private DatePickerDialog.OnDateSetListener dateListener;
	private ArrayAdapter<CharSequence> adapter;

	/**
	 * Source screen name; the code compares it with "Main", "Splash" and "SplashBack".
	 */
	private String from;
	private int sdkLevel;

	/**
	 * Filled by loadPreferenceIfNeeded for showOnScreenPreferenceIfNeeded; prefWeight and
	 * prefHeight are also overwritten by convertWeightHeightMeasures.
	 */
	String prefName, prefSurname, prefBirth;
	int prefNationality, prefHeight;
	float prefWeight;
	boolean prefGenreMale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_create);

		activity = AccountCreateActivity.this;
		sdkLevel = Build.VERSION.SDK_INT;

		// get intent data
		Bundle extras = getIntent().getExtras();
		// equals is later called on this value, so the caller has to supply the extra.
		from = extras.getString("SourceActivity");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtDateBirth = (EditText) findViewById(R.id.aAccountCreate_lblDateBirth);
		txtWeight = (EditText) findViewById(R.id.aAccountCreate_txtWeight);
		txtHeight = (EditText) findViewById(R.id.aAccountCreate_txtHeight);
		txtName = (EditText) findViewById(R.id.aAccountCreate_txtFirstName);
		txtSurname = (EditText) findViewById(R.id.aAccountCreate_txtLastName);
		lblWeightUnit = (TextView) findViewById(R.id.aAccountCreate_lblWeightUnit);
		lblHeightUnit = (TextView) findViewById(R.id.aAccountCreate_lblHeightUnit);
		rdgUnit = (RadioGroup) findViewById(R.id.aAccountCreate_rdGroupUnit);
		rdgGenre = (RadioGroup) findViewById(R.id.aAccountCreate_rdGroupGenre);
		rbtMetric = (RadioButton) findViewById(R.id.aAccountCreate_unitMetric);
		rbtImperial = (RadioButton) findViewById(R.id.aAccountCreate_unitImperial);
		rbtMale = (RadioButton) findViewById(R.id.aAccountCreate_genreMale);
		rbtFemale = (RadioButton) findViewById(R.id.aAccountCreate_genreFemale);
		spnrNationality = (Spinner) findViewById(R.id.aAccountCreate_spnrNationality);

		// Load Preference
		measureUnits = PrefUtils.getInt(activity,
				R.string.settings_profile_user_measure_units_key, 0);

		// Date Of Birth Manager
		txtDateBirth.setFocusable(false);
		// The calendar starts at today and updateLabel writes it at once, so the date field always
		// holds dd/MM/yyyy text, which onClick_btnNext cuts at characters 6 to 10 for the year.
		myCalendar = Calendar.getInstance();
		updateLabel();
		// The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged before
		// the label is redrawn.
		dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateLabel();
			}
		};
		txtDateBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on the current calendar date, so it shows the last choice or
				// the stored birth date.
				new DatePickerDialog(activity, dateListener, myCalendar
						.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// Nationality Manager
		adapter = ArrayAdapter.createFromResource(this,
				R.array.nationality_supported,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		spnrNationality.setAdapter(adapter);
		spnrNationality
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Only the text is kept here; saving stores the spinner position instead.
						nationality = parent.getSelectedItem().toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Unit radio button manager
		rdgUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// rbtMetric Clicked
				if (rbtMetric == (RadioButton) findViewById(checkedId)) {
					lblWeightUnit.setText(R.string.unit_kilogram);
					lblHeightUnit.setText(R.string.unit_centimeter);
					// The displayed numbers are refilled from the stored metric values. Whole
					// centimetres need only digits, while feet need a decimal point.
					convertWeightHeightMeasures(true);
					txtHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
					measureUnits = 0;

				}
				// rbtImperial Clicked
				else if (rbtImperial == (RadioButton) findViewById(checkedId)) {
					lblWeightUnit.setText(R.string.unit_pound);
					lblHeightUnit.setText(R.string.unit_feet);
					convertWeightHeightMeasures(false);
					txtHeight.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					measureUnits = 1;
				}
			}

		});

		// Genre radio button manager
		rdgGenre.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// rbtMale Clicked
				if (rbtMale == (RadioButton) findViewById(checkedId)) {
					isMale = true;
				}
				// rbtFemale Clicked
				else if (rbtFemale == (RadioButton) findViewById(checkedId)) {
					isMale = false;
				}

			}

		});

		// Images left padding (API < 17 || API >= 17)
		int dp = (sdkLevel < 17) ? 40 : 15;
		// densityDpi / 160 gives pixels per dp. At 240 dpi this is 1.5, so 15 dp becomes
		// Math.round(22.5) = 23 px.
		float fpixels = activity.getResources().getDisplayMetrics().densityDpi / 160f;
		int pixels = Math.round(dp * fpixels);
		// Only the left padding changes; the other three sides are copied from rbtImperial.
		rbtFemale.setPadding(pixels, rbtImperial.getPaddingTop(),
				rbtImperial.getPaddingRight(), rbtImperial.getPaddingBottom());
		rbtMale.setPadding(pixels, rbtImperial.getPaddingTop(),
				rbtImperial.getPaddingRight(), rbtImperial.getPaddingBottom());
		rbtMetric.setPadding(pixels, rbtImperial.getPaddingTop(),
				rbtImperial.getPaddingRight(), rbtImperial.getPaddingBottom());
		rbtImperial.setPadding(pixels, rbtImperial.getPaddingTop(),
				rbtImperial.getPaddingRight(), rbtImperial.getPaddingBottom());

		// Coming from "Splash", nothing is prefilled and the form keeps today's date.
		if (from.equals("Main") || from.equals("SplashBack")) {
			// Load related profile preference
			loadPreferenceIfNeeded();
			// Show loaded pref in screen if available
			showOnScreenPreferenceIfNeeded();
		}
	}

	/**
	 * Sets the height input type to match measureUnits each time the screen starts. This matters
	 * because measureUnits can come from preferences without the unit listener firing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (measureUnits == 0)
			txtHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		else
			txtHeight.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);

	}

	/**
	 * A stored weight or height of 0 means unset. Weight is read in kg and height in cm.
	 */
	private void loadPreferenceIfNeeded() {
		prefName = PrefUtils.getString(activity,
				R.string.settings_profile_user_firstname_key, "");
		prefSurname = PrefUtils.getString(activity,
				R.string.settings_profile_user_lastname_key, "");
		prefGenreMale = PrefUtils.getBoolean(activity,
				R.string.settings_profile_user_gender_key, true);
		prefBirth = PrefUtils.getString(activity,
				R.string.settings_profile_user_birthdate_key, "");
		prefNationality = PrefUtils.getInt(activity,
				R.string.settings_profile_user_nationality_id_key, 0);
		prefWeight = PrefUtils.getFloat(activity,
				R.string.settings_profile_user_weight_kg_key, 0f);
		prefHeight = PrefUtils.getInt(activity,
				R.string.settings_profile_user_height_cm_key, 0);
	}

	private void showOnScreenPreferenceIfNeeded() {
		txtName.setText(prefName);
		txtSurname.setText(prefSurname);
		// isMale is set directly because the group listener only runs when the checked button
		// actually changes.
		if (prefGenreMale) {
			isMale = true;
			rbtMale.setChecked(true);
			rbtFemale.setChecked(false);
		} else {
			isMale = false;
			rbtMale.setChecked(false);
			rbtFemale.setChecked(true);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", getResources().getConfiguration().locale);
		// An empty stored date shows today. Otherwise fixed positions are parsed: "15/03/1985"
		// gives day 15, month 3 - 1 = 2 (zero-based March) and year 1985.
		if (prefBirth.equals("")) {
			txtDateBirth.setText(sdf.format(myCalendar.getTime()));
		} else {
			myCalendar.set(Calendar.YEAR,
					Integer.parseInt(prefBirth.substring(6, 10)));
			myCalendar.set(Calendar.MONTH,
					Integer.parseInt(prefBirth.substring(3, 5)) - 1);
			myCalendar.set(Calendar.DAY_OF_MONTH,
					Integer.parseInt(prefBirth.substring(0, 2)));
			txtDateBirth.setText(prefBirth);
		}

		// Position 0 leaves the first entry as the prompt. Any other stored position is selected
		// again.
		if (prefNationality == 0)
			spnrNationality.setPrompt(adapter.getItem(0));
		else
			spnrNationality.setSelection(PrefUtils.getInt(activity,
					R.string.settings_profile_user_nationality_id_key, 0));

		// A zero value is shown as an empty field, so validation marks it red instead of accepting
		// 0.
		if (prefWeight == 0) {
			txtWeight.setText("");
		} else {
			txtWeight.setText(String.valueOf(prefWeight));

		}
		if (prefHeight == 0) {
			txtHeight.setText("");
		} else {
			txtHeight.setText(String.valueOf(prefHeight));
		}

		// Checking the imperial button runs the unit listener, which replaces the metric numbers
		// just shown with converted ones.
		if (measureUnits == 0) {
			rbtMetric.setChecked(true);
			rbtImperial.setChecked(false);
		} else {
			rbtImperial.setChecked(true);
			rbtMetric.setChecked(false);
		}

	}

	private void updateLabel() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", getResources().getConfiguration().locale);
		txtDateBirth.setText(sdf.format(myCalendar.getTime()));
	}

	/**
	 * Call this only after onClick_btnNext has validated the fields, because the weight and height
	 * text is parsed with no checks here. Nationality is stored as its spinner position.
	 */
	private void saveUserProfileToSharedPref() {
		PrefUtils.setString(activity,
				R.string.settings_profile_user_firstname_key, txtName.getText()
						.toString());
		PrefUtils.setString(activity,
				R.string.settings_profile_user_lastname_key, txtSurname
						.getText().toString());
		PrefUtils.setBoolean(activity,
				R.string.settings_profile_user_gender_key, isMale);
		PrefUtils.setString(activity,
				R.string.settings_profile_user_birthdate_key, txtDateBirth
						.getText().toString());
		PrefUtils.setInt(activity,
				R.string.settings_profile_user_nationality_id_key,
				spnrNationality.getSelectedItemPosition());

		PrefUtils.setInt(activity,
				R.string.settings_profile_user_measure_units_key, measureUnits);
		// Metric height is rounded to whole centimetres, so "180.4" is stored as 180.
		if (measureUnits == 0) {
			PrefUtils.setFloat(activity,
					R.string.settings_profile_user_weight_kg_key,
					Float.parseFloat(txtWeight.getText().toString()));
			PrefUtils.setInt(activity,
					R.string.settings_profile_user_height_cm_key,
					Math.round(Float.parseFloat(txtHeight.getText().toString())));
		} else {
			// pounds to kilograms
			float weightCalulated = (float) (Float.parseFloat(txtWeight
					.getText().toString()) * 0.4535923699688862);
			// Pounds times 0.45359237 is rounded to one decimal: 165 lb gives 74.84, stored as
			// 74.8 kg.
			weightCalulated = NumericUtils.round(weightCalulated, 1);
			PrefUtils.setFloat(activity,
					R.string.settings_profile_user_weight_kg_key,
					weightCalulated);

			// feet to centimeters
			int heightCalculated = Math.round((float) (Float.parseFloat(txtHeight
					.getText().toString()) * 30.480000011641895));
			PrefUtils.setInt(activity,
					R.string.settings_profile_user_height_cm_key,
					heightCalculated);
		}

		// Flags that the profile was saved from this screen. backActivity clears the flag when it
		// resets the profile.
		PrefUtils.setBoolean(activity,
				R.string.settings_profile_user_changed_key, true);

	}

	/**
	 * tipo true shows metric and false shows imperial. Values always come from stored preferences,
	 * never from the text fields, so unsaved typing is replaced on each unit switch.
	 */
	private void convertWeightHeightMeasures(boolean tipo) {

		prefWeight = PrefUtils.getFloat(activity,
				R.string.settings_profile_user_weight_kg_key, 0f);
		prefHeight = PrefUtils.getInt(activity,
				R.string.settings_profile_user_height_cm_key, 0);

		// Anagrafica salvata in cm e kg quindi da usare per definizione
		if (tipo) // cm
		{
			{
				if (prefWeight == 0) {
					txtWeight.setText("");
				} else {
					txtWeight.setText(Float.toString(prefWeight));
				}
				if (prefHeight == 0) {
					txtHeight.setText("");
				} else {
					txtHeight.setText(Integer.toString(prefHeight));
				}

			}
		} else // libbre
		{
			if (prefWeight == 0) {
				txtWeight.setText("");
			} else {
				// Kilograms to pounds, rounded to one decimal: 75 kg × 2.2046225 = 165.35, shown
				// as 165.3.
				float weightConverted = prefWeight * 2.2046225F;
				weightConverted = NumericUtils.round(weightConverted, 1);
				txtWeight.setText(Float.toString(weightConverted));

			}
			if (prefHeight == 0) {
				txtHeight.setText("");
			} else {
				// Centimetres to feet, rounded to two decimals, for example 180 cm × 0.0328084 =
				// 5.9055, shown as 5.91.
				float heightCoverted = NumericUtils.round(prefHeight * 0.0328084F, 2);
				txtHeight.setText(Float.toString(heightCoverted));
			}
		}
	}

	@Override
	public void onBackPressed() {
		backActivity();
	}

	/**
	 * From "Splash" or "SplashBack", every profile key is reset to its default and the changed
	 * flag is cleared before returning to SplashActivity. From "Main", it returns to MainActivity
	 * without touching preferences. Any other value leaves the user on this screen.
	 */
	private void backActivity() {
		if (from.equals("Splash") || from.equals("SplashBack")) {

			PrefUtils.setString(activity,
					R.string.settings_profile_user_firstname_key, "");
			PrefUtils.setString(activity,
					R.string.settings_profile_user_lastname_key, "");
			PrefUtils.setBoolean(activity,
					R.string.settings_profile_user_gender_key, true);
			PrefUtils.setString(activity,
					R.string.settings_profile_user_birthdate_key, "");
			PrefUtils.setInt(activity,
					R.string.settings_profile_user_nationality_id_key, 0);

			PrefUtils.setInt(activity,
					R.string.settings_profile_user_measure_units_key, 0);
			PrefUtils.setFloat(activity,
					R.string.settings_profile_user_weight_kg_key, 0f);
			PrefUtils.setInt(activity,
					R.string.settings_profile_user_height_cm_key, 0);

			PrefUtils.setBoolean(activity,
					R.string.settings_profile_user_changed_key, false);
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			this.finish();
		} else if (from.equals("Main")) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	/**
	 * Any action bar item, including the home-as-up arrow, is treated as going back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		backActivity();
		return false;
	}

	/**
	 * All checked fields are reset to white first, so only the fields that fail this attempt turn
	 * red. Gender is counted but never highlighted.
	 */
	public void onClick_btnNext(View v) {
		int checkedField = 0;

		txtDateBirth.setBackgroundColor(getResources().getColor(
				R.color.white1));
		txtName.setBackgroundColor(getResources().getColor(R.color.white1));
		txtSurname.setBackgroundColor(getResources().getColor(R.color.white1));

		txtWeight.setBackgroundColor(getResources().getColor(R.color.white1));
		txtHeight.setBackgroundColor(getResources().getColor(R.color.white1));

		spnrNationality.setBackgroundColor(getResources().getColor(
				R.color.white1));

		String firstName = txtName.getText().toString();
		String lastName = txtSurname.getText().toString();

		if (firstName.isEmpty()) {
			txtName.setBackgroundColor(getResources()
					.getColor(R.color.redBorder));
		} else
			checkedField++;

		if (lastName.isEmpty()) {
			txtSurname.setBackgroundColor(getResources().getColor(
					R.color.redBorder));
		} else
			checkedField++;

		if (rbtMale.isChecked() || rbtFemale.isChecked())
			checkedField++;

		// Choosing the first spinner entry counts as no nationality.
		if (!nationality.equals(adapter.getItem(0))) {
			checkedField++;
		} else {
			spnrNationality
					.setBackgroundColor(getResources().getColor(R.color.redBorder));
		}

		// The year comes from characters 6 to 10 of the dd/MM/yyyy label. Only 1930 to 2008
		// inclusive is accepted.
		int anno = Integer.parseInt(txtDateBirth.getText().toString()
				.substring(6, 10));
		if (anno >= 1930 && anno <= 2008)
			checkedField++;
		else
			txtDateBirth.setBackgroundColor(getResources().getColor(
					R.color.redBorder));

		// Empty text and a lone "." are rejected before Float.parseFloat, because neither parses
		// as a number.
		if (!txtWeight.getText().toString().isEmpty() && !txtWeight.getText().toString().equals(".")) {
			float peso = Float.parseFloat(txtWeight.getText().toString());
			if (measureUnits == 0) {
				if (peso > 40 && peso < 200)
					checkedField++;
				else
					txtWeight.setBackgroundColor(getResources().getColor(
							R.color.redBorder));
			} else {
				// The limits are the metric 40 to 200 kg in pounds (40 × 2.2046 = 88.18). Both
				// bounds are exclusive.
				if (peso > 88.184906f && peso < 440.92453f)
					checkedField++;
				else
					txtWeight.setBackgroundColor(getResources().getColor(
							R.color.redBorder));
			}
		} else
			txtWeight.setBackgroundColor(getResources().getColor(
					R.color.redBorder));

		if (!txtHeight.getText().toString().isEmpty() && !txtHeight.getText().toString().equals(".")) {
			float altezza = Float.parseFloat(txtHeight.getText().toString());

			if (measureUnits == 0) {
				if (altezza > 130 && altezza < 240)
					checkedField++;
				else
					txtHeight.setBackgroundColor(getResources().getColor(
							R.color.redBorder));
			} else {
				// The limits are 130 to 240 cm in feet (130 / 30.48 = 4.265). Both bounds are
				// exclusive.
				if (altezza > 4.265092f && altezza < 7.874016f)
					checkedField++;
				else
					txtHeight.setBackgroundColor(getResources().getColor(
							R.color.redBorder));
			}
		} else
			txtHeight.setBackgroundColor(getResources().getColor(
					R.color.redBorder));

		// Seven checks must pass: first name, last name, gender, nationality, birth year, weight
		// and height. Only then is the profile saved and the source value passed on to the photo
		// screen.
		if (checkedField == 7) {
			saveUserProfileToSharedPref();
			Intent intent = new Intent(this, AccountPhotoActivity.class);
			intent.putExtra("SourceActivity", from);
			startActivity(intent);
			this.finish();
		}
	}

}
