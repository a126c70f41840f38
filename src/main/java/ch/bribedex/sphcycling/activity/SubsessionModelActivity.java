/*
 * Lets the user create or edit one subsession model, either as a standalone model or as a
 * subsession inside a session model, and then returns to the screen it came from. onCreate reads
 * the "SourceActivity" and "DestinationActivity" extras. Together they set the title, decide
 * whether a stored row is loaded into the form, decide which controls are locked, and set where
 * confirm and back navigate. The type radio group drives refreshScreen, which shows either the
 * threshold box or the pause box, and the typology group swaps the threshold icon and unit.
 * Durations pass through the shared two-element samplesDurationArr: the picker dialog writes it
 * through communicationDialogToActivity, importDuration fills it when a row loads, and
 * retrieveDuration turns it into seconds on confirm. The confirm handler counts the valid fields,
 * writes through the provider utility, and then starts the next activity and finishes this one.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.PayDialog;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * All form state lives in fields because the anonymous listeners, the shared help listener and the
 * nested picker dialog read or write it long after onCreate has returned.
 */
public class SubsessionModelActivity extends SherlockFragmentActivity {
	
	/**
	 * Read from preferences in onCreate, with -1 when unset. The typology listener allows power
	 * for any level of 2 or more, while refreshScreen hides the pay hint only for levels exactly 2
	 * or 3.
	 */
	private int accountLevel;
	
	/**
	 * Row id of the record being edited. It names a subsession model when the source is "Main" or
	 * "AllModels", and a session-model subsession otherwise. For the first kind it is read only in
	 * modify mode; for the second kind it is always read.
	 */
	private long subId;
	/**
	 * Stays at NO_SESSION_MODEL unless the source is "SessionModelEdit". It is sent back as
	 * "SessionId" and written into newly created session-model subsessions as their parent id.
	 */
	private long sessionModelId = SessionModel.NO_SESSION_MODEL;
	/**
	 * Name of the session being built, read from the extras in the session-model case and handed
	 * back unchanged as "SessionName" when returning to the create screen.
	 */
	private String newSessionName = "";
	/**
	 * Source tag from the intent. "Main" and "AllModels" select the standalone-model paths; any
	 * other value selects the session-model paths. It also sets the target of confirm and back.
	 */
	private String from;
	/**
	 * Mode tag from the intent. The standalone confirm paths test for "Create" and "Modify", while
	 * the session-model confirm paths test for "Create" and "Edit".
	 */
	private String whatToSee;
	private ImageView imgMainThreshold;
	private TextView lblMainThresholdUnit;
	private ImageView imgPowerPay;
	private TextView lblPowerPay;

	private RadioGroup rdgType;
	private RadioButton rbtStandard;
	private RadioButton rbtPause;
	private RadioButton rbtFree;
	private TextView lblNoChoice;
	private RadioGroup rdgTypology;
	private RadioButton rbtPower;
	private RadioButton rbtHeartRate;
	private RadioGroup rdgTypologyPause;
	private RadioButton rbtMovingPause;
	private RadioButton rbtStandingPause;	

	private RelativeLayout boxStandard;
	private RelativeLayout boxPause;
	
	private EditText txtSubsessionName;
	private EditText txtSubsessionDescription;
	private EditText txtDurationStandard;
	private EditText txtMainThresholdMin;
	private EditText txtMainThresholdMax;
	private EditText txtDurationPause;
	private EditText txtSecondaryThresholdMin;
	private EditText txtSecondaryThresholdMax;
	
	private Button btnConfirm;

	/**
	 * Static, but reassigned from the factory on every onCreate before any of its reads below.
	 */
	private static TDTrainerProviderUtils tdtrainerProviderUtils;
	private Activity activity;
	
	private ImageButton btnHelpName;
	private ImageButton btnHelpDescription;
	private ImageButton btnHelpType;
	private ImageButton btnHelpDetails;
		
	/**
	 * Shared duration buffer: index 0 holds minutes and index 1 holds seconds. The same array
	 * reference goes to every picker dialog, so both duration fields read and write one value.
	 * importDuration overwrites it when a row loads, and retrieveDuration converts it to seconds
	 * on confirm.
	 */
	private int[] samplesDurationArr = new int [2];

	private int sdkLevel;
	
	/**
	 * Screen states passed to refreshScreen; the type listener picks one from the checked type
	 * button.
	 */
	private final int SHOW_EMPTY = 0;
	private final int SHOW_STANDARD = 1;
	private final int SHOW_PAUSE = 2;
	private final int SHOW_FREE = 3;
	
	/**
	 * Holds the part of a loaded description from the "#slpcom" marker onward. It is kept out of
	 * the description field and appended back to whatever description is saved, so the marked
	 * suffix survives edits. It stays empty when the loaded text has no marker or nothing was
	 * loaded.
	 */
	private String descriptionSlope = "";
    

	@SuppressLint({ "NewApi", "DefaultLocale" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.activity_subsession_model);	
		
		// Kept as a field so the anonymous listeners and the help listener can start activities
		// and show dialogs with this activity.
		activity = this;
	    
	    tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
	    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			    
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
		
		txtSubsessionName = (EditText) findViewById(R.id.aEditSubSession_etxtSubsName);
		txtSubsessionDescription = (EditText) findViewById(R.id.aEditSubSession_etxtSubsDescription);
		
		rdgType = (RadioGroup) findViewById(R.id.aEditSubSession_rdgType);
		rbtStandard = (RadioButton) findViewById(R.id.aEditSubSession_rbtStandard);
		rbtPause = (RadioButton) findViewById(R.id.aEditSubSession_rbtPause);
		rbtFree = (RadioButton) findViewById(R.id.aEditSubSession_rbtFreeType);
		lblNoChoice = (TextView) findViewById(R.id.aEditSubSession_lblNoChoice);
				
		rdgTypology = (RadioGroup) findViewById(R.id.aEditSubSession_rdgTypology);
		rbtPower = (RadioButton) findViewById(R.id.aEditSubSession_rbtPower);
		rbtHeartRate = (RadioButton) findViewById(R.id.aEditSubSession_rbtFrequency);
		
		boxStandard = (RelativeLayout) findViewById(R.id.aEditSubSession_boxStandard);
		txtMainThresholdMin = (EditText) findViewById(R.id.aEditSubSession_etxtMainThresholdMin);
		txtMainThresholdMax = (EditText) findViewById(R.id.aEditSubSession_etxtMainThresholdMax);
		imgMainThreshold = (ImageView) findViewById(R.id.aEditSubSession_imgMainThreshold);
		lblMainThresholdUnit = (TextView) findViewById(R.id.aEditSubSession_lblMainThreshold);
		txtSecondaryThresholdMin = (EditText) findViewById(R.id.aEditSubSession_etxtSecondaryThresholdMin);
		txtSecondaryThresholdMax = (EditText) findViewById(R.id.aEditSubSession_etxtSecondaryThresholdMax);
		txtDurationStandard = (EditText) findViewById(R.id.aEditSubSession_etxtTime);
		
		rdgTypologyPause = (RadioGroup) findViewById(R.id.aEditSubSession_rdgTypologyPause);
		rbtStandingPause = (RadioButton) findViewById(R.id.aEditSubSession_rbtStationaryPause);
		rbtMovingPause = (RadioButton) findViewById(R.id.aEditSubSession_rbtMovingPause);
		boxPause = (RelativeLayout) findViewById(R.id.aEditSubSession_boxPause);
		txtDurationPause = (EditText) findViewById(R.id.aEditSubSession_etxtPauseTime);
		
		btnConfirm = (Button) findViewById(R.id.aEditSubSession_btnConfirm);
		
		imgPowerPay = (ImageView) findViewById(R.id.aEditSubSession_imgPowerPay);
		lblPowerPay = (TextView) findViewById(R.id.aEditSubSession_lblPowerPay);
		
		btnHelpName = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsName);
		btnHelpDescription = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsDescription);
		btnHelpType = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsType);
		btnHelpDetails = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsDetails);
			
        /*******************************************/
	 	/******  Adaptation for device *************/
	 	/*****************************************/
		sdkLevel = Build.VERSION.SDK_INT;
		// Left padding for every radio button. Platform level 17 and above gets 15 dp and older
		// levels get 40 dp, before conversion to pixels.
		int padding_in_dp = 0; 
		  
	 	if (sdkLevel >= 17) {   // Android 4.2 and above
	 		padding_in_dp = 15;
	    } else {  // For Android 4.1 and below
	    	padding_in_dp = 40;	
	    }
	    // Converts dp to px with densityDpi / 160, rounding by adding 0.5 before truncation. For
	    // example, 15 dp on a 320 dpi screen gives scale 2, then 30.5, then 30 px.
	    final float scale = activity.getResources().getDisplayMetrics().densityDpi / 160f;
	    padding_in_dp = (int) (padding_in_dp * scale + 0.5f); // Converting the dp to pixels
	    // Only the left padding changes. Top, right and bottom are copied from rbtHeartRate for
	    // all seven buttons, and rbtHeartRate's own update leaves those three values as they were.
	    rbtPower.setPadding(padding_in_dp, rbtHeartRate.getPaddingTop(), rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
	    rbtHeartRate.setPadding(padding_in_dp, rbtHeartRate.getPaddingTop(), rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
	    rbtStandard.setPadding(padding_in_dp, rbtHeartRate.getPaddingTop(), rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
	    rbtPause.setPadding(padding_in_dp, rbtHeartRate.getPaddingTop(), rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
	    rbtMovingPause.setPadding(padding_in_dp, rbtHeartRate.getPaddingTop(), rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
	    rbtStandingPause.setPadding(padding_in_dp, rbtHeartRate.getPaddingTop(), rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
	    rbtFree.setPadding(padding_in_dp, rbtHeartRate.getPaddingTop(), rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		
		// Get args
		
		Bundle extras = getIntent().getExtras();
     	// With no extras, the routing fields stay null and no data is loaded; the code below still
     	// reads from.
     	if(extras != null){
     		from = extras.getString("SourceActivity");
     		whatToSee = extras.getString("DestinationActivity");
     		
     		// Standalone-model case. A create starts with an empty form, while a modify loads the
     		// stored SubsessionModel for subId.
     		if(from.equals("Main") || from.equals("AllModels")){
     			/* SubsessionModel case */
         		if(whatToSee.equals("Create")){
         			getSupportActionBar().setTitle(R.string.title_activity_subsession_create);		
         		
         		}else if(whatToSee.equals("Modify")){
         			getSupportActionBar().setTitle(R.string.title_activity_subsession_modify);
         			// subId must be set before loadSubsessionData, which fetches the row by this
         			// id.
         			subId = extras.getLong("SubId");
         			loadSubsessionData();
         			
         			// The type and typology buttons are locked because the Modify save paths never
         			// write the subsession type. The stored type therefore stays in step with the
         			// form that was built for it.
         			rbtStandard.setEnabled(false);
         			rbtPause.setEnabled(false);
         			rbtFree.setEnabled(false);
         			rbtPower.setEnabled(false);
         			rbtHeartRate.setEnabled(false);
         			rbtMovingPause.setEnabled(false);
         			rbtStandingPause.setEnabled(false);         			
         		}
         		
     		}else{
     			/* SessionModelSubsession case */
     			
     			if(from.equals("SessionModelEdit")){
         			// Only an edit of an existing session model carries a parent id; for the other
         			// sources sessionModelId keeps its default.
         			sessionModelId = extras.getLong("SessionId");         			
         		}         		
         		// Read in both modes; the "Edit" confirm path uses it to fetch the existing
         		// session-model subsession.
         		subId = extras.getLong("SubId");
         		newSessionName = extras.getString("SessionName");
         		
     			// Any mode other than "Create" loads the stored session-model subsession and locks
     			// the form like the standalone modify case.
     			if(whatToSee.equals("Create")){         			
         			getSupportActionBar().setTitle(R.string.title_activity_subsession_create);
         			
         		}else{
         			getSupportActionBar().setTitle(R.string.title_activity_subsession_modify);
         			loadSessionModelSubsessionData();
         			
         			rbtStandard.setEnabled(false);
         			rbtPause.setEnabled(false);
         			rbtPower.setEnabled(false);
         			rbtFree.setEnabled(false);
         			rbtHeartRate.setEnabled(false);
         			rbtMovingPause.setEnabled(false);
         			rbtStandingPause.setEnabled(false);            			
         			
         			// The name field is locked because the session-model edit confirm compares
         			// only description, duration and thresholds. Any change to the name would
         			// never be stored.
         			txtSubsessionName.setEnabled(false); // The subsession name cannot be modified here         			
         		}         		
         	}
		}
		
		// One listener instance serves all four help buttons and tells them apart by view id.
		SubsessionModelActivityOnClickListener helpOnClickListener = new SubsessionModelActivityOnClickListener(activity, ((SubsessionModelActivity)activity).getSupportFragmentManager());
				
		btnHelpName.setOnClickListener(helpOnClickListener);
		btnHelpDescription.setOnClickListener(helpOnClickListener);
		btnHelpType.setOnClickListener(helpOnClickListener);
		btnHelpDetails.setOnClickListener(helpOnClickListener);
		
		// Also fires when the load methods call setChecked on a type button, so loading a row runs
		// refreshScreen again through here. Any checked id that is neither standard nor pause
		// counts as free.
		rdgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            	if(rbtStandard == (RadioButton) findViewById(checkedId)){
            		refreshScreen(SHOW_STANDARD);
            			            	
				}else if(rbtPause == (RadioButton) findViewById(checkedId)){
					refreshScreen(SHOW_PAUSE);
					
				}else{
					refreshScreen(SHOW_FREE);
				}
            }  
        }); 
        
        // Fires on user taps and on setChecked calls made from code. Each branch clears the main
        // threshold fields, because a value typed for one unit would be wrong for the other.
        rdgTypology.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {  
            	if(rbtPower == (RadioButton) findViewById(checkedId)){  
            		// This listener tests for level 2 or more, which is a different test from the
            		// one in refreshScreen.
            		if(accountLevel >= 2){
            			// Change icons and unit label
            			imgMainThreshold.setImageResource(R.drawable.ic_power);
            			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_watt));
            			
            			txtMainThresholdMin.setText("");
            			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
            			txtMainThresholdMax.setText("");
            			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
            			
            		}else{
            			// Moves the selection back to heart rate and offers the payment dialog.
            			// The setChecked(true) call runs this listener again through its
            			// heart-rate branch, which sets the heart-rate icon and unit and clears
            			// the threshold fields.
            			rbtPower.setChecked(false);
    					rbtHeartRate.setChecked(true);
    					new PayDialog(activity, 1).show();
            		}
            		
    			}else{
    				// Change icons and unit label
        			imgMainThreshold.setImageResource(R.drawable.ic_heartrate_blue);
        			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_heartrate));
        			
        			txtMainThresholdMin.setText("");
        			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
        			txtMainThresholdMax.setText("");
        			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
    			}
            }  
        }); 		
		
		
		// Not focusable, so a tap opens the picker dialog through the click listener instead of
		// the keyboard; the field only shows what the picker writes.
		txtDurationStandard.setFocusable(false);
	    txtDurationStandard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Any dialog already tagged "dialog" is removed in the same transaction, so
				// repeated taps do not stack pickers.
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
		            ft.remove(prev);
		        }
				// Adding to the back stack lets the back key pop the dialog transaction.
				ft.addToBackStack(null);
				
				TimeMinSecPickerDialog myTimePicker = new TimeMinSecPickerDialog();
				// show commits the transaction, and the commit runs later on the main thread.
				// onCreateDialog therefore runs after passData below, which is why the buffer and
				// target field can be handed over after show.
				myTimePicker.show(ft, "dialog");
				// The dialog receives the shared buffer itself, so its prefill shows the last
				// chosen duration, even one chosen for the other field.
				myTimePicker.passData(samplesDurationArr, txtDurationStandard);
			}
	    });
	    
		// Same picker setup as the standard field, but the result is written to the pause field,
		// which free subsessions also use.
		txtDurationPause.setFocusable(false);
		txtDurationPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
		            ft.remove(prev);
		        }
				ft.addToBackStack(null);
				
				TimeMinSecPickerDialog myTimePicker = new TimeMinSecPickerDialog();
				myTimePicker.show(ft, "dialog");
				myTimePicker.passData(samplesDurationArr, txtDurationPause);					
			}
	    });
		
		imgPowerPay.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {			  
		    // The same payment dialog the typology listener opens when power is chosen without a
		    // sufficient level.
		    new PayDialog(activity, 1).show();
		  }
		});
		
		// The label only differs: standalone models show save, session-model subsessions show
		// confirm. The click handler is the same for both.
		if(from.equals("Main") || from.equals("AllModels")){
			btnConfirm.setText(R.string.various_save);
		}else{	
			btnConfirm.setText(R.string.various_confirm);
		}
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
	    		  // Counts the fields that passed validation. The required total depends on the
	    		  // type: 3 for pause, 2 for free and 4 for standard, and nothing is written until
	    		  // the count matches.
	    		  int filledFields = 0;
	    		  int subsessionDuration;
	    		  
				  String subsessionName;
				  String subsessionDescr;
	    		   
	    		  // Stored type codes, as set below: 1 heart rate, 2 power, 3 standing pause, 4
	    		  // moving pause, 5 free.
	    		  int subsessionType = 0;
	    		  
	    		  float subsessionValueMin = 0;
	    		  float subsessionValueMax = 0;
	    		  float subsessionSecondaryThresholdMin = 0;
	    		  float subsessionSecondaryThresholdMax = 0;
	    		  
	    		  // Clears red highlights left by an earlier failed attempt, so only this
	    		  // attempt's errors are shown.
	    		  txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.white1));
	    		  txtDurationStandard.setBackgroundColor(getResources().getColor(R.color.white1));		
	    		  
	    		  // With a typology chosen, the threshold fields are reset to white. Otherwise
	    		  // they are painted gray, and the pause duration field is reset.
	    		  if(rbtPower.isChecked() || rbtHeartRate.isChecked()){
	    			  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
		    		  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
		    		  txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
		    		  txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
	    		  }else{
	    			  txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.white1));
		    		  txtDurationPause.setBackgroundColor(getResources().getColor(R.color.white1));
		    		  
		    		  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
		    		  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));

		    		  txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
		    		  txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));		  
	    		  }
	    		  
	    		  // Pause subsession needs three valid entries: name, duration and pause kind.
	    		  if(rbtPause.isChecked()) {
	    			  
	    			  // Line breaks are replaced by spaces so the stored name stays on one line.
	    			  subsessionName = txtSubsessionName.getText().toString().replaceAll("\r\n|\r|\n", " ");
	    			  
	    			  if(subsessionName.isEmpty()){
	    				  txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.redBorder));
		    		  }else{
		    			  filledFields++;
		    		  }
	    			  
	    			  String tmpDescription = txtSubsessionDescription.getText().toString();
	    				
    				  // An empty description is stored as "-" rather than as an empty string.
    				  if(tmpDescription.isEmpty()){
    					  subsessionDescr = "-";
    				  }else{
    					  subsessionDescr = tmpDescription;
    				  }
    				  
    				  // Appends the suffix split off at load time, so it is kept even though it
    				  // was never shown in the field.
    				  if(!descriptionSlope.isEmpty()){
    					  subsessionDescr += descriptionSlope;
    				  }
	    			  
	    			  // The duration comes from the shared buffer, not from the text. Both an
	    			  // empty field and a zero result are rejected, so 00:00 from the picker
	    			  // fails.
	    			  subsessionDuration = retrieveDuration();
	    			  
	    			  if(txtDurationPause.getText().toString().isEmpty() || subsessionDuration == 0){
	    				  txtDurationPause.setBackgroundColor(getResources().getColor(R.color.redBorder));
	    			  }else{
	    				  filledFields++;
	    			  }
	    			  
	    			  // The type comes from the pause kind. refreshScreen checks standing pause
	    			  // whenever the pause state is shown, so one of the two is normally set.
	    			  if(rbtMovingPause.isChecked()){
	    				  subsessionType = 4;
	    				  filledFields++;
	    				  
	    			  }else if(rbtStandingPause.isChecked()){
	    				  subsessionType = 3;
	    				  filledFields++;
	    			  }
	    			  
	    			  // For example, a name, a duration of 01:30 and standing pause give 1 + 1 + 1
	    			  // = 3 and the save proceeds. An empty name gives 2, and the red highlight is
	    			  // the only feedback.
	    			  if(filledFields == 3){
	    				  
	    				  if(from.equals("Main") || from.equals("AllModels")){
		    				  if(whatToSee.equals("Create")){
		    					  
		    					  // A duplicate name stops the save with a toast; returning here
		    					  // keeps the user on the form.
		    					  if(tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(subsessionName)){
		    						  Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
		    						  return;
		    						  
		    					  }else{
		    						  SubsessionModel subsessionModel = new SubsessionModel();
		    						  subsessionModel.setName(subsessionName);
		    						  subsessionModel.setDescription(subsessionDescr);
		    						  subsessionModel.setSubsessionType(subsessionType);
		    						  // Pause rows carry no thresholds, so all four threshold
		    						  // values are stored as 0.
		    						  subsessionModel.setSubsessionValueMin(0);
		    						  subsessionModel.setSubsessionValueMax(0);
		    						  subsessionModel.setSubsessionValueBisMin(0);
		    						  subsessionModel.setSubsessionValueBisMax(0);
		    						  subsessionModel.setDuration(subsessionDuration);
		    						  subsessionModel.setSynctime(-1);
		    						  
		    						  tdtrainerProviderUtils.insertSubsessionModel(subsessionModel);
		    						  
		    						  Toast.makeText(activity, R.string.toast_subsession_model_created, Toast.LENGTH_SHORT).show();
		    					  }
		    					  
		    				  }else if(whatToSee.equals("Modify")){
		    					  boolean isChangedSomething = false;
		    						
		    					  // The stored row is fetched and only the fields that differ are
		    					  // replaced. This keeps the write and its toast to real changes.
		    					  SubsessionModel subModelOrig =  tdtrainerProviderUtils.getSubsessionModel(subId);
		    						  		    						  
		    					  // The duplicate check runs only when the name changed, so
		    					  // keeping the row's own name does not count as a duplicate.
		    					  if(!subModelOrig.getName().equals(subsessionName)){
		    							  		    								  		    							  	    								
		    						  if(tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(subsessionName)){
		    							 Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
		    							 return;
		    								  
		    						  }else{
		    							  subModelOrig.setName(subsessionName);
		    							  isChangedSomething = true;
		    						  }	    							  
		    					  }	    					  
		    						  	    					  
		    					  if(!subModelOrig.getDescription().equals(subsessionDescr)){
		    							subModelOrig.setDescription(subsessionDescr);
		    							isChangedSomething = true;
		    					  }	
		    						    						  	    					  
		    					  if(subModelOrig.getDuration() != subsessionDuration){
		    							subModelOrig.setDuration(subsessionDuration);
		    							isChangedSomething = true;
		    					  }	    					 						 
		    						  
		    					  // Synctime is set to -1 and the row is written only when at
		    					  // least one compared field changed; otherwise the screen just
		    					  // navigates away.
		    					  if(isChangedSomething) {
		    						  subModelOrig.setSynctime(-1);	    						  
		    						  tdtrainerProviderUtils.updateSubsessionModel(subModelOrig);	    							  

		    						  Toast.makeText(activity, R.string.toast_subsession_model_modified, Toast.LENGTH_SHORT).show();    						  						
		    					  }
		    				  }
	    				  
		    				  // "Main" returns to the subsession list; "AllModels" returns to the
		    				  // subsession model tab. This matches backActivity.
		    				  if(from.equals("Main")){
			    				  Intent intent = new Intent(activity, MultiListActivity.class);
			    				  intent.putExtra("DestinationActivity", "Subsession");
			    				  intent.putExtra("SourceActivity", "Main");
			    				  activity.startActivity(intent);
			    				  activity.finish();
			    				  
		    				  }else{
		    					  Intent intent = new Intent(activity, AllModelsActivity.class);
		    					  intent.putExtra("WhatFragToShow", "SubsessionModels");		    								
		    					  activity.startActivity(intent);
		    					  activity.finish();
		    				  }
		    				  
	    				  }else{
	    					  // Session-model case: the row is saved and the session-model screen
	    					  // is reopened, with extras that depend on the source.
	    					  Intent intent = new Intent(activity, SessionModelCreateActivity.class);		
	    					  
	    					  // Edit path: only description and duration are compared here. The
	    					  // name field is locked, and pause rows carry no thresholds.
	    					  if(whatToSee.equals("Edit")){
	    						  boolean isChangedSomething = false;
	    							
	    						  SessionModelSubsession subModelOrig =  tdtrainerProviderUtils.getSessionModelSubsession(subId);	 
	    						  
	    						  if(!subModelOrig.getDescription().equals(subsessionDescr)){
	    							  	subModelOrig.setDescription(subsessionDescr);
	    							  	isChangedSomething = true;
	    						  }	
	    						    						  
	    						  if(subModelOrig.getDuration() != subsessionDuration){
	    							  	subModelOrig.setDuration(subsessionDuration);
	    							  	isChangedSomething = true;
	    						  }	    					 						 
	    						  
	    						  if(isChangedSomething) {  							  
	    							  tdtrainerProviderUtils.updateSessionModelSubsession(subModelOrig);
	    							  
	    							  // Only an edit of an existing session model has a real
	    							  // sessionModelId. Only then is the parent session model
	    							  // fetched and its synctime set to -1.
	    							  if(from.equals("SessionModelEdit")){  
		    							  SessionModel sessionModel = tdtrainerProviderUtils.getSessionModel(sessionModelId);
		    							  
		    							  sessionModel.setSynctime(-1);
		    							  tdtrainerProviderUtils.updateSessionModel(sessionModel);
		    							 
	    							  }
	    							  	    							  	    							  
	    						  }		    					  
	    						  
	    					  }else if(whatToSee.equals("Create")){
	    						  
	    						 // A standalone SubsessionModel is inserted first, because the
	    						 // session-model subsession row below needs its id.
	    						 SubsessionModel subsessionModel = new SubsessionModel();
								 subsessionModel.setName(subsessionName);
								 subsessionModel.setDescription(subsessionDescr);
		    					 subsessionModel.setSubsessionType(subsessionType);
		    					 subsessionModel.setSubsessionValueMin(0);
			    				 subsessionModel.setSubsessionValueMax(0);
			    				 subsessionModel.setSubsessionValueBisMin(0);
			    				 subsessionModel.setSubsessionValueBisMax(0);
			    				 subsessionModel.setDuration(subsessionDuration);
			    				 
			    				 Uri uri = tdtrainerProviderUtils.insertSubsessionModel(subsessionModel);
			    				 
			    				 // The new model's id is the last path segment of the URI returned
			    				 // by the insert, for example 42 from a URI ending in "/42".
			    				 long subsessionModelId = Long.parseLong(uri.getLastPathSegment());
	    							   
	    						  SessionModelSubsession sessionModelSub = new SessionModelSubsession();
	   							  sessionModelSub.setName(subsessionName);
	   							  sessionModelSub.setDescription(subsessionDescr);
	   							  sessionModelSub.setSubsessionModelId(subsessionModelId);
	   							  // When the parent session is still being created, this is
	   							  // NO_SESSION_MODEL.
	   							  sessionModelSub.setSessionModelId(sessionModelId);
	   							  sessionModelSub.setSubsessionType(subsessionType);
	   							  sessionModelSub.setSubsessionValueMin(0);
	    				  		  sessionModelSub.setSubsessionValueMax(0);
	    				  		  sessionModelSub.setSubsessionValueBisMin(0);
	    				  		  sessionModelSub.setSubsessionValueBisMax(0);
	    				  		  sessionModelSub.setDuration(subsessionDuration);
	    				  		  sessionModelSub.setSynctime(-1);
	    				  		
	   							  tdtrainerProviderUtils.insertSessionModelSubsession(sessionModelSub);
	   							    							   
	    					  }
	    					  
	    					  // A session still being built is reopened in create mode with its
	    					  // name; otherwise it is reopened in edit mode with its id.
	    					  if(from.equals("SessionModelCreate") || from.equals("NewSession")){
	    						  intent.putExtra("DestinationActivity", "CreateSessionModel");
	    						  intent.putExtra("SessionName", newSessionName);
	    					  }else{
	    						  intent.putExtra("DestinationActivity", "EditSessionModel");
	    						  intent.putExtra("SessionId", sessionModelId);
		    				  	}
	    					  
	    					  // A long -1 is sent as the subsession id on every return to the
	    					  // session-model screen.
	    					  intent.putExtra("SubId", -1l); 
	    					  
	    					  activity.startActivity(intent);  
		     				  activity.finish();  // To close this activity and remove it from activities stack
	    				  }       			  
					  }
					  
	    			  
				  }else if(rbtFree.isChecked()){
					  // Free subsession: type 5, with two required entries, name and duration.
					  subsessionType = 5;
					  subsessionName = txtSubsessionName.getText().toString().replaceAll("\r\n|\r|\n", " ");
					  
		    		  if(subsessionName.isEmpty()){
		    			  txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.redBorder));
		    		  }else{
		    			  filledFields++;
		    		  }
		    		  
		    		  String tmpDescription = txtSubsessionDescription.getText().toString();
	    				
	    				if(tmpDescription.isEmpty()){
	    					subsessionDescr = "-";
	    				}else{
	    					subsessionDescr = tmpDescription;
	    				}
	    				
	    				if(!descriptionSlope.isEmpty()){
	    					subsessionDescr += descriptionSlope;
	    				}
		    		  
		    		  subsessionDuration = retrieveDuration();
		    		  
		    		  // Free subsessions use the pause duration field, so this field is the one
		    		  // checked and highlighted.
		    		  if(txtDurationPause.getText().toString().isEmpty() || subsessionDuration == 0){
		    			  txtDurationPause.setBackgroundColor(getResources().getColor(R.color.redBorder));
		    		  }else{
		    			  filledFields++;
		    		  }
		    		  
		    		  // Two valid entries are enough; free rows store zero thresholds like pause
		    		  // rows.
		    		  if(filledFields == 2){
		    			  
		    			  // The same create, modify and navigation steps as the pause branch
		    			  // follow, with type 5.
		    			  if(from.equals("Main") || from.equals("AllModels")){
			    			  if(whatToSee.equals("Create")){
			    				  
			    				  if(tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(subsessionName)){
				    				  Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
				    				  return;
				    					  
			    				   }else{
			    					// with a FreeSubsession
				    		    	   
					    				 SubsessionModel subsessionModel = new SubsessionModel();
										 subsessionModel.setName(subsessionName);
										 subsessionModel.setDescription(subsessionDescr);
					    				 subsessionModel.setSubsessionType(subsessionType);
					    				 subsessionModel.setSubsessionValueMin(0);
					    				 subsessionModel.setSubsessionValueMax(0);
					    				 subsessionModel.setSubsessionValueBisMin(0);
					    				 subsessionModel.setSubsessionValueBisMax(0);
					    				 subsessionModel.setDuration(subsessionDuration);
					    				 subsessionModel.setSynctime(-1);
					    				 
				    				     tdtrainerProviderUtils.insertSubsessionModel(subsessionModel);
				    				    		    						  
				    				     Toast.makeText(activity, R.string.toast_subsession_model_created, Toast.LENGTH_SHORT).show();
			    				   }
			    				  
			    			  }else if(whatToSee.equals("Modify")){
			    				  boolean isChangedSomething = false;
			    				    	    				  	    				    	    					
			    				  SubsessionModel subModelOrig =  tdtrainerProviderUtils.getSubsessionModel(subId);
			    					  		    						  
			    				  if(!subModelOrig.getName().equals(subsessionName)){
			    							  		    								  		    							  	    								
			    					  if(tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(subsessionName)){
			    						  Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
			    						  return;
			    								  
			    					  }else{
			    						  subModelOrig.setName(subsessionName);
			    						  isChangedSomething = true;
			    					  }	    							  
			    				  }	    					  
			    					  	    					  
			    				  if(!subModelOrig.getDescription().equals(subsessionDescr)){
			    					  subModelOrig.setDescription(subsessionDescr);
			    					  isChangedSomething = true;
			    				  }	
			    						    						  	    					  
			    				  if(subModelOrig.getDuration() != subsessionDuration){
			    					  subModelOrig.setDuration(subsessionDuration);
			    					  isChangedSomething = true;
			    				  }	    					 						 
			    						  
			    				  if(isChangedSomething) {
			    					  subModelOrig.setSynctime(-1);	    						  
			    					  tdtrainerProviderUtils.updateSubsessionModel(subModelOrig);	    							  
				    				  
			    					  Toast.makeText(activity, R.string.toast_subsession_model_modified, Toast.LENGTH_SHORT).show();    						  						
			    				  }
			    			  }
			    			  
			    			  if(from.equals("Main")){
			    				  Intent intent = new Intent(activity, MultiListActivity.class);
			    				  intent.putExtra("DestinationActivity", "Subsession");
			    				  intent.putExtra("SourceActivity", "Main");

			    				  activity.startActivity(intent);  
				     			  activity.finish();  // To close this activity and remove it from activities stack
			    				  
			    				  
			    			  }else{
			    				  Intent intent = new Intent(activity, AllModelsActivity.class);
			    				  
			    				  intent.putExtra("WhatFragToShow", "SubsessionModels");
			    				  
			    				  activity.startActivity(intent);
			    				  activity.finish();
			    			  }
			    			  
		    			  }else{
		    				  Intent intent = new Intent(activity, SessionModelCreateActivity.class);
		    				  
		    				  // Edit path for a free session-model subsession: description and
		    				  // duration are compared, then the parent is marked when editing an
		    				  // existing session.
		    				  if(whatToSee.equals("Edit")){
		    					  boolean isChangedSomething = false;
		    						
		    					  SessionModelSubsession subModelOrig =  tdtrainerProviderUtils.getSessionModelSubsession(subId);
		    						  
		    					  
		    					  if(!subModelOrig.getDescription().equals(subsessionDescr)){
		    							subModelOrig.setDescription(subsessionDescr);
		    							isChangedSomething = true;
		    					  }	
		    					    						  
		    					  if(subModelOrig.getDuration() != subsessionDuration){
		    							subModelOrig.setDuration(subsessionDuration);
		    							isChangedSomething = true;
		    					  }	    					 						 
		    						  
		    					  if(isChangedSomething) {
		    					      tdtrainerProviderUtils.updateSessionModelSubsession(subModelOrig);	    						  
		    							
		    						  
		    						  if(from.equals("SessionModelEdit")){  
			    						  SessionModel sessionModel = tdtrainerProviderUtils.getSessionModel(sessionModelId);
			    						  
			    						  sessionModel.setSynctime(-1);
			    						  tdtrainerProviderUtils.updateSessionModel(sessionModel);
		    							 
	    							  }
		    							  	    							  	    							  
		    					  }
		    					    					  
		    				  }else if(whatToSee.equals("Create")){
			    				 // as a FreeSubsession
		    		    	  
			    					 SubsessionModel subsessionModel = new SubsessionModel();
									 subsessionModel.setName(subsessionName);
									 subsessionModel.setDescription(subsessionDescr);
				    				 subsessionModel.setSubsessionType(subsessionType);
				    				 subsessionModel.setSubsessionValueMin(0);
				    				 subsessionModel.setSubsessionValueMax(0);
				    				 subsessionModel.setSubsessionValueBisMin(0);
				    				 subsessionModel.setSubsessionValueBisMax(0);
				    				 subsessionModel.setDuration(subsessionDuration);
				    				 
				    				 // The model insert comes first here as well, and its URI
				    				 // supplies the id that links the new session-model
				    				 // subsession.
				    				 Uri uri = tdtrainerProviderUtils.insertSubsessionModel(subsessionModel);
				    				 
				    				 long subsessionModelId = Long.parseLong(uri.getLastPathSegment());
				    				 
		    							  SessionModelSubsession sessionModelSub = new SessionModelSubsession();
		    				  		  sessionModelSub.setName(subsessionName);
		    				  		  sessionModelSub.setDescription(subsessionDescr);
		    				  		  sessionModelSub.setSubsessionModelId(subsessionModelId);
		    				  		  sessionModelSub.setSessionModelId(sessionModelId);
		    				  		  sessionModelSub.setSubsessionType(subsessionType);
		    				  		  sessionModelSub.setSubsessionValueMin(0);
		    				  		  sessionModelSub.setSubsessionValueMax(0);
		    				  		  sessionModelSub.setSubsessionValueBisMin(0);
		    				  		  sessionModelSub.setSubsessionValueBisMax(0);
		    				  		  sessionModelSub.setDuration(subsessionDuration);
		    				  		  sessionModelSub.setSynctime(-1);
		    				  		     							   		     							   		  	     							   		  
			    				  	tdtrainerProviderUtils.insertSessionModelSubsession(sessionModelSub);
				    				    				    				  	 		    				  		
		    		    		}
		    				  
		    				  // Return extras are built the same way as in the pause branch and in
		    				  // backActivity.
		    				  if(from.equals("SessionModelCreate") || from.equals("NewSession")){
		    					  intent.putExtra("DestinationActivity", "CreateSessionModel");
		    					  intent.putExtra("SessionName", newSessionName);
		    				  }else{
		    					  intent.putExtra("DestinationActivity", "EditSessionModel");
		    					  intent.putExtra("SessionId", sessionModelId);
		    				  }
		    				  
		    				  intent.putExtra("SubId", -1l); 
		    					  
		    				  activity.startActivity(intent);  
		    				  activity.finish();  // To close this activity and remove it from activities stack
		    					  
		    			  }
		    		  }
	    			  
	   	    		  	    			  
					}else{	
						  // Standard branch. It also runs when no type is checked; with no
						  // typology checked the main threshold is never counted, so the total
						  // cannot reach 4.
						  subsessionName = txtSubsessionName.getText().toString().replaceAll("\r\n|\r|\n", " ");
						  
			    		  if(subsessionName.isEmpty()){
			    			  txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.redBorder));
			    		  }else{
			    			  filledFields++;
			    		  }
			    		  
						  String tmpDescription = txtSubsessionDescription.getText().toString();
		    				
		    				if(tmpDescription.isEmpty()){
		    					subsessionDescr = "-";
		    				}else{
		    					subsessionDescr = tmpDescription;
		    				}
		    				if(!descriptionSlope.isEmpty()){
		    					subsessionDescr += descriptionSlope;
		    				}	    			  
						  
						  // Power thresholds are accepted from 0 to 1300 with min not above max.
						  // The order check runs first, so min 300 with max 200 marks both fields.
						  if(rbtPower.isChecked()) {
							  subsessionType = 2;
		    				  
		    				  if(txtMainThresholdMin.getText().toString().isEmpty() || txtMainThresholdMax.getText().toString().isEmpty()){
								  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
								  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
							  }else{
								  // Float.valueOf parses the raw text, so decimals typed here are
								  // kept at save time. Loading shows them rounded to whole
								  // numbers.
								  subsessionValueMin = Float.valueOf(txtMainThresholdMin.getText().toString());
								  subsessionValueMax = Float.valueOf(txtMainThresholdMax.getText().toString());
								  
								  if(subsessionValueMin > subsessionValueMax){
									  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  
								  }else if(subsessionValueMax > 1300){
									  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  
								  }else if(subsessionValueMin < 0 ){
									  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  
								  }else{
									  filledFields++;									  								  
								  }							 				  
							  }

						  }else if(rbtHeartRate.isChecked()){
							  // Heart-rate thresholds are accepted from 30 to 220 with min not
							  // above max. For example, 120–150 passes, while 25–150 marks only
							  // the min field.
							  subsessionType = 1;
							  
		    				  if(txtMainThresholdMin.getText().toString().isEmpty() || txtMainThresholdMax.getText().toString().isEmpty()){
		    					  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
		    					  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
		    				  }else{
								  subsessionValueMin = Float.valueOf(txtMainThresholdMin.getText().toString());
								  subsessionValueMax = Float.valueOf(txtMainThresholdMax.getText().toString());
								  
								  if(subsessionValueMin > subsessionValueMax){
									  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  
								  }else if(subsessionValueMax > 220){
									  txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  
								  }else if(subsessionValueMin < 30){
									  txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
									  
								  }else{
									  filledFields++;									  								  
								  }							 				  
							  }
						  }
						  
						  filledFields++;	// Secondary thresholds are optional: counted as filled unless they are inconsistent				
		    			  
		    			  // Both filled: the pair must be in order. Only one filled: the empty
		    			  // side is marked and the count is taken back. Both empty: they stay 0
		    			  // and the count stands.
		    			  if(!txtSecondaryThresholdMin.getText().toString().isEmpty() && !txtSecondaryThresholdMax.getText().toString().isEmpty()){
		    				  subsessionSecondaryThresholdMin = Float.valueOf(txtSecondaryThresholdMin.getText().toString());
		    				  subsessionSecondaryThresholdMax = Float.valueOf(txtSecondaryThresholdMax.getText().toString());
		    				  
		    				  if(subsessionSecondaryThresholdMin > subsessionSecondaryThresholdMax){
		    					  txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
		    					  txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));

		    					  filledFields--;
		    					  
		    				  }		    			  
		    			  }else if(txtSecondaryThresholdMin.getText().toString().isEmpty() && !txtSecondaryThresholdMax.getText().toString().isEmpty()){
		    				  txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
	    					  
	    					  filledFields--;
	    					  
		    			  }else if(!txtSecondaryThresholdMin.getText().toString().isEmpty() && txtSecondaryThresholdMax.getText().toString().isEmpty()){
		    				  txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
	    					  
	    					  filledFields--;
		    			  }
		    			  
		    			  
		    			  // Example: name set, heart rate 120–150, secondary fields empty and
		    			  // duration 02:00 give 1 + 1 + 1 + 1 = 4. Swapping the secondary values
		    			  // to 160–140 drops the count to 3.
		    			  subsessionDuration = retrieveDuration();
		    			  
		    			  if(txtDurationStandard.getText().toString().isEmpty() || subsessionDuration == 0){
							  txtDurationStandard.setBackgroundColor(getResources().getColor(R.color.redBorder));						
						  }else{
							  filledFields++;
						  }	
					  
						  if(filledFields == 4){  // Name, main threshold, secondary threshold and duration are valid
			  				  				  				  					  				  				  													  
			  				  if(from.equals("Main") || from.equals("AllModels")){
				  				  if(whatToSee.equals("Create")){
				  					  	  
				  					// Create mode checks every name for duplicates, since no
				  					// stored row exists to compare against.
				  					boolean isAlreadyUsed = tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(subsessionName);
				  					   					  					  
			  			    		if(isAlreadyUsed){
			  			    			Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
			  			    			return;
			  			    				
			  			    		}else{
			  			    			 SubsessionModel subsessionModel = new SubsessionModel();
			  							 subsessionModel.setName(subsessionName);
			  							 subsessionModel.setDescription(subsessionDescr);
			  							 subsessionModel.setDuration(subsessionDuration);
				    					 subsessionModel.setSubsessionType(subsessionType);
				    					 subsessionModel.setSubsessionValueMin(subsessionValueMin);
					    				 subsessionModel.setSubsessionValueMax(subsessionValueMax);
					    				 subsessionModel.setSubsessionValueBisMin(subsessionSecondaryThresholdMin);
					    				 subsessionModel.setSubsessionValueBisMax(subsessionSecondaryThresholdMax);
					    				 subsessionModel.setSynctime(-1);
					    				 
				  			    		 tdtrainerProviderUtils.insertSubsessionModel(subsessionModel);
				  		    						  
				  			    		 Toast.makeText(activity, R.string.toast_subsession_model_created, Toast.LENGTH_SHORT).show();
			  			    		}
			  			    				 
				  				  }else if(whatToSee.equals("Modify")){
			    					  boolean isChangedSomething = false;
			    					  
			    				  	  // In modify mode all six values are compared with the stored
			    				  	  // row: name, description, duration and both threshold pairs.
			    				  	  // Only the differing ones are set.
			    				  	  SubsessionModel subModel =  tdtrainerProviderUtils.getSubsessionModel(subId);
			    					  
			    				  	  if(!subModel.getName().equals(subsessionName)){
			    				  		 boolean isAlreadyUsed = tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(subsessionName);
			    				  		   					  					  
					  			    	 if(isAlreadyUsed){
					  			    		Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
					  			    		return;
					  			    			
					  			    	 }else{
			    							  subModel.setName(subsessionName);
			    							  isChangedSomething = true;
					  			    	 }    							  
			    					 }  
			    				    					  
			    					 if(!subModel.getDescription().equals(subsessionDescr)){
			    						 subModel.setDescription(subsessionDescr);
			    						 isChangedSomething = true;
			    					 }	    					 				
			    					 
			    					 if(subModel.getDuration() != subsessionDuration){
			    						 subModel.setDuration(subsessionDuration);
			    						 isChangedSomething = true;
			    					 }	    					 
			    					 
			    					 // Floats are compared exactly. A value loaded as a rounded
			    					 // integer but stored with decimals counts as changed once the
			    					 // form is saved.
			    					 if(subModel.getSubsessionValueMin() != subsessionValueMin){
			    						 subModel.setSubsessionValueMin(subsessionValueMin);
			    						 isChangedSomething = true;
			    					 }
			    					 
			    					 if(subModel.getSubsessionValueMax() != subsessionValueMax){
			    						 subModel.setSubsessionValueMax(subsessionValueMax);
			    						 isChangedSomething = true;
			    					 }
			    					 
			    					 if(subModel.getSubsessionValueBisMin() != subsessionSecondaryThresholdMin){
			    						 subModel.setSubsessionValueBisMin(subsessionSecondaryThresholdMin);
			    						 isChangedSomething = true;
			    					 }
			    					 
			    					 if(subModel.getSubsessionValueBisMax() != subsessionSecondaryThresholdMax){
			    						 subModel.setSubsessionValueBisMax(subsessionSecondaryThresholdMax);
			    						 isChangedSomething = true;
			    					 }
			    						    						 

			    					 // As in the other branches, nothing is written and no toast
			    					 // is shown when every compared value matches.
			    					 if(isChangedSomething) {
			    						 subModel.setSynctime(-1);							    							  
			    						 tdtrainerProviderUtils.updateSubsessionModel(subModel);	    						 									  									  									    							  
			    						   
			    						 Toast.makeText(activity, R.string.toast_subsession_model_modified, Toast.LENGTH_SHORT).show(); 
			    					 }							    					     
				  				  }
				  				  
				  				  if(from.equals("Main")){
					  				  	Intent intent = new Intent(activity, MultiListActivity.class);
			    						intent.putExtra("DestinationActivity", "Subsession");
			    		            	intent.putExtra("SourceActivity", "Main");
			    		            	
			    		            	activity.startActivity(intent);
			    		            	activity.finish();  // To close this activity and remove it from activities stack
			    		            	
				  				  }else{
				  					  Intent intent = new Intent(activity, AllModelsActivity.class);
				  					  intent.putExtra("WhatFragToShow", "SubsessionModels");							    								
				  					  activity.startActivity(intent);
				  					  activity.finish();
				  				  }
								     
							  }else{
								  // Session-model case for standard rows: the edit compares
								  // description, duration and all four thresholds, but not the
								  // name.
								  Intent intent = new Intent(activity, SessionModelCreateActivity.class);	
								  
								  if(whatToSee.equals("Edit")){
									  boolean isChangedSomething = false;
									
									  SessionModelSubsession sessionModelSub =  tdtrainerProviderUtils.getSessionModelSubsession(subId);
									  
									  if(!sessionModelSub.getDescription().equals(subsessionDescr)){
										  sessionModelSub.setDescription(subsessionDescr);
										  isChangedSomething = true;
									  }	
									  					  
									  if(sessionModelSub.getDuration() != subsessionDuration){
										  sessionModelSub.setDuration(subsessionDuration);
						    			  isChangedSomething = true;
									  }	    					 						        		   		 

									  if(sessionModelSub.getSubsessionValueMin() != subsessionValueMin){
										  sessionModelSub.setSubsessionValueMin(subsessionValueMin);
						    			  isChangedSomething = true;
						    		   }
						    				
									  if(sessionModelSub.getSubsessionValueMax() != subsessionValueMax){
										  sessionModelSub.setSubsessionValueMax(subsessionValueMax);
						    			  isChangedSomething = true;
									  }
									  
									  if(sessionModelSub.getSubsessionValueBisMin() != subsessionSecondaryThresholdMin){
										  sessionModelSub.setSubsessionValueBisMin(subsessionSecondaryThresholdMin);
						    			  isChangedSomething = true;
									  }
									  	
									  if(sessionModelSub.getSubsessionValueBisMax() != subsessionSecondaryThresholdMax){
										  sessionModelSub.setSubsessionValueBisMax(subsessionSecondaryThresholdMax);
						    			  isChangedSomething = true;
									  }												      
									  
									  if(isChangedSomething) {

						    			  tdtrainerProviderUtils.updateSessionModelSubsession(sessionModelSub);										  																		
										  
										  // Only an edit of an existing session model has a parent
										  // row to mark, so this is the only case that sets the
										  // parent's synctime to -1.
										  if(from.equals("SessionModelEdit")){  
											  SessionModel sessionModel = tdtrainerProviderUtils.getSessionModel(sessionModelId);
											  
											  sessionModel.setSynctime(-1);
											  tdtrainerProviderUtils.updateSessionModel(sessionModel);
											  												  
										  }									  
									  }									     
									  
								  }else if(whatToSee.equals("Create")){
									  
									 // Create mode inserts the model and then the linked
									 // session-model subsession, with the same threshold values in
									 // both.
									 SubsessionModel subsessionModel = new SubsessionModel();
									 subsessionModel.setName(subsessionName);
					    			 subsessionModel.setDescription(subsessionDescr);
					    			 subsessionModel.setSubsessionType(subsessionType);
					    			 subsessionModel.setSubsessionValueMin(subsessionValueMin);
					    			 subsessionModel.setSubsessionValueMax(subsessionValueMax);
		    		    			 subsessionModel.setSubsessionValueBisMin(subsessionSecondaryThresholdMin);
		    		    			 subsessionModel.setSubsessionValueBisMax(subsessionSecondaryThresholdMax);
		    		    			 subsessionModel.setDuration(subsessionDuration);
		    		    				 
			    		    	     Uri uri = tdtrainerProviderUtils.insertSubsessionModel(subsessionModel);
			    		    	
			    		    	     // The id of the new model is parsed from the insert URI and
			    		    	     // stored as the link in the session-model row.
			    		    	     long subsessionModelId = Long.parseLong(uri.getLastPathSegment());
			    		    	     
	    							  SessionModelSubsession sessionModelSub = new SessionModelSubsession();
	    				  		  sessionModelSub.setName(subsessionName);
	    				  		  sessionModelSub.setDescription(subsessionDescr);
	    				  		  sessionModelSub.setSubsessionModelId(subsessionModelId);
	    				  		  sessionModelSub.setSessionModelId(sessionModelId);
	    				  		  sessionModelSub.setSubsessionType(subsessionType);
			    				  sessionModelSub.setSubsessionValueMin(subsessionValueMin);
	    				  		  sessionModelSub.setSubsessionValueMax(subsessionValueMax);
	    				  		  sessionModelSub.setSubsessionValueBisMin(subsessionSecondaryThresholdMin);
	    				  		  sessionModelSub.setSubsessionValueBisMax(subsessionSecondaryThresholdMax);
	    				  		  sessionModelSub.setDuration(subsessionDuration);
	    				  		  sessionModelSub.setSynctime(-1);
	    				  		     							   		     							   		  	     							   		  
		    				  	 tdtrainerProviderUtils.insertSessionModelSubsession(sessionModelSub);
				  				  }
				  				  
				  				  if(from.equals("SessionModelCreate") || from.equals("NewSession")){
									  intent.putExtra("DestinationActivity", "CreateSessionModel");
									  intent.putExtra("SessionName", newSessionName);
									  
								  }else{
									  intent.putExtra("DestinationActivity", "EditSessionModel");
									  intent.putExtra("SessionId", sessionModelId);
								  }	
								  
								  // The return extras match those in backActivity, so the back key
								  // and confirm reopen the same screen.
								  intent.putExtra("SubId", -1l); 
								  
								  activity.startActivity(intent);  
					   			  activity.finish();  // To close this activity and remove it from activities stack
								  
							  }
						  }
				  }
			  }
		});
	}
	
	@Override
	public void onBackPressed() {	
		// The system back key follows the same route as the action bar home button, so the caller
		// is reopened by intent instead of popping the stack.
		backActivity();
	}
	
	/**
	 * Shows one of the four layouts by toggling the typology group, the threshold box, the pause
	 * kind group and the pause box. The standard and pause states also reset or prefill fields,
	 * and this method runs again each time the type listener fires.
	 */
	private void refreshScreen(int transition){
		switch(transition){
			case SHOW_EMPTY:
				lblNoChoice.setVisibility(View.VISIBLE);
				rdgTypology.setVisibility(View.GONE);
				boxStandard.setVisibility(View.GONE);
				rdgTypologyPause.setVisibility(View.GONE);
				boxPause.setVisibility(View.GONE);
				break;
			case SHOW_STANDARD:
				lblNoChoice.setVisibility(View.GONE);
				rdgTypology.setVisibility(View.VISIBLE);
				boxStandard.setVisibility(View.VISIBLE);
				rdgTypologyPause.setVisibility(View.GONE);
				boxPause.setVisibility(View.GONE);		
			
				// Entering the standard state clears and re-enables all four threshold fields, so
				// thresholds typed before a type switch are lost.
				txtMainThresholdMin.setEnabled(true);
				txtMainThresholdMin.setText("");
				txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
				txtMainThresholdMax.setEnabled(true);
				txtMainThresholdMax.setText("");
				txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
				
				imgMainThreshold.setImageResource(R.drawable.ic_power);
				
				txtSecondaryThresholdMin.setEnabled(true);
				txtSecondaryThresholdMax.setEnabled(true);
				txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
				txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
				txtSecondaryThresholdMin.setText("");
				txtSecondaryThresholdMax.setText("");

				// Carries a duration already chosen into the standard field. For example, a buffer
				// of {2, 30} gives 150 seconds, which importDuration shows as "02:30" and writes
				// back into the same buffer.
				if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0){
					txtDurationStandard.setText(importDuration(Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1]));	
				}
				
				// Power thresholds are available only for account levels 2 and 3
				
				if(accountLevel != 2 && accountLevel != 3){
					imgPowerPay.setVisibility(View.VISIBLE);
					lblPowerPay.setVisibility(View.VISIBLE);
					rbtHeartRate.setChecked(true);
					rbtPower.setChecked(false);
					
				}else{
					imgPowerPay.setVisibility(View.GONE);
					lblPowerPay.setVisibility(View.GONE);
				}
				
				break;
				
			case SHOW_PAUSE:
				lblNoChoice.setVisibility(View.GONE);
				rdgTypology.setVisibility(View.GONE);
				boxStandard.setVisibility(View.GONE);
				rdgTypologyPause.setVisibility(View.VISIBLE);
				boxPause.setVisibility(View.VISIBLE);
				
				// Standing pause is preselected each time the pause state is shown, so the pause
				// kind count normally passes.
				rbtStandingPause.setChecked(true);
				
				if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0){
					txtDurationPause.setText(importDuration(Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1]));	
				}
					
				imgPowerPay.setVisibility(View.GONE);
				lblPowerPay.setVisibility(View.GONE);
				
				break;
				
			// Free subsessions reuse the pause box for their duration, but the pause kind group
			// stays hidden.
			case SHOW_FREE:
				lblNoChoice.setVisibility(View.GONE);
				rdgTypology.setVisibility(View.GONE);
				boxStandard.setVisibility(View.GONE);
				rdgTypologyPause.setVisibility(View.GONE);
				boxPause.setVisibility(View.VISIBLE);
				
				imgPowerPay.setVisibility(View.GONE);
				lblPowerPay.setVisibility(View.GONE);

				if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0){
					txtDurationPause.setText(importDuration(Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1]));	
				}
					
				break;
		}
	}
	
	/**
	 * The return target matches the confirm paths. "Main" goes to the subsession list and
	 * "AllModels" to the subsession model tab. Any other source goes to the session-model screen,
	 * in create mode for "SessionModelCreate" and "NewSession", and in edit mode otherwise.
	 */
	private void backActivity(){
		
		if(from.equals("Main")) {
        	Intent intent = new Intent(activity, MultiListActivity.class);

        	intent.putExtra("DestinationActivity", "Subsession");
		 	intent.putExtra("SourceActivity", "Main");
	       
	       	activity.startActivity(intent);
	       	activity.finish();  // To close this activity and remove it from activities stack
    		
    	}else if(from.equals("AllModels")){
    		Intent intent = new Intent(activity, AllModelsActivity.class);
   			
   			intent.putExtra("WhatFragToShow", "SubsessionModels");
	       
   			activity.startActivity(intent);
   			activity.finish();  // To close this activity and remove it from activities stack
   			
    	}else{
    		Intent intent = new Intent(activity, SessionModelCreateActivity.class);	    	    		
	
    		// These two sources mean the session has no stored row yet, so it is reopened in
    		// create mode by name instead of by id.
    		if(from.equals("SessionModelCreate") || from.equals("NewSession")){
    			intent.putExtra("DestinationActivity", "CreateSessionModel");
    			intent.putExtra("SessionName", newSessionName);
				  
    		}else{
    			intent.putExtra("DestinationActivity", "EditSessionModel");
    			intent.putExtra("SessionId", sessionModelId);
    		}
    				  
    		// Matches the extra sent by the confirm paths when they return to this screen.
    		intent.putExtra("SubId", -1l);
        	         	
    		activity.startActivity(intent);
    		activity.finish();  // To close this activity and remove it from activities stack    			
    	}
	}
	
	@SuppressLint({ "NewApi", "DefaultLocale" })
	private void loadSubsessionData(){
		// Fills the form from the stored SubsessionModel for subId. The type decides which state
		// is shown and which fields receive values.
		SubsessionModel subsessionModel = tdtrainerProviderUtils.getSubsessionModel(subId);  
		
	  	txtSubsessionName.setText(subsessionModel.getName()); 
	  	
	  	String commento = subsessionModel.getDescription();
	  	
	  	// Everything from the first "#slpcom" onward is kept in descriptionSlope, and only the
	  	// text before it goes into the field. For example, "Hill#slpcomX" shows "Hill" and keeps
	  	// "#slpcomX" for the save.
	  	if(commento.contains("#slpcom")){
	  		this.descriptionSlope = commento.substring(commento.indexOf("#slpcom"));
	  		  
	  		commento = commento.substring(0,commento.indexOf("#slpcom"));
	  	}
	  	
	  	txtSubsessionDescription.setText(commento);
	  						
		// Each type branch first shows the state, then checks the buttons, then writes the values.
		// The checks run the listeners, which clear threshold fields, so values written earlier
		// would be wiped.
		if(subsessionModel.getSubsessionType() == 2){
			// Standard subsession with power thresholds
			
			refreshScreen(SHOW_STANDARD);
			
			rbtStandard.setChecked(true);
			rbtPause.setChecked(false);
			rbtFree.setChecked(false);
			
			// importDuration also fills samplesDurationArr, so confirming without reopening the
			// picker saves the loaded duration again.
			txtDurationStandard.setText(importDuration(subsessionModel.getDuration()));
			
			rbtHeartRate.setChecked(false);
			// Checking power runs the typology listener. With level 2 or more it sets the power
			// icon and clears the threshold fields, and the lines below refill them.
			rbtPower.setChecked(true);
								
			// Thresholds are shown rounded to whole numbers, for example 152.6 becomes "153".
			txtMainThresholdMin.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMin())));
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));

			txtMainThresholdMax.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMax())));
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			
			imgMainThreshold.setImageResource(R.drawable.ic_power);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_watt));
			
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
	  		txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
	  		 
	  		int secondaryThresholdMin = Math.round(subsessionModel.getSubsessionValueBisMin());
	  		int secondaryThresholdMax = Math.round(subsessionModel.getSubsessionValueBisMax());
	  		
	  		// A stored 0 is shown as an empty field, so an unset secondary threshold stays empty
	  		// and passes the optional check on confirm.
	  		if(secondaryThresholdMin == 0){
	  			txtSecondaryThresholdMin.setText("");
	  		}else{
	  			txtSecondaryThresholdMin.setText(Integer.toString(secondaryThresholdMin));
	  		}
	  		
	  		if(secondaryThresholdMax == 0){
	  			txtSecondaryThresholdMax.setText("");
	  		}else{
	  			txtSecondaryThresholdMax.setText(Integer.toString(secondaryThresholdMax));
	  		}

		}else if(subsessionModel.getSubsessionType() == 1){
			// Standard subsession with heart rate thresholds

			refreshScreen(SHOW_STANDARD);
			
			rbtStandard.setChecked(true);
			rbtPause.setChecked(false);
			rbtFree.setChecked(false);
			
			txtDurationStandard.setText(importDuration(subsessionModel.getDuration()));
			
			rbtHeartRate.setChecked(true);
			rbtPower.setChecked(false);
								
			txtMainThresholdMin.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMin())));
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));

			txtMainThresholdMax.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMax())));
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			
			imgMainThreshold.setImageResource(R.drawable.ic_heartrate_blue);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_heartrate));
			
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
	  		txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
	  		 
	  		int secondaryThresholdMin = Math.round(subsessionModel.getSubsessionValueBisMin());
	  		int secondaryThresholdMax = Math.round(subsessionModel.getSubsessionValueBisMax());
	  		
	  		if(secondaryThresholdMin == 0){
	  			txtSecondaryThresholdMin.setText("");
	  		}else{
	  			txtSecondaryThresholdMin.setText(Integer.toString(secondaryThresholdMin));
	  		}
	  		
	  		if(secondaryThresholdMax == 0){
	  			txtSecondaryThresholdMax.setText("");
	  		}else{
	  			txtSecondaryThresholdMax.setText(Integer.toString(secondaryThresholdMax));
	  		}						
											  
		}else if(subsessionModel.getSubsessionType() == 4){
			refreshScreen(SHOW_PAUSE);
			
			rbtStandard.setChecked(false);
			rbtPause.setChecked(true);
			rbtFree.setChecked(false);
			
			txtDurationPause.setText(importDuration(subsessionModel.getDuration()));
			
			rbtMovingPause.setChecked(true);
			rbtStandingPause.setChecked(false);

		}else if(subsessionModel.getSubsessionType() == 3){
			refreshScreen(SHOW_PAUSE);
			
			rbtStandard.setChecked(false);
			rbtPause.setChecked(true);
			rbtFree.setChecked(false);
			
			txtDurationPause.setText(importDuration(subsessionModel.getDuration()));
			
			rbtMovingPause.setChecked(false);
			rbtStandingPause.setChecked(true);
			
		}else if(subsessionModel.getSubsessionType() == 5){  // FREE
			refreshScreen(SHOW_FREE);
			
			rbtStandard.setChecked(false);
			rbtPause.setChecked(false);
			rbtFree.setChecked(true);
			
			txtDurationPause.setText(importDuration(subsessionModel.getDuration())); // Free subsessions use the pause duration field
		}  
	}
	
	@SuppressLint({ "NewApi", "DefaultLocale" })
	private void loadSessionModelSubsessionData(){
		// Same steps as loadSubsessionData, but reads the session-model subsession row and
		// explicitly re-enables the main threshold fields.
		SessionModelSubsession sessionModelSub = tdtrainerProviderUtils.getSessionModelSubsession(subId);
		
		txtSubsessionName.setText(sessionModelSub.getName()); 
		
		String commento = sessionModelSub.getDescription();
	  		  	
	  	// The same marker split as in loadSubsessionData, feeding the same descriptionSlope field.
	  	if(commento.contains("#slpcom")){
	  		this.descriptionSlope = commento.substring(commento.indexOf("#slpcom"));
	  		  
	  		commento = commento.substring(0,commento.indexOf("#slpcom"));
	  	}
	  	
	  	txtSubsessionDescription.setText(commento);
	  	
		if(sessionModelSub.getSubsessionType() == 2){
			// Standard subsession with power thresholds
			
			refreshScreen(SHOW_STANDARD);
			
			rbtStandard.setChecked(true);
			rbtPause.setChecked(false);
			rbtFree.setChecked(false);
			
			txtDurationStandard.setText(importDuration(sessionModelSub.getDuration()));
			
			rbtHeartRate.setChecked(false);
			rbtPower.setChecked(true);
			
			// Enabled and filled only after the type and typology checks, because the listeners
			// they trigger clear these fields.
			txtMainThresholdMin.setEnabled(true);  			
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMin.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMin())));
			
			txtMainThresholdMax.setEnabled(true);  			
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMax.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMax())));
			
			imgMainThreshold.setImageResource(R.drawable.ic_power);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_watt));
			
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
	  		txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
	  		 
	  		int secondaryThresholdMin = Math.round(sessionModelSub.getSubsessionValueBisMin());
	  		int secondaryThresholdMax = Math.round(sessionModelSub.getSubsessionValueBisMax());
	  		
	  		if(secondaryThresholdMin == 0){
	  			txtSecondaryThresholdMin.setText("");
	  		}else{
	  			txtSecondaryThresholdMin.setText(Integer.toString(secondaryThresholdMin));
	  		}
	  		
	  		if(secondaryThresholdMax == 0){
	  			txtSecondaryThresholdMax.setText("");
	  		}else{
	  			txtSecondaryThresholdMax.setText(Integer.toString(secondaryThresholdMax));
	  		}

		}else if(sessionModelSub.getSubsessionType() == 1){
			// Standard subsession with heart rate thresholds
			
			refreshScreen(SHOW_STANDARD);
			
			rbtStandard.setChecked(true);
			rbtPause.setChecked(false);
			rbtFree.setChecked(false);
			
			txtDurationStandard.setText(importDuration(sessionModelSub.getDuration()));
			
			rbtHeartRate.setChecked(true);
			rbtPower.setChecked(false);
			
			txtMainThresholdMin.setEnabled(true);  			
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMin.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMin())));
			
			txtMainThresholdMax.setEnabled(true);  			
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMax.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMax())));
			
			imgMainThreshold.setImageResource(R.drawable.ic_heartrate_blue);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_heartrate));
			
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
	  		txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
	  		 
	  		int secondaryThresholdMin = Math.round(sessionModelSub.getSubsessionValueBisMin());
	  		int secondaryThresholdMax = Math.round(sessionModelSub.getSubsessionValueBisMax());
	  		
	  		if(secondaryThresholdMin == 0){
	  			txtSecondaryThresholdMin.setText("");
	  		}else{
	  			txtSecondaryThresholdMin.setText(Integer.toString(secondaryThresholdMin));
	  		}
	  		
	  		if(secondaryThresholdMax == 0){
	  			txtSecondaryThresholdMax.setText("");
	  		}else{
	  			txtSecondaryThresholdMax.setText(Integer.toString(secondaryThresholdMax));
	  		}

		}else if(sessionModelSub.getSubsessionType() == 4){
			refreshScreen(SHOW_PAUSE);
			
			rbtStandard.setChecked(false);
			rbtPause.setChecked(true);
			rbtFree.setChecked(false);
			
			txtDurationPause.setText(importDuration(sessionModelSub.getDuration()));
			
			rbtMovingPause.setChecked(true);
			rbtStandingPause.setChecked(false);

		}else if(sessionModelSub.getSubsessionType() == 3){
			refreshScreen(SHOW_PAUSE);
			
			rbtStandard.setChecked(false);
			rbtPause.setChecked(true);
			rbtFree.setChecked(false);
			
			txtDurationPause.setText(importDuration(sessionModelSub.getDuration()));
			
			rbtMovingPause.setChecked(false);
			rbtStandingPause.setChecked(true);
			
		}else if(sessionModelSub.getSubsessionType() == 5){  // FREE
			refreshScreen(SHOW_FREE);
			
			rbtStandard.setChecked(false);
			rbtPause.setChecked(false);
			rbtFree.setChecked(true);
			
			txtDurationPause.setText(importDuration(sessionModelSub.getDuration())); // Free subsessions use the pause duration field
		}
	}
	
	/**
	 * Converts seconds to "MM:SS" and stores the minutes and seconds in samplesDurationArr. Only
	 * the minute and second fields of the time are read, which covers durations below an hour, the
	 * range the picker allows with each field capped at 59.
	 */
	private String importDuration(int duration){
		Calendar calendar = Calendar.getInstance();
		// UTC keeps the time-zone offset from shifting the minute field; in a zone with a
		// half-hour offset the local minute would be off by 30.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, 150 seconds becomes 150000 ms, which gives minute 2 and second 30.
        calendar.setTimeInMillis(duration * 1000);
        
        samplesDurationArr[0] = calendar.get(Calendar.MINUTE);
        samplesDurationArr[1] = calendar.get(Calendar.SECOND);

        String insertedMinutesStr = Integer.toString(samplesDurationArr[0]);
		String insertedSecondsStr = Integer.toString(samplesDurationArr[1]);
		
		// Single digits are padded to two characters, so 2 and 5 give "02:05".
		if(insertedMinutesStr.length() == 1){
			insertedMinutesStr = "0" + insertedMinutesStr;
		}
			 
		if(insertedSecondsStr.length() == 1){
			insertedSecondsStr = "0" + insertedSecondsStr;
		}
		
		return insertedMinutesStr + ":" + insertedSecondsStr;
	}
	
	/**
	 * Total seconds from the buffer, for example {3, 15} gives 3 * 60 + 15 = 195. Math.round
	 * leaves the int product unchanged.
	 */
	private int retrieveDuration(){
		return (Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1]);
	}

	/**
	 * Stores the duration chosen in the dialog and shows it in the given field
	 */
	
	private void communicationDialogToActivity(String insertedMinutesStr, String insertedSecondsStr, EditText editText){
		// An empty string counts as 0. The OK handler replaces at most one of the two, so at least
		// one non-empty value arrives.
		samplesDurationArr[0] = !insertedMinutesStr.isEmpty() ? Integer.parseInt(insertedMinutesStr):0;
		samplesDurationArr[1] = !insertedSecondsStr.isEmpty() ? Integer.parseInt(insertedSecondsStr):0;
		 
		// Design the visualization of a 2-characters integer
		
		if(insertedMinutesStr.length() == 1){
			insertedMinutesStr = "0" + insertedMinutesStr;
		}
		 
		if(insertedSecondsStr.length() == 1){
			insertedSecondsStr = "0" + insertedSecondsStr;
		}
		 
		// Writes into whichever field opened the dialog, so the standard and pause fields each
		// show the shared value in the same "MM:SS" form.
		editText.setText(insertedMinutesStr + ":" + insertedSecondsStr);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the menu show; the home button comes from setDisplayHomeAsUpEnabled
		// in onCreate, not from this menu.
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		// Only the home button is handled; every item is reported as consumed because the method
		// always returns true.
		switch (item.getItemId()) {             
			case android.R.id.home:      	 
				backActivity();
				break;
		}
		return true;
	}

	/**
	 * Inner class, so its showHelpDialog can use the fragment manager handed in by onCreate. Each
	 * of the four help buttons maps to one fixed number passed to HelperDialog.
	 */
	class SubsessionModelActivityOnClickListener implements View.OnClickListener{
		Activity activity = null;
		
		final int SHOW_HELP_NAME = 0;
		final int SHOW_HELP_DESCRIPTION = 1;
		final int SHOW_HELP_TYPE = 2;
		final int SHOW_HELP_DETAILS = 3;
		
		FragmentManager fm;
		
		/**
		 * Receives the activity and its support fragment manager from onCreate; both are kept for
		 * the lifetime of the listener.
		 */
		SubsessionModelActivityOnClickListener(Activity activity, FragmentManager fm){
			this.activity = activity;
			this.fm = fm;
		}
		
		@Override
		public void onClick(View v) {
			// Ids are matched in turn; a view with any other id does nothing.
			if (v.getId() == R.id.aEditSubSession_btnHelpSubsName)  
				showHelpDialog(SHOW_HELP_NAME);
			
			else if (v.getId() == R.id.aEditSubSession_btnHelpSubsDescription)
				showHelpDialog(SHOW_HELP_DESCRIPTION);
			
			else if (v.getId() == R.id.aEditSubSession_btnHelpSubsType)
				showHelpDialog(SHOW_HELP_TYPE);
			
			else if (v.getId() == R.id.aEditSubSession_btnHelpSubsDetails)
				showHelpDialog(SHOW_HELP_DETAILS);	
		}
		
		private void showHelpDialog(int choice) {
		    // Show the help dialog only if none is already showing.
		    Fragment prev = fm.findFragmentByTag("helper_dialog");
		    if (prev == null) {
		        FragmentTransaction ft = fm.beginTransaction();
		        // Adding to the back stack lets the back key close the help dialog by popping this
		        // transaction.
		        ft.addToBackStack(null);

		        // Create and show the dialog. 
		        HelperDialog myHelperDialog = new HelperDialog();		
		        
		        // Each help button passes its own number to the dialog. A choice outside the four
		        // cases still shows the dialog, without passData being called.
		        switch(choice){
		        	case SHOW_HELP_NAME:
		        		myHelperDialog.passData(activity, 20);
		        		break;
		        	case SHOW_HELP_DESCRIPTION:
		        		myHelperDialog.passData(activity, 21);
		        		break;
		        	case SHOW_HELP_TYPE:
		        		myHelperDialog.passData(activity, 22);
		        		break;
		        	case SHOW_HELP_DETAILS:
		        		myHelperDialog.passData(activity, 23);
		        		break;
		        }
		        
		        // show commits the transaction under the "helper_dialog" tag, which the check
		        // above uses to block a second dialog.
		        myHelperDialog.show(ft, "helper_dialog");
		    }
		}
	}	
	
	/**
	 * Dialog for choosing a duration in minutes and seconds.
     */
    public static class TimeMinSecPickerDialog extends DialogFragment {
		// It has to be set as public static. Otherwise Force Close occurs.
    	
    	private EditText txtMinutes;
        private EditText txtSeconds;
        
        /**
         * Both are set by passData before the dialog is built, or restored in onCreateDialog when
         * the system recreates the fragment.
         */
        private int[] samplesDurationArr;
		private EditText editText;
	 	
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// When recreated by the system, passData was not called: take the buffer and field
			// from the hosting activity again.
			if(samplesDurationArr == null){
				samplesDurationArr = ((SubsessionModelActivity)getActivity()).samplesDurationArr;
			}
			if(editText == null && savedInstanceState != null){
				editText = (EditText) getActivity().findViewById(savedInstanceState.getInt("EditTextId"));
			}
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated without a parent because the AlertDialog builder attaches the view itself
			// through setView.
			View layout = inflater.inflate(R.layout.dialog_min_sec_picker, null);
			
			txtMinutes = (EditText) layout.findViewById(R.id.dialogMinSecPicker_txtMinutes);
			txtSeconds = (EditText) layout.findViewById(R.id.dialogMinSecPicker_txtSeconds);
			
			TextWatcher textWatcherMin = createTextWatcher(true);
			TextWatcher textWatcherSec = createTextWatcher(false);
			
			// The watchers are added before the prefill below, so the prefilled values pass
			// through the same 0–59 clamp.
			txtMinutes.addTextChangedListener(textWatcherMin);			
			txtSeconds.addTextChangedListener(textWatcherSec);
			
			// Prefills only when a duration exists. With {0, 0} both fields stay empty rather than
			// showing zeros.
			if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0){
				String minutesStr = Integer.toString(samplesDurationArr[0]);
				String secondsStr = Integer.toString(samplesDurationArr[1]);
				
				txtMinutes.setText(minutesStr);
				txtSeconds.setText(secondsStr);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_duration);
			
			// AlertDialog closes after any positive click. With both fields empty the handler
			// returns without touching the activity, so the stored duration is unchanged.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	           		public void onClick(DialogInterface dialog, int id) {
	           			
	           			String minutes = txtMinutes.getText().toString();
	           			String seconds = txtSeconds.getText().toString();	           			
	           			
	           			if(!minutes.isEmpty() || !seconds.isEmpty()){
	           				
	       	    			// At least one field is non-empty here, so filling the empty one with
	       	    			// "0" gives, for example, minutes "" and seconds "45", which becomes
	       	    			// "0" and "45", then 00:45.
	       	    			if(minutes.isEmpty()){
	       	    				minutes = "0";
	       	    				
	       	    			}else if(seconds.isEmpty()){
	       	    				seconds = "0";
	       	    			}
	       	    			
	       	    	     	((SubsessionModelActivity)getActivity()).communicationDialogToActivity(minutes, seconds, editText);
		 	    	     	
	       	    	    	dialog.dismiss();
	           			}
	           		}
	       	});			
	      
			builder.setView(layout);
			
			return builder.create();
	    }
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only the id is saved, because the view itself cannot go into the bundle.
			// onCreateDialog looks the field up again in the recreated activity.
			if(editText != null){
				outState.putInt("EditTextId", editText.getId());
			}
		}
		
		/**
		 * Must be called after construction and before the dialog is built; onCreateDialog falls
		 * back to the activity's buffer when it was not called.
		 */
		public void passData(int[] samplesDurationArr, EditText whichEditText){
			this.samplesDurationArr = samplesDurationArr;
			this.editText = whichEditText;
		}
		
		/**
		 * Builds the clamp watcher for the minutes field (true) or the seconds field (false). The
		 * two differ only in which field they rewrite.
		 */
		private TextWatcher createTextWatcher(boolean forMinutes){
			TextWatcher textWatcher;
			
			if(forMinutes){
				textWatcher = new TextWatcher(){

				 	public void afterTextChanged(Editable s) {
				 		if(!s.toString().isEmpty()){
				 			int insertedValue;
				 			try {
				 				// A lone "-" also throws here and is treated as MAX_VALUE, so it
				 				// becomes "59".
				 				insertedValue = Integer.parseInt(s.toString());
				 			} catch (NumberFormatException e) {
				 				// Too many digits for an int, so above the limit as well
				 				insertedValue = Integer.MAX_VALUE;
				 			}

				 			// Rewriting the text runs this watcher again with "59", which passes
				 			// the checks and stops the loop. For example, typing "75" leaves "59".
				 			if(insertedValue > 59){
				 				txtMinutes.setText("59");
				 				
				 			}else if(insertedValue < 0){
				 				txtMinutes.setText("00");
				 			}
				 		}					 		
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				};	
				
			}else{
				textWatcher = new TextWatcher(){

				 	public void afterTextChanged(Editable s) {
				 		if(!s.toString().isEmpty()){
				 			int insertedValue;
				 			try {
				 				// Same parsing as the minutes watcher: text that is not a number,
				 				// or is too long for an int, is handled as MAX_VALUE.
				 				insertedValue = Integer.parseInt(s.toString());
				 			} catch (NumberFormatException e) {
				 				// Too many digits for an int, so above the limit as well
				 				insertedValue = Integer.MAX_VALUE;
				 			}

				 			// Seconds follow the same clamp: values above 59 become "59", and
				 			// negative values become "00".
				 			if(insertedValue > 59){
				 				txtSeconds.setText("59");
				 				
				 			}else if(insertedValue < 0){
				 				txtSeconds.setText("00");
				 			}
				 		}					 		
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				};
			}
			return textWatcher;
		}
		
    }
}
