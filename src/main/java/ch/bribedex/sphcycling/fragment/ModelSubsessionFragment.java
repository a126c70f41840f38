/*
 * Shows the stored subsession models that are not marked for deletion as a list sorted by name,
 * and lets the user open, create or delete one. onStart wires the list views, loads ids and a
 * cursor through the provider helper, and installs the click, long-click and contextual-action
 * handlers. A tap or the add action starts SubsessionModelActivity and finishes the host. A long
 * press starts an action mode whose delete item opens DeletingDialog with the chosen id. The
 * dialog marks the model, may erase it, and then refreshes this fragment's id list and adapter.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.AllModelsActivity;
import ch.bribedex.sphcycling.activity.SubsessionModelActivity;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Works only inside AllModelsActivity, since onStart and the handlers cast the host to that class.
 */
public class ModelSubsessionFragment extends SherlockFragment {

	private ListView listView;
	private TextView txtEmptyList;
	/**
	 * Model ids looked up by list position in both click handlers, so this list must follow the
	 * row order of the adapter's cursor.
	 */
	private List<Long> subsessionModelIds;
	FragmentManager fm;
	/**
	 * Holds this fragment so the anonymous callbacks can hand it to DeletingDialog.
	 */
	private ModelSubsessionFragment fragment;
	private Activity activityContainer;
	private ListAdapter mAdapter;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	/**
	 * Id picked by the last long press; read when the delete action is clicked.
	 */
	private long selectedId;
	/**
	 * Non-null while the contextual bar is shown; long presses are ignored until
	 * onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	private ActionMode.Callback mActionForDelete;
	
	/**
	 * getView reads these columns by index: 1 name, 2 duration, 3 type, 4 minimum, 5 maximum, so
	 * reordering them breaks the row binding.
	 */
	private static final String[] SubsessionUiBindFrom = new String[] {
		"_id",
		"name",
		"duration",
		"subsession_type",
		"subsession_value_min",
		"subsession_value_max"
	};
	/**
	 * getView reads these view ids by index: 0 name, 1 time, 2 to 4 min, divider and max text, 5
	 * limit icon, 6 type icon.
	 */
	private static final int[] SubsessionUiBindTo = new int[] {
			R.id.rSubsList_txtName,
			R.id.rSubsList_txtTime,
			R.id.rSubsList_txtValMin,
			R.id.rSubsList_txtValDiv,
			R.id.rSubsList_txtValMax,
			R.id.rSubsList_imgType,
			R.id.rSubsList_imgSubsType
		};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu and onOptionsItemSelected of this fragment are not
		// called.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_model_subsession, container, false);
	}
	
	/**
	 * Runs on every start, so views, data and listeners are rebuilt each time the fragment becomes
	 * visible. Views are found through the activity, so the inflated layout must already be
	 * attached to it.
	 */
	@Override
	public void onStart() {
		super.onStart();		
		
		//set activity
		activityContainer = getActivity(); 
		
		//initialising the utility helper 
		fragment = this;
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activityContainer);
		fm = ((AllModelsActivity) activityContainer).getSupportFragmentManager();
		
		/* Connecting the resources */
		txtEmptyList = (TextView) activityContainer.findViewById(R.id.frgModelSubsession_ListTrackEmpty);
		listView = (ListView) activityContainer.findViewById(R.id.frgModelSubsession_List);
		
		//Connect the empty view
		listView.setEmptyView(txtEmptyList);
		
		//Loading the subsession models list
		subsessionModelIds = tdTrainerProviderUtils.getAllSubsessionModelIDs(5, "name");
		loadSubsessionModelsList();
		
		mActionForDelete = new ActionMode.Callback() {
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that the menu built in onCreateActionMode needs no
				// update.
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Drops the highlighted row whenever the bar closes, whether by the delete item or
				// by the back key.
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				// Clearing this is what lets the next long press start a new action mode.
				mActionMode = null;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(activityContainer.getResources().getString(R.string.various_delete))
			.setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				FragmentManager fm = ((AllModelsActivity) activityContainer).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
			    // Removing any earlier dialog with the same tag in this transaction keeps a single
			    // delete dialog in the manager.
			    Fragment prev = fm.findFragmentByTag("dialog");
			    if (prev != null) {
			        ft.remove(prev);
			    }
			    // The back key then pops the whole dialog transaction.
			    ft.addToBackStack(null);
			    
			    DeletingDialog myDeleteDialog = new DeletingDialog();
			    myDeleteDialog.show(ft, "dialog");
			    // show only schedules the transaction, so this still sets the id and fragment
			    // before onCreateDialog reads them.
			    myDeleteDialog.passData(fragment, selectedId);
			    
			    listView.clearChoices();
			    listView.setSelection(0);
			    listView.setSelected(false);
			    
				// Finishing the mode calls onDestroyActionMode, which resets mActionMode.
				mode.finish();
				return false;
			}
		};
		
		/* Listener for single click on the list */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId) {
				Intent intent = new Intent(activityContainer, SubsessionModelActivity.class);
				intent.putExtra("SourceActivity", "AllModels");
				intent.putExtra("DestinationActivity", "Modify");
				// The position indexes subsessionModelIds; for example, tapping the third row
				// passes the id at index 2.
				intent.putExtra("SubId", (Serializable) subsessionModelIds.get(position));
				activityContainer.startActivity(intent);
		        // The host is finished, so the editor has to start it again to return.
		        activityContainer.finish();
			}
		});
		
		/* Listener for long click on the list */
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long itemId) {
				
				// Only one action mode at a time; returning false leaves this long press
				// unhandled.
				if (mActionMode != null) {
					return false;
		        }

				selectedId = subsessionModelIds.get(position);

		        // start the CAB using the ActionMode.Callback defined above
		        mActionMode = ((AllModelsActivity) activityContainer).startActionMode(mActionForDelete);
		        // Marks the pressed row so the user sees which model the delete applies to.
		        itemView.setSelected(true);
		        return true;

			}
		});
	}
	
	/**
	 * Builds a fresh adapter over the name-sorted rows whose to_be_deleted is not 1 and swaps it
	 * into the list; the delete dialog calls it again after a deletion.
	 */
	private void loadSubsessionModelsList() {
		
		/* Loading subsession models not marked for deletion */	
		final String selection = "to_be_deleted" + "!=1";
		final Cursor cursor = tdTrainerProviderUtils.getSubsessionModelCursor(selection, null, "name");
		ListAdapter oldAdapter = mAdapter;
		mAdapter = new SubsessionCursorAdapter(activityContainer, R.layout.row_subsession_list, cursor, SubsessionUiBindFrom, SubsessionUiBindTo);
		listView.setAdapter(mAdapter);
		// Setting the new adapter first and only then nulling the old adapter's cursor closes that
		// cursor after the list has stopped reading it. On the first call mAdapter is null, so
		// nothing is closed.
		if (oldAdapter instanceof SimpleCursorAdapter) {
			((SimpleCursorAdapter) oldAdapter).changeCursor(null);
		}
		listView.setFocusable(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.subsession_create, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Returns true for every item, unknown ones included, except when a help dialog is already
		// shown.
		switch (item.getItemId()) {
			case android.R.id.home:
				((AllModelsActivity) activityContainer).backActivity();
				break;
			case R.id.subsession_model_menu_help:
				FragmentTransaction ft = fm.beginTransaction();
			    Fragment prev = fm.findFragmentByTag("helper_dialog");
			    if (prev != null) {
			        // An existing help dialog means no second one is stacked; false marks the item
			        // as unhandled.
			        return false;
			    }
			    ft.addToBackStack(null);
			    
			    HelperDialog myHystoryHelperDialog = new HelperDialog();
			    myHystoryHelperDialog.show(ft, "helper_dialog");
			    myHystoryHelperDialog.passData(activityContainer, 6); //Context, Helper to show
			    break;
			case R.id.action_add_subsession:
				Intent intent = new Intent(activityContainer, SubsessionModelActivity.class);
				intent.putExtra("SourceActivity", "AllModels");
				intent.putExtra("DestinationActivity", "Create");
				// Opens the editor in Create mode without a SubId and finishes the host, as a tap
				// does.
				activityContainer.startActivity(intent);
		        activityContainer.finish();
				break;
			default:
				break;
		}
	
		return true;
	}
	
	/* CURSOR ADAPTER */
	/**
	 * Cursor adapters used to bind a Cursor to an array of views
	 */
	public class SubsessionCursorAdapter extends SimpleCursorAdapter {
	
		private int layout;
	    private Cursor c;
	    private Context context;
	    private String[] from;
	    private int[] to;
	    
		public SubsessionCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			// getView builds each row itself and never calls the superclass version, so it keeps
			// the cursor and mapping arrays; the superclass binding by from and to is not used for
			// rows.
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
	            v = inflater.inflate(layout, null);
	        }
	        
	        c.moveToPosition(pos);
	        
	        /* Saving strings to var */
	        String subsName = c.getString(c.getColumnIndexOrThrow(from[1]));
	        int subsDuration = c.getInt(c.getColumnIndexOrThrow(from[2]));
	        int subsType = c.getInt(c.getColumnIndexOrThrow(from[3]));
	        float subsValueMin = c.getFloat(c.getColumnIndexOrThrow(from[4]));
	        float subsValueMax = c.getFloat(c.getColumnIndexOrThrow(from[5]));
	        
	        //Setting per-row values
	        TextView tvName = (TextView) v.findViewById(to[0]);
	        tvName.setText(subsName);
	        
	        /* Processing Strings */
	        //Duration in seconds formatted as mm:ss (UTC)
	        Calendar calendar = Calendar.getInstance();        
	        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	        // For 125 s the time is 125000 ms past the epoch, giving minute 2 and second 5, shown
	        // as 02:05. UTC keeps the local offset out of these fields.
	        calendar.setTimeInMillis(subsDuration*1000);
	        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
	        String second = Integer.toString(calendar.get(Calendar.SECOND));
	        // Pads single digits, so 5 becomes 05.
	        if (minute.length() == 1) {
	        	minute = "0" + minute;
	        }
	        if (second.length() == 1) {
	        	second = "0" + second;
	        }
	        TextView tvTime = (TextView) v.findViewById(to[1]);
	        tvTime.setText(minute + ":" + second);
	        
	        /* Loading views */
	        //Images
	        ImageView iv = (ImageView) v.findViewById(to[5]);
	        ImageView ivType = (ImageView) v.findViewById(to[6]);
	        //Fields
	        TextView tvMin = (TextView) v.findViewById(to[2]);
	        TextView tvDiv = (TextView) v.findViewById(to[3]);
	        TextView tvMax = (TextView) v.findViewById(to[4]);
	        
	        //Heart rate limits
	        if (subsType == 1) {
	        	tvMin.setVisibility(TextView.VISIBLE);
	        	tvMin.setText(StringUtils.formatHeartrate(context, subsValueMin, false));
	        	tvMax.setVisibility(TextView.VISIBLE);
	        	tvMax.setText(StringUtils.formatHeartrate(context, subsValueMax, true));
	        	tvDiv.setVisibility(TextView.VISIBLE);
	        	iv.setVisibility(TextView.VISIBLE);
				iv.setImageResource(R.drawable.ic_heartrate_blue);
				ivType.setImageResource(R.drawable.ic_heartrate_white);
	        } 
	        //Power limits
	        else if (subsType == 2) {
	        	tvMin.setVisibility(TextView.VISIBLE);
	        	tvMin.setText(StringUtils.formatPower(context, subsValueMin, false));
	        	tvMax.setVisibility(TextView.VISIBLE);
	        	tvMax.setText(StringUtils.formatPower(context, subsValueMax, true));
	        	tvDiv.setVisibility(TextView.VISIBLE);
	        	iv.setVisibility(TextView.VISIBLE);
				iv.setImageResource(R.drawable.ic_power);
				ivType.setImageResource(R.drawable.ic_power_white);
	        }
	        //Free, no limits
	        else if (subsType == 5) {
	        	tvMin.setVisibility(TextView.INVISIBLE);
	        	tvDiv.setVisibility(TextView.INVISIBLE);
	        	tvMax.setVisibility(TextView.INVISIBLE);
	        	iv.setVisibility(TextView.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_free);
	        }
	        //Moving recovery
	        else if (subsType == 4) {
	        	tvMin.setVisibility(TextView.INVISIBLE);
	        	tvDiv.setVisibility(TextView.INVISIBLE);
	        	tvMax.setVisibility(TextView.INVISIBLE);
	        	iv.setVisibility(TextView.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_moving_recovery);
	        }
	        //Stationary recovery
	        else if (subsType == 3) {
	        	tvMin.setVisibility(TextView.INVISIBLE);
	        	tvDiv.setVisibility(TextView.INVISIBLE);
	        	tvMax.setVisibility(TextView.INVISIBLE);
	        	iv.setVisibility(TextView.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_stationary_recovery);
	        }
	        v.setBackgroundResource(R.drawable.listitem_default);
	        return v;
		}
	}

	/* DELETE DIALOG */
	public static class DeletingDialog extends DialogFragment {

		/**
		 * Saved by onSaveInstanceState so it survives recreation; reset to 0 when either button is
		 * pressed.
		 */
		private long idToDelete;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		/**
		 * Set only by passData, so it is null after the system recreates the dialog, which the OK
		 * handler checks.
		 */
		private ModelSubsessionFragment containerFragment;
		/**
		 * Chosen in onCreateDialog from the model's rid: true only when rid is 0, the same case
		 * that selects the definitive message.
		 */
		private boolean erasedForever = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
			// After recreation the id comes from the saved bundle, because passData is not called
			// again.
			if (savedInstanceState != null) {
				idToDelete = savedInstanceState.getLong("idToDelete");
			}
			tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
			SubsessionModel deletingSubsessionModel = tdTrainerProviderUtils.getSubsessionModel(idToDelete);
			if (deletingSubsessionModel.getRid() != 0L) {
				deleteDialog.setMessage(R.string.delete_dialog_message_body);
				erasedForever = false;
			}
			else {
				deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
				erasedForever = true;
			}
			deleteDialog.setTitle(R.string.delete_dialog_title);
			deleteDialog.setPositiveButton(this.getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Order here: mark the model, reload the id list, erase the row only when
					// erasedForever, then rebuild the adapter so the list and ids match again.
					tdTrainerProviderUtils.markForDeleteSubsessionModel(idToDelete);
					// A dialog recreated by the system reloads the list that the screen shows now.
					if (containerFragment == null) {
						containerFragment = (ModelSubsessionFragment) getFragmentManager().findFragmentById(R.id.aAllModels_container);
					}
					containerFragment.subsessionModelIds = tdTrainerProviderUtils.getAllSubsessionModelIDs(5, "name");

					if (erasedForever) {
						tdTrainerProviderUtils.executeDeleteSubsessionModel(idToDelete);
					}
					// The rebuilt cursor filters on to_be_deleted, so the marked model drops out
					// of the list.
					containerFragment.loadSubsessionModelsList();
					idToDelete=0;
					dialog.dismiss();
				}
			});
			deleteDialog.setNegativeButton(this.getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					idToDelete=0;
					dialog.dismiss();
				}
			});
			return deleteDialog.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("idToDelete", idToDelete);
		}
		
		/**
		 * Must be called on each new dialog, since onCreateDialog reads idToDelete and the OK
		 * handler uses containerFragment.
		 */
		public void passData(ModelSubsessionFragment containerFragment, long idToDelete) {
			this.containerFragment = containerFragment;
			this.idToDelete = idToDelete;
		}
	}
}
