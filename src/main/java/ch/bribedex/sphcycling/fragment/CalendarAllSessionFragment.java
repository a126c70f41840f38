package ch.bribedex.sphcycling.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphcycling.CalendarCursorAdapter;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.CalendarSchedulerActivity;
import ch.bribedex.sphcycling.activity.SessionCreateFromModelActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.List;

/**
 * Fragment in charge of listing all the pending scheduled sessions.
 * <p/>
 * All the Activity getFragmentManager() have to be substituted by a getSupportFragmentManager()
 * due to the fact that the activity is a FragmentActivity
 */

public class CalendarAllSessionFragment extends SherlockFragment {

    // LOG CAT
    private static final String TAG = "SPH." + CalendarAllSessionFragment.class.getSimpleName();

    /**
     * Entries pair by index with SessionUiBindTo, so both arrays must keep the same length and
     * order.
     */
    private static final String[] SessionUiBindFrom = {"_id", "start_scheduled", "session_name"};
    private static final int[] SessionUiBindTo = {
            R.id.rCalendar_txtDate, R.id.rCalendar_txtTime, R.id.rCalendar_txtName};
    private Activity activity;
    private CalendarAllSessionFragment fragment;
    private TextView txtEmptyList;
    private ListView listView;
    private ListAdapter mAdapter;
    private TDTrainerProviderUtils tdTrainerProviderUtils;
    private long selectedId;
    private ActionMode.Callback mActionForDelete;
    private ActionMode mActionMode;
    private List<Long> sessionIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        this.fragment = this;

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calendar_all_session, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this.activity);

        // Views are looked up on the activity, so this runs in onStart, after onCreateView has
        // returned the layout and it is attached.
        this.txtEmptyList = (TextView) this.activity.findViewById(R.id.frgCalendarAllSession_ListTrackEmpty);
        this.listView = (ListView) this.activity.findViewById(R.id.frgCalendarAllSession_List);
        this.listView.setEmptyView(this.txtEmptyList);

        long timeNow = SystemUtils.getCurrentTimeSecs();
        // The click handlers index this list by adapter position. It must therefore hold the same
        // sessions, in the same order, as the cursor loaded below.
        this.sessionIds = tdTrainerProviderUtils.getAllScheduledSessionIDs(0, timeNow);

        loadPendingSessionsList(timeNow);

        // Defines the action of the callbacks created for the context menu
        this.mActionForDelete = new ActionMode.Callback() {
            /*
			 * Nothing to update when the action mode is prepared.
			 */
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the action mode that the menu was not changed.
                return false;
            }

            /*
			 * Restore the listView components as soon as the action mode is closed.
			 */
            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // First removes all the previous choices in listView
                listView.clearChoices();

                // Sets selection of first element position
                listView.setSelection(0);

                // Set that the listview is not actually selected
                listView.setSelected(false);
                // Clearing the reference lets the next long click start a new action mode.
                mActionMode = null;

            }

            /*
			 * Adds the icon for the actions in the custom action mode menu. In this case
			 * only the deleting icon is added.
			 */
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuItem mi = menu.add(CalendarAllSessionFragment.this.activity.getResources().getString(R.string.various_delete));
                mi.setIcon(R.drawable.ic_menu_delete);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            /*
             * Contains the action to be performed if the deleting icon is pressed
             * The dialog for the deleting operation is opened
             */
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


                // The cast requires the host activity to be a CalendarSchedulerActivity.
                FragmentManager fm = ((CalendarSchedulerActivity) CalendarAllSessionFragment.this.activity).getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // Make sure we're not stacking dialog fragments
                Fragment prev = fm.findFragmentByTag("dialog");

                if (prev != null) {
                    ft.remove(prev);
                }
                // Adding to the back stack lets Back pop the dialog transaction.
                ft.addToBackStack(null);

                DeletingDialog myDeleteDialog = new DeletingDialog();
                myDeleteDialog.show(ft, "dialog");
                // This still takes effect after show(), because show() only commits the
                // transaction and onCreateDialog runs later.
                myDeleteDialog.passData(CalendarAllSessionFragment.this.fragment, CalendarAllSessionFragment.this.selectedId);

                // First removes all the previous choices in listView
                CalendarAllSessionFragment.this.listView.clearChoices();

                // Sets selection of first element position
                CalendarAllSessionFragment.this.listView.setSelection(0);

                // Set that the listview is not actually selected
                CalendarAllSessionFragment.this.listView.setSelected(false);

                // Close the action mode bar
                mode.finish();

                return false;
            }
        };

        setSpecificClickListeners();
    }

    /*
	 * Sets the APPROPRIATE onClicksListener for the activity. It depends on the feature requested
	 */
    private void setSpecificClickListeners() {

        // Long-click deletion is enabled only for the "SchedulazioneSessione" feature; short
        // clicks re-check the same value.
        String requestedFeature = ((CalendarSchedulerActivity) this.activity).getFrom();

		/*
         * To handle the action to be taken upon a short onClick on the item of the list:
		 * in this layout, only sessions can be chosen
		 * In this layout the listener does not check if it is feasible to perform the session,
		 * but it just performs it
		 */
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Log.d(TAG, "Chosen an automatic scheduled session for execution...");

                if (((CalendarSchedulerActivity) CalendarAllSessionFragment.this.activity).getFrom().equals("SchedulazioneSessione")) {

                    Intent intent = new Intent(CalendarAllSessionFragment.this.activity, SessionCreateFromModelActivity.class);
                    intent.putExtra("SourceActivity", "Calendar");
                    // The position indexes sessionIds, not the cursor. Finishing the activity
                    // keeps Back from returning to this list.
                    intent.putExtra("SessionId", (Serializable) sessionIds.get(position));
                    CalendarAllSessionFragment.this. activity.startActivity(intent);
                    CalendarAllSessionFragment.this. activity.finish();
                } else Log.e(TAG, "Uexpected clause 'from' in bundle!");
            }
        });

		/*
         * handles the action to be taken upon a long onClick on the item of the list
		 * only if the layout has been called by the feature of schedule another session
		 */
        if (requestedFeature.equals("SchedulazioneSessione")) {
            this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> l, View v,
                                               int position, long id) {

                    boolean returnValue = true;

                    // While an action mode is already open, the long click is reported as not
                    // handled and no second mode is started.
                    if (CalendarAllSessionFragment.this.mActionMode != null) {
                        returnValue = false;
                    } else {
                        // gets the session id at the long selected position

                        CalendarAllSessionFragment.this.selectedId = sessionIds.get(position);

                        // Start the CAB using the ActionMode.Callback defined above
                        CalendarAllSessionFragment.this.mActionMode = ((CalendarSchedulerActivity) CalendarAllSessionFragment.this.activity)
                                .startActionMode(CalendarAllSessionFragment.this.mActionForDelete);
                        v.setSelected(true);
                    }
                    return returnValue;
                }
            });
        }
    }

    /*
     * Load the list of the pending session of the DB.
     * One session is defined as pending if it is scheduled but not yet performed.
     * It is based on the condition on start_scheduled, to_be_deleted and executed
     */
    private void loadPendingSessionsList(long timeNow) {
        // Selects sessions that are scheduled (start_scheduled != 0), not executed and not marked
        // for deletion. Non-automatic sessions are kept only while less than 259200 s (3600*24*3,
        // three days) have passed since the scheduled start; automatic ones are always kept.
        // Example: with timeNow 1000000 and start 800000, the difference is 200000 < 259200, so
        // the session is listed. A future start gives a negative difference and is always listed.
        String selection;
        /*
         * Non-automatic sessions are listed only up to 3 days after their scheduled start,
         * automatic ones always
         */
        selection = "start_scheduled" + "!=" + 0 + " AND " +
                "executed" + "=" + 0 + " AND " +
                "to_be_deleted" + "!=" + 1 + " AND " +
                "((" + "(" + timeNow + " - " + "start_scheduled" + ")" + "<" + (3600
                * 24 * 3) + " AND " + "automatic" + "=" + 0 + ")" +
                " OR " + "automatic" + "=" + 1 + ")";

        // Ordered by start_scheduled, the same order the position-to-id lookup relies on.
        Cursor cursor = this.tdTrainerProviderUtils.getSessionCursor(selection,
                null, "start_scheduled");

        // Creates the adapter bound to the session cursor
        ListAdapter oldAdapter = this.mAdapter;
        this.mAdapter = new CalendarCursorAdapter(this.activity, R.layout.row_session_schedule,
                cursor, SessionUiBindFrom, SessionUiBindTo);
        this.listView.setAdapter(this.mAdapter);
        if (oldAdapter instanceof CalendarCursorAdapter) {
            ((CalendarCursorAdapter) oldAdapter).changeCursor(null);
        }
        this.listView.setFocusable(true);
        // Single choice mode lets the long-clicked row show as the one selected item.
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        this.listView.requestFocus();
    }

    /**
     * Confirms deletion of one scheduled session. passData supplies the container fragment and id
     * before the dialog is created; a dialog recreated by the system takes the id from its saved
     * state and the fragment that the calendar then shows.
     */
    public static class DeletingDialog extends DialogFragment {

        private TDTrainerProviderUtils tdTrainerProviderUtils;
        private long idToDelete;
        private boolean erasedForever = false;
        private CalendarAllSessionFragment containerFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction


            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
            if (savedInstanceState != null) {
                this.idToDelete = savedInstanceState.getLong("idToDelete");
            }

            this.tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
            Session deletingSession = this.tdTrainerProviderUtils.getSession(this.idToDelete);

            // Automatic sessions cannot be deleted; they get an informational dialog with only an
            // OK button.
            if (deletingSession.getAutomatic() != 1) {

                // A session with a nonzero getRid() is only marked for deletion. With zero, it is
                // also erased, and the message says so.
                if (deletingSession.getRid() != 0) {

                    deleteDialog.setMessage(R.string.delete_dialog_message_body);
                    this.erasedForever = false;
                } else {
                    deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
                    this.erasedForever = true;
                }

                deleteDialog.setTitle(R.string.delete_dialog_title);

                deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                // Marking always happens first; the definitive delete is added
                                // only when erasedForever was set above.
                                DeletingDialog.this.tdTrainerProviderUtils.markForDeleteSession(DeletingDialog.this.idToDelete);

                                if (DeletingDialog.this.erasedForever) {
                                    DeletingDialog.this.tdTrainerProviderUtils.executeDeleteSession(DeletingDialog.this.idToDelete);
                                }

                                // The id list and the cursor are reloaded with the same timeNow so
                                // that positions keep matching.
                                long timeNow = SystemUtils.getCurrentTimeSecs();
                                if (DeletingDialog.this.containerFragment == null) {
                                    DeletingDialog.this.containerFragment = (CalendarAllSessionFragment) getFragmentManager()
                                            .findFragmentById(R.id.aCalendarScheduler_container);
                                }
                                DeletingDialog.this.containerFragment.sessionIds = tdTrainerProviderUtils
                                        .getAllScheduledSessionIDs(0, timeNow);
                                DeletingDialog.this.containerFragment.loadPendingSessionsList(timeNow);

                                // Resets the id so a stale value is not reused.
                                DeletingDialog.this.idToDelete = 0;

                                dialog.dismiss();
                            }
                        }
                );
                deleteDialog.setNegativeButton(getResources().getText(R.string.various_cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                DeletingDialog.this.idToDelete = 0;

                                dialog.dismiss();
                            }
                        }
                );
            } else {

                deleteDialog.setTitle(R.string.delete_dialog_title);
                deleteDialog.setMessage(R.string.delete_automatic_forbidden_message);
                deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                DeletingDialog.this.idToDelete = 0;

                                dialog.dismiss();
                            }
                        }
                );
            }

            return deleteDialog.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putLong("idToDelete", this.idToDelete);
        }

        public void passData(CalendarAllSessionFragment containerFragment, long selectedId) {
            this.containerFragment = containerFragment;
            this.idToDelete = selectedId;
        }

    }


}
