package ch.bribedex.sphcycling.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.ReportActivity;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.PayDialog;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;
import java.util.List;

/* * SHOW ONLY INFOS FOR RECORDED SESSION OR OPTIONS TO SAVE OR DISCARD (this screen is shown by calling ReportActivity) */

public class StaticSummaryFragment extends SherlockFragment {
	
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private Activity activity;
	private String from; //MainActivity, StoricoSessioni or PathCreate
	//Container
	private RelativeLayout layCircuitLaps,layChallengeResult;
	//Lables
	private TextView lblEquipment,lblExecDate,lblHeartRate,lblPower,
					lblSpeed,lblPace,lblDistance,lblAltitude,lblAltitudeUphill,lblTemperature,
					lblWindSpeed,lblWindDirection,lblTime,lblCalories,lblPaceTitle,lblChallengeResult,
					lblGhostName,lblWeightBefore,lblWeightAfter;
	private EditText txtSessionName,txtWeightBefore,txtWeightAfter;
	private ImageView imgSessionType;
	private ImageButton btnHelpGround,btnHelpWeather,btnHelpEffort,btnHelpShare;
	/* SAVING OPTIONS */
	private RelativeLayout layWeatherPay;
	private LinearLayout laySaveDiscard;
	private Button btnDiscardSession,btnSaveSession;
	private CheckBox cbShare;
	private ArrayAdapter<String> adapterEffort;
	private Spinner spnrEffort;
	private RadioButton rbWeatherSunny,rbWeatherVariable,rbWeatherCloudy,rbWeatherRainy,rbWeatherStormy,rbWeatherFoggy,rbWeatherSnowy;
	private RadioButton rbGroundRoad,rbGroundGravel,rbGroundMixed;
	/* VALUES */
	private String sessionName,ghostName;
	private long sessionStartReal;
	private float sessionWeightBefore,sessionWeightAfter;
	private int sessionType=1;
	private long time,equipmentId=-2; //-2: default equipment
	private int measureUnits,accountLevel,elevationGain,elevationDiff,effortReal,ground,weather,challengeResult,privacy; //0: meters/km/h, 1: ft/mph
	private float totalDistance,speed,cadence,calories,windSpeedAvg,windBearingAvg,power,temperatureAvg,heartRate;
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		View theFragmentView = inflater.inflate(R.layout.fragment_static_summary, container, false); //attachToRoot=false: the view is not attached to container
		
		activity = getActivity();				
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		//User profile data
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
				
		/* Trovo oggetti */
		
		//Containers
		layChallengeResult = (RelativeLayout) theFragmentView.findViewById(R.id.frgStaticSummary_LayoutChallengeResult);
		layCircuitLaps = (RelativeLayout) theFragmentView.findViewById(R.id.frgStaticSummary_LayoutCircuitLaps);
		
		//Values
		lblExecDate = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblExecDateValue);
		lblSpeed = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblSpeed);
		lblTime = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblTime);
		lblDistance = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblDistance);
		lblHeartRate = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblHeartRate);
		lblPower = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblPower);
		lblAltitudeUphill = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblAltitudeUphill);				
		lblAltitude = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblAltitude);
		lblPaceTitle = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblTitlePace); //Title
		lblPace = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblPace); //cadence value
		lblWeightBefore = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblSessionWeightBefore);
		lblWeightAfter = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblSessionWeightAfter);
		lblCalories = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblCalories);
		txtSessionName = (EditText) theFragmentView.findViewById(R.id.frgStaticSummary_eTxtSessionName);
		txtWeightBefore = (EditText) theFragmentView.findViewById(R.id.frgStaticSummary_eTxtSessionWeightBefore);
		txtWeightAfter = (EditText) theFragmentView.findViewById(R.id.frgStaticSummary_eTxtSessionWeightAfter);		
		imgSessionType = (ImageView) theFragmentView.findViewById(R.id.frgStaticSummary_imgSessionType);
		btnHelpWeather = (ImageButton) theFragmentView.findViewById(R.id.frgStaticSummary_btnHelpWeather);
		btnHelpGround =  (ImageButton) theFragmentView.findViewById(R.id.frgStaticSummary_btnHelpGround);
		btnHelpEffort =  (ImageButton) theFragmentView.findViewById(R.id.frgStaticSummary_btnHelpEffort);
		btnHelpShare =  (ImageButton) theFragmentView.findViewById(R.id.frgStaticSummary_btnHelpShare);
		lblEquipment = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_txtEquipmentType); 
		lblTemperature = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_txtTemperature);
		lblWindSpeed = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_txtWindSpeed);
		lblWindDirection = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_txtWindDirection);
		lblChallengeResult = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblChallengeResult);
		lblGhostName = (TextView) theFragmentView.findViewById(R.id.frgStaticSummary_lblChallengeGhost);
		rbWeatherSunny = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_weatherSunny);
		rbWeatherVariable = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_weatherVariable);
		rbWeatherCloudy = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_weatherCloudy);
		rbWeatherRainy = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_weatherRainy);
		rbWeatherStormy = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_weatherStormy);
		rbWeatherFoggy = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_weatherFoggy);
		rbWeatherSnowy = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_weatherSnowy);
		rbGroundRoad = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_groundRoad);
		rbGroundGravel = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_groundGravel);
		rbGroundMixed = (RadioButton) theFragmentView.findViewById(R.id.frgStaticSummary_groundMixed);
		
		//Tasti salvataggio sessione
		laySaveDiscard = (LinearLayout) theFragmentView.findViewById(R.id.frgStaticSummary_laySaveDiscard);
		btnDiscardSession = (Button) theFragmentView.findViewById(R.id.frgStaticSummary_btnDiscarding);
		btnSaveSession = (Button) theFragmentView.findViewById(R.id.frgStaticSummary_btnSaving);
		layWeatherPay = (RelativeLayout) theFragmentView.findViewById(R.id.frgStaticSummary_layWeatherPay);
		cbShare = (CheckBox) theFragmentView.findViewById(R.id.frgStaticSummary_cbShare);		
		spnrEffort = (Spinner) theFragmentView.findViewById(R.id.frgStaticSummary_spnrEffort);
				
		
		/* Options to set in spinner FEALER */
		String[] arrayEffort = getResources().getStringArray(R.array.effort_estimation_values);
		adapterEffort = new CustomSpinnerAdapter(activity,R.layout.spnr_single_item_text_image,Arrays.asList(arrayEffort));
		spnrEffort.setAdapter(adapterEffort);
				
		spnrEffort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
			
		
		/* Impostazione label cadence */
		lblPaceTitle.setText(getString(R.string.frgStaticSummary_strCadence));
		// cadence is still at its field default here, because session data is loaded later in
		// onStart.
		lblPace.setText(StringUtils.formatCadence(activity,cadence));
	
		// Without this, the fragment does not receive onOptionsItemSelected, and the home button
		// would do nothing here.
		setHasOptionsMenu(true); // enables the options menu
		
		return theFragmentView;
		
	}
	
	
	@Override
	public void onStart() {
		super.onStart();

		from = getArguments().getString("index"); //MainActivity, StoricoSessioni or PathCreate
		
		// onStart runs on every start, not once, so each return to this screen reloads the session
		// from storage and re-binds listeners. The "index" argument picks the mode; any value
		// other than the three handled leaves the fields at their defaults, and they are still
		// drawn by updateAllFieldsValues below.
		if("StoricoSessioni".equals(from)) {
			// getActivity() cast by own class (that implements essential methods) that extends Activity
			StaticSummaryFragmentOnClickListener ssfOnClickListener = new StaticSummaryFragmentOnClickListener(activity,((ReportActivity)activity).getSupportFragmentManager());
						
			/* Listeners for info dialogs */
			btnHelpWeather.setOnClickListener(ssfOnClickListener);
			btnHelpGround.setOnClickListener(ssfOnClickListener);
			btnHelpEffort.setOnClickListener(ssfOnClickListener);
			btnHelpShare.setOnClickListener(ssfOnClickListener);
			/* Listeners for textviews of pay weather account */
			if (accountLevel>=1)
				layWeatherPay.setVisibility(View.GONE); // Hide layout
			else {
				layWeatherPay.setVisibility(View.VISIBLE);
				layWeatherPay.setOnClickListener(ssfOnClickListener);
			}						
			
			/* Non visualizzo da opzioni salvataggio */
			laySaveDiscard.setVisibility(View.GONE);
				
			// Carico valori sessione e nome
			Session selectedSession = sessionDataLoader(getArguments().getLong("id"));
			// An unknown id returns before updateAllFieldsValues, so the labels keep their layout
			// text.
			if(selectedSession==null) return;
			
			/* Mostro campi per circuito */
			layCircuitLaps.setVisibility(selectedSession.getSessionType()==5?View.VISIBLE:View.GONE);
			
			// The start time is stored in seconds, and the formatter takes milliseconds:
			// 1400000000 s becomes 1400000000000 ms. The product is a long, so it does not
			// overflow.
			if (!sessionName.isEmpty())
				txtSessionName.setText(sessionName); // User define one, not print hint																			
			else
				txtSessionName.setHint(StringUtils.formatTimestampAsDMYHMS(selectedSession.getStartReal()*1000)); // Otherwise assign default name (date/time session)				
			
			// Zero means no weight was recorded. The field is then left empty and keeps the unit
			// from the layout.
			if (sessionWeightBefore!=0) {
				// User preference: Set unit in kilogram by default or overwritten by metric
				if (measureUnits==0) {
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_kilogram); // Overwrite unit
				} else {
					// 2.204622622 lb per kg, so 70 kg shows as about 154.32 lb. The field is
					// overwritten with pounds, but sessionDataLoader reloads it in kilograms
					// before every conversion, so repeated starts never compound it.
					sessionWeightBefore = (float) (sessionWeightBefore*2.204622622); // Convert session weight in pound 
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_pound);
				}
			}
			
			if (sessionWeightAfter!=0) {
				// User preference: Set unit in kilogram by default or overwritten by metric
				if (measureUnits==0) {
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_kilogram); // Overwrite unit
				} else {
					sessionWeightAfter = (float) (sessionWeightAfter*2.204622622); // Convert session weight in pound 
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_pound);
				}
			}
			
			// Share checkbox reflects session privacy
			cbShare.setChecked(privacy==Constants.PRIVACY_PUBLIC?true:false);
						
			/* Icona nel log */
			sessionIconLoader();
			/* Mostro durata sessione */
			sessionTimeLoader();
				
		} else if ("MainActivity".equals(from)) { //Come da StoricoSessioni, con opzioni di salvataggio
			
			// getActivity() cast by own class (that implements essential methods) that extends Activity
			StaticSummaryFragmentOnClickListener ssfOnClickListener = new StaticSummaryFragmentOnClickListener(activity,((ReportActivity)activity).getSupportFragmentManager());
						
			/* Listeners for info dialogs */
			btnHelpWeather.setOnClickListener(ssfOnClickListener);
			btnHelpGround.setOnClickListener(ssfOnClickListener);
			btnHelpEffort.setOnClickListener(ssfOnClickListener);
			btnHelpShare.setOnClickListener(ssfOnClickListener);
			/* Listeners for buttons */
			btnDiscardSession.setOnClickListener(ssfOnClickListener);
			btnSaveSession.setOnClickListener(ssfOnClickListener);
			/* Listeners for textviews of pay weather account */
			if (accountLevel>=1)
				layWeatherPay.setVisibility(View.GONE); // Hide layout
			else {
				layWeatherPay.setVisibility(View.VISIBLE);
				layWeatherPay.setOnClickListener(ssfOnClickListener);
			}
																				
			//Visualizzo da opzioni salvataggio
			laySaveDiscard.setVisibility(View.VISIBLE);
			
			//Nascondo i cicli circuito
			layCircuitLaps.setVisibility(View.GONE);
				
			// Carico valori sessione e nome
			Session selectedSession = sessionDataLoader(getArguments().getLong("id"));
			if(selectedSession==null) return;
			
			if (!sessionName.isEmpty())
				txtSessionName.setText(sessionName); // User define one, not print hint																			
			else
				txtSessionName.setHint(StringUtils.formatTimestampAsDMYHMS(selectedSession.getStartReal()*1000)); // Otherwise assign default name (date/time session)
												
			if (sessionWeightBefore!=0) {
				// User preference: Set unit in kilogram by default or overwritten by metric
				if (measureUnits==0) {
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_kilogram); // Overwrite unit
				} else {
					sessionWeightBefore = (float) (sessionWeightBefore*2.204622622); // Convert session weight in pound 
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_pound);
				}
			}
			
			if (sessionWeightAfter!=0) {
				// User preference: Set unit in kilogram by default or overwritten by metric
				if (measureUnits==0) {
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_kilogram); // Overwrite unit
				} else {
					sessionWeightAfter = (float) (sessionWeightAfter*2.204622622); // Convert session weight in pound 
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_pound);
				}
			}
			
			// Default options: variable as weather, mixed as ground
			rbWeatherVariable.setChecked(true);
			rbGroundMixed.setChecked(true);
			cbShare.setChecked(privacy==Constants.PRIVACY_PUBLIC?true:false);
			
			/* Icona nel log */
			sessionIconLoader();
			
			/* Mostro durata sessione */
			sessionTimeLoader();			

		} else if ("PathCreate".equals(from)) { // Session selected from tracks utilities map
			
			/* Non visualizzo da opzioni salvataggio */
			laySaveDiscard.setVisibility(View.GONE);
			
			// Visualizzo pulsante di pagamento
			if (accountLevel>=1)
				layWeatherPay.setVisibility(View.GONE); // Hide layout
			else {
				layWeatherPay.setVisibility(View.VISIBLE);
				// getActivity() cast by own class (that implements essential methods) that extends Activity
				StaticSummaryFragmentOnClickListener ssfOnClickListener = new StaticSummaryFragmentOnClickListener(activity,((ReportActivity)activity).getSupportFragmentManager());
				layWeatherPay.setOnClickListener(ssfOnClickListener);
			}			
		
			txtSessionName.setEnabled(false);
			txtWeightBefore.setEnabled(false);
			txtWeightAfter.setEnabled(false);
			btnHelpWeather.setVisibility(View.INVISIBLE);
			btnHelpGround.setVisibility(View.INVISIBLE);
			btnHelpEffort.setVisibility(View.INVISIBLE);
			btnHelpShare.setVisibility(View.INVISIBLE);
			rbWeatherSunny.setEnabled(false);
			rbWeatherVariable.setEnabled(false);
			rbWeatherCloudy.setEnabled(false);
			rbWeatherRainy.setEnabled(false);
			rbWeatherStormy.setEnabled(false);
			rbWeatherFoggy.setEnabled(false);
			rbWeatherSnowy.setEnabled(false);
			rbGroundRoad.setEnabled(false);
			rbGroundGravel.setEnabled(false);
			rbGroundMixed.setEnabled(false);					
			spnrEffort.setEnabled(false);
			cbShare.setEnabled(false);
							
			// Carico valori sessione e nome
			Session selectedSession = sessionDataLoader(getArguments().getLong("id"));
			if(selectedSession==null) return;
			
			if (!sessionName.isEmpty())
				txtSessionName.setText(sessionName); // User define one, not print hint																			
			else
				txtSessionName.setHint(StringUtils.formatTimestampAsDMYHMS(selectedSession.getStartReal()*1000)); // Otherwise assign default name (date/time session)				
			
			if (sessionWeightBefore!=0) {
				// User preference: Set unit in kilogram by default or overwritten by metric
				if (measureUnits==0) {
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_kilogram); // Overwrite unit
				} else {
					sessionWeightBefore = (float) (sessionWeightBefore*2.204622622); // Convert session weight in pound 
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_pound);
				}
			}
			
			if (sessionWeightAfter!=0) {
				// User preference: Set unit in kilogram by default or overwritten by metric
				if (measureUnits==0) {
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_kilogram); // Overwrite unit
				} else {
					sessionWeightAfter = (float) (sessionWeightAfter*2.204622622); // Convert session weight in pound 
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_pound);
				}
			}
			
			// Share checkbox reflects session privacy
			cbShare.setChecked(privacy==Constants.PRIVACY_PUBLIC?true:false);		
						
			/* Icona nel log */
			sessionIconLoader();
			/* Mostro durata sessione */
			sessionTimeLoader();
		}
		
		
		/* Aggiornamento grafica - comune a tutti i valori */
		updateAllFieldsValues();
		
	}
	
	// Load a particular session reading all values	
	private Session sessionDataLoader(long sessionId) {

		// Copies every value the screen shows into fields. This is the only place that loads them
		// from storage.
		Session selectedSession = tdTrainerProviderUtils.getSession(sessionId);
		
		if (selectedSession==null) return null;
		
		sessionName = selectedSession.getSessionName();				
		sessionWeightBefore = selectedSession.getWeightBefore();
		sessionWeightAfter = selectedSession.getWeightAfter();
		sessionStartReal = selectedSession.getStartReal();
		sessionType = selectedSession.getSessionType();
		speed =selectedSession.getSpeedAvg();
		cadence=selectedSession.getCadenceAvg();
		time=selectedSession.getTimeTot();
		totalDistance=selectedSession.getDistanceTot();
		heartRate=selectedSession.getHeartrateAvg();
		power=selectedSession.getPowerAvg();					
		// Shows the altitude range rather than the climb. For example, max 820 and min 400 give
		// 420.
		elevationDiff=selectedSession.getElevationMax()-selectedSession.getElevationMin();
		elevationGain=selectedSession.getElevationTot();
		calories=selectedSession.getCaloriesTot();
		equipmentId=selectedSession.getEquipmentId();
		ground=selectedSession.getGroundType();
		weather=selectedSession.getWeatherType();
		effortReal=selectedSession.getEffortReal();
		temperatureAvg=selectedSession.getTemperatureAvg();
		windSpeedAvg=selectedSession.getWindPowerAvg();
		windBearingAvg=selectedSession.getWindDirectionAvg();
		privacy=selectedSession.getPrivacy(); // Session data has been public or private? Share them or no?
		
		/* Valori speciali se sessione tipo challenge */
		if(selectedSession.getGhostId()!=-1) {
			// -2 and -3 mean the opponent is not available. Any other id that no longer resolves
			// to a stored session is shown as not available too.
			if (selectedSession.getGhostId()==-3 || selectedSession.getGhostId()==-2)
				ghostName = getString(R.string.various_not_available_long);
			else {				
				Session ghostSession = tdTrainerProviderUtils.getSession(selectedSession.getGhostId());
				ghostName = ghostSession!=null?ghostSession.getSessionName():getString(R.string.various_not_available_long);
			}
			challengeResult = selectedSession.getGhostResult();
		}
			
		return selectedSession;
		
	}
	

	// Assign tag icon 
	private void sessionIconLoader() {
	
		/* Setta icona tipo allenamento */
		layChallengeResult.setVisibility(View.GONE);
		if(sessionType==1) imgSessionType.setImageResource(R.drawable.free_training_white);
		else if(sessionType==2) imgSessionType.setImageResource(R.drawable.distance_training_white);
		else if(sessionType==3) imgSessionType.setImageResource(R.drawable.time_training_white);
		else if(sessionType==4) imgSessionType.setImageResource(R.drawable.ic_calories_white);
		else if(sessionType==5) imgSessionType.setImageResource(R.drawable.ic_circuit_white);
		else if(sessionType==6) {
			imgSessionType.setImageResource(R.drawable.ic_challenge_white);
			/* Carico box specifico */
			layChallengeResult.setVisibility(View.VISIBLE);
			lblGhostName.setText(ghostName);
			// Result codes: 3 win, 1 lose, 2 draw. Any other value shows the unknown text.
			if(challengeResult==3) lblChallengeResult.setText(getString(R.string.challenge_win));
			else if(challengeResult==1) lblChallengeResult.setText(getString(R.string.challenge_lose));
			else if(challengeResult==2) lblChallengeResult.setText(getString(R.string.challenge_draw));
			else /* unknown */ lblChallengeResult.setText(getString(R.string.challenge_unknown));
		}
		else if (sessionType==10) imgSessionType.setImageResource(R.drawable.manual_training_white);
		else if (sessionType==11) imgSessionType.setImageResource(R.drawable.automatic_training_white);
	}
	
	
	private void sessionTimeLoader() {
    	/* Carico durata sessione */
        String stringForUnitConversion = StringUtils.formatDurationTime(time,4);
        lblTime.setText(stringForUnitConversion);		
	}
	
	
	/* Aggiorna informazioni relative al valore tra quelli visualizzati chiamato */
	private void updateAllFieldsValues() {
		
		// A start time of 0 or less is treated as not recorded.
		lblExecDate.setText(sessionStartReal>0?StringUtils.formatTimestampAsDMYHMS(sessionStartReal*1000):getString(R.string.various_not_available_long));
		lblHeartRate.setText(StringUtils.formatHeartrate(activity,heartRate,true)); //noUnit=true
		
		// Power is shown only at account level 2 or higher.
		lblPower.setText(accountLevel>=2?StringUtils.formatPower(activity,power,true):getResources().getString(R.string.value_unknown)); // true=noUnit
			
		lblSpeed.setText(StringUtils.formatSpeedDecimal(activity, speed, measureUnits, true)); // no unit
				
	    lblDistance.setText(StringUtils.formatDistance(activity,totalDistance,measureUnits));
	    lblPace.setText(StringUtils.formatCadence(activity,cadence));
	    lblAltitude.setText(StringUtils.formatAltitude(activity,elevationDiff,measureUnits));
	    lblAltitudeUphill.setText(StringUtils.formatAltitude(activity,elevationGain,measureUnits));
	    lblCalories.setText(StringUtils.formatCalories(activity, calories));		
		lblTemperature.setText(StringUtils.formatTemperature(activity,temperatureAvg,measureUnits));		
		lblWindSpeed.setText(StringUtils.formatSpeed(activity, windSpeedAvg, measureUnits, true)); // true = noUnit		
		lblWindDirection.setText(StringUtils.formatBearing(activity, windBearingAvg));
		
		// -2 marks the default equipment. An id that no longer exists in storage is also shown as
		// "Default".
		if(equipmentId != -2) { 
			Equipment eqFound = tdTrainerProviderUtils.getEquipment(equipmentId);
			lblEquipment.setText(eqFound!=null?eqFound.getName():"Default"); // Equipment not found
		} else lblEquipment.setText("Default");
		
		// Weather codes 1 to 7 select one radio button. Any other code, including the 0 set by
		// updateInterface, leaves the current selection unchanged.
		switch (weather) {
			case 1:
				rbWeatherSunny.setChecked(true);
				break;
			case 2:
				rbWeatherVariable.setChecked(true);
				break;
			case 3:
				rbWeatherCloudy.setChecked(true);
				break;
			case 4:
				rbWeatherRainy.setChecked(true);
				break;
			case 5:
				rbWeatherStormy.setChecked(true);
				break;
			case 6:
				rbWeatherFoggy.setChecked(true);
				break;
			case 7:
				rbWeatherSnowy.setChecked(true);
				break;
			default:
		}
		
		// Ground codes: 1 mixed, 2 road, 3 gravel. Any other value leaves the current selection
		// unchanged.
		switch (ground) {
			case 1:
				rbGroundMixed.setChecked(true);
				break;
			case 2:
				rbGroundRoad.setChecked(true);
				break;
			case 3:
				rbGroundGravel.setChecked(true);
				break;
			default:
		}
		
		// Keep this down, for overwrite with saved value
		/* Preset spnr value with selected effort (if any) */ spnrEffort.setSelection(effortReal);
				
	} // End of updateAllFieldsValues()
	
	
    /* Update displayed values from the passed TrainingStatistics, chrono time, heart rate and cadence */
	public void updateInterface(TrainingStatistics objToDerivedFrom,String chronoTimeSeconds,long actualHeartrate,float actualCadenceAvg) {

		/* == Update only if the view has been created =========================== */
		if (lblTime!=null) {
			lblTime.setText(chronoTimeSeconds);
	
			/* == ONLY TRAINING INFOS ================================================================================================ */
			speed = (float) objToDerivedFrom.getAverageMovingSpeed();
			if (speed<0) speed = 0;			
		
			// The int result of Math.round is stored in a float. For example, 87.6 rpm becomes 88.
			cadence = Math.round(actualCadenceAvg); // Round for possible approximations above
			if (cadence<0) cadence = 0;
			
			// Rounded to a whole unit: 1234.6 becomes 1235.
			totalDistance = (int) Math.round(objToDerivedFrom.getTotalDistance()); // Round for possible approximations above
			if (totalDistance<0) totalDistance = 0;
			
			// A negative live heart rate means no reading, so the value falls back to the one from
			// the statistics.
			heartRate = actualHeartrate<0?(float) objToDerivedFrom.getHeartrate():actualHeartrate;
			if (heartRate<0) heartRate = 0;
			
			power = (float) objToDerivedFrom.getAverageMovingPower();
			if (power<0) power = 0;
			
			elevationDiff = (int) Math.round(objToDerivedFrom.getMaxAltitude()-objToDerivedFrom.getMinAltitude());
			if (elevationDiff<0) elevationDiff = 0;
			
			elevationGain = (int) Math.round(objToDerivedFrom.getTotalElevationGain());
			if (elevationGain<0) elevationGain = 0;
			
			/* Round calories to an integer value */
			calories = (int) Math.round(objToDerivedFrom.getTotalCalories());
			if (calories<0) calories = 0;
			
			// Weather and ground not set
			weather = 0;
			ground = 0;
			
			/* Aggiorna informazioni relative al valore attualmente visualizzato */
			updateAllFieldsValues();
		}
		/* ===================================================================================================== */ 
	}
	
	
	/* Update displayed values with only chrono time, heart rate and cadence, resetting the others */
	public void updateInterface(String chronoTimeSeconds,long actualHeartrate,float actualCadenceAvg) {

		/* == Update only if the view has been created =========================== */
		if (lblTime!=null) {
			lblTime.setText(chronoTimeSeconds);
	
			/* == ONLY TRAINING INFOS ================================================================================================ */
			speed = 0;			
		
			// A negative cadence or heart rate is treated as no reading and shown as 0.
			cadence = actualCadenceAvg<0?0:actualCadenceAvg;
			
			totalDistance = 0;
			
			heartRate = actualHeartrate<0?0:actualHeartrate;
			
			power = 0;
			
			elevationDiff = 0;
			
			elevationGain = 0;
			
			calories = 0;
			
			// Weather and ground not set
			weather = 0;
			ground = 0;
			
			temperatureAvg = 0;
			windSpeedAvg = 0;
			windBearingAvg = 0;
			
			/* Aggiorna informazioni relative al valore attualmente visualizzato */
			updateAllFieldsValues();
		}
		/* ===================================================================================================== */ 
	}
		
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.empty, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {            
	        case android.R.id.home: // Back to previous activity
	        	((ReportActivity) getActivity()).backActivity();
	            break;
	        default:
	            break;
	    }
	    // Returns true for every item, so no item is passed on to other handlers.
	    return true;
	}
	
	
	
	/*
	 *	Custom adapter for cycling efforts using rbg images 
	 */
	public class CustomSpinnerAdapter extends ArrayAdapter <String>{
		
		private Context contesto; 
		private int layout;
		private List<String> effortsTitle;
	
		public CustomSpinnerAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
	
			contesto = context;
			this.layout = resource;
			this.effortsTitle = objects;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			
			return getCustomView(position, convertView, parent);
		}
	  
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
		
			return getCustomView(position, convertView, parent);		
		}

	
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			
			// A recycled row is reused as it is. Only its text and image are replaced below.
			if(view == null) {
			
				LayoutInflater inflater = (LayoutInflater) contesto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(layout, parent, false);
			}
			
			TextView tv = (TextView) view.findViewById(R.id.spnrTxtImg_text);
			ImageView iv = (ImageView) view.findViewById(R.id.spnrTxtImg_image);
		
			tv.setText(effortsTitle.get(position));
			
			// The image is chosen by position, not by text. Reordering the effort string array
			// therefore changes which image each entry gets. Positions beyond 9 get the normal
			// icon.
			switch (position) {
				case 0:
					iv.setImageResource(R.drawable.effort_very_low_on); 
					break;
				case 1:
					iv.setImageResource(R.drawable.effort_medium_on);
					break;
				case 2:
					iv.setImageResource(R.drawable.effort_quite_low_on);
					break;
				case 3:
					iv.setImageResource(R.drawable.effort_low_on);
					break;
				case 4:
					iv.setImageResource(R.drawable.effort_normal_on);
					break;
				case 5:
					iv.setImageResource(R.drawable.effort_almost_high_on);
					break;
				case 6:
					iv.setImageResource(R.drawable.effort_quite_high_on);
					break;
				case 7:
					iv.setImageResource(R.drawable.effort_really_high_on);
					break;				
				case 8:
					iv.setImageResource(R.drawable.effort_high_on);
					break;
				case 9:
					iv.setImageResource(R.drawable.effort_very_high_on);
					break;
				default:
					iv.setImageResource(R.drawable.effort_normal_on);
					break;
			}
			
			return view;
		}
	}
	
	
	/**
	 * One instance serves every clickable view on this screen and dispatches on the view id.
	 */
	class StaticSummaryFragmentOnClickListener implements View.OnClickListener {
				
		Activity activity = null;
		FragmentManager fm;
						
		/* Help dialog choices */
		final int SHOW_HELP_WEATHER = 0;
		final int SHOW_HELP_GROUND = 1;
		final int SHOW_HELP_EFFORT = 2;
		final int SHOW_HELP_SHARE = 3;
		
		
		StaticSummaryFragmentOnClickListener(Activity activity,FragmentManager theFragmentManager) {
			this.activity = activity;
			this.fm = theFragmentManager;
		}
		
		
		@Override
		public void onClick(View v) {					
						
			// Save and discard are wired only in the MainActivity mode, so these branches fire
			// only there.
			if(v.getId()==R.id.frgStaticSummary_btnSaving) { // From MainActivity
				// getActivity() cast by own class (that implements essential methods) that extends Activity
				((ReportActivity) activity).directlySaveAndExitFromReport();
			} else if(v.getId()==R.id.frgStaticSummary_btnDiscarding) { // From MainActivity
				// getActivity() cast by own class (that implements essential methods) that extends Activity
				((ReportActivity) activity).directlyDiscardAndExitFromReport();
			} else if(v.getId()==R.id.frgStaticSummary_btnHelpWeather) {
				showHelpDialog(SHOW_HELP_WEATHER);
			} else if(v.getId()==R.id.frgStaticSummary_btnHelpGround) {
				showHelpDialog(SHOW_HELP_GROUND);
			} else if(v.getId()==R.id.frgStaticSummary_btnHelpEffort) {
				showHelpDialog(SHOW_HELP_EFFORT);
			} else if(v.getId()==R.id.frgStaticSummary_btnHelpShare) {
				showHelpDialog(SHOW_HELP_SHARE);
				
			// Purchase explicative dialog
			} else if(v.getId()==R.id.frgStaticSummary_layWeatherPay) {
				new PayDialog(activity,1).show();
			}
		}
		
		
		private void showHelpDialog(int choice) {
			
			// Create and show the dialogue only if not already shown. ft.addToBackStack(null): If not present, dialog n(i) replace dialog n(i-1) if back is pressed
		    Fragment prev = fm.findFragmentByTag("helper_dialog");
		    if (prev == null) {	    	
		        FragmentTransaction ft = fm.beginTransaction();
		        // Adding to the back stack lets back close the dialog.
		        ft.addToBackStack(null);
		        HelperDialog myHelperDialog = new HelperDialog();
			
				// A choice with no case still shows a dialog, but without any data passed to it.
				switch (choice) {
					case SHOW_HELP_WEATHER:
						myHelperDialog.passData(activity, 8);
						break;
					case SHOW_HELP_GROUND:
						myHelperDialog.passData(activity, 9);
						break;
					case SHOW_HELP_EFFORT:
						myHelperDialog.passData(activity, 10);
						break;
					case SHOW_HELP_SHARE:
						myHelperDialog.passData(activity, 37);
						break;
					default:		        	
				}		        		
				
		        // Show the dialog
		        myHelperDialog.show(ft, "helper_dialog");
		    }			
		}
		
	}
		
}
