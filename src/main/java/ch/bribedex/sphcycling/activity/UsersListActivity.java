/*
 * Shows a list of nearby users, fetched from a server through a DataDroid request built around the
 * device's last recorded position. onCreate opens a progress dialog, reads the last valid session
 * sample and either shows an error text or sends the request with this activity as its listener.
 * When the request finishes, the nearby-user rows are read from the content provider into a cursor
 * adapter that formats each row. The listener is detached in onPause and re-attached or fed cached
 * data in onResume, and the adapter's cursor is closed when it is replaced and when the activity
 * is destroyed.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

public class UsersListActivity extends SherlockFragmentActivity implements RequestManager.RequestListener {

    private static final String TAG = "SPH." + UsersListActivity.class.getSimpleName();

    // Alla peggio una ProgressDialog
    private boolean isWaitSpinnerShown;
    /**
     * Dismissal of the dialog is guarded by isWaitSpinnerShown together with the null check, so it
     * is dismissed only once across the no-position path, a successful response and the three
     * error callbacks.
     */
    private ProgressDialog waitSpinner;

    // Activity di riferimento
    private Activity activity;

    // Database a cui sono connesso
    private TDTrainerProviderUtils tdTrainerProviderUtils;

    /**
     * SimpleCursorAdapter
     */
    private ListAdapter mAdapter;

    //RequestFactory
    protected SyncManager syncManager;
    /**
     * Non-null only after the request has been sent and before an error callback; onResume and
     * onPause use it to decide whether the SyncManager listener must be touched.
     */
    protected Request request;

    /**
     * Array contenente l'elenco delle colonne della tabella degli utenti vicini
     * con le quali popolare il contenuto della SimpleCursorAdapter
     */
    private static final String[] nearbyUsersUiBindFrom = {
            "name",
            "surname",
            "sport_ids",
            "user_level",
            "last_usage"};

    /**
     * Array contenente l'elenco dei controlli grafici da popolare con il contenuto
     * delle colonne della tabella degli utenti vicini della SimpleCursorAdapter
     */
    private static final int[] nearbyUsersUiBindTo = {
            R.id.rUsersList_txtName,
            R.id.rUsersList_txtSurname,
            R.id.rUsersList_txtSportsList,
            R.id.rUsersList_txtUserLevel,
            R.id.rTestSample_txtLastUsage};

    // SUPPORTO --------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);

        activity = this;
        this.tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);        // Create instance

        // Show back arrow on top-left corner
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The dialog opens before the position is read, so both branches below must close it.
        this.isWaitSpinnerShown = true;
        this.waitSpinner = ProgressDialog.show(activity, getString(R.string.activity_main_dialog_synchro_title), getString(R.string.activity_main_dialog_synchro_body));

        // Leggo la mia posizione attuale
        Location lastPostionRecorded = this.tdTrainerProviderUtils.getLastValidSessionSample();

        // Without a stored position no request is built, so request and syncManager stay null and
        // the resume/pause logic does nothing.
        if (lastPostionRecorded == null) {
            // Impossibile cercare dati a causa dell'assenza della propria posizione attuale
            // Spengo spinner e inizializzo la schermata
            if (isWaitSpinnerShown && waitSpinner != null) {
                isWaitSpinnerShown = false;
                waitSpinner.dismiss();
            }
            ListView mList = (ListView) activity.findViewById(R.id.aUsersList_List);
            mList.setVisibility(View.GONE);
            TextView mTxtError = (TextView) activity.findViewById(R.id.aUsersList_txtError);
            mTxtError.setVisibility(View.VISIBLE);
        } else {
            this.syncManager = SyncManager.from(activity);        // Use library

            // Richiedo elenco utenti vicini
            this.request = RequestFactory.downloadNearbyUsersRequest();
            // The server query is keyed only on the last recorded coordinates, put as "latitude"
            // and "longitude".
            request.put("latitude", lastPostionRecorded.getLatitude());
            request.put("longitude", lastPostionRecorded.getLongitude());

            // Passo la richiesta al Syncmanager che la raccoglie ad il RequestListener
            syncManager.execute(request, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same request object is re-attached here, so a response that arrives while the
        // activity is paused is still delivered.
        doResumeSyncManager();
    }

    public void onPause() {
        super.onPause();
        // syncManager is set only in the branch that also sets request, so this null check also
        // protects the call.
        if (this.request != null) {
            syncManager.removeRequestListener(this);      // Use library
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter's cursor is closed before the activity is torn down.
        closeAdapterCursor(mAdapter);
        super.onDestroy();
    }

    /**
     * The cast holds because mAdapter is only ever assigned a NearbyUserCursorAdapter; a null
     * adapter or cursor is skipped.
     */
    private void closeAdapterCursor(ListAdapter adapter) {
        if (adapter != null) {
            Cursor c = ((SimpleCursorAdapter) adapter).getCursor();
            if (c != null) {
                c.close();
            }
        }
    }

    // MENU' -----------------------------------------------------------------------------------------------------------
    public void onBackPressed() {
        backActivity();
    }

    /**
     * Back and the action-bar up arrow both start SplashActivity and finish this one, rather than
     * popping to whatever screen came before.
     */
    private void backActivity() {
        // Torno alla schermata iniziale
        Intent i = new Intent(activity, SplashActivity.class);
        activity.startActivity(i);

        //  Destroy this activity
        activity.finish();
    }

    /**
     * If the request is still running, the listener is registered again; otherwise SyncManager is
     * asked to call back with the result it already has, which leads to onRequestFinished or an
     * error callback.
     */
    private void doResumeSyncManager() {
        if (request != null) {
            if (syncManager.isRequestInProgress(request)) {
                syncManager.addRequestListener(this, request);      // Use library
            } else {
                syncManager.callListenerWithCachedData(this, request);      // Use library
            }
        }
    }

    /**
     * Clearing request means later onResume and onPause calls no longer re-attach or remove the
     * listener for a request that failed.
     */
    private void manageErrorResponse() {
        if (isWaitSpinnerShown && waitSpinner != null) {
            isWaitSpinnerShown = false;
            waitSpinner.dismiss();
        }

        // Annullo richiesta di aggiornamento
        this.request = null;
    }

    // MENU' E INTERAZIONE UTENTE --------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.just_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm;
        FragmentTransaction ft;
        Fragment prev;
        HelperDialog myDialog;

        switch (item.getItemId()) {
            case android.R.id.home: {
                backActivity();
                break;
            }

            case R.id.history_menu_help: {
                fm = getSupportFragmentManager();
                ft = fm.beginTransaction();

                // If a fragment tagged "dialog" already exists, no second help dialog is added and
                // false is returned.
                prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    return false;
                }

                // Create and show the dialog.
                ft.addToBackStack(null);
                myDialog = new HelperDialog();
                myDialog.show(ft, "dialog");

                // passData is called after show, on the instance just shown.
                myDialog.passData(activity, 36);

                break;
            }
        }

        return true;
    }

    // RISPOSTA RICHIESTE ----------------------------------------------------------------------------------------------
    public void onRequestFinished(Request request, Bundle resultData) {
        Log.i(TAG, "Request complete.");

        // Carico elenco utenti da mostrare
        ListView mList = (ListView) activity.findViewById(R.id.aUsersList_List);

        // Carico elenco utenti vicini
        Cursor cursorNearbyUsers = this.tdTrainerProviderUtils.getNearbyUserCursor(null, null, "_id");

        // Creo l'adapter --
        // Eseguo il bind fra l'oggetto mAdapter ed il cursore e relativi controlli grafici
        ListAdapter oldAdapter = mAdapter;
        // The cursor is read from the local provider, not from resultData, ordered by "_id".
        mAdapter = new NearbyUserCursorAdapter(activity, R.layout.row_users_list,
                cursorNearbyUsers, nearbyUsersUiBindFrom, nearbyUsersUiBindTo);

        // Bind oggetto mAdapter ---
        mList.setAdapter(mAdapter);
        // The old cursor is closed only after the list is bound to the new adapter, so the list
        // never points at a closed cursor.
        closeAdapterCursor(oldAdapter);

        // Stop spinner
        if (isWaitSpinnerShown && waitSpinner != null) {
            isWaitSpinnerShown = false;
            waitSpinner.dismiss();
        }
    }

    public void onRequestConnectionError(Request request, int statusCode) {
        Log.e(TAG, "Connection error!");
        manageErrorResponse();
    }

    public void onRequestDataError(Request request) {
        Log.e(TAG, "Request data error!");
        manageErrorResponse();
    }

    public void onRequestCustomError(Request request, Bundle resultData) {
        Log.e(TAG, "Custom error!");
        manageErrorResponse();
    }

    // CLASSI DI SUPPORTO ----------------------------------------------------------------------------------------------
    public class NearbyUserCursorAdapter extends SimpleCursorAdapter {

        private Cursor c;
        private Context context;
        private int layout;
        private String[] from;
        private int[] to;

        /**
         * The constructor keeps its own references to the cursor, layout and column/view arrays,
         * because getView reads them directly instead of relying on the parent's binding.
         */
        public NearbyUserCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.c = c;
            this.context = context;
            this.layout = layout;
            this.from = from;
            this.to = to;
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            View v = inView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(this.layout, null);
            }

            // The shared cursor is moved to the requested row before any column is read; the from
            // and to arrays are used by index in the order declared in the activity.
            this.c.moveToPosition(pos);
            String name = this.c.getString(this.c.getColumnIndexOrThrow(from[0]));
            String surname = this.c.getString(this.c.getColumnIndexOrThrow(from[1]));
            String sport_ids = this.c.getString(this.c.getColumnIndexOrThrow(from[2]));
            int userLevel = this.c.getInt(this.c.getColumnIndexOrThrow(from[3]));
            String lastUsage = this.c.getString(this.c.getColumnIndexOrThrow(from[4]));

            ((TextView) v.findViewById(to[0])).setText(name);
            ((TextView) v.findViewById(to[1])).setText(surname);

            // A last-usage value of "01/01/1970" after trimming shows the not-available string
            // instead of a date.
            if (lastUsage.trim().equals("01/01/1970")) {
                ((TextView) v.findViewById(to[4])).setText(getString(R.string.various_not_available_data));
            } else {
                ((TextView) v.findViewById(to[4])).setText(lastUsage);
            }

            String sportList = "";
            // sport_ids is a comma-separated list of integers; with "1,3", the cycling and MTB
            // strings are appended, each followed by ", ", and any other id is skipped.
            String[] tmpSportIds = sport_ids.split(",");
            for (String tmpStr : tmpSportIds) {
                int currentSportId = Integer.parseInt(tmpStr);

                switch (currentSportId) {
                    case 1: {
                        sportList += getString(R.string.sport_cycling) + ", ";
                        break;
                    }

                    case 2: {
                        sportList += getString(R.string.sport_running) + ", ";
                        break;
                    }

                    case 3: {
                        sportList += getString(R.string.sport_mtb) + ", ";
                        break;
                    }

                    default: {
                    }
                }
            }
            // Rimuovo il separatore finale ", " se presente
            if (sportList.length() >= 2) {
                // The final ", " is removed, so "1,3" ends as the two names joined by one
                // separator; if no id matched, the text stays empty.
                sportList = sportList.substring(0, sportList.length() - 2);
            }
            ((TextView) v.findViewById(to[2])).setText(sportList);

            String account = "";
            // Levels -1 to 3 each map to a level string; any other value leaves the level text
            // empty.
            switch (userLevel) {
                case -1: {
                    account = getString(R.string.user_level_zero);
                    break;
                }

                case 0: {
                    account = getString(R.string.user_level_basic);
                    break;
                }

                case 1: {
                    account = getString(R.string.user_level_advance);
                    break;
                }

                case 2: {
                    account = getString(R.string.user_level_pro);
                    break;
                }

                case 3: {
                    account = getString(R.string.user_level_trainer);
                    break;
                }

                default: {
                }
            }
            ((TextView) v.findViewById(to[3])).setText(account);

            // The background is set on every call because the row view can be a recycled one.
            v.setBackgroundResource(R.drawable.listitem_default);        // Set default background

            return v;
        }

        /**
         * Every row returns false, so no item in the list can be selected.
         */
        public boolean isEnabled(int position) {
            // Return false to disable the ListView item at the given
            // position, i.e. make it unselectable
            return false;
        }
    }
}
