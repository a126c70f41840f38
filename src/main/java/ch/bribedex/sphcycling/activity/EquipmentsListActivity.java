/*
 * Lists the user's equipment that is not marked deleted, sorted by name, and lets the user open,
 * create or delete entries. A tap opens EquipmentDetailActivity in Modify mode with the row
 * position and finishes this activity; the Add action does the same in Create mode with position
 * -1. A long press stores the row position and starts an action mode whose Delete item maps that
 * position to an equipment ID and removes it. EquipmentCursorAdapter colours each row from its
 * availability and default-choice columns.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * EquipmentsListActivity, display a list of user equipments
 *
 */
public class EquipmentsListActivity extends SherlockFragmentActivity {
	
	private Activity activity;
	private ListView listView;
	private TextView txtEmptyList;
	private SimpleCursorAdapter mAdapter;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	FragmentManager fm;
	/**
	 * Non-null while the delete action mode is open; onDestroyActionMode resets it to null so that
	 * a later long press can start the mode again.
	 */
	private ActionMode mActionMode;
	/**
	 * Row position from the last long press, read when Delete is chosen.
	 */
	private int positionToDelete;
	private ActionMode.Callback mActionForDelete;

	//used for equipment list cursor adapter
	private static final String[] EquipmentUiBindFrom = { 
		"_id",
		"name",
		"default_choice",
		"available" };
	/**
	 * Read by index in getView: 0 is the name text and 1 is the row layout whose background gets
	 * coloured.
	 */
	private static final int[] EquipmentUiBindTo = {
		R.id.rEquipmentList_txtName,
		R.id.rEquipmentList_layout };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipments_list);
		activity = this;
		//Initialization
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		fm = getSupportFragmentManager();
		txtEmptyList = (TextView) findViewById(R.id.aSettingList_ListSettingsEmpty);
		listView = (ListView) findViewById(R.id.aSettingList_list);
		listView.setEmptyView(txtEmptyList);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		//Retrieve the list
		String selection = "available!=?"; //not displaying deleted Equipments (available==-2)
		String[] selectionArgs = { Long.toString(-2L) };
		
		String orderBy = "name ASC";
		Cursor cursor = tdTrainerProviderUtils.getEquipmentCursor(selection, selectionArgs, orderBy);
		// Create a cursor adapter to bind the data to the list
		mAdapter = new EquipmentCursorAdapter(this,R.layout.row_equpiment_list,cursor,EquipmentUiBindFrom,EquipmentUiBindTo);
		listView.setAdapter(mAdapter);
		
		listView.setFocusable(true);
		listView.requestFocus();
		
		//* CODE FOR MANAGING EQUIPMENTs
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
				public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId) {
				// While the delete mode is open, a tap only closes it and does not open the detail
				// screen.
				if (mActionMode != null) {
					mActionMode.finish();
				}else {
					itemView.setSelected(true);
					Intent intent = new Intent(activity, EquipmentDetailActivity.class);
					intent.putExtra("Position", position);	//pass the position of selected equipment
					intent.putExtra("whatToDo", "Modify");	//tell that we want to Modify
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
		
		
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> ListParent,  View itemView, int position, long id) {
				if (mActionMode != null) {
					// Returning false leaves the long press unconsumed while a delete mode is
					// already open.
					return false;
		        }
				
				positionToDelete = position; // cache position for later
				// mActionForDelete is assigned further down in onCreate, and onCreate has finished
				// before any long press can reach this listener.
				mActionMode = startActionMode(mActionForDelete);
				itemView.setSelected(true);
	
				return true;
			}
		});
		
		mActionForDelete = new ActionMode.Callback() {
		    
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				//return false if nothing is done
				return false;
			}

			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clears the highlighted row and sets mActionMode to null, which lets the click
				// and long-press listeners act normally again.
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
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
		        if (item.getTitle().equals(getString(R.string.various_delete)))
		        {
		        	// Maps the list position to an ID through a second query ordered by name ASC,
		        	// like the cursor. Both must list equipment in the same order for the index to
		        	// reach the long-pressed row.
		        	List<Long> equipmentIDs = tdTrainerProviderUtils.getAllEquipmentIDs(5, "name ASC");
		        	long chosenEquipmentID = equipmentIDs.get(positionToDelete);  
		        	tdTrainerProviderUtils.removeEquipment(chosenEquipmentID);
		        }
		        // cleanup, this might be done in other places as appropriate
		        listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
		        // Finishing the mode runs onDestroyActionMode, which clears mActionMode.
		        mode.finish();
		        return false;
		    }


		};
		
		//* END CODE FOR MANAGING EQUIPMENTs
		
	}
	
	
	/**
	 * Back activity
	 */
	private void backActivity() {
		Intent intent = new Intent(activity, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity to the front and removes the activities above
		// it, rather than stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		activity.startActivity(intent);
		activity.finish();
	}
	
	
	@Override
    public void onBackPressed() {
		backActivity();  
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.changeCursor(null);	//closes the equipment cursor
		}
	}
	
	
	/**
	 * The menu on the right
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.equipment_create, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("helper_dialog");
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
		case android.R.id.home:
			backActivity();
			break;
		case R.id.equip_list_menu_help:
			// The dialog is only shown when no fragment tagged helper_dialog exists, so repeated
			// taps do not stack copies.
			if (prev == null) {
				ft.addToBackStack(null);
				HelperDialog myEquipmentHelperDialog = new HelperDialog();
				myEquipmentHelperDialog.show(ft, "helper_dialog");
				myEquipmentHelperDialog.passData(activity, 11);
			}
			break;
		case R.id.action_add_equipment:
			//create the activity for Equipment detail management
			Intent intent = new Intent(activity, EquipmentDetailActivity.class);
			intent.putExtra("Position", -1);	//no position, a new equipment is created
			intent.putExtra("whatToDo", "Create");	//tell that we want to create
			activity.startActivity(intent);
			activity.finish();
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	
	/**
	 * A custom cursor adapter for equipments
	 */
	public class EquipmentCursorAdapter extends SimpleCursorAdapter{
		private Cursor c;
		private Context context;
		private int layout;
		private String[] from;
		private int[] to;
		
		public EquipmentCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
			super(context,layout,c,from,to);
			this.c=c;
			this.context=context;
			this.layout=layout;
			this.from=from;
			this.to=to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {
			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(layout, null);
			}
			
			// Moves the cursor to the requested row before reading name, default_choice and
			// available.
			c.moveToPosition(pos);
			String pathName = c.getString(c.getColumnIndexOrThrow
						(from[1]));				//equipment name
			
			int defaultChoice =  c.getInt(c.getColumnIndexOrThrow(from[2]));
		
			int availability =  c.getInt(c.getColumnIndexOrThrow(from[3]));
		
			
			// A row without a name shows the default label plus its 1-based position; for example,
			// position 0 gets the suffix 1.
			if (pathName == null) {
				((TextView) v.findViewById(to[0])).setText(getResources().getString(R.string.settings_equipment_default) + (pos + 1));
			} else {
				((TextView) v.findViewById(to[0])).setText(pathName);
			}
			
			((RelativeLayout) v.findViewById(to[1])).setBackgroundColor(Color.TRANSPARENT);
			// The background is first reset to transparent because recycled views keep their
			// previous row's colour. After that, availability 1 or -1 gives gray and availability
			// 2 gives blue.
			if (availability==1 || availability==-1) {
				((RelativeLayout) v.findViewById(to[1])).setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
			}
			
			if (availability==2) {
				((RelativeLayout) v.findViewById(to[1])).setBackgroundColor(getResources().getColor(R.color.blueBkg));
			}
			
			// Checked last, so a default equipment shows orange whatever its availability.
			if (defaultChoice==1) {
				((RelativeLayout) v.findViewById(to[1])).setBackgroundColor(getResources().getColor(R.color.orangeBkg));
			}
			
			v.setBackgroundResource(R.drawable.listitem_default );
			return v;

		}
	}//end of custom cursor adapter

}
