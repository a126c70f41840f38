/*
 * Acts as the app's entry screen: it clears the sync-in-progress flags, downgrades an expired
 * account and forwards to the level-change screen, may start a server sync, then shows either
 * login, create-account and guest choices (no stored username) or a tap-anywhere-to-continue
 * screen. Sync progress arrives as preference changes, which the listener registered in onCreate
 * watches: it opens a progress dialog when a download starts, caps progress at 25, clears each
 * flag once its counter reaches its threshold, and dismisses the dialog once both flags are false.
 * Each navigation button starts another activity and finishes this one, while the user-manual
 * button copies a bundled PDF to external storage and opens it in a viewer.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends SherlockFragmentActivity {

    private static final String TAG = "SPH." + SplashActivity.class.getSimpleName();

    /**
     * Preferences file named "SettingsActivity"; kept in a field so onDestroy can unregister the
     * same listener that onCreate registered.
     */
    private SharedPreferences sharedPreferences;


    private TDTrainerProviderUtils tdtrainerProviderUtils;

    private Activity activity;
    /**
     * Sync progress dialog; null until a download sync starts, replaced on each new download
     * start, and dismissed by the listener or in onDestroy.
     */
    private ProgressDialog waitSpinner;

    /**
     * Read once in onCreate; an empty string means no account, which selects the login/guest
     * layout and makes the whole-screen tap do nothing.
     */
    private String username;
    private RelativeLayout rLayoutUserManual;
    private RelativeLayout rLayoutTour;
    private RelativeLayout rLayoutAccount;
    private RelativeLayout rLayoutLogin;
    private RelativeLayout rLayoutGuest;
    private RelativeLayout rLayoutScreen;
    private RelativeLayout rLayoutLogos;

    private TextView lblWebSite;
    private TextView lblClickToProceed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the anonymous click and preference listeners can use this activity as their
        // context.
        activity = this;
        tdtrainerProviderUtils=TDTrainerProviderUtils.Factory.get(this);


        activity.setTitle(R.string.application_name_title);


        // Both flags are forced to false before the listener below is registered, so these writes
        // do not reach it, and a flag left true by an earlier run starts out cleared.
        PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false);
        PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false);

        // getting a reference to the main SharedPreference
        sharedPreferences = activity.getSharedPreferences("SettingsActivity", MODE_PRIVATE);
        // registering the listener
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);


        // Termino l'activity se non sono il Root Activity!
        if (!isTaskRoot()) {
            // An instance started from the launcher while this task already has other activities
            // is finished at once, so the user returns to the running task instead of seeing the
            // splash again; the listener is already registered, so onDestroy still unregisters it
            // correctly.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intentAction)) {
                Log.e(TAG, "Splash Activity is not the root! Finishing Splash Activity instead of launching it.");

                finish();
                return;
            }
        }

        // Reset Default Preferences in every splash screen startup
        resetDefaultPreferences();

        // Get current time
        long nowSecs = SystemUtils.getCurrentTimeSecs();
        // Expiry is stored in seconds, the same unit as nowSecs, and 0 (the default) means no
        // expiry. Example: expire 1000 and now 1001 give an expired account, so the level is set
        // to 0 and LevelChangesActivity is opened instead of the splash.
        long accountExpire = PrefUtils.getLong(activity,R.string.settings_profile_user_account_expire_key,0);
        if(accountExpire!=0 && accountExpire>0 && nowSecs>accountExpire){
            Log.e(TAG,"Account level expired!");
            Toast.makeText(
                    activity,
                    getString(R.string.application_account_level_decreased),
                    Toast.LENGTH_LONG
            ).show();

            // Set new level
            PrefUtils.setInt(activity, R.string.settings_profile_user_account_level_key, 0);

            // Move to changes page
            Intent intent = new Intent(activity, LevelChangesActivity.class);
            intent.putExtra("ChangesDirection", 999);
            activity.startActivity(intent);
            activity.finish();
            return;
        }

        // Get username
        username = PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "");

        {

            // Auto sync counts as enabled when the preference was never set.
            boolean autoSync = PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true);

            // reads WIFI status
            boolean connWifi = SystemUtils.isWifiNetworkConnected(activity);

            boolean isDbJustCreated=PrefUtils.getBoolean(activity,R.string.flag_app_is_db_just_created_key,false);

            // Sync with the server on WiFi with auto sync enabled, or after the database was just created
            if ((autoSync && connWifi) || isDbJustCreated)  {
                int accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
                // A sync needs both a stored username and a non-negative account level; -1 is what
                // the guest button and the no-username branch below store.
                if (!username.isEmpty() && accountLevel>=0)  {
                    tdtrainerProviderUtils=TDTrainerProviderUtils.Factory.get(this);
                    tdtrainerProviderUtils.serverSync(this);
                }

                // Cleared whether or not a sync was started, so the forced sync after database
                // creation is tried only once.
                PrefUtils.setBoolean(activity,R.string.flag_app_is_db_just_created_key,false);

            }


            // The layout is set only after the sync has been kicked off; the views below are
            // looked up from it.
            setContentView(R.layout.activity_splash);

            lblWebSite = (TextView) findViewById(R.id.aSplash_WebSite);


            rLayoutUserManual = (RelativeLayout) findViewById(R.id.aSplash_layoutUserManual);
            rLayoutTour = (RelativeLayout) findViewById(R.id.aSplash_layoutTour);
            rLayoutAccount = (RelativeLayout) findViewById(R.id.aSplash_CreateAccount);
            rLayoutLogin = (RelativeLayout) findViewById(R.id.aSplash_Login);
            rLayoutGuest = (RelativeLayout) findViewById(R.id.aSplash_Guest);
            rLayoutScreen = (RelativeLayout) findViewById(R.id.aSplash_EntranceLayout);
            rLayoutLogos = (RelativeLayout) findViewById(R.id.aSplash_layLogos);
            lblClickToProceed = (TextView) findViewById(R.id.aSplash_lblClickToProceed);

            // No stored account: the three choice buttons are shown and the continue label is
            // hidden.
            if (username.isEmpty()) {
                rLayoutLogin.setVisibility(View.VISIBLE);
                rLayoutAccount.setVisibility(View.VISIBLE);
                rLayoutGuest.setVisibility(View.VISIBLE);

                lblClickToProceed.setVisibility(View.GONE);

                // addRule changes the existing params, and setting them back makes the layout redo
                // its placement; here the logos align with the bottom of the guest button, in the
                // other branch they sit above the continue label.
                RelativeLayout.LayoutParams paramsLogos = (RelativeLayout.LayoutParams) rLayoutLogos.getLayoutParams();
                paramsLogos.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.aSplash_Guest);
                rLayoutLogos.setLayoutParams(paramsLogos);

                // Stores -1 so the sync check above and other screens see no account level.
                PrefUtils.setInt(activity, R.string.settings_profile_user_account_level_key, -1);
            } else {
                rLayoutLogin.setVisibility(View.GONE);
                rLayoutAccount.setVisibility(View.GONE);
                rLayoutGuest.setVisibility(View.GONE);

                lblClickToProceed.setVisibility(View.VISIBLE);

                rLayoutScreen.setPadding(0,0,0,0);


                RelativeLayout.LayoutParams paramsLogos = (RelativeLayout.LayoutParams) rLayoutLogos.getLayoutParams();
                paramsLogos.addRule(RelativeLayout.ABOVE, R.id.aSplash_lblClickToProceed);
                rLayoutLogos.setLayoutParams(paramsLogos);

                rLayoutLogos.setPadding(7,0,0,SystemUtils.getDpFromPixels(activity,5));

            }


            // Tags the start with "SourceActivity" = "Splash" before leaving the splash.
            rLayoutAccount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Process for creating new account
                    Intent intent = new Intent(activity, AccountCreateActivity.class);
                    intent.putExtra("SourceActivity","Splash");
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            rLayoutLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Process for the login

                   Intent intent = new Intent(activity, LoginActivity.class);
                 activity.startActivity(intent);
                   activity.finish();

                }
            });

            rLayoutGuest.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {



                    // Guest mode wipes stored credentials and sets level -1, so the next splash
                    // start finds an empty username and shows the choice buttons again.
                    PrefUtils.setString(activity, R.string.settings_profile_account_username_key, "");
                    PrefUtils.setString(activity, R.string.settings_profile_account_password_key, "");
                    PrefUtils.setInt(activity, R.string.settings_profile_user_account_level_key, -1);

                    // No action. Just move to Main Activity
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("FromActivity", SplashActivity.class.getSimpleName());
                    activity.startActivity(intent);
                    activity.finish();


                }
            });

            rLayoutScreen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // The whole-screen tap proceeds only for a logged-in user; with no username
                    // the tap is ignored and the buttons must be used.
                    if (!username.isEmpty()) {
                        // Move to Main Activity
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.putExtra("FromActivity", SplashActivity.class.getSimpleName());
                        activity.startActivity(intent);
                        activity.finish();
                    }

                }
            });


            // The splash finishes here, and TourActivity starts a new splash on back or on any
            // action bar item.
            rLayoutTour.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, TourActivity.class);
                    activity.startActivity(intent);
                    activity.finish();


                }
            });

            lblWebSite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // ActivityNotFoundException is thrown when no app can handle the view intent;
                    // the user then gets a toast instead of a crash.
                    try {  // apre il web Browser
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/"));
                        startActivity(webIntent);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, getString(R.string.application_no_web_browser_available), Toast.LENGTH_SHORT).show();
                    }


                }
            });


            rLayoutUserManual.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // First delete any existing user manual
                    File fileUserManual = new File(Environment.getExternalStorageDirectory(), "/SportPlusHealth/" + "SPH_UserManual.pdf");
                    if (fileUserManual.exists()) {
                        fileUserManual.delete();
                    }
                    fileUserManual.getParentFile().mkdirs();

                    // Copy Document from project assets directory

                    AssetManager am = activity.getAssets();

                    String[] files = null;
                    try {
                        // Lists the top level of the app's assets to find the manual by name.
                        files = am.list("");
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    for (String filename : files) {
                        if (filename.equalsIgnoreCase("SPH_UserManual.pdf")) {

                            InputStream in = null;
                            OutputStream out = null;
                            try {
                                in = am.open(filename);
                                out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/SportPlusHealth/" + filename);
                                SystemUtils.copyFile(in, out);
                                in.close();
                                out.flush();
                                out.close();
                                // Stops after the first matching asset that copied; on an error
                                // the partial file is deleted and the loop goes on to any further
                                // matches.
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                fileUserManual.delete();
                            } finally {
                                // These closes matter when the copy failed midway; on success both
                                // streams were already closed above.
                                try {
                                    if (in != null) in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (out != null) out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                    // Nothing to open when no asset matched or every copy attempt failed.
                    if (!fileUserManual.exists()) {
                        return;
                    }

                    //create the intent here

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    File file = fileUserManual;

                    // A file URI with the PDF MIME type, so only apps that handle PDFs are
                    // offered.
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    // setFlags replaces all existing flags and addFlags then adds NEW_TASK, which
                    // Android requires when an activity is started from the application context
                    // rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        getApplicationContext().startActivity(intent);

                    } catch (ActivityNotFoundException e) {

                        // no pdf reader available
                        e.printStackTrace();

                        Toast.makeText(activity, getString(R.string.application_no_pdf_reader_available), Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }
    }



    @Override
    public void onDestroy() {

        // Registration happens in onCreate before any early return, so this unregister always has
        // a matching registration.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);


        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (waitSpinner != null) waitSpinner.dismiss();

        super.onDestroy();
    }

    /**
     * Runs on every splash start, so the graph timer period always begins at 1000 ms, whatever an
     * earlier session stored.
     */
    private void resetDefaultPreferences() {

        // Reset the timer update period in the graph to 1000 ms
        long updPeriod = 1000L;
        PrefUtils.setLong(this, R.string.history_timer_update_period_key, updPeriod);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.empty, menu);

        // Inflates the empty menu resource; the return of true still lets the action bar show it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        // Returns false for every item, so none is handled here.
        return false;
    }

    // How to launch this: from layout.xml, add the parameter
    // android:onClick="launchDebugCode"
    public void launchDebugCode(View v){

        // Only writes a log line; nothing else runs.
        Log.e("XXX","Lancio il codice di debug...");



    }

    /**
     * Reacts to four keys: the download flag, the upload flag and the two progress counters; any
     * other key is ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // A true download flag opens the dialog, and a false one closes it only if the upload
            // flag is also false.
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_dwl_key))) {

                final boolean isSynchronizingDwl = PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false);
                if (isSynchronizingDwl) {
                    // Only a download start opens the dialog; an upload start alone shows no
                    // progress.
                    waitSpinner = SystemUtils.showSyncProgressBarDialog(activity);
                } else {

                    final boolean isSynchronizingUpl = PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false);
                    if (!isSynchronizingUpl) {
                        if (waitSpinner != null) {
                            // Progress is set to 25, the cap used below, just before the dialog
                            // closes, then the sync result toast and the account-level check
                            // follow.
                            waitSpinner.setProgress(25);
                            waitSpinner.dismiss();

                            SystemUtils.showSyncResultToast(activity);


                            // Check if Account Level was decreased and in case inform user
                            SystemUtils.moveToAccountLevelChangedIfNeeded(activity);



                        }
                    }
                }
            } else if (key != null && key.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_upl_key))) {
                // Only the false value of the upload flag matters here; the dialog closes once the
                // download flag is false too.
                final boolean isSynchronizingUpl = PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false);
                if (!isSynchronizingUpl) {

                    final boolean isSynchronizingDwl = PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false);
                    if (!isSynchronizingDwl) {
                        if (waitSpinner != null) {
                            waitSpinner.setProgress(25);
                            waitSpinner.dismiss();

                            SystemUtils.showSyncResultToast(activity);

                            // Check if Account Level was decreased and in case inform user
                            SystemUtils.moveToAccountLevelChangedIfNeeded(activity);

                        }
                        return;
                    }
                }
            } else if (key != null && (
                            key.equals(PrefUtils.getKey(activity, R.string.counter_synchro_upl_progress_key))
                            || key.equals(PrefUtils.getKey(activity, R.string.counter_synchro_dwl_progress_key))
            )
                    ) {

                // Missing counters count as 0, and the sum is capped at 25. Example: upload 9 and
                // download 10 give 19; when download then reaches 16 the sum is 25.
                int upl_progr = PrefUtils.getInt(activity, R.string.counter_synchro_upl_progress_key, 0);
                int dwl_progr = PrefUtils.getInt(activity, R.string.counter_synchro_dwl_progress_key, 0);

                int progress = upl_progr + dwl_progr;
                if (progress > 25) progress = 25;


                if (waitSpinner != null) {
                    waitSpinner.setProgress(progress);
                }

                // Clear the sync flags once the upload / download progress is complete
                if (upl_progr >= 9) {
                    PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false);
                }

                if (dwl_progr >= 16) {
                    PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false);
                }

            }
        }
    };


}
