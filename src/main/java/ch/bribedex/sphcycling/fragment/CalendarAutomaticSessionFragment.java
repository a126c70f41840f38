/*
 * Lists the automatic sessions that are scheduled, not executed and not marked for deletion,
 * ordered by start time, and acts on a tap according to the host activity's getFrom() value. For
 * "TrainingAutomaticSelected", a tap first checks the session with isValidChoice. It then measures
 * how late it is and either starts it or, for longer delays, asks through a dialog how to shift
 * the program. The start goes to MainActivity directly or through the equipment picker dialog. For
 * "SchedulazioneSessione", a tap opens the session editor, and a long press opens an action mode
 * whose delete item only shows an information dialog. onStart sets the shared fields activity,
 * tdTrainerProviderUtils and sessionIds that every listener reads.
 */
package ch.bribedex.sphcycling.fragment;

import android.annotation.SuppressLint;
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

public class CalendarAutomaticSessionFragment extends SherlockFragment {
	private static final String TAG = "SPH." + CalendarAutomaticSessionFragment.class.getSimpleName();

	private ListView listView;
	private TextView txtEmptyList;
	private ListAdapter mAdapter;
	private ActionMode mActionMode;
	private Activity activity;
	private ActionMode.Callback mActionForDelete;
	/**
	 * Ids of the scheduled sessions, read by list position in the item click handler; they are
	 * loaded separately from the cursor the list shows.
	 */
	private List<Long> sessionIds;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	
	/**
	 * Cursor columns paired by index with the row views in SessionUiBindTo.
	 */
	private static final String[] SessionUiBindFrom = new String[] { "_id", "start_scheduled", "session_name" };
	private static final int[] SessionUiBindTo = new int[] {R.id.rCalendar_txtDate, R.id.rCalendar_txtTime, R.id.rCalendar_txtName};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for onStart and the listeners, which all use this reference rather than calling
		// getActivity() again.
		activity = getActivity();
		
		return inflater.inflate(R.layout.fragment_calendar_automatic_session, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		// Views are looked up through the activity rather than the inflated fragment view, which
		// works because the fragment view is attached by the time onStart runs.
		txtEmptyList  = (TextView) activity.findViewById(R.id.frgCalendarAutomaticSession_ListTrackEmpty);
		listView = (ListView) activity.findViewById(R.id.frgCalendarAutomaticSession_List);
		listView.setEmptyView(txtEmptyList);
		
		long timeNow = SystemUtils.getCurrentTimeSecs();
		// Uses the same timeNow as the list load just below.
		sessionIds = tdTrainerProviderUtils.getAllScheduledSessionIDs(2, timeNow);
		loadPendingSessionsList(timeNow);
		
		// Action mode for a long press; its only item is delete, and that item shows
		// DeletingDialog instead of deleting anything.
		mActionForDelete = new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False tells the action mode the menu was not changed.
				return false;  
			}  

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				// Clearing the field lets the next long press start a new mode, since the long
				// click handler refuses while it is set.
				mActionMode = null;  
			}  

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(activity.getResources().getString(R.string.various_delete))
						.setIcon(R.drawable.ic_menu_delete)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				return true;
			}  

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Assumes the host is CalendarSchedulerActivity; any other activity throws
				// ClassCastException here.
				FragmentManager fm = ((CalendarSchedulerActivity)activity).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// An earlier fragment tagged "dialog" is removed in the same transaction, so at
				// most one such dialog is shown.
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				DialogFragment newFragment = new DeletingDialog();
				newFragment.show(ft, "dialog");
				
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				
				// Finishing the mode also runs onDestroyActionMode, which resets the list and
				// mActionMode.
				mode.finish();
				return false;
			}  
		};

		setSpecificClickListeners();
	}
	
	private void setSpecificClickListeners () {
		// Read once when the listeners are set up; it decides whether a long click listener is
		// installed, while the click handler calls getFrom() again on each tap.
		final String requestedFeature = ((CalendarSchedulerActivity)activity).getFrom();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId) {
				// -1 when the preference is missing; only levels above 1 get the equipment picker.
				int userAccountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
				long chosenSessionId = sessionIds.get(position);
				long timeNow = SystemUtils.getCurrentTimeSecs();
				FragmentManager fm = ((SherlockFragmentActivity)activity).getSupportFragmentManager();
				// Prepared on every tap, but committed only if the equipment dialog is shown; on
				// other paths it is left unused.
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				
				if (((CalendarSchedulerActivity)activity).getFrom().equals("TrainingAutomaticSelected")) {
					if (isValidChoice(chosenSessionId, timeNow)) {
						long startScheduled = tdTrainerProviderUtils.getSession(sessionIds.get(position)).getStartScheduled();
						// Positive when the session is late, negative when it is still ahead (up
						// to 12 hours, as isValidChoice allows), which lands in the final else.
						// Example: 5 days and 3 hours late gives 442800, which is in [345600,
						// 1209600), so the short-delay dialog is used.
						int secondsOfDelay = (int) (timeNow - startScheduled);
						// If the delay is < 1 day, don't correct anything (only go in the Else clause).
						// If the delay is >= 4 days, but < 2 weeks:
						if (secondsOfDelay >= (86400*4) 
								&& secondsOfDelay <  (86400*14)) {
							// Truncates to whole days but keeps the unit in seconds: 442800
							// becomes 432000 (5 days).
							int delayInDays = (secondsOfDelay / 86400) * 86400;
							Log.d(TAG, "Scheduled session started with SHORT delay (4gg <= r < 14gg): " 
									+ secondsOfDelay + " | " + delayInDays);
							showDelayManagementDialog(delayInDays, 2, 
									userAccountLevel, ft, chosenSessionId);
						// If the delay is >= 2 weeks:
						} else if (secondsOfDelay >= (86400*14)) {
							int delayInDays = (secondsOfDelay / 86400) * 86400;
							Log.d(TAG, "Scheduled session started with LONG delay (r >= 14gg): " 
									+ secondsOfDelay + " | " + delayInDays);
							showDelayManagementDialog(delayInDays, 3, 
									userAccountLevel, ft, chosenSessionId);
						// If the delay is >= 1 day, but < 4 days:
						} else if (secondsOfDelay >= 86400){
							// Delays of 1 to 3 days shift the later sessions without asking; e.g.
							// 100000 seconds becomes 86400.
							int delayInDays = (secondsOfDelay / 86400) * 86400;
							Log.d(TAG, "Scheduled session started with NEGLIGIBLE delay (1gg <= r < 4gg): " 
									+ secondsOfDelay + " | " + delayInDays);
							((CalendarSchedulerActivity)activity).correctFutureSessionsDueToDelayedExecution(chosenSessionId, delayInDays);
							showEquipmentSelectionAndStart(null, userAccountLevel, ft, chosenSessionId);
						} else {
							Log.d(TAG, "Scheduled session started with NO delay (r < 1gg): " 
									+ secondsOfDelay + " | " + 0);
							showEquipmentSelectionAndStart(null, userAccountLevel, ft, chosenSessionId);
						}
					}
				} else if (((CalendarSchedulerActivity)activity).getFrom().equals("SchedulazioneSessione")) {
					// Modify session, go to specialized activity
					Intent intent = new Intent(activity, SessionCreateFromModelActivity.class);
					// The editor reads these extras to know where it was opened from and which
					// session to load.
					intent.putExtra("SourceActivity", "Calendar");
					intent.putExtra("SessionId", sessionIds.get(position));
					activity.startActivity(intent);
					// Finishing removes the calendar from the back stack, so Back from the editor
					// does not return here.
					activity.finish();
				} else {
					Log.e(TAG, "Uexpected clause 'from' in bundle!");
				}
			}
		});
		
		// Long press and its delete action mode exist only in scheduling mode.
		if (requestedFeature.equals("SchedulazioneSessione")) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
				public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long itemId) {  
					if (mActionMode != null) {  
						return false;  
					}  
					mActionMode =  ((CalendarSchedulerActivity)activity).startActionMode(mActionForDelete);  
					itemView.setSelected(true);
					return true;  
				}  

			});
		}
	}
	
	/**
	 * dialog is the delay dialog when called from its buttons and null on the direct path; it is
	 * dismissed before moving on.
	 */
	private void showEquipmentSelectionAndStart(DialogInterface dialog, int userAccountLevel, FragmentTransaction ft, long chosenSessionId) {
		if (dialog != null)
			dialog.dismiss();

		boolean isEquipShown = false;
		// Only account levels above 1 may pick equipment; -1 (unset) and 0 or 1 go straight to
		// MainActivity.
		if (userAccountLevel > 1)
			isEquipShown = true;

		// Fetch the equipments
		List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
		// With no type-1 equipment there is nothing to choose, so the picker is skipped too;
		// Equipment -2 is the same id the picker's "Default" entry uses.
		if (!isEquipShown || equipments.size() <= 0) {
			Intent intent = new Intent (activity, MainActivity.class);
			// Path type 11 is also what the picker receives, so both routes open MainActivity with
			// the same PathType.
			intent.putExtra("PathType", 11);
			intent.putExtra("SessionId", chosenSessionId);
			intent.putExtra("Equipment", -2);
			activity.startActivity(intent);
			activity.finish();
		} else {
			// If the equipment dialog is needed, show and pass it all the data
			EquipmentOnlyPreference myEquipmentOnlyDialog = new EquipmentOnlyPreference();
			myEquipmentOnlyDialog.show(ft, "dialog");
			// show() commits its transaction asynchronously, so onCreateDialog runs after this
			// call. passData must still come before that, because onCreateDialog reads
			// tdTrainerProviderUtils and activity. A recreated dialog takes them again, with the
			// session from its saved state.
			myEquipmentOnlyDialog.passData(11, chosenSessionId, activity, tdTrainerProviderUtils);
		}
	}
	
	private void loadPendingSessionsList(long timeNow) {
		// Matches sessions with a scheduled start, not yet executed, not flagged for deletion and
		// automatic; ordered by start_scheduled.
		String selection = "start_scheduled!=0 AND executed=0 AND to_be_deleted!=1 AND automatic=1";
		Cursor cursor = tdTrainerProviderUtils.getSessionCursor(selection, null, "start_scheduled");
		// The old adapter is kept until the list has switched, then its cursor is replaced with
		// null so it is released instead of being left open.
		ListAdapter oldAdapter = mAdapter;
		mAdapter = new CalendarCursorAdapter(activity,
				R.layout.row_session_schedule, cursor, SessionUiBindFrom, SessionUiBindTo);
		listView.setAdapter(mAdapter);
		if (oldAdapter instanceof CalendarCursorAdapter) {
			((CalendarCursorAdapter) oldAdapter).changeCursor(null);
		}
		listView.setFocusable(true);
		// Single choice mode lets the list keep one checked row, which the action mode callbacks
		// clear.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();
	}
	
	/**
	 * Allows a session only if it is the first one the provider returns for its training and it
	 * starts less than 12 hours from now; otherwise shows a toast and returns false.
	 */
	private boolean isValidChoice(long chosenSessionId, long timeNow) {
		Session chosenSession = tdTrainerProviderUtils.getSession(chosenSessionId);
		List<Session> trainingSessions = tdTrainerProviderUtils.getSessionsByTrainingId(
				chosenSession.getTrainingId(), "start_scheduled", true);
		// The chosen session must be at index 0 of its training's sessions ordered by
		// start_scheduled; an empty list would throw here.
		if (trainingSessions.get(0).getId() != chosenSessionId) {
			Toast.makeText(activity, R.string.calendar_err_not_first_choice, Toast.LENGTH_SHORT).show();
			return false;
		} else if ((chosenSession.getStartScheduled() - timeNow) >= 43200L) {
			Toast.makeText(activity, R.string.calendar_err_too_early_choice, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
	
	/**
	 * delayType 2 selects the short-delay message and any other value the long one; delay is in
	 * whole days expressed in seconds.
	 */
	public void showDelayManagementDialog(final int delay, final int delayType, final int userAccountLevel, final FragmentTransaction ft, final long chosenSessionId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.calendar_delay_dialog_title));
		builder.setMessage(getString(delayType == 2 ? R.string.calendar_delay_short_dialog_body : R.string.calendar_delay_long_dialog_body));
		builder.setPositiveButton(R.string.calendar_btn_delay_dialog_reorganize, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				long sessionId = chosenSessionId;
				// Check the first listed session of the training
				long trainingId = tdTrainerProviderUtils.getSession(sessionId).getTrainingId();
				// Fetched with false as the last argument, unlike the call in isValidChoice, so
				// this list may differ from the one used for validation.
				List<Session> trainingSessions = tdTrainerProviderUtils.getSessionsByTrainingId(
						trainingId, "start_scheduled", false);
				// If it was already executed, reschedule the entire training program
				if (trainingSessions.get(0).getExecuted() == 1) {
					// Rescheduling returns a session id, and that id, not the one tapped, is the
					// session that is started.
					sessionId = ((CalendarSchedulerActivity)activity).rescheduleTrainingProgramDueToDelayedExecution(sessionId, delay, delayType);
				// Otherwise shift the future sessions
				} else {
					((CalendarSchedulerActivity)activity).correctFutureSessionsDueToDelayedExecution(sessionId, delay);
				}
				showEquipmentSelectionAndStart(dialog, userAccountLevel, ft, sessionId);
			}
		});
		builder.setNeutralButton(R.string.various_ignore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Correct all successive sessions
				((CalendarSchedulerActivity)activity).correctFutureSessionsDueToDelayedExecution(chosenSessionId, delay);
				showEquipmentSelectionAndStart(dialog, userAccountLevel, ft, chosenSessionId);
			}
		});
		// Cancel leaves the schedule unchanged, and the prepared fragment transaction is never
		// committed.
		builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// User cancelled the dialog, nothing to do
			}
		});
		builder.show();
	}
	
	/**
	 * Information dialog shown from the delete action; its OK button only dismisses it and no
	 * session is removed.
	 */
	public static class DeletingDialog extends DialogFragment {

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
	        deleteDialog.setTitle(R.string.delete_dialog_title);
	        deleteDialog.setMessage(R.string.delete_automatic_forbidden_message);
	        deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
	                dialog.dismiss();
	            }
	        });
	        
	        return deleteDialog.create();
	    }
	    
	}
	
	/**
	 * Picker dialog that starts MainActivity with the chosen equipment id. It needs passData
	 * before its dialog is built, and it restores pathType and sessionId from saved state when
	 * recreated.
	 */
	public static class EquipmentOnlyPreference extends DialogFragment {
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private Spinner spnrEquip;
		private ArrayAdapter<CharSequence> adapterEquip;
		private CharSequence[] equipName;
		private int[] equipIds;
		/**
		 * -1 means no spinner selection has been reported yet; while it stays -1, OK does nothing
		 * and the dialog stays open.
		 */
		private int chosenEquipmentConfiguration = -1;
		private int pathType;
		private long sessionId;
		private Activity activity;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				// On recreation the activity and provider are fetched again, since only pathType
				// and sessionId are saved.
				passData(savedInstanceState.getInt("pathType"), savedInstanceState.getLong("sessionId"),
						getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()));
			}
			LayoutInflater li = (LayoutInflater) getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View layout = li.inflate(R.layout.dialog_equipment_only, null);
			spnrEquip = (Spinner) layout.findViewById(R.id.dEquipment_spnrEquip);
			spnrEquip.setVisibility(Spinner.VISIBLE);
			
			List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
			// One extra slot puts "Default" at index 0 with id -2, so spinner positions map
			// straight to equipIds. Example: equipment ids 7 and 9 give equipIds {-2, 7, 9}.
			equipName = new String [equipments.size() + 1];
			equipIds = new int [equipments.size() + 1];
			equipName[0] = "Default";
			equipIds[0] = -2;
			int iterator = 1;
			for (Equipment equip : equipments) {
				equipName[iterator] = equip.getName();
				// Equipment ids are narrowed to int because the intent extra and
				// chosenEquipmentConfiguration are int.
				equipIds[iterator++] = (int) equip.getId();
			}

			// Uses the activity field set by passData, so passData must have run before this
			// point.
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

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.equipment_picker_dialog_title);
			builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (chosenEquipmentConfiguration != -1) {
						Intent intent = new Intent (getActivity(), MainActivity.class);
						intent.putExtra("PathType", pathType);
						intent.putExtra("SessionId", sessionId);
						intent.putExtra("Equipment", chosenEquipmentConfiguration);
						// Same extras as the direct path in showEquipmentSelectionAndStart, except
						// the equipment is the one chosen here.
						activity.startActivity(intent);
						activity.finish();
						dialog.dismiss();
					}
				}
			});
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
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
			// Only these two values survive recreation; the selected equipment is taken again from
			// the spinner.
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
	
}
