/*
 * Shows the user's pending manual scheduled sessions in a list and acts on a tap according to the
 * caller's 'from' value: under "TrainingManualSelected" it starts a session in MainActivity,
 * optionally after an equipment picker dialog, and under "SchedulazioneSessione" it opens the
 * session for editing. Only in that second mode, a long press starts an action mode whose delete
 * item opens a confirmation dialog. That dialog deletes the session and then reloads both the id
 * list and the on-screen list of the fragment. The row position of a tap is used as an index into
 * sessionIds, so the id query and the cursor query must list the same sessions in the same order.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.CalendarCursorAdapter;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.CalendarSchedulerActivity;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.activity.SessionCreateFromModelActivity;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class CalendarManualSessionFragment extends SherlockFragment{
	
	private static final String TAG = "SPH." + CalendarManualSessionFragment.class.getSimpleName();

	private Activity activity;
	private CalendarManualSessionFragment fragment;
	private TextView txtEmptyList;
	private long selectedId;
	private ListView listView;
	private List<Long> sessionIds;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private ActionMode.Callback mActionForDelete;
	private ActionMode mActionMode;

	private ListAdapter mAdapter;

	private static final String[] SessionUiBindFrom = { "_id", "start_scheduled", "session_name" };

	private static final int[] SessionUiBindTo = { R.id.rCalendar_txtDate, R.id.rCalendar_txtTime, R.id.rCalendar_txtName };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept as fields because the listeners and nested dialogs created later read the activity
		// and this fragment instance.
		activity = getActivity();
		fragment = this;
		
		return inflater.inflate(R.layout.fragment_calendar_manual_session, container, false);
		
	}
	
	/**
	 * Called once the fragment's views exist and the containing activity is started:
	 * binds the list views, loads the pending sessions and sets up the delete action mode.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Views are looked up through the activity rather than the fragment's own view, so this
		// runs in onStart, once the inflated layout is attached.
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		txtEmptyList = (TextView) activity.findViewById(R.id.frgCalendarManualSession_ListTrackEmpty);
		listView = (ListView) activity.findViewById(R.id.frgCalendarManualSession_List);
		listView.setEmptyView(txtEmptyList);

		// Select and load on screen the sessions list
		long timeNow = SystemUtils.getCurrentTimeSecs();
		// Must be read together with the cursor below: tap handlers turn a row position into an id
		// through this list.
		this.sessionIds = tdTrainerProviderUtils.getAllScheduledSessionIDs(1, timeNow);
		loadPendingSessionsList(timeNow);
		
		mActionForDelete = new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the action mode that its menu needs no update after
				// creation.
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// The single delete item shown in the action bar for the long-pressed session.
				menu.add(activity.getResources().getString(R.string.various_delete))
						.setIcon(R.drawable.ic_menu_delete)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				// Any dialog already shown under the "dialog" tag is removed in the same
				// transaction, so at most one such dialog is shown at a time.
				FragmentManager fm = ((CalendarSchedulerActivity)activity).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null){
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				DeletingDialog myDeleteDialog = new DeletingDialog();
				myDeleteDialog.show(ft,"dialog");
				// show only schedules the transaction, so the dialog's onCreateDialog runs after
				// this call and already sees the id to delete.
				myDeleteDialog.passData(fragment, selectedId);

				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);

				// Finishing the mode leads to onDestroyActionMode, which clears mActionMode so a
				// later long press can start a new mode.
				mode.finish();
				return false;		
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);

				// A null here is what lets the long-click listener start a new action mode.
				mActionMode = null;
			}
		};		

		setSpecificClickListeners();
	}

	/*
	 * Set here all the listeners for this fragment
	 */
	private void setSpecificClickListeners() {

		// Get caller activity information
		String requestedFeature = ((CalendarSchedulerActivity) activity).getFrom();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listVIew, View itemView,
					int position, long itemId) {
				
				// Uses the account level stored in preferences, defaulting to -1 when none is
				// stored, so a missing level never shows the equipment picker.
				Log.d(TAG, "Chosen a manual scheduled session for execution...");
				 
			     // Get profile level shared preference
			     int userAccountLevel = PrefUtils.getInt(activity,R.string.settings_profile_user_account_level_key, -1);

				// Get picked session id
			     long chosenSessionId = sessionIds.get(position);

				 // Get current time in seconds
				long timeNow = SystemUtils.getCurrentTimeSecs();

				// Handling the various features
				FragmentManager fm = ((SherlockFragmentActivity)activity).getSupportFragmentManager();
				// The transaction is committed only when the equipment dialog is shown; the other
				// paths launch an activity instead.
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null){
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				if (((CalendarSchedulerActivity) activity).getFrom().equals("TrainingManualSelected")){
					
				     // Checked that the session is selectable
					if (isValidChoice(chosenSessionId, timeNow)){
						
						boolean isEquipShown;

						if (userAccountLevel > 1){
							isEquipShown = true;
						} else {
							isEquipShown = false;
						}
						 
						 // Check if we have something to choose in the table
						 List<Equipment> equipments = 
								 tdTrainerProviderUtils.getAllEquipmentsByType(1);
						 
						// The picker is shown only when the level is above 1 and at least one
						// type-1 equipment exists; otherwise the session starts with equipment -2,
						// the same id the dialog uses for its "Default" entry.
						if (isEquipShown && equipments.size() > 0 ) {
							 // Show dialog but only if equipment list is long enough...
							 EquipmentOnlyPreference myEquipmentOnlyDialog = new EquipmentOnlyPreference();
							 myEquipmentOnlyDialog.show(ft,"dialog");
							 // Passes path type 10, the same value the direct start below puts in
							 // the intent.
							 myEquipmentOnlyDialog.passData(
										10, 
										chosenSessionId, 
										activity,
										tdTrainerProviderUtils);
							
						} else {

							 Intent intent = new Intent(activity, MainActivity.class);
							 intent.putExtra("PathType", 10);
							 intent.putExtra("SessionId", chosenSessionId);
							 intent.putExtra("Equipment", -2);
							 activity.startActivity(intent);
							 // The calendar activity is finished, so going back from MainActivity
							 // does not return to this list.
							 activity.finish();
						}
					}			
				} else
					if (((CalendarSchedulerActivity) activity).getFrom().equals("SchedulazioneSessione")){
						// Load the session that is going to be modified
						 Intent intent = new Intent(activity, SessionCreateFromModelActivity.class);
						 // Opens the chosen session in the editing activity, telling it the
						 // request came from the calendar.
						 intent.putExtra("SourceActivity", "Calendar");
						 intent.putExtra("SessionId", chosenSessionId);
						 activity.startActivity(intent);
						 activity.finish();
					} else {
						 // Unexpected caller
						 Log.e(TAG, "Uexpected clause 'from' in bundle!");
					}		
			}
		});
		
		// Long press, and with it deleting, is offered only when the calendar was opened for
		// scheduling.
		if (requestedFeature.equals("SchedulazioneSessione")) {

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> listView,
						View itemView, int position, long itemId){
					boolean retValue = false;
					if (mActionMode != null) {
						// While an action mode is already active, the long press is not consumed
						// and no second mode starts.
						retValue = false;
					} else {
						// The id is stored in the fragment so that the delete callback, built in
						// onStart, can hand it to the dialog.
						selectedId = sessionIds.get(position);  
						mActionMode = ((CalendarSchedulerActivity)activity).startActionMode(mActionForDelete);
						itemView.setSelected(true);
						retValue = true;
					}
					return retValue;
				}
			});
		}
	}

	/**
	 * Rebuilds the list adapter from a fresh cursor; it is called at start and after a deletion.
	 */
	private void loadPendingSessionsList(long timeNow){
		// Select and load on screen the sessions list
		String selection = "start_scheduled!=0 AND " +
				"executed=0 AND " +
				"to_be_deleted!=1 AND " +
				"(" + timeNow + " - start_scheduled)<259200 AND " +
				"automatic=0";
		// Keeps manual sessions that are scheduled, not executed and not marked for deletion, and
		// whose start is in the future or less than 259200 seconds in the past, ordered by start
		// time. For example, with timeNow 1,000,000, a start of 800,000 gives 200,000 and is kept,
		// while 700,000 gives 300,000 and is dropped.
		Cursor cSessionList = tdTrainerProviderUtils.getSessionCursor(selection, null, "start_scheduled");

		ListAdapter oldAdapter = mAdapter;
	    mAdapter =
	            new CalendarCursorAdapter(activity, // The Activity context
						  R.layout.row_session_schedule, // session_item layout
	                      cSessionList, 				// the cursor to the session list
	                      SessionUiBindFrom, 	// Data from:
	                      SessionUiBindTo);   // Bind to:

		listView.setAdapter(mAdapter);
		// The old adapter is given a null cursor only after the list has switched to the new
		// adapter, so the list never shows an adapter without data.
		if (oldAdapter instanceof CalendarCursorAdapter) {
			((CalendarCursorAdapter) oldAdapter).changeCursor(null);
		}
		listView.setFocusable(true);
		// Single choice mode lets the long-pressed row be highlighted until the action mode ends.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();

	}

	/**
	 * Refuses a session whose scheduled start is 43200 seconds or more after timeNow, and shows a
	 * toast when it does. With timeNow 100,000, a start of 150,000 (difference 50,000) is refused,
	 * while 140,000 (difference 40,000) or any past start is accepted.
	 */
	private boolean isValidChoice(long chosenSessionId, long timeNow){
		// Checked for the minimum period that must be elapsed from session begin time
		boolean retValue = false;
		
		// Looking for the chosen session record
		Session chosenSession = tdTrainerProviderUtils.getSession(chosenSessionId);

		// Calculates the difference
		if ((chosenSession.getStartScheduled() - timeNow) >= 43200L ){
			// Display a message
			Toast.makeText(activity, R.string.calendar_err_too_early_choice, Toast.LENGTH_SHORT).show();
		} else {
			retValue = true;
		}		
		return retValue;
	}

	/**
	 * Equipment picker that starts MainActivity with the chosen equipment id. passData must be
	 * called before the dialog is created, unless the system restores it from saved state.
	 */
	public static class EquipmentOnlyPreference extends DialogFragment{

		private Spinner spnrEquip;
		private CharSequence[] equipName;
		private int[] equipIds;
		private ArrayAdapter<CharSequence> adapterEquip;
		/**
		 * -1 means no spinner selection has been reported yet; while it stays -1, pressing OK does
		 * nothing.
		 */
		private int chosenEquipmentConfiguration = -1;	
		private Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private int pathType;
		private long sessionId;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// Recreated by the system, passData was not called: the session comes from the saved
			// state.
			if (savedInstanceState != null) {
				// Only the path type and session id survive recreation, so the activity and
				// provider are rebuilt from the current activity.
				passData(savedInstanceState.getInt("pathType"), savedInstanceState.getLong("sessionId"),
						getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()));
			}
			// Inflate the dialog layout
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_equipment_only, null);
			
			spnrEquip = (Spinner)layout.findViewById(R.id.dEquipment_spnrEquip);
			spnrEquip.setVisibility(Spinner.VISIBLE);
			
			// Get the equipment information
			List<Equipment> equipments = 
					tdTrainerProviderUtils.getAllEquipmentsByType(1) ;

			// One extra slot holds the "Default" entry at index 0, so spinner position p maps to
			// equipIds[p]. With two equipments the arrays have length 3, and positions 1 and 2
			// hold their ids.
			equipName = new String[equipments.size()+1];
			equipIds = new int[equipments.size()+1];

			// Insert the default equipment as first option
			equipName[0] = "Default";
			// -2 stands for the default entry and matches the equipment value sent when the picker
			// is skipped.
			equipIds[0] =  -2 ;

			int j=1;
			// For each entry, insert name and id into array
			for (Equipment equipment : equipments) {
				equipName[j] = equipment.getName();
				// Equipment ids are narrowed to int, because the Equipment extra is sent as an
				// int.
				equipIds[j] = (int) equipment.getId();
				j++;
			}

			// Complete data binding of adapter
			adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
			adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
			spnrEquip.setAdapter(adapterEquip);

			// Define listener for spinner
			spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> Spinner, View selectedField, int position, long id) {
					// Read chosen equipment
					chosenEquipmentConfiguration = equipIds[position];
	   			}
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.equipment_picker_dialog_title);
			builder.setPositiveButton(getResources().getText(android.R.string.ok), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Starts the session and finishes the calling activity only once a selection
					// has been reported.
					if (chosenEquipmentConfiguration != -1){

					     // Call the new activity
					     Intent intent = new Intent(getActivity(), MainActivity.class);
					     intent.putExtra("PathType", pathType);
					     intent.putExtra("SessionId", sessionId);
					     intent.putExtra("Equipment", chosenEquipmentConfiguration);
					     activity.startActivity(intent);
					     activity.finish();
					     dialog.dismiss();
					}	
				}
			});

			builder.setNegativeButton(R.string.various_cancel, new Dialog.OnClickListener() {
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
			// These two values are what onCreateDialog needs to rebuild the dialog after
			// recreation.
			outState.putInt("pathType", pathType);
			outState.putLong("sessionId", sessionId);
		}
				
		public void passData(int pathType, long sessionId, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils) {
			this.pathType = pathType;
			this.sessionId = sessionId;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}
	
	}
	
	/**
	 * Delete confirmation for one session. After deleting, it reloads the list of the fragment
	 * that opened it, or of the fragment found in the calendar container.
	 */
	public static class DeletingDialog extends DialogFragment{

		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private boolean erasedForever = false;
		private CalendarManualSessionFragment containerFragment;
		private long idToDelete;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
			if (savedInstanceState != null) {
				// After recreation the id comes from the saved state, because passData is not
				// called again.
				idToDelete = savedInstanceState.getLong("idToDelete");
			}
			 
			// The message depends on whether the session can be erased for good
			tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());	
			Session deletingSession = tdTrainerProviderUtils.getSession(idToDelete);		
			 
			// A session with a nonzero rid is only marked for deletion, while one whose rid is 0
			// is also removed at once; the message tells the user which of the two will happen.
			if(deletingSession.getRid() != 0){
				deleteDialog.setMessage(R.string.delete_dialog_message_body);
				erasedForever = false;
			} else {
				deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
				erasedForever = true;
			}
	 
			deleteDialog.setTitle(R.string.delete_dialog_title);
			deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok), new Dialog.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// Delete only the selected session
					tdTrainerProviderUtils.markForDeleteSession(idToDelete);
							
					// After marking for delete, execute it
					if (erasedForever == true){
						tdTrainerProviderUtils.executeDeleteSession(idToDelete);
					}
					
					// Update list of scheduled sessions, of the fragment that the calendar shows
					// now when the dialog was recreated by the system
					long timeNow = SystemUtils.getCurrentTimeSecs();
					if (containerFragment == null) {
						// A recreated dialog has no fragment reference, so the fragment currently
						// in the calendar container is used instead.
						containerFragment = (CalendarManualSessionFragment) getFragmentManager()
								.findFragmentById(R.id.aCalendarScheduler_container);
					}
					// The id list is refreshed before the cursor, so row positions and ids keep
					// matching after the deleted row disappears.
					containerFragment.sessionIds =
							tdTrainerProviderUtils.getAllScheduledSessionIDs(1, timeNow);
					// refresh list of pending sessions
					containerFragment.loadPendingSessionsList(timeNow);
					
					// Reset and close the dialog
					idToDelete = 0;
					dialog.dismiss();
				}
			});
			
			deleteDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					idToDelete = 0;
					dialog.dismiss();
				}
			});
			
			return deleteDialog.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saving the id lets a recreated dialog load the same session and show the same
			// message.
			outState.putLong("idToDelete", idToDelete);
		}
		
		/**
		 * The fragment reference is not saved, so after recreation only idToDelete is restored and
		 * the fragment is found again on confirm.
		 */
		public void passData(CalendarManualSessionFragment containerFragment, long idToDelete) {
			this.containerFragment = containerFragment;
			this.idToDelete = idToDelete;	
		}
	}
	
}
