/*
 * Lists the saved session models, ordered by name, and lets the user open one for editing with a
 * tap, delete one from a contextual action bar after a long press, or use the options menu to go
 * back, add a model or open help. onStart wires the views, loads the ordered id list and builds
 * the cursor-backed adapter. The click handlers turn a list position into an id through
 * sessionModelIds, so they rely on that list having the same rows in the same order as the
 * adapter. DeletingDialog marks a model for deletion, possibly erases it, and then reloads this
 * fragment's list. SessionModelsCursorAdapter fills each row straight from the cursor.
 */
package ch.bribedex.sphcycling.fragment;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.AllModelsActivity;
import ch.bribedex.sphcycling.activity.SessionModelCreateActivity;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class ModelSessionFragment extends SherlockFragment {

    /**
     * SESSION MODEL LIST*****
     */
    private ListAdapter mAdapter; //listview adapter

    /**
     * Id of the row last long-pressed; the delete action hands it to DeletingDialog.
     */
    private long selectedId;
    private ModelSessionFragment fragment;
    /**
     * Model ids ordered by name; list positions index into it, so it is reloaded whenever the list
     * is rebuilt.
     */
    private List<Long> sessionModelIds;

    private TextView txtEmptyList;
    private ListView listView;
    private TDTrainerProviderUtils tdTrainerProviderUtils;
    private Activity activityContainer;
    FragmentManager fm;

    /**
     * The first column, "_id", has no matching view, so getView pairs from[1..4] with to[0..3],
     * one index apart.
     */
    private static final String[] SessionModelUiBindFrom = {
            "_id",
            "name",
            "subsessions_count",
            "duration",
            "data_ins"
    };

    /**
     * Order matters: the name, subsession count, creation date and total time views match from[1],
     * from[2], from[4] and from[3].
     */
    private static final int[] SessionModelUiBindTo = {
            R.id.rSessionModelList_txtName,
            R.id.rSessionModelList_txtSubsNumber,
            R.id.rSessionModelList_txtCreationDate,
            R.id.rSessionModelList_txtTotalTime
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_model_session, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen reloads the ids and the list; views are
        // looked up through the activity, and the cast requires the host to be AllModelsActivity.
        activityContainer = this.getActivity();
        fragment = this;
        tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activityContainer);
        fm = ((AllModelsActivity) activityContainer).getSupportFragmentManager();
        /**SESSION MODEL LIST***/
        txtEmptyList = (TextView) activityContainer.findViewById(R.id.frgModelSession_ListTrackEmpty);
        listView = (ListView) activityContainer.findViewById(R.id.frgModelSession_List);
        // The empty text is shown whenever the adapter has no rows.
        listView.setEmptyView(txtEmptyList);

        /**load session model ids from db**/
        sessionModelIds = tdTrainerProviderUtils.getAllSessionModelIDs(5, "name");

        // Populate the session models list from the content provider
        loadSessionModelsList();

        /**FUNCTIONS FOR ACTION ON ITEMS***/
        //delete
        mActionForDelete = new ActionMode.Callback() {
            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Add the delete item to the contextual menu
                menu.add(activityContainer.getResources().getString(R.string.various_delete))
                        .setIcon(R.drawable.ic_menu_delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Returning true lets the action mode start.
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Any existing "dialog" fragment is removed in the same transaction, so only one
                // delete dialog is on screen, and adding to the back stack lets Back dismiss it.
                FragmentManager fm = ((AllModelsActivity)activityContainer).getSupportFragmentManager(); //need activity scope
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");//check the existence of the dialog
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DeletingDialog myDeleteDialog = new DeletingDialog();
                myDeleteDialog.show(ft, "dialog");
                // This runs after show, yet still before onCreateDialog reads idToDelete, because
                // show only commits the transaction and the commit runs later.
                myDeleteDialog.passData(fragment, selectedId);
                listView.clearChoices();
                listView.setSelection(0);
                listView.setSelected(false);
                // Finishing the mode calls onDestroyActionMode, which clears mActionMode.
                mode.finish(); // Action picked, so close the CAB
                return false;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                listView.clearChoices();
                listView.setSelection(0);
                listView.setSelected(false);
                // Clearing the field allows the next long press to start a new action bar.
                mActionMode = null;
            }
        };
        /**
         * Define the listener that responds to a click on the session models list.
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId) {
                Intent intent = new Intent(activityContainer, SessionModelCreateActivity.class);
                intent.putExtra("DestinationActivity", "EditSessionModelAM");
                intent.putExtra("SubId", (long) -1);
                // The id comes from sessionModelIds at the tapped position, not from itemId; the
                // host is finished after the editor is launched.
                intent.putExtra("SessionId", sessionModelIds.get(position).longValue());
                activityContainer.startActivity(intent);
                activityContainer.finish();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long itemId) {
                // Only one contextual action bar at a time; a long press while one is open is left
                // unhandled.
                if (mActionMode != null) {
                    // If there already is a CAB active, stop
                    return false;
                }
                // Stored before the action bar starts so that the delete action knows which model
                // to remove.
                selectedId = sessionModelIds.get(position);

                // Else, start the CAB
                mActionMode = ((AllModelsActivity)activityContainer).startActionMode(mActionForDelete);
                itemView.setSelected(true);

                return true;
            }
        });
    }


    /**
     * Builds a new adapter over a fresh cursor of models not flagged to_be_deleted=1, sorted by
     * name, and attaches it before changeCursor(null) closes the old adapter's cursor, so the list
     * never draws from a closed cursor.
     */
    private void loadSessionModelsList() {
        String selection = "to_be_deleted!=1";
        Cursor cursor = tdTrainerProviderUtils.getSessionModelCursor(selection, null, "name");
        ListAdapter oldAdapter = mAdapter;
        mAdapter = new SessionModelsCursorAdapter(activityContainer, R.layout.row_session_model_list, cursor, SessionModelUiBindFrom, SessionModelUiBindTo);
        listView.setAdapter(mAdapter);
        if (oldAdapter instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) oldAdapter).changeCursor(null);
        }
        listView.setFocusable(true);
        // Single choice lets one row be highlighted while the action bar is open.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.requestFocus();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.session_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((AllModelsActivity)activityContainer).backActivity();
                break;
            case R.id.action_add_session:
                // Opens the editor in create mode with empty name and food fields; the host is
                // finished after the launch.
                Intent intent = new Intent(activityContainer, SessionModelCreateActivity.class);
                intent.putExtra("DestinationActivity", "CreateSessionModelAM");
                intent.putExtra("SessionName", "");
                intent.putExtra("FoodAfter", "");
                intent.putExtra("FoodBefore", "");
                intent.putExtra("SubId", (long) -1);
                activityContainer.startActivity(intent);
                activityContainer.finish();
                break;
            case R.id.session_model_menu_help:
                FragmentTransaction ft = fm.beginTransaction();
                // If a help dialog already exists, the method returns false and the transaction is
                // never committed, so no second copy appears.
                Fragment prev = fm.findFragmentByTag("helper_dialog");//avoid showing a duplicate dialog
                if (prev != null) {
                    return false;
                }
                ft.addToBackStack(null);
                HelperDialog myHystoryHelperDialog = new HelperDialog();
                myHystoryHelperDialog.show(ft, "helper_dialog");
                myHystoryHelperDialog.passData(activityContainer, 5);
                break;
        }
        return true;
    }

    /**
     * FUNCTIONS FOR LONG CLICK ***
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionForDelete;

    /**
     * Static so the system can recreate it by itself; the dialog text and erasedForever depend on
     * the stored model's rid.
     */
    public static class DeletingDialog extends DialogFragment {
        private boolean erasedForever = false;
        private TDTrainerProviderUtils tdTrainerProviderUtils;
        private long idToDelete;
        private ModelSessionFragment containerFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
            // Only idToDelete survives recreation; containerFragment is null afterwards and is
            // looked up again in the positive button.
            if (savedInstanceState != null) {
                idToDelete = savedInstanceState.getLong("idToDelete");
            }
            tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
            SessionModel deletingSessionModel = tdTrainerProviderUtils.getSessionModel(idToDelete);
            // A nonzero rid only marks the model for deletion; a zero rid also erases it from the
            // database once confirmed.
            if (deletingSessionModel.getRid() != 0) { //delete for future synchronization
                deleteDialog.setMessage(R.string.delete_dialog_message_body);
                erasedForever = false;
            } else { //erased. delete from database
                deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
                erasedForever = true;
            }
            deleteDialog.setTitle(R.string.delete_dialog_title);

            // Set up the buttons
            deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Order of steps: mark the model, reload the id list, erase it if
                    // erasedForever, then rebuild the adapter, so that ids and rows are read again
                    // before the screen redraws.
                    tdTrainerProviderUtils.markForDeleteSessionModel(idToDelete);//delete for sync
                    // A dialog recreated by the system reloads the list that the screen shows now.
                    if (containerFragment == null) {
                        containerFragment = (ModelSessionFragment) getFragmentManager().findFragmentById(R.id.aAllModels_container);
                    }
                    containerFragment.sessionModelIds = tdTrainerProviderUtils.getAllSessionModelIDs(5, "name"); //refresh
                    if (erasedForever)
                        tdTrainerProviderUtils.executeDeleteSessionModel(idToDelete);

                    containerFragment.loadSessionModelsList();
                    // Reset after either button so that a stale id is not carried into later use.
                    idToDelete = 0;
                    dialog.dismiss();
                }
            });
            deleteDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    idToDelete = 0;
                    dialog.dismiss();
                }
            });
            // Create the AlertDialog object and return it
            return deleteDialog.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved so that a recreated dialog loads and shows the message for the same model.
            outState.putLong("idToDelete", idToDelete);
        }

        /**
         * Must be called before onCreateDialog runs, otherwise idToDelete is still 0 when the
         * model is loaded.
         */
        public void passData(ModelSessionFragment containerFragm, long itemIdToDelete) {
            containerFragment = containerFragm;
            idToDelete = itemIdToDelete;
        }
    }

    /**
     * HERE WE DEFINE HOW TO SHOW ROW OF SESSION MODELS LIST***
     */
    public class SessionModelsCursorAdapter extends SimpleCursorAdapter {

        /**
         * Kept because getView reads the cursor and the column and view arrays directly instead of
         * using the parent's binding.
         */
        private Cursor c;
        private Context context;
        private int layout;
        private String[] from;
        private int[] to;

        public SessionModelsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.c = c;
            this.context = context;
            this.layout = layout;
            this.from = from;
            this.to = to;
        }

        /**
         * Reuses inView when possible, moves the cursor to pos and fills the four views by hand;
         * the creation value is multiplied by 1000 before formatting, so a stored 1,500,000,000 is
         * passed as 1,500,000,000,000, and the duration goes to formatCronoTime unchanged.
         */
        public View getView(int pos, View inView, ViewGroup parent) {
            View v = inView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(this.layout, null);
            }
            this.c.moveToPosition(pos);

            String sessionName = this.c.getString(this.c.getColumnIndexOrThrow(this.from[1]));
            int subsCount = this.c.getInt(this.c.getColumnIndexOrThrow(this.from[2]));
            int sessionDuration = this.c.getInt(this.c.getColumnIndexOrThrow(this.from[3]));
            long sessionCreation = this.c.getLong(this.c.getColumnIndexOrThrow(this.from[4]));
            //values to view
            ((TextView) v.findViewById(this.to[0])).setText(sessionName);
            ((TextView) v.findViewById(this.to[1])).setText(String.valueOf(subsCount));
            ((TextView) v.findViewById(this.to[2])).setText(StringUtils.formatDateDMY(sessionCreation * 1000));
            ((TextView) v.findViewById(this.to[3])).setText(StringUtils.formatCronoTime(sessionDuration));

            // Set on every row, including recycled ones, so that no row keeps the background of an
            // earlier row.
            v.setBackgroundResource(R.drawable.listitem_default);

            return v;

        }
    }
}
