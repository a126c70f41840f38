/*
 * Shows the training type menu and sends each tap to the next screen, finishing this activity
 * whenever it launches another one. onCreate reads the stored account level once, with -1 when it
 * is unset. That level decides whether free training asks for equipment, and whether the manual
 * and automatic entries open a pay dialog or the calendar scheduler. Distance, time, circuit and
 * challenge go to MultiListActivity with string extras naming the destination and the source. Free
 * and calorie training reach MainActivity either directly or through one of two nested
 * DialogFragments, which get their activity and provider through passData, called right after
 * show. The up arrow and back both return to MainActivity.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.PayDialog;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * Allows the user to choose the training type : Free, Distance, Time,
 * Calories, Circuit, Challenge, Manual Training or Automatic Training
 *
 */

public class TrainingTypeSelectActivity  extends SherlockFragmentActivity {
    /**
     * Variables
     */
	private Activity activity;
    /**
     * Handed to both dialogs through passData, so their equipment queries use the same instance as
     * this screen.
     */
    private TDTrainerProviderUtils tdTrainerProviderUtils;
    private LinearLayout layFreeTraining, layTimeTraining, layDistanceTraining, layCaloriesTraining, layCircuitTraining,
                        layChallengeTraining, layManualTraining, layAutomaticTraining;
    /**
     * Shared by several click listeners, and each one reassigns it before starting its screen, so
     * it only ever holds the latest destination.
     */
    private Intent intent;
    /**
     * Read once in onCreate. -1 (unset) and 0 lock manual and automatic training behind the pay
     * dialog, and only values above 1 enable the equipment choice, so level 1 gets neither a badge
     * nor an equipment choice.
     */
    private int accountLevel;
    /**
     * Pay badges over the manual and automatic entries, made visible only for levels -1 and 0.
     */
    private ImageView imgManualPay, imgAutomaticPay;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_type_select);
        activity = this;

        tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be read before the listeners below are registered, because the branch on it chooses
        // which listeners manual and automatic training get; a level change made while this screen
        // is open is not seen by them.
        accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);

        layFreeTraining = (LinearLayout) findViewById(R.id.aTrainingType_layFreeTraining);
        layTimeTraining = (LinearLayout) findViewById(R.id.aTrainingType_layTimeTraining);
        layDistanceTraining = (LinearLayout) findViewById(R.id.aTrainingType_layDistanceTraining);
        layCaloriesTraining = (LinearLayout) findViewById(R.id.aTrainingType_layCaloriesTraining);
        layCircuitTraining = (LinearLayout) findViewById(R.id.aTrainingType_layCircuitTraining);
        layChallengeTraining = (LinearLayout) findViewById(R.id.aTrainingType_layChallengeTraining);
        layManualTraining = (LinearLayout) findViewById(R.id.aTrainingType_layManualTraining);
        layAutomaticTraining = (LinearLayout) findViewById(R.id.aTrainingType_layAutomaticTraining);

        imgManualPay = (ImageView) findViewById(R.id.aTrainingType_imgManualPay);
        imgAutomaticPay = (ImageView) findViewById(R.id.aTrainingType_imgAutomaticPay);

        layFreeTraining.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                //open equipment menu
                boolean isEquipShown;
                // Worked example: level 2 gives true and asks for equipment if any exists, while
                // level 1, 0 or -1 gives false and starts free training at once with the default
                // equipment.
                if(accountLevel > 1){
                    isEquipShown = true;
                }else{
                    isEquipShown = false;
                }

                if (isEquipShown) {
                    // A choice is shown only when at least one equipment of type 1 exists; with
                    // none, it goes straight to MainActivity with -2, the same as lower levels.
                    List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
                    if(equipments.size()>0){
                        //create and show preference popup
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Any earlier fragment tagged "dialog" is removed in the same transaction,
                        // so the new dialog replaces it; addToBackStack lets dismissing the dialog
                        // reverse the transaction.
                        Fragment prev = fm.findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);

                        EquipmentOnlyPreference myEquipmentDialog = new EquipmentOnlyPreference();
                        // show adds the fragment and commits the transaction, which runs later on
                        // the main thread, so passData on the next line still runs before
                        // onCreateDialog reads the fields.
                        myEquipmentDialog.show(ft, "dialog");
                        // Gives the dialog the activity it will start MainActivity from and the
                        // provider it reads equipment from.
                        myEquipmentDialog.passData(0, -1L, activity, tdTrainerProviderUtils);
                    }else{
                        Intent intent = new Intent(activity, MainActivity.class);
                        // These are the same extras the equipment dialog sends when its Default
                        // row (-2) is kept: PathType 1, SessionId -1 and Equipment -2.
                        intent.putExtra("PathType", 1);
                        intent.putExtra("SessionId", -1L);
                        intent.putExtra("Equipment", -2); //default equipment
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }else{
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("PathType", 1);
                    intent.putExtra("SessionId", -1L);
                    intent.putExtra("Equipment", -2);  //default equipment
                    activity.startActivity(intent);
                    activity.finish();
                }


            }
        });

        layDistanceTraining.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Distance, time and circuit all open MultiListActivity with DestinationActivity
                // "SetPath" and differ only in SourceActivity.
                intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "SetPath");
                intent.putExtra("SourceActivity", "Distance");
                activity.startActivity(intent);
                activity.finish();
            }
        });

        layTimeTraining.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "SetPath");
                intent.putExtra("SourceActivity", "Time");
                activity.startActivity(intent);
                activity.finish();
            }
        });

        // Only levels -1 and 0 show pay badges and get listeners that open PayDialog; any other
        // value, including 1, makes both entries open the scheduler.
        if(accountLevel == -1 || accountLevel == 0){
            imgAutomaticPay.setVisibility(View.VISIBLE);
            imgManualPay.setVisibility(View.VISIBLE);

            layManualTraining.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    PayDialog payDialog = new PayDialog(activity, 1);
                    payDialog.show();
                }
            });

            layAutomaticTraining.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    PayDialog payDialog = new PayDialog(activity, 1);
                    payDialog.show();
                }
            });
        }else{

            // INVISIBLE hides the badge but keeps its space in the layout.
            imgAutomaticPay.setVisibility(View.INVISIBLE);
            imgManualPay.setVisibility(View.INVISIBLE);

            layManualTraining.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Manual and automatic entries open the same scheduler activity, and the
                    // SourceActivity string tells it which kind was chosen.
                    intent = new Intent(activity, CalendarSchedulerActivity.class);
                    intent.putExtra("SourceActivity", "TrainingManualSelected");
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            layAutomaticTraining.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    intent = new Intent(activity, CalendarSchedulerActivity.class);
                    intent.putExtra("SourceActivity", "TrainingAutomaticSelected");
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        }

        layCaloriesTraining.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                //create and show preference popup

                FragmentManager fm = getSupportFragmentManager();
                // Same remove-previous and back-stack sequence as the free training dialog.
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                CaloriesPreference myCaloriesDialog = new CaloriesPreference();
                myCaloriesDialog.show(ft, "dialog");

                // The level is read from preferences again at click time instead of using the
                // field, and the dialog shows its equipment spinner only when this value is above
                // 1.
                int userAccountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
                // The -1 path id is carried through unchanged and sent to MainActivity as the
                // PathId extra when OK starts a calorie training.
                myCaloriesDialog.passData(-1L, userAccountLevel, activity, tdTrainerProviderUtils);
            }
        });

        layCircuitTraining.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                intent = new Intent(activity, MultiListActivity.class);
                intent.putExtra("DestinationActivity", "SetPath");
                intent.putExtra("SourceActivity", "Circuit");
                activity.startActivity(intent);

                activity.finish();

            }
        });

        layChallengeTraining.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                intent = new Intent(activity, MultiListActivity.class);
                // Challenge asks MultiListActivity for "SetHistory" instead of the "SetPath" used
                // by distance, time and circuit.
                intent.putExtra("DestinationActivity", "SetHistory");
                intent.putExtra("SourceActivity", "Challenge");
                activity.startActivity(intent);

                activity.finish();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.empty, menu);

        // Returning true lets the action bar show the menu; the up arrow comes from
        // setDisplayHomeAsUpEnabled in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is not inspected, so every selection, in practice the up arrow, opens
        // MainActivity and finishes this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        return false;
    }

    @Override
    public void onBackPressed(){
        // super is not called, so back never returns to whatever started this screen; it always
        // opens MainActivity and finishes.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * This dialog asks for a calorie target and, for account levels above 1, the equipment. OK
     * starts MainActivity with PathType 4 and the entered text as the target. passData must be
     * called before onCreateDialog runs; a dialog recreated by the system gets its values back from
     * the saved state.
     */
    public static class CaloriesPreference extends DialogFragment {

        /**
         * Variables
         */
        private Activity activity;
        /**
         * Set by passData, or fetched again from the host activity in onCreateDialog when the
         * dialog is recreated.
         */
        private TDTrainerProviderUtils tdTrainerProviderUtils;
        private EditText eTxtCalories;
        private TextView txtEquipment;
        private Spinner spnrEquip;
        /**
         * Parallel to equipName: index 0 is the Default row with id -2, and index i+1 holds the id
         * of the i-th equipment returned by the provider.
         */
        private int[] equipIds;
        /**
         * chosenEquipmentConfiguration starts at -1, meaning nothing selected yet, and OK starts a
         * training only once it holds another value.
         */
        private int userAccountLevel, chosenEquipmentConfiguration = -1;
        /**
         * Only passed through to MainActivity as PathId, and kept across recreation by
         * onSaveInstanceState.
         */
        private long pathId;
        private CharSequence[] equipName;
        private ArrayAdapter<CharSequence> adapterEquip;

        /**
         * Overridden method used to create the dialog.
         *
         * @param savedInstanceState The state saved when the system recreates the dialog, or null
         * @return An AlertDialog
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Recreated by the system, passData was not called: the path and the level come from
            // the saved state.
            if (savedInstanceState != null) {
                // Rebuilds the fields from the bundle written by onSaveInstanceState, using the
                // host activity both as context and to obtain the provider.
                passData(savedInstanceState.getLong("pathId"), savedInstanceState.getInt("userAccountLevel"),
                        getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()));
            }
            // Get layout inflater object
            LayoutInflater I = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the layout
            View layout = I.inflate(R.layout.dialog_calories_picker, null);
            eTxtCalories = (EditText) layout.findViewById(R.id.dCalories_txtCalories);
            txtEquipment = (TextView) layout.findViewById(R.id.dCalories_lblEquipChoice);
            spnrEquip = (Spinner) layout.findViewById(R.id.dCalories_spnrEquip);

            boolean isEquipShown;
            // Above 1 the spinner is shown; otherwise it is hidden and -2 is chosen directly, so
            // OK depends only on the calorie text.
            if(userAccountLevel > 1){
                isEquipShown = true;
            }else{
                isEquipShown = false;
            }

            // Set accordingly equipment spinner views
            if (isEquipShown) {
                txtEquipment.setVisibility(View.VISIBLE);
                spnrEquip.setVisibility(View.VISIBLE);
                List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
                // One extra slot at the front holds Default. Example: equipments with ids 7 and 9
                // give names [Default, first, second] and ids [-2, 7, 9], and choosing position 2
                // sets the choice to 9.
                equipName = new String[equipments.size()+1];
                equipIds = new int[equipments.size()+1];
                equipName[0] = "Default";
                equipIds[0] = -2;
                int i = 1;
                for(Equipment equipment : equipments){
                    equipName[i] = equipment.getName();
                    // The value from getId is narrowed to int by this cast.
                    equipIds[i] = (int)equipment.getId();
                    i++;
                }
                adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
                adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
                spnrEquip.setAdapter(adapterEquip);
                // The listener is attached only when real equipment exists, so the choice stays -1
                // until the spinner reports a selection, which Android normally does for position
                // 0 once the spinner is laid out.
                if(equipments.size()>0){
                    spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
                            chosenEquipmentConfiguration = equipIds[position];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }else{
                    // With only the Default row there is nothing to pick, so the spinner is
                    // disabled and -2 is chosen directly.
                    spnrEquip.setEnabled(false);
                    chosenEquipmentConfiguration = -2;
                }
            } else {
                txtEquipment.setVisibility(View.GONE);
                spnrEquip.setVisibility(View.GONE);
                chosenEquipmentConfiguration = -2;
            }

            // Create alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calories_dialog_title);
            builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // If calories is empty, set it to 0, in which case no training is started
                    String calories = eTxtCalories.getText().toString().isEmpty() ? "0" : eTxtCalories.getText().toString();
                    if(!calories.equals("0") && (chosenEquipmentConfiguration != -1)){
                        // Start new intent and go to Main Activity to start a calorie challenge
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("PathType", 4); // represents calorie training
                        intent.putExtra("PathId", pathId);
                        // The target is sent as the raw string from the field and is not parsed
                        // here.
                        intent.putExtra("PathTarget", calories);
                        intent.putExtra("Equipment", chosenEquipmentConfiguration);
                        getActivity().startActivity(intent);
                        // Finishes the host type menu, so it is left once a calorie training
                        // starts.
                        getActivity().finish();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
                @Override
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
            // Only the path id and the level are saved; onCreateDialog rebuilds the views, arrays
            // and provider from them.
            outState.putLong("pathId", pathId);
            outState.putInt("userAccountLevel", userAccountLevel);
        }

        /**
         * Must run before onCreateDialog. pathID is a boxed Long, so a null argument would fail
         * when it is unboxed into pathId.
         */
        public void passData(Long pathID, int userAccountLevel, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils){

            pathId = pathID;
            this.userAccountLevel = userAccountLevel;
            this.activity = activity;
            this.tdTrainerProviderUtils = tdTrainerProviderUtils;

        }
    }

    /**
     * Lets a user above level 1 pick equipment for free training, then starts MainActivity with
     * PathType 1, SessionId -1 and the chosen equipment id. It saves no state of its own, and when
     * its fields are null at creation it takes the host activity and obtains a provider from it.
     */
    public static class EquipmentOnlyPreference extends DialogFragment {

        /**
         * Variables
         */
        private Activity activity;
        private TDTrainerProviderUtils tdTrainerProviderUtils;
        private int[] equipIds;
        private Spinner spnrEquip;
        private CharSequence[] equipName;
        /**
         * -1 means the spinner has not reported a row yet, and OK does nothing while it holds.
         */
        private int chosenEquipmentConfiguration = -1;
        private ArrayAdapter<CharSequence> adapterEquip;
        /**
         * Overridden method used to create the dialog.
         *
         * @param savedInstanceState Non-used parameter
         * @return An AlertDialog
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Get layout inflater object
            LayoutInflater I = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the layout
            View layout = I.inflate(R.layout.dialog_equipment_only, null);

            spnrEquip = (Spinner) layout.findViewById(R.id.dEquipment_spnrEquip);
            spnrEquip.setVisibility(View.VISIBLE);

            // passData is not called when the system recreates the dialog, so these fallbacks fill
            // the fields from the host activity.
            if (activity == null) {
                activity = getActivity();
            }
            if (tdTrainerProviderUtils == null) {
                tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
            }
            List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
            equipName = new String[equipments.size()+1];
            equipIds = new int[equipments.size()+1];
            // Same array layout as the calorie dialog, with Default and -2 first and each
            // equipment id at i+1; here the listener is always attached, even when only Default
            // exists.
            equipName[0] = "Default";
            equipIds[0] = -2;
            int i = 1;
            for(Equipment equipment : equipments){
                equipName[i] = equipment.getName();
                equipIds[i] = (int)equipment.getId();
                i++;
            }
            adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
            adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
            spnrEquip.setAdapter(adapterEquip);
            spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
                    chosenEquipmentConfiguration = equipIds[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Create alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.equipment_picker_dialog_title);
            builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // If no selection has been reported, the choice is still -1, and OK only
                    // closes the dialog.
                    if(chosenEquipmentConfiguration != -1){
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("PathType", 1);
                        intent.putExtra("SessionId", -1L);
                        intent.putExtra("Equipment", chosenEquipmentConfiguration);
                        // Uses the stored activity, either from passData or from the fallback, to
                        // start MainActivity and finish the type menu.
                        activity.startActivity(intent);
                        activity.finish();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setView(layout);

            return builder.create();
        }

        /**
         * Called right after show; stores the activity and provider that onCreateDialog and the OK
         * button use.
         */
        public void passData(int pathType, long sessionId, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils){

            this.activity = activity;
            this.tdTrainerProviderUtils = tdTrainerProviderUtils;

        }

    }

}
