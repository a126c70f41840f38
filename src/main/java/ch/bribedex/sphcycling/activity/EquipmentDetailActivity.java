package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class EquipmentDetailActivity extends SherlockFragmentActivity {

	private TDTrainerProviderUtils tdTrainerProviderUtils;

	private int 			position;
	private String			whatToDo;		// Create or Modify
	private String			clothes;
	private String			tools;
    private Button          btnSave;
    private Activity 		activity;

	private EditText 		txtName;
	private Spinner 		spnrTestIndoor;
	private Spinner 		spnrClothes;
	private Spinner 		spnrToolType;
	private EditText 		txtToolWeight;
	private TextView		lblToolWeightUnit;
	private RelativeLayout	layWheelDiameter;
	private EditText 		txtWheelDiameter;
	private TextView		lblWheelDiameterUnit;
	private TextView 		lblActive;
	private CheckBox 		cbActive;
	private TextView 		lblDefault;
	private CheckBox 		cbDefault;
	
	private ImageButton btnHelpName;
	private ImageButton btnHelpTestIndoor;
	private ImageButton btnHelpClothes;
	private ImageButton btnHelpToolType;
	private ImageButton btnHelpToolWeight;
	private ImageButton btnHelpWheelDiameter;
	private ImageButton btnHelpActivation;
	private ImageButton btnHelpDefault;
	
	private int 			measureUnits;
	private float			prefWheelDiameter;
	private float			prefToolWeight;

	private ArrayAdapter<CharSequence> adapterClothes;
	private ArrayAdapter<CharSequence> adapterToolType;
	private ArrayAdapter<CharSequence> adapterTestIndoor;
	private Equipment				equipment;	
	private long chosenEquipmentID;				// id of the chosen equipment from EquipmentsListActivity
	private CharSequence[] testNames;
	private long[] testIds;
	private long chosenTestIndoorId;				// Id of the chosen indoor test from EquipmentDetailActivity details
	/**
	 * The same -1 marks "no indoor test" in Equipment, and it is always stored at index 0 of
	 * testIds.
	 */
	private final long NO_INDOOR_TEST_CHOSEN = -1;	// If no test indoor is associated, its id is -1, corresponding the "Various (still undefined)" option
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_detail);
		
		activity = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);		
		// When the preference is missing, 0 is used, so units default to kilograms and
		// millimeters.
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		
		// Retrieve the layouts
		txtName = (EditText) findViewById(R.id.aEquipment_etxtEquipName);
		spnrTestIndoor = (Spinner)  findViewById(R.id.aEquipment_spnrTestIndoor);
		spnrToolType = (Spinner) findViewById(R.id.aEquipment_spnrToolType);
		spnrClothes	= (Spinner) findViewById(R.id.aEquipment_spnrClothes);
		txtToolWeight = (EditText) findViewById(R.id.aEquipment_txtToolWeight);
		lblToolWeightUnit = (TextView) findViewById(R.id.aEquipment_lblToolWeightUnit);
		layWheelDiameter = (RelativeLayout) findViewById(R.id.aEquipment_layWheelDiameter);
		txtWheelDiameter = (EditText) findViewById(R.id.aEquipment_txtWheelDiameter);
		lblWheelDiameterUnit = (TextView) findViewById (R.id.aEquipment_lblWheelDiameterUnit);
		lblActive = (TextView) findViewById (R.id.aEquipment_lblActivation);
		cbActive = (CheckBox) findViewById (R.id.aEquipment_cbActivation); 
		lblDefault = (TextView) findViewById (R.id.aEquipment_lblDefault);
		cbDefault = (CheckBox) findViewById (R.id.aEquipment_cbDefault);
		
		btnSave = (Button) findViewById(R.id.aEquipment_btnSave);
		
		btnHelpName = (ImageButton) findViewById (R.id.aEquipment_btnHelpName);
		btnHelpTestIndoor = (ImageButton) findViewById (R.id.aEquipment_btnHelpTestIndoor);
		btnHelpClothes  = (ImageButton) findViewById (R.id.aEquipment_btnHelpClothes);
		btnHelpToolType  = (ImageButton) findViewById (R.id.aEquipment_btnHelpToolType);
		btnHelpToolWeight  = (ImageButton) findViewById (R.id.aEquipment_btnHelpToolWeight);
		btnHelpWheelDiameter  = (ImageButton) findViewById (R.id.aEquipment_btnHelpWheelDiameter);
		btnHelpActivation  = (ImageButton) findViewById (R.id.aEquipment_btnHelpActivation);
		btnHelpDefault  = (ImageButton) findViewById (R.id.aEquipment_btnHelpDefault);

		// Get the position and the whatToDo string passed by the caller
		Bundle extras = getIntent().getExtras(); 
        if (extras != null && !extras.isEmpty()) {
        	this.position = extras.getInt("Position");
			this.whatToDo = extras.getString("whatToDo");
		}
        
        // Help dialogs
        EquipmentDetailActivityOnClickListener helpOnClickListener = new EquipmentDetailActivityOnClickListener(activity, getSupportFragmentManager());
        btnHelpName.setOnClickListener(helpOnClickListener);
        btnHelpTestIndoor.setOnClickListener(helpOnClickListener);
        btnHelpClothes.setOnClickListener(helpOnClickListener);
        btnHelpToolType.setOnClickListener(helpOnClickListener);
        btnHelpToolWeight.setOnClickListener(helpOnClickListener);
        btnHelpWheelDiameter.setOnClickListener(helpOnClickListener);
        btnHelpActivation.setOnClickListener(helpOnClickListener);
        btnHelpDefault.setOnClickListener(helpOnClickListener);

        // Position from the caller is an index into this list, so its filter and its "name ASC"
        // order must match the list the user picked from, or a different equipment is loaded.
        List<Long> equipmentIDs = tdTrainerProviderUtils.getAllEquipmentIDs(5, "name ASC");
		
		/*
		 *  The weight of the tool and the wheel diameter measure units:
		 *   in kilograms and millimeters (measureUnits == 0) or in pounds and inches (otherwise).
		 *  	The value of measureUnits is retrieved from the SharedPreferences, 0 being the default
		 */
		if (measureUnits == 0) {
			lblToolWeightUnit.setText(R.string.unit_kilogram);
			lblWheelDiameterUnit.setText(R.string.unit_millimeter);
		} else {
			lblToolWeightUnit.setText(R.string.unit_pound);
			lblWheelDiameterUnit.setText(R.string.unit_inch);			
		}

		// The array and link adapter for indoor tests
		List<Test> indoorTests = tdTrainerProviderUtils.getAllTestsByType(0, true);
		// There is one more slot than there are tests, because index 0 is the "Various (still
		// undefined)" entry. testNames and testIds are parallel, so a spinner position can be used
		// directly as an index into testIds.
		int arrayLength = indoorTests.size()+1;
		testNames = new String[arrayLength];
		testIds = new long[arrayLength];

		testNames[0] = getString (R.string.various_still_undefined);
		testIds[0] = NO_INDOOR_TEST_CHOSEN;

		int i = 1;
		for (Test t: indoorTests) {
			String testName = retrieveCompleteTestName(t);
			testNames[i] = testName;
			testIds[i] = t.getId();
			i++;
		}
		
		adapterTestIndoor = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, testNames);
		adapterTestIndoor.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		spnrTestIndoor.setAdapter(adapterTestIndoor);
		
		// The array and link adapter for the clothing types
		adapterClothes = ArrayAdapter.createFromResource (activity, R.array.clothes_type, 
				android.R.layout.simple_spinner_item);
		adapterClothes.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		spnrClothes.setAdapter(adapterClothes);
		
		// The array and link adapter for the tool type
		adapterToolType = ArrayAdapter.createFromResource (activity, R.array.equipment_tools_type, 
				android.R.layout.simple_spinner_item);
		adapterToolType.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		spnrToolType.setAdapter(adapterToolType);
		
		// Original "active" and "default" states of the equipment
		boolean activeYes = false;
		boolean defaultYes = false;
		// All fields start disabled and are enabled below, depending on creation or modification
		txtName.setEnabled(false);
		spnrTestIndoor.setEnabled(false);
		spnrClothes.setEnabled(false);
		spnrToolType.setEnabled(false);
        txtToolWeight.setEnabled(false);
        txtWheelDiameter.setEnabled(false);
        cbActive.setEnabled(false);	        
        cbDefault.setEnabled(false);
		
		// "Modify" edits the equipment at the given position. Any other value creates a new one.
		if (whatToDo.equals("Modify")) {
			btnHelpClothes.setVisibility(View.GONE);
			btnHelpToolType.setVisibility(View.GONE);
			btnHelpToolWeight.setVisibility(View.GONE);
			btnHelpWheelDiameter.setVisibility(View.GONE);

    		// Retrieve the selected equipment
            chosenEquipmentID = equipmentIDs.get(position);
    		equipment = tdTrainerProviderUtils.getEquipment(chosenEquipmentID);
    		
    		// The available code decides which fields can be edited: -1 archived, 1 to be defined,
    		// 2 active. Any other value leaves every field disabled.
    		switch (equipment.getAvailable()) {
    			case -1:	//	Archived
    				txtName.setEnabled(true);
    				cbActive.setEnabled(true);
    				break;
    			
    			case 1:		//	To be defined
        			txtName.setEnabled(true);
	        		if (equipment.getTestOutdoorId() == -1 || equipment.getTestIndoorId() == -1)
	        			// If this equipment has not been associated to both an outdoor and an indoor test, it can be associated to an indoor test
	        			spnrTestIndoor.setEnabled(true);

    				break;
    				 
    			case 2:		// Active
        			txtName.setEnabled(true);
    				cbActive.setEnabled(true);
    				cbDefault.setEnabled(true);
    				break;
    		}

    		// Load the current availability values
    		switch (equipment.getAvailable()) {
    			case -1:
    				cbActive.setChecked(false);
    				cbDefault.setChecked(false);    	        	
    				break;
    			case 1:
    				cbActive.setChecked(false);
    				cbDefault.setChecked(false);    	        	
    				break;
    			case 2:
    				activeYes = true;
    				cbActive.setChecked(true);    	        	
    				if (equipment.getDefaultChoice() == 1) {
    					defaultYes = true;
    					cbDefault.setChecked(true);    	        	
    				} else {
    					defaultYes = false;
    					cbDefault.setChecked(false);    	        	
    				}
    				break;
    			default:
    				cbActive.setChecked(false);
    				cbDefault.setChecked(false);
    				break;
    		}
    		
        	// Set the current name
        	final String originalName = equipment.getName();
    		// A missing name is shown as an empty field, which then fails the non-empty check on
    		// save.
    		if (originalName != null && !originalName.isEmpty())
    			txtName.setText(originalName);
    		else
    			txtName.setText("");
    		
        	// Set the current indoor test id and what is shown in the spinner
    		final long originalTestIndoor = equipment.getTestIndoorId();
    		// Keep the current indoor test unless a different one is selected
    		chosenTestIndoorId = originalTestIndoor;
        	// With no test, the selection stays at 0, the "Various" entry.
        	if (originalTestIndoor == -1) {
        		spnrTestIndoor.setPrompt(adapterTestIndoor.getItem(0));	        		
        	} else {
        		// This list must use the same type and ordering as the one that filled the
        		// spinner, because its index is turned into a spinner position. If the test is not
        		// found, indexOf gives -1 and the +1 turns it into 0, the "Various (still
        		// undefined)" entry. For example, a test at index 2 is shown at spinner position
        		// 3.
        		List<Long> testIDs = tdTrainerProviderUtils.getAllTestIDsByType(0, "start_timestamp", true);
        		int testPosition = testIDs.indexOf(originalTestIndoor);
        		testPosition = testPosition + 1;
        		spnrTestIndoor.setSelection (testPosition);
        	}
        	
        	// Set the current clothing type and what is shown in the spinner
        	if (equipment.getClothingId() == -1) {
        		spnrClothes.setPrompt(adapterClothes.getItem(0));   	
        	} else {
				// The stored clothing id is the spinner position, since creation saves
				// getSelectedItemPosition(). Reordering the clothes_type array changes what
				// existing ids mean.
				spnrClothes.setSelection(equipment.getClothingId());
        	}
        	
        	// Set the current tool category and what is shown in the spinner
        	if (equipment.getToolCategoryId() == -1) {
        		spnrToolType.setPrompt(adapterToolType.getItem(0));
        	}
        	else {
        		// As with clothing, the tool category id is a position in the equipment_tools_type
        		// array.
        		spnrToolType.setSelection(equipment.getToolCategoryId());
        	}
        	
        	//	Set the current tool weight and what is shown in the EditText
        	prefToolWeight = equipment.getToolWeight();
			if (measureUnits == 0) {
				// if kilograms-millimeters, show the value as stored
				if (prefToolWeight == 0)
					txtToolWeight.setText("");
				else
					txtToolWeight.setText(Float.toString(prefToolWeight));
			} else {	
				// if pounds-inches, convert to pounds
				if (prefToolWeight == 0)
					txtToolWeight.setText("");
				else {
					// Kilograms are converted to pounds with one decimal. For example, 10 kg gives
					// 22.046, shown as 22.0.
					float weightToolConverted = prefToolWeight * 2.20462250f;
					weightToolConverted = NumericUtils.round(weightToolConverted,1);
					txtToolWeight.setText(Float.toString(weightToolConverted));
				}
			}
    			
        	//	Set the current wheel diameter and what is shown in the EditText	
        	prefWheelDiameter = NumericUtils.round(NumericUtils.getDiameterFromCircumference(equipment.getWheelCirc()), 2);
			if (measureUnits == 0) {
				if (prefWheelDiameter == 0)
					txtWheelDiameter.setText("");
				else
					// Rounded to the millimeter
					txtWheelDiameter.setText(Integer.toString(Math.round(prefWheelDiameter)));
			} else {
				// If pounds-inches, convert to inches
				if (prefWheelDiameter == 0)
					txtWheelDiameter.setText("");
				else {
					// Millimeters are converted to inches with 2 decimals. For example, 622 mm
					// gives 24.488, shown as 24.49.
					float wheelDiameterConverted = NumericUtils.round(prefWheelDiameter * 0.03937008f, 2);
					txtWheelDiameter.setText(Float.toString(wheelDiameterConverted));
				}
			}
			
			// Set the listener to changes for the indoor test
			if (spnrTestIndoor.isEnabled())
				spnrTestIndoor.setOnItemSelectedListener(new OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedField,
							int position, long id) {
						chosenTestIndoorId = testIds[position];
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					} 
					
				});
			
			// These are captured as finals so the save handler compares against the values loaded
			// here, not the current checkbox states.
			final boolean wasOriginallyActive = activeYes;
			final boolean wasOriginallyDefault = defaultYes;

	        btnSave.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		boolean areNewDataOk = true;
	        		boolean isNameChanged = false;
	        		boolean isTestIndoorChanged = false;
	        		boolean isActiveChanged = false;
	        		boolean isDefaultChanged = false;
	        		
	        		/* 
	        		 * The new equipment data are retrieved and checked: 
	        		 * 		1 - the name is not empty
	        		 * 		2 - it make sense 
	        		 */
        			txtName.setBackgroundColor(getResources().getColor(R.color.white1));
        			spnrTestIndoor.setBackgroundColor(getResources().getColor(R.color.white1));
        			cbActive.setBackgroundColor(getResources().getColor(R.color.transparent));
        			cbDefault.setBackgroundColor(getResources().getColor(R.color.transparent));
        			String name = "";
        			
        			// Name cannot be empty
	        		if (txtName.getText().toString().isEmpty()) {
	        			txtName.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        			areNewDataOk = false;
	        		} else {
	        			name = txtName.getText().toString();
	        		}

	        		// The limit is checked only when the equipment becomes active now. Because
	        		// this one is added, at most 4 may already be counted.
	        		if (cbActive.isChecked() && !wasOriginallyActive) {
	        			/*
	        			 * Checks that the limit of 5 active equipments will not be exceeded 
	        			 */
	        			List<Equipment> equipList = tdTrainerProviderUtils.getAllEquipmentsByType(1);
	        			if (equipList.size() + 1 > 5) {
	        				cbActive.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        				areNewDataOk = false;
	        			}
	        		}
	        		
	        		// Only an active equipment can be the default.
	        		if (cbDefault.isChecked() && !cbActive.isChecked()) {
	        			cbDefault.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        			areNewDataOk = false;
	        		}

	    			// Check if something has changed
	    			if (!name.equals(originalName))
	    				isNameChanged = true;
	    			// chosenTestIndoorId starts equal to the original, so only a real spinner
	    			// change counts.
	    			if (chosenTestIndoorId != originalTestIndoor)
	    				isTestIndoorChanged = true;
	    			if (cbActive.isChecked() != wasOriginallyActive)
	    				isActiveChanged = true;
	    			if (cbDefault.isChecked() != wasOriginallyDefault)
	    				isDefaultChanged = true;
	    			
	    			boolean isSomethingChanged = false;
	    			if (isNameChanged || isTestIndoorChanged || isActiveChanged || isDefaultChanged)
	    				isSomethingChanged = true;
	    			
	        		// Nothing is saved unless the data are valid and at least one field changed.
	        		// Otherwise the screen stays open.
	        		if (areNewDataOk && isSomethingChanged) {
	        			equipment.setName(name);
            			equipment.setTestIndoorId(chosenTestIndoorId);
	        			// Checking the box sets 2 (active) and unchecking sets -1 (archived).
	        			// State 1 cannot be reached here.
	        			if (isActiveChanged)
		        			equipment.setAvailable(cbActive.isChecked() ? 2 : -1);
	        			// A default choice can be removed or assigned or reassigned	
	        			if (isDefaultChanged) {
	        				// An unchecked box that was default just loses the flag. Otherwise the
	        				// box was newly checked, and the previous default is cleared first so
	        				// that only one equipment stays default.
	        				if (wasOriginallyDefault) {
	    		        		equipment.setDefaultChoice(0);  	
	        				} else {
	        					// Previous default choice, if any, must be radiated of this quality
		        				Equipment prevDefaultEquipment = tdTrainerProviderUtils.getEquipmentDefaultChoice();
		        				if (prevDefaultEquipment != null) {		
		        					prevDefaultEquipment.setDefaultChoice(0);
		        					// The cleared record gets the same -1 sync time as the edited
		        					// one, because it has changed too.
		        					prevDefaultEquipment.setSyncTime(-1);
		        					tdTrainerProviderUtils.updateEquipment(prevDefaultEquipment);
								Toast.makeText(activity, "TTT- Equipaggiamento modificato", Toast.LENGTH_SHORT).show();	
	        					}
		        				// Now, it is possible to set the chosen equipment as default
			        			equipment.setDefaultChoice(1);	        					
	        				}
	        			}
	        			// In any case, set the timeSync to a non-positive value	
	        			equipment.setSyncTime(-1);	
			        	tdTrainerProviderUtils.updateEquipment(equipment);
						Toast.makeText(activity, R.string.toast_equipment_modified, Toast.LENGTH_SHORT).show();	
						// Switch to the EquipmentsListActivity
				        Intent intent = new Intent(activity,EquipmentsListActivity.class);
				        // The list is started again rather than returned to, so it reloads the
				        // equipment.
				        startActivity(intent);
				        finish(); 								
	        		}
	        	}
	        });
			
			
		} else {
			btnHelpActivation.setVisibility(View.GONE);
			btnHelpDefault.setVisibility(View.GONE);
			txtName.setEnabled(true);
	        spnrTestIndoor.setEnabled(true);
	        spnrClothes.setEnabled(true);
	        spnrToolType.setEnabled(true);
	        txtToolWeight.setEnabled(true);
	        txtWheelDiameter.setEnabled(true);
			
			lblActive.setVisibility(View.GONE);
			cbActive.setVisibility(View.GONE);
			lblDefault.setVisibility(View.GONE);
			cbDefault.setVisibility(View.GONE);
			
			// Set the listeners to changes for clothes and tool type selections and get the values
	        spnrClothes.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedField,
						int position, long id) {
					// The label text is kept so the save handler can compare it with the prompt
					// entry.
					clothes = parent.getSelectedItem().toString();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}            
	        });
	        
	        spnrToolType.setOnItemSelectedListener(new OnItemSelectedListener() {
		
						@Override
						public void onItemSelected(AdapterView<?> parent, View selectedField,
								int position, long id) {
					        tools = parent.getSelectedItem().toString();
						}
		
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
		        
		    });
	        
			// Set the listeners to changes for indoor test selection and get the values
			spnrTestIndoor.setOnItemSelectedListener(new OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedField,
						int position, long id) {
					chosenTestIndoorId = testIds[position];
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}            
		    });
			
	    	btnSave.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		boolean areNewDataOk = true;
	        		
	        		/* 
	        		 * The new equipment data are retrieved and checked: 
	        		 * 		1 - the name is not empty
	        		 * 		2 - it make sense 
	        		 */
	        		txtName.setBackgroundColor(getResources().getColor(R.color.white1));
	        		spnrTestIndoor.setBackgroundColor(getResources().getColor(R.color.white1));
	        		spnrClothes.setBackgroundColor(getResources().getColor(R.color.white1));
	        		spnrToolType.setBackgroundColor(getResources().getColor(R.color.white1));
	        		txtToolWeight.setBackgroundColor(getResources().getColor(R.color.white1));
	        		txtWheelDiameter.setBackgroundColor(getResources().getColor(R.color.white1));
	        		
	        		// Name cannot be empty
	        		String name = "";
	        		float toolWeight = 0;
	        		float wheelCircumference = 0;
	        		
	        		if (txtName.getText().toString().isEmpty()) {
	        			txtName.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        			areNewDataOk = false;
	        			
	        		} else {
	        			name = txtName.getText().toString();
	        		}
	        		
        			// If the prompt for the clothing type is selected, the spinner is marked in red
	        		if (clothes.equals(adapterClothes.getItem(0))) {
	        			spnrClothes.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        			areNewDataOk = false;
	        		} 

        			// If the prompt for the tool type is selected, the spinner is marked in red
	        		if (tools.equals(adapterToolType.getItem(0))) {
	        			spnrToolType.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        			areNewDataOk = false;
	        		} 

        			// If the tool weight is missing or above the limit, the field is marked in red
	        		if (txtToolWeight.getText().toString().isEmpty()) {
	        			txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        			areNewDataOk = false;
	        		} else {
	        			try {
	        				toolWeight = Float.parseFloat(txtToolWeight.getText().toString());
	        			} catch (NumberFormatException e) {
	        				// Text such as "." is no number: marked in red and not saved
	        				txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        				areNewDataOk = false;
	        			}
	        			if (measureUnits == 0) {
	        				if (toolWeight > 20){
		        				txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
		        				areNewDataOk = false;
	        				}
	        			} else {
	        				// This is the same 20 kg limit in pounds: 20 × 2.2046225 = 44.09245.
	        				if (toolWeight > 44.092453f) {
		        				txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
		        				areNewDataOk = false;
	        				}
	        				// Stored in kilograms
	        				toolWeight = toolWeight / 2.20462250f;
	        			}
	        		}

	        		// If the wheel diameter is lower than 400 mm or higher than 800 mm, the field is marked in red
        			float wheelDiameter = 0;

        			if (txtWheelDiameter.getText().toString().isEmpty()) {
	        			txtWheelDiameter.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        			areNewDataOk = false;
	        		} else {
        				wheelDiameter = Float.parseFloat(txtWheelDiameter.getText().toString());
	        			if (measureUnits == 1){
	        				// The range check below is in millimeters. For example, 26 in × 25.4 =
	        				// 660.4 mm. The 400–800 mm range is about 15.7–31.5 in.
	        				wheelDiameter = (float) (wheelDiameter * 25.4);
	        			}
        				if (wheelDiameter > 800 || wheelDiameter < 400){
	        				txtWheelDiameter.setBackgroundColor(getResources().getColor(R.color.redBorder));
	        				areNewDataOk = false;
	        			} else {
	        				// The circumference is stored, not the diameter. Modify turns it back
	        				// into a diameter for display.
	        				wheelCircumference = NumericUtils.getCircumferenceFromDiameter(wheelDiameter);
	        			}
	        		}
	        		
	        		if (areNewDataOk) {
	        			Equipment newEquipment = new Equipment();
	        			newEquipment.setTestIndoorId(chosenTestIndoorId);
	        			newEquipment.setDataIns(SystemUtils.getCurrentTimeSecs());
	        			newEquipment.setName(name);
	        			// Spinner positions are stored as ids. Modify uses them as positions
	        			// again.
	        			newEquipment.setClothingId(spnrClothes.getSelectedItemPosition());
	        			newEquipment.setToolCategoryId(spnrToolType.getSelectedItemPosition());
	        			newEquipment.setToolWeight(toolWeight);
	        			newEquipment.setWheelCirc(wheelCircumference);
	        			// A new equipment starts as "to be defined" (1) and not default.
	        			// Activation and default are only set through Modify.
	        			newEquipment.setAvailable(1);
	        			newEquipment.setDefaultChoice(0);   // Is not yet a default choice
	        			// In any case, set the timeSync to a non-positive value	
	        			newEquipment.setSyncTime(-1);
	        			
	        			// Push the equipment to the DB and retrieve its auto-incremented ID
	        			Uri uri = tdTrainerProviderUtils.insertEquipment(newEquipment);
	    	    		// The inserted row's id is the last segment of the returned URI.
	    	    		long newEquipmentId = Long.parseLong(uri.getLastPathSegment());
	        			newEquipment.setId(newEquipmentId);
						Toast.makeText(activity, R.string.toast_equipment_created, Toast.LENGTH_SHORT).show();	
						// Switch to the EquipmentsListActivity
				        Intent intent = new Intent(activity,EquipmentsListActivity.class);
				        startActivity(intent);
				        finish();
	        		}
	        	}
	        });


		}
		
	}

	// Intent for starting the EquipmentsListActivity
	private void backActivity() {
    	Intent intent = new Intent (activity, EquipmentsListActivity.class);
    	startActivity (intent);			
    	finish();
	}
	
	// Handling of the BACK key	
	@Override
	public void onBackPressed() {
		backActivity();
	}

	
	// Handling for the UP button (<- besides the title)
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}
	
	/**
	 * The menu is empty, so any item here is the Up button.
	 */
	@Override
	// Handling of the menu actions chosen by user
	public boolean onOptionsItemSelected(MenuItem item) {		
		backActivity();	
		return false;
	}
	
	// Handling of what to set in the spinner for indoor tests, as it is a composite of two elements
	private String retrieveCompleteTestName (Test test) {
		String modeName;

		// Test mode 2 is labelled "Mader". Every other mode is labelled "Conconi".
		if (test.getTestMode() == 2) 
			modeName = "Mader";
		else 
			modeName = "Conconi";
		
		// The create timestamp is in seconds, and formatDateDMY is given milliseconds.
		String testDateStr = StringUtils.formatDateDMY(test.getCreateTimestamp() * 1000L);		
		String testName = modeName + " (" + testDateStr + ")";
		
		return testName;
	}
	
	
	/**
	 * One listener serves every help button and picks the help text by view id.
	 */
	class EquipmentDetailActivityOnClickListener implements OnClickListener {

		Activity activity = null;
		
		FragmentManager fm;
		
        final int SHOW_HELP_NAME = 0;
        final int SHOW_HELP_TESTINDOOR = 1;
        final int SHOW_HELP_CLOTHES = 2;
        final int SHOW_HELP_TOOLTYPE = 3;
        final int SHOW_HELP_TOOLWEIGHT = 4;
        final int SHOW_HELP_WHEELDIAMETER = 5;
        final int SHOW_HELP_ACTIVATION = 6;
        final int SHOW_HELP_DEFAULT = 7;
        
		// Constructor
		EquipmentDetailActivityOnClickListener (Activity activity, FragmentManager fm) {
			this.activity = activity;
			this.fm = fm;
		}
		
		@Override
		public void onClick (View v) {
			if (v.getId() == R.id.aEquipment_btnHelpName) {
				showHelpDialog (SHOW_HELP_NAME);
			} else if (v.getId() == R.id.aEquipment_btnHelpTestIndoor) {
				showHelpDialog (SHOW_HELP_TESTINDOOR);
			} else if (v.getId() == R.id.aEquipment_btnHelpClothes) {
				showHelpDialog (SHOW_HELP_CLOTHES);
			} else if (v.getId() == R.id.aEquipment_btnHelpToolType) {
				showHelpDialog (SHOW_HELP_TOOLTYPE);
			} else if (v.getId() == R.id.aEquipment_btnHelpToolWeight) {
				showHelpDialog (SHOW_HELP_TOOLWEIGHT);
			} else if (v.getId() == R.id.aEquipment_btnHelpWheelDiameter) {
				showHelpDialog (SHOW_HELP_WHEELDIAMETER);
			} else if (v.getId() == R.id.aEquipment_btnHelpActivation) {
				showHelpDialog (SHOW_HELP_ACTIVATION);
			} else if (v.getId() == R.id.aEquipment_btnHelpDefault) {
				showHelpDialog (SHOW_HELP_DEFAULT);
			}
		}
		
		/**
		 * The tag check keeps a second helper dialog from opening while one is already showing.
		 */
		private void showHelpDialog (int choice) {
			// The dialog is shown only if no helper dialog is already showing
		    Fragment prev = fm.findFragmentByTag("helper_dialog");
		    if (prev == null) {		    
			    FragmentTransaction ft = fm.beginTransaction();
			    ft.addToBackStack(null);
			    
			    // Create and show the dialog.
			    HelperDialog myHelperDialog = new HelperDialog();

			    // Send constants to helper dialog, depending on which help button has been pressed
			    switch (choice) {
			    	case SHOW_HELP_NAME:
			    		myHelperDialog.passData (activity, 26);
			    		break;
			    	case  SHOW_HELP_TESTINDOOR:
			    		myHelperDialog.passData (activity, 27);
			    		break;
			    	case  SHOW_HELP_CLOTHES:
			    		myHelperDialog.passData (activity, 28);
			    		break;
			    	case  SHOW_HELP_TOOLTYPE:
			    		myHelperDialog.passData (activity, 29);
			    		break;
			    	case  SHOW_HELP_TOOLWEIGHT:
			    		myHelperDialog.passData (activity, 30);
			    		break;
			    	case  SHOW_HELP_WHEELDIAMETER:
			    		myHelperDialog.passData (activity, 31);
			    		break;
			    	case  SHOW_HELP_ACTIVATION:
			    		myHelperDialog.passData (activity, 32);
			    		break;
			    	case  SHOW_HELP_DEFAULT:
			    		myHelperDialog.passData (activity, 33);
			    		break;
			    }    
			    myHelperDialog.show(ft, "helper_dialog");
		    }			
		}
	
	}
	
	
}
