/*
 * Shows one of several lists (paths, executed sessions, sessions without a path, tests, subsession
 * models or session models), chosen in onCreate from the DestinationActivity extra, with the
 * SourceActivity extra deciding where clicks and the back button lead. onCreate sets a group of
 * mode flags, loads a cursor into one of the inner SimpleCursorAdapter subclasses and separately
 * loads an id list in the same order, which the click handlers index by row position. A long-click
 * stores the row's id and kind in selectedId and entityToDelete and opens a contextual action mode
 * whose items show DeletingDialog or SharingDialog; a confirmed deletion calls back into
 * refreshList. Each startActivity call here is followed by finish(), so backActivity rebuilds the
 * previous screen from the same flags instead of relying on the task stack. The static dialog
 * fragments receive their data through passData after show() and restore it from their saved state
 * when the system recreates them.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.PreviewDialog;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SyncUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * One activity instance serves exactly one list kind for its whole life; switching kind, as
 * createPath and the AddPath back route do, means starting a fresh instance with a different
 * DestinationActivity extra.
 */
public class MultiListActivity extends SherlockFragmentActivity
{
	/**
	 * Progress circle opened by the preference listener while the fast-synchronization flag holds
	 * a value other than -1; the reference is kept so the same listener can dismiss it when the
	 * flag returns to -1.
	 */
	private ProgressDialog waitSpinner;
	private Activity activity;
	private SharedPreferences sharedPreferences;
	/**
	 * Session model id read from the Id extra as an int, 0 when the extra is missing; it is
	 * forwarded as a long SessionModelId in the scheduling routes of the path picker and of
	 * backActivity.
	 */
	private int Id;
	/**
	 * Non-null exactly while the contextual action mode is open; click handlers finish it instead
	 * of navigating, long-click handlers refuse to start a second one, and onDestroyActionMode
	 * sets it back to null.
	 */
	ActionMode mActionMode;
	ActionMode.Callback mActionForDelete;
	/**
	 * Items created by the latest onCreateActionMode call; onActionItemClicked compares the
	 * clicked item with them by identity to tell delete from share.
	 */
	MenuItem itemDelete;
	MenuItem itemShare;
	/**
	 * Support fragment manager used for every dialog transaction in this activity, including the
	 * help and preview dialogs.
	 */
	FragmentManager fm;

	private SimpleCursorAdapter mAdapter;
	private TDTrainerProviderUtils tdTrainerProviderUtils;

	private Button btnStatTrainingWithoutPath;

	private RelativeLayout layStartWithoutPath, layColorLine;

	/**
	 * Row ids of the shown list, loaded with a separate query from the adapter's cursor. Handlers
	 * use the clicked position as an index here, so this list must hold the same rows in the same
	 * order as the cursor; refreshList reloads it after a deletion.
	 */
	private List<Long> listAllId;

	private ListView listView;
	private TextView txtEmptyList;

	/**
	 * Id of the row most recently long-clicked, handed to the delete or share dialog together with
	 * entityToDelete.
	 */
	private long selectedId;
	/**
	 * Boxed so it stays null unless the subsession list is opened with a non-empty source other
	 * than SessionModelCreate; it travels back as the SessionId extra of
	 * SessionModelCreateActivity and SubsessionModelActivity.
	 */
	private Long newSessionId;

	/**
	 * from keeps the SourceActivity extra and stays null when that extra is empty; the three
	 * scheduling strings are filled only in SetPath mode opened from a scheduling source and are
	 * sent on unchanged.
	 */
	private String from = null, whatToSee, newSessionName = "", schedulingSessionName = "", schedulingSessionDate = "",
		schedulingSessionTime = "";
	/**
	 * After onCreate exactly one of tragitto, storico, storicoSenzaPath, teststorico,
	 * sottosessione and modelliSessione is true; tragitto defaults to true so an unmatched
	 * DestinationActivity still yields the path list. selezione marks the picking flows SetHistory
	 * and SetPath.
	 */
	private boolean tragitto = true, storicoSenzaPath = false, storico = false, selezione = false,
		teststorico = false, sottosessione = false, modelliSessione = false;

	/**
	 * Kind of the last long-clicked row, one of PATH to TEST_HISTORY, or 0 before any long-click;
	 * it drives the dialogs and the reload in refreshList.
	 */
	private int entityToDelete = 0;

	/**
	 * Columns read by PathCursorAdapter by index. from[0] is the path id and has no view; from[1]
	 * to from[5] fill to[0] to to[4], the id names the preview file shown in to[5], from[6] picks
	 * the icon in to[6] and from[7] colors the name in to[0].
	 */
	private static final String[] PathUiBindFrom =
	{ "_id", "name", "elevation_gain", "time_average", "distance_total", "data_ins", "sport_id_source", "imported" };

	private static final int[] PathUiBindTo =
	{ R.id.rPathList_txtName, R.id.rPathList_txtElevation, R.id.rPathList_txtTime, R.id.rPathList_txtDistance,
		R.id.rPathList_txtDate, R.id.rPathList_imgPath, R.id.rPathList_icoPathCreator, R.id.rPathList_layName };

	/**
	 * from[1] fills to[0], from[2] to[1], from[4] the creation date in to[2] and from[3] the
	 * duration in to[3]; from[0] is not read by the adapter.
	 */
	private static final String[] SessionModelsUiBindFrom =
	{ "_id", "name", "subsessions_count", "duration", "data_ins" };

	private static final int[] SessionModelsUiBindTo =
	{ R.id.rSessionModelList_txtName, R.id.rSessionModelList_txtSubsNumber, R.id.rSessionModelList_txtCreationDate,
		R.id.rSessionModelList_txtTotalTime };

	/**
	 * Also passed as the projection of getSessionCursor, so these are exactly the columns the
	 * history adapters can read. getView pairs them by hand: the path id becomes a path name, the
	 * first and last subsession ids become a count, and the session id names the preview file.
	 */
	private static final String[] HistoryUiBindFrom =
	{ "_id", "session_name", "path_id", "first_id_sub", "last_id_sub", "start_real", "time_total", "distance_total",
		"session_type", "ghost_result", "imported" };

	private static final int[] HistoryUiBindTo =
	{ R.id.rHistoryList_txtName, R.id.rHistoryList_txtPath, R.id.rHistoryList_txtSubsession,
		R.id.rHistoryList_txtDate, R.id.rHistoryList_txtTime, R.id.rHistoryList_txtDistance,
		R.id.rHistoryList_imgPreview, R.id.rHistoryList_rUpper };

	/**
	 * samples_duration and samples_count are multiplied into the total test time shown in to[3];
	 * samples_offset and samples_increment fill to[2] and to[4].
	 */
	private static final String[] HistoryTestUiBindFrom =
	{ "_id", "test_mode", "test_type_id_fk", "samples_offset", "samples_duration", "samples_increment",
		"start_timestamp", "samples_count" };

	private static final int[] HistoryTestUiBindTo =
	{ R.id.rHistoryTestList_txtType, R.id.rHistoryTestList_txtDate, R.id.rHistoryTestList_txtStartValue,
		R.id.rHistoryTestList_txtSampleDuration, R.id.rHistoryTestList_txtIncrement, R.id.rHistoryTestList_imgType };

	/**
	 * to[2] to to[4] show the minimum, the separator and the maximum of a value range, to[5] the
	 * icon of that value and to[6] the icon of the subsession type.
	 */
	private static final String[] SubsessionUiBindFrom =
	{ "_id", "name", "duration", "subsession_type", "subsession_value_min", "subsession_value_max" };

	private static final int[] SubsessionUiBindTo =
	{ R.id.rSubsList_txtName, R.id.rSubsList_txtTime, R.id.rSubsList_txtValMin, R.id.rSubsList_txtValDiv,
		R.id.rSubsList_txtValMax, R.id.rSubsList_imgType, R.id.rSubsList_imgSubsType };

	/**
	 * Entity kinds shared by the long-click handlers, refreshList, DeletingDialog and
	 * SharingDialog. TEST_HISTORY is also passed as the first argument of getAllTestIDs, both here
	 * and in refreshList.
	 */
	private static final int PATH = 1;
	private static final int SESSION_MODEL = 2;
	private static final int SUBSESSION_MODEL = 3;
	private static final int SESSION_HISTORY = 4;
	private static final int TEST_HISTORY = 5;

	/**
	 * Held in a final field because SharedPreferences keeps registered listeners only weakly; an
	 * anonymous listener passed inline could be collected and stop receiving changes.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		// Ignores every key except the fast-synchronization flag, and reads the flag's value
		// through PrefUtils rather than from the preferences argument.
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
		{
			// A synchronization activity has been started or completed
			if (key != null &&
				key.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_fast_key)))
			{
				// Start
				if (PrefUtils.getLong(activity, R.string.flag_app_is_synchronizing_fast_key, -1L) != -1L)
				{
					// Each new non -1 value opens another circle and overwrites the field, so only
					// the most recent circle can be dismissed later.
					waitSpinner = SystemUtils.showSyncProgressCircleDialog(activity);
				}
				// End
				else
				{
					// The end signal can arrive when this activity never showed a circle, so the
					// null check keeps it from failing.
					if (waitSpinner != null)
					{
						waitSpinner.dismiss();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_multi);

		// Kept as a field so the anonymous listeners, adapters and dialogs can reach the activity
		// without qualifying this.
		activity = this;

		fm = getSupportFragmentManager();

		// One provider helper serves every query, deletion and share in this activity and is
		// handed to the Distance and Time dialogs through passData.
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Watch for app activity such as synchronization activity
		sharedPreferences = activity.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
		// Registered for the whole life of the activity and unregistered first thing in onDestroy.
		sharedPreferences.registerOnSharedPreferenceChangeListener(
			sharedPreferenceChangeListener);

		btnStatTrainingWithoutPath = (Button) findViewById(R.id.aListPathSession_StartWithoutPath);
		// The start-without-path button and its layout start hidden; only SetPath opened from
		// Distance or Time makes them visible.
		btnStatTrainingWithoutPath.setVisibility(View.GONE);
		layStartWithoutPath = (RelativeLayout) findViewById(R.id.aListPathSession_layStartWithoutPath);
		layStartWithoutPath.setVisibility(View.GONE);

		// The intent must carry extras: the bundle is dereferenced right away, and
		// DestinationActivity must be present because whatToSee is compared with equals below and
		// again in onCreateOptionsMenu.
		Bundle bundle = getIntent().getExtras();
		whatToSee = bundle.getString("DestinationActivity");

		layColorLine = (RelativeLayout) findViewById(R.id.aListPathSession_colorIndicator);

		// getInt returns 0 for a missing key, so Id ends up 0 both when the extra is absent and
		// when it is 0.
		if (bundle.getInt("Id") != 0)
		{
			Id = bundle.getInt("Id");
		}
		else
		{
			Id = 0;
		}

		txtEmptyList = (TextView) findViewById(R.id.aListPathSession_ListTrackEmpty);

		// Each branch sets the title, border color, empty-list message and all seven mode flags; a
		// DestinationActivity that matches no branch keeps the field defaults, which select the
		// path list.
		if (whatToSee.equals("Paths"))
		{
			getSupportActionBar().setTitle(R.string.title_activity_list_path_session);

			tragitto = true;
			storico = false;
			storicoSenzaPath = false;
			selezione = false;
			teststorico = false;
			sottosessione = false;
			modelliSessione = false;

			layColorLine.setBackgroundColor(getResources().getColor(R.color.greenBorder));

			txtEmptyList.setText(R.string.path_list_empty_message);
		}
		else if (whatToSee.equals("History"))
		{
			layColorLine.setBackgroundColor(getResources().getColor(R.color.blueBorder));
			getSupportActionBar().setTitle(R.string.title_activity_list_history);

			storico = true;
			storicoSenzaPath = false;
			selezione = false;

			tragitto = false;
			teststorico = false;
			sottosessione = false;
			modelliSessione = false;

			txtEmptyList.setText(R.string.edit_session_list_empty_message);
		}
		else if (whatToSee.equals("SetHistory"))
		{
			getSupportActionBar().setTitle(R.string.title_activity_list_history);
			layColorLine.setBackgroundColor(getResources().getColor(R.color.blueBorder));

			storico = true;
			storicoSenzaPath = false;
			selezione = true;
			tragitto = false;
			teststorico = false;
			sottosessione = false;
			modelliSessione = false;

			txtEmptyList.setText(R.string.edit_session_list_empty_message);

			// SetHistory, SetPath, Subsession and SessionModels read the SourceActivity extra with
			// isEmpty, so callers of these modes must put that extra in the intent.
			if (!bundle.getString("SourceActivity").isEmpty())
			{
				from = bundle.getString("SourceActivity");
			}
		}
		else if (whatToSee.equals("AddPath"))
		{
			layColorLine.setBackgroundColor(getResources().getColor(R.color.greenBorder));
			getSupportActionBar().setTitle(R.string.title_activity_path_create);

			storico = false;
			storicoSenzaPath = true;
			selezione = false;
			tragitto = false;
			teststorico = false;
			sottosessione = false;
			modelliSessione = false;

			txtEmptyList.setText(R.string.edit_session_list_empty_message);
		}
		// From Distance, Circuit, Time
		else if (whatToSee.equals("SetPath"))
		{
			getSupportActionBar().setTitle(R.string.title_activity_list_path_session);

			tragitto = true;
			selezione = true;
			storico = false;
			storicoSenzaPath = false;
			teststorico = false;
			sottosessione = false;
			modelliSessione = false;

			layColorLine.setBackgroundColor(getResources().getColor(R.color.greenBorder));

			txtEmptyList.setText(R.string.path_list_empty_message);

			if (!bundle.getString("SourceActivity").isEmpty())
			{
				from = bundle.getString("SourceActivity");
			}

			// from is dereferenced here, so SetPath needs a non-empty SourceActivity. Distance and
			// Time sources also offer training without a path: the button opens the matching
			// target dialog with path id -1.
			if (from.equals("Distance") || from.equals("Time"))
			{
				btnStatTrainingWithoutPath.setVisibility(View.VISIBLE);
				layStartWithoutPath.setVisibility(View.VISIBLE);

				btnStatTrainingWithoutPath.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Any fragment already tagged dialog is removed in the same transaction,
						// so this activity never stacks two of its own dialogs under that tag.
						FragmentTransaction ft = fm.beginTransaction();
						Fragment prev = fm.findFragmentByTag("dialog");
						if (prev != null)
						{
							ft.remove(prev);
						}
						ft.addToBackStack(null);

						if (from.equals("Distance"))
						{
							// create and show the dialog
							DistancePreference myDistanceDialog = new DistancePreference();
							myDistanceDialog.show(ft, "dialog");

							// Account level defaults to -1 when unset; the dialogs offer the
							// equipment spinner only for levels above 1.
							int userAccountLevel = PrefUtils.getInt(
								activity, R.string.settings_profile_user_account_level_key, -1);

							// passData runs after show() on purpose, see the explanation in
							// EquipmentOnlyPreference; -1L is the path id used when training
							// without a path.
							myDistanceDialog.passData(-1L, userAccountLevel, activity, tdTrainerProviderUtils);
						}
						else if (from.equals("Time"))
						{
							// create and show the dialog
							TimePreference myTimeDialog = new TimePreference();
							myTimeDialog.show(ft, "dialog");

							int userAccountLevel = PrefUtils.getInt(
								activity, R.string.settings_profile_user_account_level_key, -1);

							myTimeDialog.passData(-1L, userAccountLevel, activity, tdTrainerProviderUtils);
						}
					}
				});
			}
			else
			{
				btnStatTrainingWithoutPath.setVisibility(View.GONE);
				layStartWithoutPath.setVisibility(View.GONE);

				// Scheduling sources send the session model's name, date and time; they are kept
				// so a path click or the back button can return them with the model id.
				if (from.equals("TrainingAutomaticSelected") || from.equals("TrainingManualSelected") ||
					from.equals("SchedulazioneSessione"))
				{
					schedulingSessionName = bundle.getString("SessionModelName");
					schedulingSessionDate = bundle.getString("SessionModelDate");
					schedulingSessionTime = bundle.getString("SessionModelTime");
				}
			}
		}
		else if (whatToSee.equals("TestHistory"))
		{
			getSupportActionBar().setTitle(R.string.title_activity_list_test_history);

			teststorico = true;
			tragitto = false;
			storico = false;
			storicoSenzaPath = false;
			selezione = false;
			sottosessione = false;
			modelliSessione = false;

			layColorLine.setBackgroundColor(getResources().getColor(R.color.yellowBorder));

			txtEmptyList.setText(R.string.test_list_empty_message);
		}
		else if (whatToSee.equals("Subsession"))
		{
			getSupportActionBar().setTitle(R.string.title_activity_subsession_list);

			sottosessione = true;
			teststorico = false;
			tragitto = false;
			storico = false;
			storicoSenzaPath = false;
			selezione = false;
			modelliSessione = false;

			layColorLine.setBackgroundColor(getResources().getColor(R.color.cyanBorder));

			txtEmptyList.setText(R.string.subsession_list_empty_message);

			if (!bundle.getString("SourceActivity").isEmpty())
			{
				from = bundle.getString("SourceActivity");

				// Retrieve the name of the session model being created
				if (from.equals("SessionModelCreate"))
				{
					newSessionName = bundle.getString("SessionName");
				}
				// Retrieve the id of the session model being edited
				else
				{
					newSessionId = bundle.getLong("SessionId");
				}
			}
		}
		else if (whatToSee.equals("SessionModels"))
		{
			getSupportActionBar().setTitle(R.string.title_activity_session_models_list);

			modelliSessione = true;
			sottosessione = false;
			teststorico = false;
			tragitto = false;
			storico = false;
			storicoSenzaPath = false;
			selezione = false;

			layColorLine.setBackgroundColor(getResources().getColor(R.color.redBorder));

			txtEmptyList.setText(R.string.edit_session_list_empty_message);

			if (!bundle.getString("SourceActivity").isEmpty())
			{
				from = bundle.getString("SourceActivity");
			}
		}

		listView = (ListView) findViewById(R.id.aListPathSession_ListTrack);

		// Show the empty message when the list is empty
		listView.setEmptyView(txtEmptyList);

		// Configure the list view for single choice
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		// Contextual action mode to delete or share the long-clicked item
		mActionForDelete = new ActionMode.Callback()
		{
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false tells the action mode that nothing changed, so the menu built in
				// onCreateActionMode is kept as is.
				return false;
			}

			// Called when ActionMode is exited
			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				// Runs however the mode ends, from an item, a tap on the list or the bar's close
				// control; nulling mActionMode is what lets the next long-click open a new mode.
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				mActionMode = null;
			}

			// Called when ActionMode is started
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				itemDelete = menu.add(activity.getResources().getString(R.string.various_delete));
				itemDelete.setIcon(R.drawable.ic_menu_delete);
				itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Show sharing menu option for some specific type
				if ((storico || tragitto) && !selezione)
				{
					itemShare = menu.add(activity.getResources().getString(R.string.various_share));
					itemShare.setIcon(R.drawable.ico_send_to);
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

				return true;
			}

			// Called to respond to item selections
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null)
				{
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Both dialogs receive entityToDelete, the activity's record of the row kind, so
				// the share dialog learns whether it handles a path or a session from the same
				// field.
				if (item == itemDelete)
				{
					DeletingDialog myDeleteDialog = new DeletingDialog();
					myDeleteDialog.show(ft, "dialog");
					myDeleteDialog.passData(entityToDelete, selectedId);
				}
				else if (item == itemShare)
				{
					SharingDialog mySharingDialog = new SharingDialog();
					mySharingDialog.show(ft, "dialog");
					mySharingDialog.passData(activity, entityToDelete, selectedId);
				}

				// Clearing the selection before finish() keeps the row from staying highlighted;
				// finish() then triggers onDestroyActionMode, which clears it again and resets
				// mActionMode.
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				mode.finish();
				// false reports the item as not handled to the action-mode framework; the work has
				// already been done above.
				return false;
			}
		};

		// Rows flagged to_be_deleted=1 are left out, and the cursor is sorted by name, the same
		// order getAllPathIDs is asked for, so positions line up with listAllId.
		if (tragitto)
		{
			// Show all non deleted paths
			String whereClause = "to_be_deleted!=1";
			Cursor cursor =
				tdTrainerProviderUtils.getPathCursor(whereClause, null, "name");

			mAdapter =
				new PathCursorAdapter(this, R.layout.row_path_list, cursor, PathUiBindFrom, PathUiBindTo);

			listView.setAdapter(mAdapter);
			listView.setFocusable(true);
			listView.requestFocus();

			listAllId = tdTrainerProviderUtils.getAllPathIDs(5, "name");

			// On simple item click
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View itemView, final int position, long itemId)
				{
					// An action-mode is already active: a long-click directly before
					if (mActionMode != null)
					{
						mActionMode.finish();
					}
					// Short item click to see the detail of the path
					else
					{
						itemView.setSelected(true);
						// Position 3 in the list reads listAllId.get(3); this is why the id list
						// and the cursor must agree in filter and order.
						final long pathID = listAllId.get(position);

						Intent intent = new Intent(activity, MapDetailActivity.class);

						// Is list-item confirmable in MapDetailActivity to start an activity after the detail
						// visualization ?
						if (selezione)
						{
							intent.putExtra("isConfirmable", true);

							// Distance, Time and Circuit are forwarded as the from extra;
							// scheduling sources additionally carry the model id and the three
							// scheduling strings this activity received. Any other source adds no
							// from extra.
							if (from.equals("Distance"))
							{
								intent.putExtra("from", "Distance");
							}
							else if (from.equals("Time"))
							{
								intent.putExtra("from", "Time");
							}
							else if (from.equals("Circuit"))
							{
								intent.putExtra("from", "Circuit");
							}
							// If start training activity from schedulation
							else if (from.equals("TrainingAutomaticSelected") ||
								from.equals("TrainingManualSelected") ||
								from.equals("SchedulazioneSessione"))
							{
								intent.putExtra("from", from);
								intent.putExtra("SessionModelId", (long) Id);
								intent.putExtra("SessionModelName", schedulingSessionName);
								intent.putExtra("SessionModelDate", schedulingSessionDate);
								intent.putExtra("SessionModelTime", schedulingSessionTime);
							}
						}
						// Not confirmable in MapDetailActivity to start an activity after the detail
						// visualization
						else
						{
							// The path preview is fetched only when opening the detail view, not
							// in the picking flow.
							SyncUtils.downloadPathPreviewIfNeeded(activity, pathID);

							intent.putExtra("isConfirmable", false);
						}

						intent.putExtra("SourceActivity", "Tragitto");
						// The path id is sent as a long under Id, with SourceActivity set to
						// Tragitto so MapDetailActivity knows it was opened from this list.
						intent.putExtra("Id", pathID);
						activity.startActivity(intent);
						activity.finish();
					}
				}
			});

			// On long item click
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position, long id)
				{
					// While a mode is already open the long-click is not consumed and no second
					// mode starts.
					if (mActionMode != null)
					{
						return false;
					}

					// The row id and kind are stored before startActionMode because
					// onCreateActionMode and the later item click read the mode flags and these
					// two fields.
					selectedId = listAllId.get(position);
					entityToDelete = PATH;

					// Select the list item and start the contextual menu
					mActionMode = startActionMode(mActionForDelete);
					itemView.setSelected(true);
					return true;
				}
			});
		}
		else if (storico)
		{
			// Show all non deleted sessions, with path or not
			String whereClause = "start_real!=0 and to_be_deleted!=1";

			Cursor cursor =
				tdTrainerProviderUtils.getSessionCursor(HistoryUiBindFrom, whereClause, null,
														"start_real DESC");

			mAdapter =
				new HistoryCursorAdapter(this, R.layout.row_history_list, cursor, HistoryUiBindFrom,
										 HistoryUiBindTo);

			listView.setAdapter(mAdapter);

			listAllId = tdTrainerProviderUtils.getExecutedSessionIDs(
				"start_real DESC", false);

			listView.setFocusable(true);
			listView.requestFocus();

			// On simple item click
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> listParent, View itemView, int position, long itemviewId)
				{
					// An action-mode is already active: a long-click directly before
					if (mActionMode != null)
					{
						mActionMode.finish();
					}
					else
					{
						itemView.setSelected(true);
						final long sessionID = listAllId.get(position);

						// Check of current state
						Session clickedSession = tdTrainerProviderUtils.getSession(sessionID);

						// This session is flagged as corrupted (no samples or metas at all)
						if (clickedSession.getExecuted() == 1 && clickedSession.getSamplesCount() <= 0)
						{
							Toast.makeText(activity,
										   getString(R.string.aMultiList_toast_session_corrupted),
										   Toast.LENGTH_SHORT).show();
							itemView.setSelected(false);
						}
						// Metas but no samples linked
						else if (clickedSession.getSamplesCount() > 0 &&
							clickedSession.getFirstIdSam() == -1)
						{
							// Show the user a dialog to ask his/her choice
							showDownloadSessionSamplesDialog(clickedSession);
							itemView.setSelected(false);
						}
						// Choose an equipment from history list to start a new training
						else if (selezione)
						{
							// Is the user allowed to choose 
							boolean isEquipShown = false;
							// Only accounts above level 1 choose equipment; other users go
							// straight to the training.
							if (PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key,
												 -1) > 1)
							{
								isEquipShown = true;
							}

							// If it's allowed, ask first - else, continue
							if (isEquipShown)
							{
								// Same query as EquipmentOnlyPreference uses to fill its spinner,
								// so an empty result means the spinner would offer only Default.
								List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);

								// If there are other equipments apart from default - ask first
								if (equipments.size() > 0)
								{
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									Fragment prev = fm.findFragmentByTag("dialog");
									if (prev != null)
									{
										ft.remove(prev);
									}
									ft.addToBackStack(null);

									EquipmentOnlyPreference myEquipmentDialog = new EquipmentOnlyPreference();
									myEquipmentDialog.show(ft, "dialog");
									myEquipmentDialog.passData(sessionID, activity, tdTrainerProviderUtils);
								}
								// Continue if there is default only
								else
								{
									// Equipment -2 is the id the dialogs give their Default entry,
									// so skipping the dialog gives the same result as choosing
									// Default.
									Intent intent = new Intent(activity, MainActivity.class);
									intent.putExtra("PathType", 6);
									intent.putExtra("SessionId", sessionID);
									intent.putExtra("Equipment", -2);
									activity.startActivity(intent);
									activity.finish();
								}
							}
							else
							{
								Intent intent = new Intent(activity, MainActivity.class);
								intent.putExtra("PathType", 6);
								intent.putExtra("SessionId", sessionID);
								intent.putExtra("Equipment", -2);
								activity.startActivity(intent);
								activity.finish();
							}
						}
						else
						{
							// Download preview if not already present. Else do nothing
							SyncUtils.downloadSessionPreviewIfNeeded(activity, sessionID);

							// Start to visualize the detail of the training
							Intent intent = new Intent(activity, MainHistoryActivity.class);
							intent.putExtra("ID", sessionID);
							intent.putExtra("FROM", "List");
							activity.startActivity(intent);
							activity.finish();
						}
					}
				}
			});

			// In selection mode rows can only be picked, so the delete and share menu is not
			// attached.
			if (!selezione)
			{
				// On long item click
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position,
												   long id)
					{
						if (mActionMode != null)
						{
							return false;
						}

						selectedId = listAllId.get(position);
						entityToDelete = SESSION_HISTORY;

						// Select the list item and start the contextual menu
						mActionMode = startActionMode(mActionForDelete);
						itemView.setSelected(true);
						return true;
					}
				});
			}
		}
		else if (storicoSenzaPath)
		{
			// Show all non deleted sessions without path
			String whereClause = "start_real!=0 and to_be_deleted!=1 and path_id=-1";

			Cursor cursor =
				tdTrainerProviderUtils.getSessionCursor(HistoryUiBindFrom, whereClause, null,
														"start_real DESC");

			mAdapter =
				new HistoryCursorAdapter(this, R.layout.row_history_list, cursor, HistoryUiBindFrom,
										 HistoryUiBindTo);

			listView.setAdapter(mAdapter);

			listAllId = tdTrainerProviderUtils.getExecutedSessionIDs(
				"start_real DESC", true);

			listView.setFocusable(true);
			listView.requestFocus();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> listParent, View itemView, int position, long itemviewId)
				{
					itemView.setSelected(true);
					final long sessionID = listAllId.get(position);

					// Check of current state
					Session clickedSession = tdTrainerProviderUtils.getSession(sessionID);

					// This session is flagged as corrupted (no samples or metas at all)
					if (clickedSession.getExecuted() == 1 && clickedSession.getSamplesCount() <= 0)
					{
						Toast.makeText(activity,
									   getString(R.string.aMultiList_toast_session_corrupted),
									   Toast.LENGTH_SHORT).show();
						itemView.setSelected(false);
					}
					// Metas but no samples linked
					else if (clickedSession.getSamplesCount() > 0 &&
						clickedSession.getFirstIdSam() == -1)
					{
						// Show the user a dialog to ask his/her choice
						showDownloadSessionSamplesDialog(clickedSession);
						itemView.setSelected(false);
					}
					// Start to create a path from history
					else
					{
						// An empty PathName is sent so PathCreateActivity starts with no name
						// filled in.
						Intent intent = new Intent(activity, PathCreateActivity.class);
						intent.putExtra("ID", sessionID);
						intent.putExtra("PathName", "");
						activity.startActivity(intent);
						activity.finish();
					}
				}
			});
		}
		else if (teststorico)
		{
			// Show all non deleted tests
			String whereClause = "to_be_deleted!=1";

			Cursor cursor =
				tdTrainerProviderUtils.getTestCursor(whereClause, null,
													 "start_timestamp DESC");

			mAdapter =
				new TestCursorAdapter(this, R.layout.row_history_test_list, cursor, HistoryTestUiBindFrom,
									  HistoryTestUiBindTo);

			listView.setAdapter(mAdapter);
			listView.requestFocus();

			listAllId = tdTrainerProviderUtils.getAllTestIDs(
				TEST_HISTORY, "start_timestamp DESC");

			// On simple item click
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId)
				{
					// An action-mode is already active: a long-click directly before
					if (mActionMode != null)
					{
						mActionMode.finish();
					}
					else
					{
						itemView.setSelected(true);

						Intent intent = new Intent(activity, TestSamplesListActivity.class);
						intent.putExtra("SourceActivity", "MainList");
						// The test id travels as a long under TestId, with SourceActivity
						// MainList.
						intent.putExtra("TestId", listAllId.get(position));
						activity.startActivity(intent);
						activity.finish();
					}
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position, long id)
				{
					// An action-mode is already active
					if (mActionMode != null)
					{
						return false;
					}

					selectedId = listAllId.get(position);
					entityToDelete = TEST_HISTORY;

					// Select the list item and start the contextual menu
					mActionMode = startActionMode(mActionForDelete);
					itemView.setSelected(true);
					return true;
				}
			});
		}
		else if (sottosessione)
		{
			// Show all non deleted subsessions
			String whereClause = "to_be_deleted!=1";

			Cursor cursor =
				tdTrainerProviderUtils.getSubsessionModelCursor(whereClause, null,
																"name");

			mAdapter =
				new SubsessionCursorAdapter(this, R.layout.row_subsession_list, cursor, SubsessionUiBindFrom,
											SubsessionUiBindTo);

			listView.setAdapter(mAdapter);
			listView.setFocusable(true);
			listView.requestFocus();

			listAllId = tdTrainerProviderUtils.getAllSubsessionModelIDs(
				5, "name");

			// Display the context menu only from the subsession list of the main activity
			if (from.equals("Main"))
			{
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View selectedView, int position, long id)
					{
						if (mActionMode != null)
						{
							return false;
						}

						selectedId = listAllId.get(position);
						entityToDelete = SUBSESSION_MODEL;

						selectedView.setSelected(true);

						// Start the CAB using the ActionMode.Callback defined above
						mActionMode = startActionMode(mActionForDelete);
						return true;
					}
				});
			}

			// On simple item click
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView, int position, long itemId)
				{
					// An action-mode is already active: a long-click directly before
					if (mActionMode != null)
					{
						mActionMode.finish();
					}
					else
					{
						itemView.setSelected(true);

						// Start the detail of the subsession model
						if (from.equals("Main"))
						{
							Intent intent = new Intent(activity, SubsessionModelActivity.class);
							intent.putExtra("SourceActivity", from);
							intent.putExtra("DestinationActivity", "Modify");
							intent.putExtra("SubId", listAllId.get(position));
							activity.startActivity(intent);
							activity.finish();
						}
						// Select the subsession model to complete the session model creation
						else
						{
							Intent intent = new Intent(activity, SessionModelCreateActivity.class);

							// Add subsession model to the new session
							if (from.equals("SessionModelCreate"))
							{
								intent.putExtra("DestinationActivity", "CreateSessionModel");
								intent.putExtra("SessionName", newSessionName);
							}
							// Edit session with the new subsession model
							else
							{
								intent.putExtra("DestinationActivity", "EditSessionModel");
								intent.putExtra("SessionId", newSessionId);
							}

							// longValue unboxes the id so the extra is stored as a primitive long
							// under SubId.
							intent.putExtra("SubId", listAllId.get(position).longValue());
							activity.startActivity(intent);
							activity.finish();
						}
					}
				}
			});
		}
		else if (modelliSessione)
		{
			// Show all non deleted session models
			String whereClause = "to_be_deleted!=1";

			Cursor cursor =
				tdTrainerProviderUtils.getSessionModelCursor(whereClause, null,
															 "name");

			mAdapter =
				new SessionModelsCursorAdapter(this, R.layout.row_session_model_list, cursor,
											   SessionModelsUiBindFrom, SessionModelsUiBindTo);

			listView.setAdapter(mAdapter);
			listView.requestFocus();

			listAllId = tdTrainerProviderUtils.getAllSessionModelIDs(
				5, "name");

			// On simple item click
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId)
				{
					// An action-mode is already active: a long-click directly before
					if (mActionMode != null)
					{
						mActionMode.finish();
					}
					// Start the detail of the selected session model
					else
					{
						itemView.setSelected(true);

						Intent intent;

						// If start training activity from schedulation
						if (from.equals("TrainingAutomaticSelected") ||
							from.equals("TrainingManualSelected") ||
							from.equals("SchedulazioneSessione"))
						{
							intent = new Intent(activity, SessionCreateFromModelActivity.class);
							intent.putExtra("SessionModelId", listAllId.get(position).longValue());
							intent.putExtra("SourceActivity", from);
						}
						else
						{
							intent = new Intent(activity, SessionModelCreateActivity.class);
							intent.putExtra("DestinationActivity", "EditSessionModel");
							intent.putExtra("SubId", (long) -1);
							intent.putExtra("SessionId", listAllId.get(position).longValue());
						}

						activity.startActivity(intent);
						activity.finish();
					}
				}
			});

			// Display the context menu only from the list of the main activity
			if (from.equals("Main"))
			{
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position,
												   long id)
					{
						if (mActionMode != null)
						{
							return false;
						}

						entityToDelete = SESSION_MODEL;
						selectedId = listAllId.get(position);

						// Start the CAB using the ActionMode.Callback defined above
						mActionMode = startActionMode(mActionForDelete);
						itemView.setSelected(true);
						return true;
					}
				});
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Unregistered before anything else so no preference change reaches the listener while the
		// activity is being torn down.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		// The activity owns the cursor it gave the adapter; it is closed here because it is not
		// tied to a loader or managed by the framework.
		if (mAdapter != null && mAdapter.getCursor() != null)
		{
			mAdapter.getCursor().close();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so leaving depends on backActivity's own finish(); when
		// backActivity finds no route, for example a session model list opened from Calendar, the
		// activity stays open.
		backActivity();
	}

	/**
	 * Rebuilds the previous screen from the mode flags and from; since exactly one list flag is
	 * true, the order of the branches does not matter. Routes that go back to MainActivity use
	 * FLAG_ACTIVITY_CLEAR_TOP so an existing MainActivity in the task is brought to the front with
	 * the activities above it removed.
	 */
	private void backActivity()
	{
		Intent intent;

		if (tragitto)
		{
			if (selezione)
			{
				// If back to schedulation of session view
				if (from.equals("TrainingAutomaticSelected") ||
					from.equals("TrainingManualSelected") ||
					from.equals("SchedulazioneSessione"))
				{
					// Returns to session creation with the model id and the name, date and time
					// received on entry, so those choices are not lost.
					intent = new Intent(activity, SessionCreateFromModelActivity.class);
					intent.putExtra("SourceActivity", from);
					intent.putExtra("SessionModelId", (long) Id);
					intent.putExtra("SessionModelName", schedulingSessionName);
					intent.putExtra("SessionModelDate", schedulingSessionDate);
					intent.putExtra("SessionModelTime", schedulingSessionTime);
					activity.startActivity(intent);
					activity.finish();
				}
				else
				{
					// A path or history picker opened from any other source returns to the
					// training type selection.
					intent = new Intent(activity, TrainingTypeSelectActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
			else
			{
				intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		else if (teststorico)
		{
			intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
		else if (storico)
		{
			if (selezione)
			{
				intent = new Intent(activity, TrainingTypeSelectActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
			else
			{
				intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		else if (storicoSenzaPath)
		{
			// The sessions-without-path list is only reached from the Paths menu, so back restarts
			// this activity in Paths mode.
			intent = new Intent(activity, MultiListActivity.class);
			intent.putExtra("DestinationActivity", "Paths");
			activity.startActivity(intent);
			activity.finish();
		}
		else if (sottosessione)
		{
			// From main to subsession list
			if (from.equals("Main"))
			{
				intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
			else
			{
				// Going back from the subsession picker returns to the session model screen with
				// SubId -1, carrying the new session's name when creating or its id when editing.
				intent = new Intent(activity, SessionModelCreateActivity.class);

				// From session model create to subsession list
				if (from.equals("SessionModelCreate"))
				{
					intent.putExtra("DestinationActivity", "CreateSessionModel");
					intent.putExtra("SessionName", newSessionName);
				}
				// From session model edit to subsession list
				else
				{
					intent.putExtra("DestinationActivity", "EditSessionModel");
					intent.putExtra("SessionId", newSessionId);
				}

				intent.putExtra("SubId", (long) -1);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		else if (modelliSessione)
		{
			if (from.equals("Main"))
			{
				intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
			else if (from.equals("TrainingAutomaticSelected") ||
				from.equals("TrainingManualSelected") ||
				from.equals("SchedulazioneSessione"))
			{
				intent = new Intent(activity, CalendarSchedulerActivity.class);
				intent.putExtra("SourceActivity", from);
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menus follow whatToSee: SetHistory, AddPath, SetPath and an unmatched value get the
		// empty menu, and a SessionModels list opened from a source other than Main or Calendar
		// gets no menu at all; true is still returned so the bar is shown.
		if (whatToSee.equals("Paths"))
		{
			getSupportMenuInflater().inflate(R.menu.activity_path_list, menu);
		}
		else if (whatToSee.equals("Subsession"))
		{
			getSupportMenuInflater().inflate(R.menu.subsession_create, menu);
		}
		else if (whatToSee.equals("TestHistory"))
		{
			getSupportMenuInflater().inflate(R.menu.test_create, menu);
		}
		else if (whatToSee.equals("SessionModels"))
		{
			if (from.equals("Main"))
			{
				getSupportMenuInflater().inflate(R.menu.session_edit, menu);
			}
			else if (from.equals("Calendar"))
			{
				getSupportMenuInflater().inflate(R.menu.empty, menu);
			}
		}
		else if (whatToSee.equals("History"))
		{
			getSupportMenuInflater().inflate(R.menu.just_help, menu);
		}
		else
		{
			getSupportMenuInflater().inflate(R.menu.empty, menu);
		}

		return true;
	}

	/**
	 * Manage the response of the click on a menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The transaction and the lookup under helper_dialog are prepared for every item, but only
		// the help cases commit the transaction, through show().
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("helper_dialog");

		switch (item.getItemId())
		{
			// Up button in the action bar
			case android.R.id.home:
				backActivity();
				break;
			case R.id.menu_add_path:
				createPath();
				break;
			case R.id.action_add_session:
				// Declared in this case but visible to the following cases of the same switch,
				// which assign it again.
				Intent intent;
				// Add new session model
				intent = new Intent(activity, SessionModelCreateActivity.class);
				intent.putExtra("DestinationActivity", "CreateSessionModel");
				intent.putExtra("SessionName", "");
				intent.putExtra("SubId", (long) -1);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.action_add_subsession:
				// Add new subsession model
				intent = new Intent(activity, SubsessionModelActivity.class);
				// from is forwarded so SubsessionModelActivity can return to the screen this list
				// was opened from; from SessionModelCreate it gets the session name, from other
				// non-Main sources the session id.
				intent.putExtra("SourceActivity", from);

				// Return to session model sourced activity using the name
				if (from.equals("SessionModelCreate"))
				{
					intent.putExtra("SessionName", newSessionName);
				}
				// Return to session model sourced activity using the id
				else if (!from.equals("Main"))
				{
					intent.putExtra("SessionId", newSessionId);
				}

				intent.putExtra("DestinationActivity", "Create");
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.action_add_test:
				// Add new test
				intent = new Intent(activity, TestSetupActivity.class);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.path_menu_help:
				// A help dialog is opened only if none is showing; a second tap while one is open
				// returns false and changes nothing. Each help item passes its own number to
				// HelperDialog.passData.
				if (prev == null)
				{
					ft.addToBackStack(null);

					// create and show the dialog
					HelperDialog myPathHelperDialog = new HelperDialog();
					myPathHelperDialog.show(ft, "helper_dialog");
					myPathHelperDialog.passData(activity, 3);
				}
				else
				{
					return false;
				}
				break;
			case R.id.history_menu_help:
				if (prev == null)
				{
					ft.addToBackStack(null);

					// create and show the dialog
					HelperDialog myHystoryHelperDialog = new HelperDialog();
					myHystoryHelperDialog.show(ft, "helper_dialog");
					myHystoryHelperDialog.passData(activity, 1);
				}
				else
				{
					return false;
				}
				break;
			case R.id.subsession_model_menu_help:
				if (prev == null)
				{
					ft.addToBackStack(null);
					
					// create and show the dialog
					HelperDialog mySubsessionModelHelperDialog = new HelperDialog();
					mySubsessionModelHelperDialog.show(ft, "helper_dialog");
					mySubsessionModelHelperDialog.passData(activity, 6);
				}
				else
				{
					return false;
				}
				break;
			case R.id.session_model_menu_help:
				if (prev == null)
				{
					ft.addToBackStack(null);

					// create and show the dialog
					HelperDialog mySessionModelHelperDialog = new HelperDialog();
					mySessionModelHelperDialog.show(ft, "helper_dialog");
					mySessionModelHelperDialog.passData(activity, 5);
				}
				else
				{
					return false;
				}
				break;
			case R.id.test_menu_help:
				if (prev == null)
				{
					ft.addToBackStack(null);

					// create and show the dialog
					HelperDialog myTestHelperDialog = new HelperDialog();
					myTestHelperDialog.show(ft, "helper_dialog");
					myTestHelperDialog.passData(activity, 4);
				}
				else
				{
					return false;
				}
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Restarts this activity in AddPath mode; the current instance is finished, and backActivity
	 * from AddPath leads back to Paths.
	 */
	private void createPath()
	{
		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "AddPath");
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Called by DeletingDialog after a confirmed deletion. It rebuilds listAllId with the same
	 * query onCreate used for the kind stored in entityToDelete, so later clicks still map
	 * positions to the remaining rows; the adapter's cursor is not touched in this method.
	 */
	private void refreshList()
	{
		listAllId.clear();

		switch (entityToDelete)
		{
			case PATH:
				listAllId = tdTrainerProviderUtils.getAllPathIDs(5, "name");
				break;
			case SESSION_MODEL:
				listAllId =
					tdTrainerProviderUtils.getAllSessionModelIDs(
						5, "name");
				break;
			case SUBSESSION_MODEL:
				listAllId =
					tdTrainerProviderUtils.getAllSubsessionModelIDs(
						5, "name");
				break;
			case SESSION_HISTORY:
				listAllId =
					tdTrainerProviderUtils.getExecutedSessionIDs(
						"start_real DESC", false);
				break;
			case TEST_HISTORY:
				listAllId =
					tdTrainerProviderUtils.getAllTestIDs(TEST_HISTORY,
														 "start_timestamp DESC");
				break;
			default:
				break;
		}
	}

	/**
	 * Show dialog asking the user whether download all the samples and meta of the selected
	 * session (confirm) or cancel operation.
	 */
	public void showDownloadSessionSamplesDialog(final Session clickedSession)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.aMultiList_samples_dialog_title));
		builder.setMessage(getString(R.string.aMultiList_samples_dialog_body));

		// Captured because inside the anonymous listener this would refer to the listener, not the
		// activity.
		final Activity activity1 = this;
		builder.setPositiveButton(R.string.various_download,
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  // Store the reference of the selected session. This will be used to
										  // complete the samples download
										  PrefUtils.setLong(activity1,
															R.string.flag_app_is_synchronizing_fast_key,
															clickedSession.getId());
										  // The flag is written before completeSessionHeadSync
										  // runs, so the session id is already stored when that
										  // call starts.
										  tdTrainerProviderUtils.completeSessionHeadSync(activity1);
									  }
								  });

		builder.setNegativeButton(R.string.various_cancel,
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
									  }
								  });

		// Create the dialog
		builder.show();
	}

	/*********************
	 * Adapters section
	 *********************/

	/**
	 * Cursor adapter to fill the path list view.
	 */
	public class PathCursorAdapter extends SimpleCursorAdapter
	{
		private Context context;
		private int layout;
		private Cursor c;
		private String[] from;
		private int[] to;

		/**
		 * Keeps its own references to the cursor and the binding arrays because getView below
		 * reads them directly instead of relying on the superclass binding.
		 */
		public PathCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		/**
		 * Reuses a recycled row when given one, otherwise inflates the layout, then moves the
		 * shared cursor to pos so every column read below belongs to that row. Every view whose
		 * content varies is set on each call because a recycled row still shows the previous row's
		 * values.
		 */
		@Override
		public View getView(int pos, View inView, ViewGroup parent)
		{
			View v = inView;

			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			c.moveToPosition(pos);

			long pathId = c.getLong(c.getColumnIndexOrThrow(from[0]));

			String pathName = c.getString(c.getColumnIndexOrThrow(from[1]));
			float elevationGain = c.getFloat(c.getColumnIndexOrThrow(from[2]));
			int timeTotal = c.getInt(c.getColumnIndexOrThrow(from[3]));
			float distanceTotal = c.getFloat(c.getColumnIndexOrThrow(from[4]));

			long dataIns = c.getLong(c.getColumnIndexOrThrow(from[5]));

			long sportSourceId = c.getLong(c.getColumnIndexOrThrow(from[6]));

			long imported = c.getLong(c.getColumnIndexOrThrow(from[7]));

			// Read for each row, so a changed unit setting shows on the next redraw; the value is
			// passed to formatDistance, which chooses the unit.
			int measureUnits =
				PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

			((TextView) v.findViewById(to[0])).setText(pathName);

			if (measureUnits == 0)
			{
				((TextView) v.findViewById(to[1])).setText(StringUtils.formatDistance(activity,
																					  elevationGain,
																					  measureUnits));
			}
			else
			{
				((TextView) v.findViewById(to[1])).setText(StringUtils.formatDistance(activity,
																					  elevationGain,
																					  measureUnits));
			}

			((TextView) v.findViewById(to[2]))
				.setText(StringUtils.formatDurationTime(timeTotal, 0));

			if (measureUnits == 0)
			{
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatDistance(activity,
																					  distanceTotal,
																					  measureUnits));
			}
			else
			{
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatDistance(activity,
																					  distanceTotal,
																					  measureUnits));
			}

			((TextView) v.findViewById(to[4])).setText(StringUtils.formatDateDMY(dataIns * 1000));

			// The preview button's id comes from to[5]; its file name is built from the path id
			// read in from[0].
			ImageButton previewImage = (ImageButton) v.findViewById(to[5]);

			// Look for the small preview stored in the app files
			String avatarPath =
				"/data/ch.bribedex.sphcycling/files/pathPreviewSmall_" + pathId + ".png";

			// getDataDirectory() is "/data", so path 42 resolves to
			// /data/data/ch.bribedex.sphcycling/files/pathPreviewSmall_42.png.
			File file = new File(Environment.getDataDirectory(), avatarPath);

			// Try to load the bitmap from the path if it exists
			if (file.exists())
			{
				Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

				// Is it a successful attempt to load it?
				if (avatarBitmap == null)
				{
					previewImage.setVisibility(View.INVISIBLE);
				}
				// It is, change the bitmap and data of the image button
				else
				{
					previewImage.setImageBitmap(avatarBitmap);
					// The absolute file path is stored as the tag so onClickEnlargePreviewImage
					// can derive the large image's path from it.
					previewImage.setTag(file.getAbsolutePath());
					previewImage.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				previewImage.setVisibility(View.INVISIBLE);
			}

			((ImageView) v.findViewById(to[6])).setImageResource(retrieveSportIcoFromId((int) sportSourceId));

			// Both branches set a color because a recycled row would otherwise keep the gray of a
			// previous imported row.
			if (imported > 0)
			{
				((TextView) v.findViewById(to[0])).setTextColor(getResources()
					.getColor(R.color.grayTitle));
			}
			else
			{
				((TextView) v.findViewById(to[0])).setTextColor(getResources().getColor(
					R.color.white1));
			}

			// Reset on each call so a recycled row loses any background left from an earlier
			// selection.
			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}

	/**
	 * Cursor adapter to fill the history list view.
	 */
	public class HistoryCursorAdapter extends SimpleCursorAdapter
	{
		private Context context;
		private int layout;
		private Cursor c;
		private String[] from;
		private int[] to;

		public HistoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent)
		{
			View v = inView;

			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			c.moveToPosition(pos);

			long sessionId = c.getLong(c.getColumnIndex(from[0]));
			String sessionName = c.getString(c.getColumnIndex(from[1]));
			long pathId = c.getLong(c.getColumnIndex(from[2]));
			long firstIdSub = c.getLong(c.getColumnIndex(from[3]));
			long lastIdSub = c.getLong(c.getColumnIndex(from[4]));
			// start_real is stored in seconds and multiplied by 1000 to give the milliseconds
			// formatDateDMY expects.
			long startReal = c.getLong(c.getColumnIndex(from[5])) * 1000;
			long timeTotal = c.getLong(c.getColumnIndex(from[6]));
			int distanceTotal = c.getInt(c.getColumnIndex(from[7]));
			int sessionType = c.getInt(c.getColumnIndex(from[8]));
			int ghostResult = c.getInt(c.getColumnIndex(from[9]));
			
			long imported = c.getLong(c.getColumnIndex(from[10]));

			ImageView iv = ((ImageView) v.findViewById(R.id.rHistoryList_imageTrainingType));
			
			// sessionType picks the training-type icon; values outside the listed cases leave the
			// image as the layout or the recycled row had it.
			switch(sessionType) {
				case 1:
					iv.setImageResource(R.drawable.free_training_white);
					break;
				case 2:
					iv.setImageResource(R.drawable.distance_training_white);
					break;
				case 3:
					iv.setImageResource(R.drawable.time_training_white);
					break;
				case 4:
					iv.setImageResource(R.drawable.ic_calories_white);
					break;
				case 5:
					iv.setImageResource(R.drawable.ic_circuit_white);
					break;
				case 6:
					iv.setImageResource(R.drawable.ic_challenge_white);
					break;
				case 10:
					iv.setImageResource(R.drawable.manual_training_white);
					break;
				case 11:
					iv.setImageResource(R.drawable.automatic_training_white);
					break;
			}

			int measureUnits =
				PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

			((TextView) v.findViewById(to[0])).setText(sessionName);

			// A positive path id is resolved to its name with one provider lookup per row; 0 or -1
			// show the not-available text.
			if (pathId > 0)
			{
				((TextView) v.findViewById(to[1])).setText(tdTrainerProviderUtils.getPath(pathId)
					.getName());
			}
			else
			{
				((TextView) v.findViewById(to[1])).setText(getResources().getString(
					R.string.various_not_available_data));
			}

			// Manual or automatic subsession training: show the number of subsessions
			if (sessionType == 10 ||
				sessionType == 11)
			{
				((TextView) v.findViewById(to[2]))
					.setText(Long.toString((lastIdSub - firstIdSub) + 1));
				((TextView) v.findViewById(to[2])).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber))
					.setImageResource(R.drawable.ic_subsession);
			}
			// Challenge: show the result
			else if (sessionType == 6)
			{
				// ghostResult 3, 1 and 2 select the win, lose and draw strings; any other value
				// shows the unknown string.
				if (ghostResult == 3)
				{
					((TextView) v.findViewById(to[2])).setText(getString(R.string.challenge_win));
				}
				else if (ghostResult == 1)
				{
					((TextView) v.findViewById(to[2]))
						.setText(getString(R.string.challenge_lose));
				}
				else if (ghostResult == 2)
				{
					((TextView) v.findViewById(to[2]))
						.setText(getString(R.string.challenge_draw));
				}
				else
				{
					((TextView) v.findViewById(to[2])).setText(getString(R.string.challenge_unknown));
				}
				
				((TextView) v.findViewById(to[2])).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber))
					.setImageResource(R.drawable.ic_challenge_result);
			}
			else
			{
				((TextView) v.findViewById(to[2])).setVisibility(View.INVISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setVisibility(View.INVISIBLE);
			}

			((TextView) v.findViewById(to[3]))
				.setText(StringUtils.formatDateDMY(startReal));

			((TextView) v.findViewById(to[4]))
				.setText(StringUtils.formatDurationTime(timeTotal, 0));

			if (measureUnits == 0)
			{
				((TextView) v.findViewById(to[5])).setText(StringUtils.formatDistance(activity,
																					  distanceTotal,
																					  measureUnits));
			}
			else
			{
				((TextView) v.findViewById(to[5])).setText(StringUtils.formatDistance(activity,
																					  distanceTotal,
																					  measureUnits));
			}

			ImageButton previewImage = (ImageButton) v.findViewById(to[6]);

			// Look for the small preview stored in the app files
			String avatarPath =
				"/data/ch.bribedex.sphcycling/files/sessionPreviewSmall_" + sessionId + ".png";

			File file = new File(Environment.getDataDirectory(), avatarPath);

			// Try to load the bitmap from the path if it exists
			if (file.exists())
			{
				Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

				// Is it a successful attempt to load it?
				if (avatarBitmap == null)
				{
					previewImage.setVisibility(View.INVISIBLE);
				}
				// It is, change the bitmap and data of the image button
				else
				{
					previewImage.setImageBitmap(avatarBitmap);
					previewImage.setTag(file.getAbsolutePath());
					previewImage.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				previewImage.setVisibility(View.INVISIBLE);
			}

			// Gray out the name of imported sessions
			if (imported > 0)
			{
				((TextView) v.findViewById(to[0])).setTextColor(getResources()
					.getColor(R.color.grayTitle));
			}
			else
			{
				((TextView) v.findViewById(to[0])).setTextColor(getResources().getColor(
					R.color.white1));
			}

			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}

	/**
	 * Cursor adapter to fill the session model list view.
	 */
	public class SessionModelsCursorAdapter extends SimpleCursorAdapter
	{
		private Cursor c;
		private Context context;
		private String[] from;
		private int layout, to[];

		public SessionModelsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent)
		{
			View v = inView;

			if (v == null)
			{
				LayoutInflater inflater =
					(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(this.layout, null);
			}

			c.moveToPosition(pos);

			// Only the name, count, duration and creation date are shown; creation is in seconds
			// and multiplied by 1000, the duration goes through formatCronoTime.
			String sessionName = c.getString(c.getColumnIndexOrThrow(from[1]));
			int subsCount = c.getInt(c.getColumnIndexOrThrow(from[2]));
			int sessionDuration = c.getInt(c.getColumnIndexOrThrow(from[3]));
			long sessionCreation = c.getLong(c.getColumnIndexOrThrow(from[4]));

			((TextView) v.findViewById(to[0])).setText(sessionName);
			((TextView) v.findViewById(to[1])).setText(String.valueOf(subsCount));
			((TextView) v.findViewById(to[2])).setText(StringUtils.formatDateDMY(sessionCreation * 1000));
			((TextView) v.findViewById(to[3])).setText(StringUtils.formatCronoTime(sessionDuration));

			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}

	/**
	 * Cursor adapter to fill the test history list view.
	 */
	public class TestCursorAdapter extends SimpleCursorAdapter
	{
		private Context context;
		private int layout;
		private Cursor c;
		private String[] from;
		private int[] to;

		public TestCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent)
		{
			View v = inView;
			// Reset to false for each row, so any test type other than 2 formats its values as
			// speed.
			boolean isPower = false;

			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			c.moveToPosition(pos);

			int testMode = c.getInt(c.getColumnIndexOrThrow(from[1]));
			int testType = c.getInt(c.getColumnIndexOrThrow(from[2]));
			float sampleOffset = c.getFloat(c.getColumnIndexOrThrow(from[3]));
			// The total time is the duration of one sample times the sample count, for example 60
			// seconds times 10 samples gives 600 seconds, passed to formatDurationTime as a long.
			float testDuration =
				c.getFloat(c.getColumnIndexOrThrow(from[4])) * c.getFloat(c.getColumnIndexOrThrow(from[7]));
			float sampleIncrement = c.getFloat(c.getColumnIndexOrThrow(from[5]));
			long startTimeStamp = c.getLong(c.getColumnIndexOrThrow(from[6]));

			// testMode 1 and 2 select the two method labels; other values set no text.
			if (testMode == 1)
			{
				((TextView) v.findViewById(to[0])).setText(R.string.test_list_method_conconi);
			}
			else if (testMode == 2)
			{
				((TextView) v.findViewById(to[0])).setText(R.string.test_list_method_mader);
			}

			((TextView) v.findViewById(to[1])).setText(StringUtils.formatDateDMY(startTimeStamp * 1000));

			// Check icon to visualize
			ImageView iv = (ImageView) v.findViewById(to[5]);
			// Type 2 shows the power icon and switches the offset and increment to power
			// formatting; type 1 shows the speed icon and uses speed formatting with the user's
			// unit setting.
			if (testType == 2)
			{
				iv.setImageResource(R.drawable.ic_power);
				isPower = true;
			}
			else if (testType == 1)
			{
				iv.setImageResource(R.drawable.ic_speed);
				isPower = false;
			}

			int measureUnits =
				PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

			if (isPower)
			{
				((TextView) v.findViewById(to[2]))
					.setText(StringUtils.formatPower(context, sampleOffset, true));
			}
			else
			{
				((TextView) v.findViewById(to[2])).setText(StringUtils.formatSpeed(
					context, sampleOffset, measureUnits, true));
			}

			((TextView) v.findViewById(to[3])).setText(StringUtils.formatDurationTime(
				(long) testDuration, 0));

			if (isPower)
			{
				((TextView) v.findViewById(to[4])).setText(StringUtils.formatPower(context,
																				   sampleIncrement,
																				   true));
			}
			else
			{
				((TextView) v.findViewById(to[4])).setText(StringUtils.formatSpeed(
					context, sampleIncrement, measureUnits, true));
			}

			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}

	/**
	 * Cursor adapter to fill the subsession list view.
	 */
	public class SubsessionCursorAdapter extends SimpleCursorAdapter
	{
		private Context context;
		private int layout;
		private Cursor c;
		private String[] from;
		private int[] to;

		public SubsessionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent)
		{
			View v = inView;

			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			c.moveToPosition(pos);

			String subsName = c.getString(c.getColumnIndexOrThrow(from[1]));
			int subsDuration = c.getInt(c.getColumnIndexOrThrow(from[2]));
			int subsType = c.getInt(c.getColumnIndexOrThrow(from[3]));
			float subsValueMin = c.getFloat(c.getColumnIndexOrThrow(from[4]));
			float subsValueMax = c.getFloat(c.getColumnIndexOrThrow(from[5]));

			((TextView) v.findViewById(to[0])).setText(subsName);

			// Transform subsession duration into time
			Calendar calendar = Calendar.getInstance();

			// UTC keeps the local time zone offset out of the MINUTE and SECOND fields, so they
			// reflect the duration alone.
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Milliseconds corresponding to duration
			calendar.setTimeInMillis(subsDuration * 1000);

			// Only MINUTE and SECOND are read: 125 seconds gives 2 and 5, padded below to 02:05,
			// while 3725 seconds, one hour and 125 seconds, also shows 02:05.
			String minuteString = Integer.toString(calendar.get(Calendar.MINUTE));
			String secondString = Integer.toString(calendar.get(Calendar.SECOND));

			if (minuteString.length() == 1)
			{
				minuteString = "0" + minuteString;
			}

			if (secondString.length() == 1)
			{
				secondString = "0" + secondString;
			}

			((TextView) v.findViewById(to[1])).setText(minuteString + ":" + secondString);

			// Check subsession type to choose the correct icon and visibility
			ImageView iv = (ImageView) v.findViewById(to[5]);
			ImageView ivType = (ImageView) v.findViewById(to[6]);

			TextView tvMin = (TextView) v.findViewById(to[2]);
			TextView tvDiv = (TextView) v.findViewById(to[3]);
			TextView tvMax = (TextView) v.findViewById(to[4]);

			// Types 1 and 2 show a min to max range formatted as heart rate or power, the last
			// argument true only for the maximum; types 3, 4 and 5 hide the range and show only
			// their type icon.
			if (subsType == 1)
			{
				tvMin.setVisibility(View.VISIBLE);
				tvMin.setText(StringUtils.formatHeartrate(context, subsValueMin, false));
	
				tvMax.setVisibility(View.VISIBLE);
				tvMax.setText(StringUtils.formatHeartrate(context, subsValueMax, true));
				
				tvDiv.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_heartrate_blue);
				ivType.setImageResource(R.drawable.ic_heartrate_white);
			}
			else if (subsType == 2)
			{
				tvMin.setVisibility(View.VISIBLE);
				tvMin.setText(StringUtils.formatPower(context, subsValueMin, false));
	
				tvMax.setVisibility(View.VISIBLE);
				tvMax.setText(StringUtils.formatPower(context, subsValueMax, true));
				
				tvDiv.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_power);
				ivType.setImageResource(R.drawable.ic_power_white);
			}
			else if (subsType == 5)
			{
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_free);
			}
			else if (subsType == 4)
			{
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_moving_recovery);
			}
			else if (subsType == 3)
			{
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_stationary_recovery);
			}

			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}

	/**
	 * Alert dialog to confirm the deletion or cancel the operation of path, session model, subsession
	 * model, session and test entities.
	 */
	public static class DeletingDialog extends DialogFragment
	{
		/**
		 * Obtained in onCreateDialog from the factory, not through passData, so it is available
		 * after recreation too.
		 */
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private long idToDelete;
		private int entityToDelete;

		/**
		 * isDeletable starts true and is replaced by the provider's constraint check for paths,
		 * sessions and tests; session and subsession models are always deletable here.
		 */
		private boolean isDeletable = true;
		private boolean isErasedForever = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder deletDialog = new AlertDialog.Builder(getActivity());
			// Recreated by the system, passData was not called: the entity comes from the saved
			// state.
			if (savedInstanceState != null)
			{
				// Restores the kind and id saved in onSaveInstanceState, so a rotated dialog still
				// refers to the same entity.
				passData(savedInstanceState.getInt("entityToDelete"), savedInstanceState.getLong("idToDelete"));
			}

			tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());

			// Select the correct entity based on the context provided for it
			switch (entityToDelete)
			{
				// An entity whose rid is 0 or -1 is erased right after being marked; any other rid
				// leaves only the mark. For example rid 57 gives the standard message and a marked
				// row, rid -1 the definitive message and an erased row.
				case PATH:
					isDeletable =
						tdTrainerProviderUtils.checkPathDeletionConstraints(idToDelete);
					Path deletingPath = tdTrainerProviderUtils.getPath(idToDelete);
					isErasedForever =
						deletingPath.getRid() == 0 || deletingPath.getRid() == -1;
					break;
				case SESSION_MODEL:
					isDeletable = true;
					SessionModel deletingSessionModel =
						tdTrainerProviderUtils.getSessionModel(idToDelete);
					isErasedForever =
						deletingSessionModel.getRid() == 0 || deletingSessionModel.getRid() == -1;
					break;
				case SUBSESSION_MODEL:
					isDeletable = true;
					SubsessionModel deletingSubsessionModel =
						tdTrainerProviderUtils.getSubsessionModel(idToDelete);
					isErasedForever =
						deletingSubsessionModel.getRid() == 0 || deletingSubsessionModel.getRid() == -1;
					break;
				case SESSION_HISTORY:
					isDeletable =
						tdTrainerProviderUtils.checkSessionDeletionConstraints(idToDelete);
					Session deletingSession = tdTrainerProviderUtils.getSession(idToDelete);
					isErasedForever = deletingSession.getRid() == 0 || deletingSession.getRid() == -1;
					break;
				case TEST_HISTORY:
					isDeletable = tdTrainerProviderUtils.checkTestDeletionConstraints(idToDelete);
					Test deletingTest = tdTrainerProviderUtils.getTest(idToDelete);
					isErasedForever = deletingTest.getRid() == 0 || deletingTest.getRid() == -1;
					break;
				default:
					break;
			}

			// Set the title of the alert dialog
			deletDialog.setTitle(R.string.delete_dialog_title);

			// Set the specific appropriate message for this dialog
			if (!isDeletable)
			{
				deletDialog.setMessage(R.string.delete_dialog_message_forbidden);
			}
			else
			{
				deletDialog.setMessage(isErasedForever ?
					R.string.delete_dialog_message_definitive : R.string.delete_dialog_message);
			}

			// Conditionally handle positive button click
			deletDialog.setPositiveButton(getResources().getText(android.R.string.ok),
										  new DialogInterface.OnClickListener()
										  {
											  @Override
											  public void onClick(DialogInterface dialog, int id)
											  {
												  // Mark the entity as deleted, and erase it if it has never
												  // been synchronized
												  if (isDeletable)
												  {
													  // The mark is always written before the optional
													  // erase, so both calls receive an id that still
													  // exists.
													  switch (entityToDelete)
													  {
														  case PATH:
															  tdTrainerProviderUtils.markForDeletePath(idToDelete);
															  if (isErasedForever)
															  {
																  tdTrainerProviderUtils.executeDeletePath(
																	  idToDelete);
															  }
															  break;
														  case SESSION_MODEL:
															  tdTrainerProviderUtils.markForDeleteSessionModel(
																  idToDelete);
															  if (isErasedForever)
															  {
																  tdTrainerProviderUtils
																	  .
																	  executeDeleteSessionModel(
																		  idToDelete);
															  }
															  break;
														  case SUBSESSION_MODEL:
															  tdTrainerProviderUtils
																  .markForDeleteSubsessionModel(
																	  idToDelete);
															  if (isErasedForever)
															  {
																  tdTrainerProviderUtils
																	  .
																	  executeDeleteSubsessionModel(
																		  idToDelete);
															  }
															  break;
														  case SESSION_HISTORY:
															  tdTrainerProviderUtils.markForDeleteSession(
																  idToDelete);
															  if (isErasedForever)
															  {
																  tdTrainerProviderUtils
																	  .
																	  executeDeleteSession(
																		  idToDelete);
															  }
															  break;
														  case TEST_HISTORY:
															  tdTrainerProviderUtils.markForDeleteTest(
																  idToDelete);
															  if (isErasedForever)
															  {
																  tdTrainerProviderUtils.executeDeleteTest(
																	  idToDelete);
															  }
															  break;
														  default:
															  break;
													  }

													  // Update the list view after confirm of deletion
													  ((MultiListActivity) getActivity()).
													  refreshList();
												  }

												  // Reset the entity id
												  idToDelete = 0L;

												  // Dismiss dialog
												  dialog.dismiss();
											  }
										  });

			// Conditionally handle negative button click
			if (isDeletable)
			{
				deletDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Dismiss dialog
						dialog.dismiss();
					}
				});
			}

			// Create the dialog
			return deletDialog.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			// Saves the kind and id that onCreateDialog reads back when the system recreates the
			// dialog.
			outState.putInt("entityToDelete", entityToDelete);
			outState.putLong("idToDelete", idToDelete);
		}

		/**
		 * Set the data to use to build a dialog for the deletion of a generic
		 * entity.
		 * @param entity Integer which indicates the kind of entity to delete
		 * @param id Long identifier of the entity to delete
		 */
		public void passData(int entity, long id)
		{
			entityToDelete = entity;
			idToDelete = id;
		}
	}

	/**
	 * Alert dialog to send by e-mail a shareable session/path to other users.
	 */
	public static class SharingDialog extends DialogFragment
	{
		private EditText txtEmail;
		private TDTrainerProviderUtils tdTrainerProviderUtils;

		/**
		 * The context comes from passData, or from getActivity() when the dialog is rebuilt from
		 * saved state, and is passed to shareObjectSync.
		 */
		private Context context;

		private long idToShare;
		private int entityToShare;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// dialog_sharing.xml is the UI of the dialog
			View layout =
				((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.dialog_sharing, null);

			tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
			// Recreated by the system, passData was not called: the entity comes from the saved
			// state.
			if (savedInstanceState != null)
			{
				passData(getActivity(), savedInstanceState.getInt("entityToShare"), savedInstanceState.getLong("idToShare"));
			}

			// The address field is looked up by the id dTime_txtEmail inside dialog_sharing.
			txtEmail = (EditText) layout.findViewById(R.id.dTime_txtEmail);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_send_to_title);

			// Paths and sessions get their own message; any other kind gets none, and OK then
			// shares nothing.
			switch (entityToShare)
			{
				case PATH:
					builder.setMessage(R.string.dialog_send_to_msg_path);
					break;
				case SESSION_HISTORY:
					builder.setMessage(R.string.dialog_send_to_msg_session);
					break;
				default:
					break;
			}

			builder.setPositiveButton(getResources().getText(android.R.string.ok),
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface dialog, int id)
										  {
											  // The text is taken as typed and passed to
											  // shareObjectSync as entered.
											  String email = txtEmail.getText().toString();

											  switch (entityToShare)
											  {
												  case PATH:
													  // A path that no longer exists, or one with rid 0 or
													  // -1, is skipped without any message to the user.
													  Path pathToShare =
														  tdTrainerProviderUtils.getPath(idToShare);

													  // Share path only if it has been synchronized
													  if (pathToShare != null && pathToShare.getRid() != 0 &&
														  pathToShare.getRid() != -1)
													  {
														  // The second argument is 0 for a path and 1 for a
														  // session. Only entities with a getRid() other than
														  // 0 and -1 are shared.
														  tdTrainerProviderUtils.shareObjectSync(context, 0,
																								 pathToShare.
																								 getRid(),
																								 email);

														  // If the path is private, make it publicly
														  // available
														  if (pathToShare.getPrivacy() == Constants.PRIVACY_PRIVATE)
														  {
															  // A private path is switched to public before
															  // updatePath stores it, with its sync time set to
															  // -1.
															  pathToShare.setPrivacy(Constants.PRIVACY_PUBLIC);
															  pathToShare.setSyncTime(-1);

															  tdTrainerProviderUtils.updatePath(pathToShare);
														  }
													  }
													  break;
												  case SESSION_HISTORY:
													  Session sessionToShare =
														  tdTrainerProviderUtils.getSession(idToShare);

													  // Share session only if it has been synchronized
													  if (sessionToShare != null && sessionToShare.getRid() != 0 &&
														  sessionToShare.getRid() != -1)
													  {
														  tdTrainerProviderUtils.shareObjectSync(
															  context,
															  1,
															  sessionToShare.getRid(),
															  email);

														  // If the session is private, make it publicly
														  // available
														  if (sessionToShare.getPrivacy() == Constants.PRIVACY_PRIVATE)
														  {
															  // Same handling as for paths: a private session
															  // becomes public, its sync time is set to -1, and
															  // updateSession stores it.
															  sessionToShare.setPrivacy(Constants.PRIVACY_PUBLIC);
															  sessionToShare.setSyncTime(-1);

															  tdTrainerProviderUtils.updateSession(
																  sessionToShare);
														  }
													  }
													  break;
												  default:
													  break;
											  }

											  // Reset the entity id
											  idToShare = 0L;

											  // Dismiss dialog
											  dialog.dismiss();
										  }
									  });

			builder.setNegativeButton(getResources().getText(R.string.various_cancel),
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface dialog, int id)
										  {
											  // Dismiss dialog
											  dialog.dismiss();
										  }
									  });

			// Add the layout to the alert dialog
			builder.setView(layout);

			// Create the alert dialog and return it
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt("entityToShare", entityToShare);
			outState.putLong("idToShare", idToShare);
		}

		/**
		 * Set the data to use to build a dialog for sharing of a generic
		 * entity.
		 * @param context Context from which the sharing is requested
		 * @param entity Integer which indicates the kind of entity to share
		 * @param id Long identifier of the entity to share
		 */
		public void passData(Context context, int entity, long id)
		{
			this.context = context;
			entityToShare = entity;
			idToShare = id;
		}
	}

	/**
	 * Alert dialog to select an equipment only.
	 */
	public static class EquipmentOnlyPreference extends DialogFragment
	{
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private Activity activity;

		private Spinner spnrEquip;

		/**
		 * Parallel to equipName: the spinner position chosen indexes both arrays.
		 */
		private int[] equipIds;
		private CharSequence equipName[];
		private ArrayAdapter<CharSequence> adapterEquip;
		/**
		 * -1 means no choice has been reported yet; the OK button does nothing while it holds that
		 * value.
		 */
		private int chosenEquipmentConfiguration = -1;

		private long sessionId;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// dialog_equipment_only.xml is the UI of the dialog
			View layout =
				((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.dialog_equipment_only, null);

			spnrEquip = (Spinner) layout.findViewById(R.id.dEquipment_spnrEquip);
			spnrEquip.setVisibility(View.VISIBLE);

			// tdTrainerProviderUtils and activity come from passData. They are set after show()
			// but before this method runs, because the show transaction commits later. Recreated
			// by the system, the dialog calls passData itself with the session of the saved state.
			if (savedInstanceState != null)
			{
				passData(savedInstanceState.getLong("sessionId"), getActivity(),
					TDTrainerProviderUtils.Factory.get(getActivity()));
			}
			List<Equipment> equipments =
				tdTrainerProviderUtils.getAllEquipmentsByType(1);

			// Index 0 is Default with id -2 and each equipment follows in the provider's order;
			// with two equipments of ids 7 and 9, equipIds becomes {-2, 7, 9}, and choosing
			// position 2 yields 9.
			equipName = new String[equipments.size() + 1];
			equipIds = new int[equipments.size() + 1];
			equipName[0] = "Default";
			equipIds[0] = -2;

			int i = 1;
			for (Equipment equipment : equipments)
			{
				equipName[i] = equipment.getName();
				// Equipment ids are narrowed to int because the Equipment extra is sent as an int.
				equipIds[i] = (int) equipment.getId();

				i++;
			}

			// Create an ArrayAdapter using the string array and a default spinner layout
			adapterEquip =
				new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);

			// Specify the layout to use when the list of choices appears
			adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);

			// Apply the adapter to the spinner
			spnrEquip.setAdapter(adapterEquip);

			spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> Spinner, View selectedField, int position,
										   long id)
				{
					chosenEquipmentConfiguration = equipIds[position];
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.equipment_picker_dialog_title);

			builder.setPositiveButton(getResources().getText(android.R.string.ok),
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface dialog, int id)
										  {
											  // Start the training on the selected session with the chosen equipment
											  if (chosenEquipmentConfiguration != -1)
											  {
												  Intent intent =
													  new Intent(activity, MainActivity.class);
												  // Sent with PathType 6, the same value the history
												  // click handler uses when it skips this dialog.
												  intent.putExtra("PathType", 6);
												  intent.putExtra("SessionId", sessionId);
												  intent.putExtra("Equipment",
																  chosenEquipmentConfiguration);
												  activity.startActivity(intent);
												  activity.finish();
												  dialog.dismiss();
											  }
										  }
									  });

			builder.setNegativeButton(R.string.various_cancel,
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface dialog, int id)
										  {
											  dialog.dismiss();
										  }
									  });

			builder.setView(layout);

			// Create the alert dialog and return it
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("sessionId", sessionId);
		}

		/**
		 * Set the data to use to build the equipment dialog.
		 * @param sessionId Identifier of the session to train on
		 * @param activity Activity from which the dialog is shown
		 * @param tdTrainerProviderUtils Provider utilities to read the equipments
		 */
		public void passData(long sessionId, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils)
		{
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;

			this.sessionId = sessionId;
		}
	}


	/**
	 * Alert dialog to input a target distance and an equipment, needed to start a new training 
	 * session on the distance detail screen.
	 */
	public static class DistancePreference extends DialogFragment
	{
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private Activity activity;

		private EditText txtDistanceBig;
		private EditText txtDistanceSmall;
		private TextView lblDistanceBigUnit;
		private TextView lblDistanceSmallUnit;

		private TextView lblEquipment;
		private EditText txtThreshold;
		private Spinner spnrEquip;

		private int[] equipIds;
		private CharSequence equipName[];
		private ArrayAdapter<CharSequence> adapterEquip;
		private int chosenEquipmentConfiguration = -1;
		private int userAccountLevel;

		/**
		 * -1 when the dialog is opened from the start-without-path button.
		 */
		private long pathId;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// dialog_target_distance.xml is the UI of the dialog
			View layout =
				((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.dialog_target_distance, null);

			// Recreated by the system, passData was not called: the path and the level come from
			// the saved state.
			if (savedInstanceState != null)
			{
				passData(savedInstanceState.getLong("pathId"), savedInstanceState.getInt("userAccountLevel"),
					getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()));
			}

			txtDistanceBig = (EditText) layout.findViewById(R.id.dDistance_txtDistanceBig);
			lblDistanceBigUnit = (TextView) layout.findViewById(R.id.dDistance_lblDistanceBigUnit);
			txtDistanceSmall = (EditText) layout.findViewById(R.id.dDistance_txtDistanceSmall);
			lblDistanceSmallUnit = (TextView) layout.findViewById(R.id.dDistance_lblDistanceSmallUnit);
			lblEquipment = (TextView) layout.findViewById(R.id.dDistance_lblEquipChoice);
			spnrEquip = (Spinner) layout.findViewById(R.id.dDistance_spnrEquip);
			txtThreshold = (EditText) layout.findViewById(R.id.dDistance_txtThreshold);

			// Switch labels based on the selected measure unit
			int measureUnits =
				PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);

			// A measure-unit setting of 0 labels the fields in kilometers and meters; any other
			// value uses miles and yards.
			if (measureUnits == 0)
			{
				lblDistanceBigUnit.setText(R.string.unit_kilometer);
				lblDistanceSmallUnit.setText(R.string.unit_meter);
			}
			else
			{
				lblDistanceBigUnit.setText(R.string.unit_mile);
				lblDistanceSmallUnit.setText(R.string.unit_yard);
			}

			// Limit the digits to insert
			InputFilter[] filterArray = new InputFilter[1];
			// The small field accepts at most 3 digits in metric units and 4 otherwise; the
			// watcher then caps the value below the size of one large unit.
			filterArray[0] = new InputFilter.LengthFilter(measureUnits == 0 ? 3 : 4);
			txtDistanceSmall.setFilters(filterArray);
			
			// A TextWatcher to limit the smaller distance unit to under 1000 meters or 1760 yards
			TextWatcher textWatcherMtYrd = createTextWatcher(measureUnits);
			txtDistanceSmall.addTextChangedListener(textWatcherMtYrd);
			
			boolean isEquipShown = false;
			// Above level 1 the user chooses equipment; otherwise the spinner is hidden and
			// Default (-2) is used.
			if (userAccountLevel > 1)
			{
				isEquipShown = true;
			}

			if (isEquipShown)
			{
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);

				List<Equipment> equipments =
					tdTrainerProviderUtils.getAllEquipmentsByType(1);

				equipName = new String[equipments.size() + 1];
				equipIds = new int[equipments.size() + 1];
				equipName[0] = "Default";
				equipIds[0] = -2;

				int i = 1;
				for (Equipment equipment : equipments)
				{
					equipName[i] = equipment.getName();
					equipIds[i] = (int) equipment.getId();

					i++;
				}

				// Create an ArrayAdapter using the string array and a default spinner layout
				adapterEquip =
					new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);

				// Specify the layout to use when the list of choices appears
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);

				// Apply the adapter to the spinner
				spnrEquip.setAdapter(adapterEquip);

				// Without any equipment the spinner would offer only Default, so it is disabled
				// and -2 is chosen at once; with equipment the choice stays -1 until the spinner
				// reports one.
				if (equipments.size() > 0)
				{
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> Spinner, View selectedField,
												   int position, long id)
						{
							chosenEquipmentConfiguration = equipIds[position];
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0)
						{
						}
					});
				}
				else
				{
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}
			}
			else
			{
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_target_distance);

			builder.setPositiveButton(android.R.string.ok,
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface dialog, int id)
										  {
											  // Retrieve user target distance
											  String bigValue = txtDistanceBig.getText().toString();
											  String smallValue = txtDistanceSmall.getText().toString();
											  
											  // Check for empty fields (overwrite as zero by default)
											  if (bigValue.isEmpty())
											  {
												  bigValue = "0";
											  }

											  if (smallValue.isEmpty())
											  {
												  smallValue = "0";
											  }

											  String test = txtThreshold.getText().toString();

											  // An empty threshold field sends 0 as PathSubTarget.
											  float threshold = 0;

											  if (!test.isEmpty())
											  {
												  threshold = Float.parseFloat(test);
											  }

											  // Nothing is started when both strings are exactly
											  // "0"; at least one part of the distance must be
											  // given.
											  if (!bigValue.equals("0") || !smallValue.equals("0"))
											  {
												  if (chosenEquipmentConfiguration != -1)
												  {
													  // Send targets to the MainActivity
													  Intent intent =
														  new Intent(getActivity(), MainActivity.class);
													  // Sent with PathType 2, the path id, the combined
													  // target and the threshold to MainActivity.
													  intent.putExtra("PathType", 2);
													  intent.putExtra("PathId", pathId);
													  intent.putExtra("PathTarget",
																	  bigValue + "/" + smallValue);
													  intent.putExtra("PathSubTarget", threshold);
													  intent.putExtra("Equipment",
																	  chosenEquipmentConfiguration);

													  getActivity().startActivity(intent);
													  getActivity().finish();

													  dialog.dismiss();
												  }
											  }
										  }
									  });

			builder.setNegativeButton(R.string.various_cancel,
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface dialog, int id)
										  {
											  dialog.dismiss();
										  }
									  });

			builder.setView(layout);

			// Create the alert dialog and return it
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
			outState.putInt("userAccountLevel", userAccountLevel);
		}

		/**
		 * Set the data to use to build the target distance dialog.
		 * @param pathId Identifier of the path to train on
		 * @param userAccountLevel Account level of the user
		 * @param activity Activity from which the dialog is shown
		 * @param tdTrainerProviderUtils Provider utilities to read the equipments
		 */
		public void passData(Long pathId, int userAccountLevel, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils)
		{
			this.pathId = pathId;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}
		
		/**
		 * Create a specific text watcher to filter input values in Distance management.
		 * @param measureUnits Integer indicating the measure unit alias
		 * @return TextWatcher Watcher for the target distance
		 */
		private TextWatcher createTextWatcher(final int measureUnits) {
			// Clamps the small distance field after every edit: 1000 or more meters becomes 999,
			// 1760 or more yards becomes 1759, for example "1800" yards becomes "1759". Setting
			// the text re-enters this method with the clamped value, which passes the checks, so
			// it stops after one round.
			TextWatcher textWatcherMtYrd = new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					// If the string is not empty, parse it to int to compare the value
					if (!s.toString().isEmpty())
					{
						int insertedValue = Integer.parseInt(s.toString());

						if (measureUnits == 0)
						{
							if (insertedValue >= 1000.00)
							{
								txtDistanceSmall.setText("999");
							}
							else if (insertedValue < 0)
							{
								txtDistanceSmall.setText("0");
							}
						}
						else
						{
							if (insertedValue >= 1760.00)
							{
								txtDistanceSmall.setText("1759");
							}
							else if (insertedValue < 0)
							{
								txtDistanceSmall.setText("0");
							}
						}
					}
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{
				}
			};
			
			return textWatcherMtYrd;
		}
	}
	
	/**
	 * Alert dialog to input a target time and an equipment, needed to start a new training 
	 * session on the time detail screen.
	 */
	public static class TimePreference extends DialogFragment
	{
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private Activity activity;

		private TextView lblEquipment;
		private EditText txtHours, txtMinutes, txtThreshold;
		private Spinner spnrEquip;

		private int[] equipIds;
		private CharSequence equipName[];
		private ArrayAdapter<CharSequence> adapterEquip;
		private int chosenEquipmentConfiguration = -1;
		private int userAccountLevel;

		private long pathId;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// dialog_target_time.xml is the UI of the dialog
			View layout =
				((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.dialog_target_time, null);

			// Recreated by the system, passData was not called: the path and the level come from
			// the saved state.
			if (savedInstanceState != null)
			{
				passData(savedInstanceState.getLong("pathId"), savedInstanceState.getInt("userAccountLevel"),
					getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()));
			}

			txtHours = (EditText) layout.findViewById(R.id.dTime_txtHours);
			txtMinutes = (EditText) layout.findViewById(R.id.dTime_txtMinutes);
			lblEquipment = (TextView) layout.findViewById(R.id.dTime_lblEquipChoice);
			spnrEquip = (Spinner) layout.findViewById(R.id.dTime_spnrEquip);
			txtThreshold = (EditText) layout.findViewById(R.id.dTime_txtThreshold);

			// Add two text watchers to limit time to 23:59
			TextWatcher textWatcherHou = createTextWatcher(false);
			TextWatcher textWatcherMin = createTextWatcher(true);

			txtHours.addTextChangedListener(textWatcherHou);
			txtMinutes.addTextChangedListener(textWatcherMin);

			boolean isEquipShown = false;
			if (userAccountLevel > 1)
			{
				isEquipShown = true;
			}

			if (isEquipShown)
			{
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);

				List<Equipment> equipments =
					tdTrainerProviderUtils.getAllEquipmentsByType(1);

				equipName = new String[equipments.size() + 1];
				equipIds = new int[equipments.size() + 1];
				equipName[0] = "Default";
				equipIds[0] = -2;

				int i = 1;
				for (Equipment equipment : equipments)
				{
					equipName[i] = equipment.getName();
					equipIds[i] = (int) equipment.getId();

					i++;
				}

				// Create an ArrayAdapter using the string array and a default spinner layout
				adapterEquip =
					new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);

				// Specify the layout to use when the list of choices appears
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);

				// Apply the adapter to the spinner
				spnrEquip.setAdapter(adapterEquip);

				if (equipments.size() > 0)
				{
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> Spinner, View selectedField,
												   int position, long id)
						{
							chosenEquipmentConfiguration = equipIds[position];
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0)
						{
						}
					});
				}
				else
				{
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}
			}
			else
			{
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_target_time);

			builder.setPositiveButton(android.R.string.ok,
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface dialog, int id)
										  {
											  // Retrieve user target time
											  String hoursStr = txtHours.getText().toString();
											  String minutesStr = txtMinutes.getText().toString();

											  // Empty fields count as 0; parsing drops leading
											  // zeros, so "01" and "30" send the target "1/30".
											  int hours = 0;
											  if (!hoursStr.isEmpty())
											  {
												  hours = Integer.parseInt(hoursStr);
											  }

											  int minutes = 0;
											  if (!minutesStr.isEmpty())
											  {
												  minutes = Integer.parseInt(minutesStr);
											  }

											  String test = txtThreshold.getText().toString();

											  float threshold = 0;

											  if (!test.isEmpty())
											  {
												  threshold = Float.parseFloat(test);
											  }

											  // Nothing is started when both hours and minutes are
											  // 0.
											  if (hours != 0 || minutes != 0)
											  {
												  if (chosenEquipmentConfiguration != -1)
												  {
													  // Send targets to the MainActivity
													  Intent intent =
														  new Intent(getActivity(), MainActivity.class);
													  // Sent with PathType 3, the path id, the
													  // hours/minutes target and the threshold to
													  // MainActivity.
													  intent.putExtra("PathType", 3);
													  intent.putExtra("PathId", pathId);
													  intent.putExtra("PathTarget", hours + "/" + minutes);
													  intent.putExtra("PathSubTarget", threshold);
													  intent.putExtra("Equipment",
																	  chosenEquipmentConfiguration);

													  getActivity().startActivity(intent);
													  getActivity().finish();
												  }
											  }
										  }
									  });

			// Only an OK button is added to this dialog.
			builder.setView(layout);

			// Create the alert dialog and return it
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
			outState.putInt("userAccountLevel", userAccountLevel);
		}

		/**
		 * Set the data to use to build the target time dialog.
		 * @param pathId Identifier of the path to train on
		 * @param userAccountLevel Account level of the user
		 * @param activity Activity from which the dialog is shown
		 * @param tdTrainerProviderUtils Provider utilities to read the equipments
		 */
		public void passData(Long pathId, int userAccountLevel, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils)
		{
			this.pathId = pathId;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}
		
		/**
		 * Create a specific text watcher to filter input values in Time management.
		 * @param forMinutes boolean indicating whether filtering for minutes
		 * @return TextWatcher Watcher for the target time
		 */
		private TextWatcher createTextWatcher(final boolean forMinutes) {
			// The flag picks which field the watcher corrects: forMinutes turns an entry of 75
			// into 59 in the minutes field, otherwise an entry of 30 becomes 23 in the hours
			// field. The clamped text passes the check on the re-entered call, so it stops there.
			TextWatcher textWatcherHou = new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					// If the string is not empty, cast it to int to compare the value
					if (!s.toString().isEmpty())
					{
						int insertedValue = Integer.parseInt(s.toString());

						if (forMinutes)
						{
							if (insertedValue > 59)
							{
								txtMinutes.setText("59");
							}
							else if (insertedValue < 0)
							{
								txtMinutes.setText("00");
							}
						}
						else
						{
							if (insertedValue > 23)
							{
								txtHours.setText("23");
							}
							else if (insertedValue < 0)
							{
								txtHours.setText("00");
							}
						}
					}
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{
				}
			};
			
			return textWatcherHou;
		}
	}

	/**
	 * Called by PathCursorAdapter with the sport_id_source column cast to int.
	 */
	private int retrieveSportIcoFromId(int sportId)
	{
		int ico = 0;

		// Running has its own icon, every other sport shows the cycling one
		switch (sportId)
		{
			case 2:
				ico = R.drawable.ic_path_creator_running;
				break;
			default:
				ico = R.drawable.ic_path_creator_cycling;
		}

		return ico;
	}

	/**
	 * Expects the preview button filled by one of the adapters, whose tag holds the small image's
	 * file path; buttons left hidden carry no tag.
	 */
	public void onClickEnlargePreviewImage(View view)
	{
		ImageView previewImage = (ImageView) view;

		// Replace small string with big one, since this is a big image
		String filepath = previewImage.getTag().toString().replaceAll("Small", "Big");

		// Any fragment already tagged dialog is removed first, so the preview replaces it instead
		// of stacking on top.
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null)
		{
			ft.remove(prev);
		}
		
		ft.addToBackStack(null);

		// Create and show the dialog
		PreviewDialog newFragment = new PreviewDialog(filepath);
		newFragment.show(ft, "dialog");
	}
}
