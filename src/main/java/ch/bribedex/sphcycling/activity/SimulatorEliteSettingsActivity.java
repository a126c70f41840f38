/*
 * Shows and edits the settings of a simulated Elite trainer: the trainer model, the wheel size and
 * the device number. onCreate reads each value from PrefUtils and fills three labels. Each of the
 * three nested dialogs writes a new value back to preferences and updates the matching label by
 * casting getActivity() to this class. Wheel size is stored as a circumference but entered and
 * shown as a diameter. Leaving the screen always goes through backActivity, which reopens the
 * caller chosen by the "From" extra and passes the session ID back.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;

public class SimulatorEliteSettingsActivity extends SherlockFragmentActivity {

	private static final String TAG = "SPH." + SimulatorEliteSettingsActivity.class.getSimpleName();
	
	/**
	 * Released and cleared in onDestroy when it is set.
	 */
	AntPlusBikeCadencePcc bcPcc = null;
	
	private Activity activity;
	private FragmentManager fm;
	/**
	 * Passed back unchanged as the "ID" extra when returning to the calling activity.
	 */
	private long sessionId;
	/**
	 * Selects the return target in backActivity. Only "EliteSimulator" leads to
	 * MainSimulatorEliteActivity; any other value leads to MainEliteTestActivity.
	 */
	private String from;
	
	// GUI Objects
	private TextView lblTrainerModel;
	private TextView lblWheelSize;
	private TextView lblDeviceNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elite_simulator_settings);
		
		activity = this;
		fm = getSupportFragmentManager();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Recupero il session id e la provenienza
		Bundle bundle = getIntent().getExtras();
		sessionId = bundle.getLong("ID");
		from = bundle.getString("From");
		
		lblTrainerModel = (TextView)findViewById(R.id.aSettingsElite_lblChosenTrainerModel);
		lblWheelSize = (TextView)findViewById(R.id.aSettingsElite_lblWheelSizeInserted);
		lblDeviceNumber = (TextView)findViewById(R.id.aSettingsElite_lblDeviceNumberInserted);
		
		// The model is an index into R.array.elite_trainers. Index 0 is shown as "not available",
		// and index 1 also reveals the wheel-size row.
		int posTrainerModel = PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0);
		
		// A negative stored index is reset to 0 and saved. This keeps the array lookup below in
		// range from the bottom.
		if (posTrainerModel < 0) {
			posTrainerModel = 0;
			PrefUtils.setInt(activity, R.string.simulating_elite_trainer_model_key, posTrainerModel);
		}
		
		// Recupero il modello di trainer scelto
		lblTrainerModel.setText(posTrainerModel == 0 ? 
    			getString(R.string.various_not_available_long) : 
    			getResources().getStringArray(R.array.elite_trainers)[posTrainerModel]);
		
		// Se il modello di trainer e' il RealTurbo/Muin, visualizzo il campo per la selezione 
		// della circonferenza della ruota
		if (PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0)==1) {
			((RelativeLayout)findViewById(R.id.aSettingsElite_layWheelSize)).setVisibility(View.VISIBLE);
		}
		
		// Recupero il diametro della ruota
		float circumference = 
				PrefUtils.getFloat(activity, R.string.trainer_custom_wheel_size_key, 0);
		// Se ho una dimensione della ruota la formatto e la visualizzo
		if (circumference != 0) {
			// The stored value is a circumference computed as diameter × 8.89 × π, and 8.89 × π ≈
			// 27.9288. Dividing by that factor recovers the diameter; for example, 17371.7 /
			// 27.9288 rounds back to 622.
			int diameter = (int)Math.round(circumference/27.9287597689935);
			lblWheelSize.setText(
					StringUtils.formatWheelSize(activity, 
							diameter,
							PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0)));
		} 
		// Se non ho una circonferenza della ruota imposto "Non Disponibile" come placeholder
		else {
			// A circumference of 0 is the default when nothing has been saved, so it shows the
			// placeholder.
			lblWheelSize.setText(R.string.various_not_available_long);
		}
		
		// Recupero il numero di device
		int devNumber = PrefUtils.getInt(activity, R.string.simulating_elite_device_number_key, 1);
		lblDeviceNumber.setText(String.valueOf(devNumber));
		
	}

	/**
	 * Disabilito la comunicazione tra il device ed il sensore
	 */
	@Override
	protected void onDestroy() {
		// The null check makes release happen at most once, and clearing the field stops a second
		// release.
		if (bcPcc != null) {
			bcPcc.releaseAccess();
			bcPcc = null;
		}
		super.onDestroy();
	}

	// Premuto il tasto back del dispositivo
	@Override
	public void onBackPressed() {
		backActivity();
	}
	
	/**
	 * Starts the calling activity again and finishes this one, so this screen is not left on the
	 * back stack.
	 */
	private void backActivity() {
		Intent intent;
		if (from.equals("EliteSimulator")) {
			intent = new Intent(activity, MainSimulatorEliteActivity.class);
		} else {
			intent = new Intent(activity, MainEliteTestActivity.class);
		}
		intent.putExtra("ID", sessionId);
		activity.startActivity(intent);
		activity.finish();
	}
	
	public void onClick_aSettingsElite_btnClose(View v) {
		backActivity();
	}
	
	//
	// OPTIONS MENU
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates an empty menu, so the action bar shows only the home/up button.
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

		// The up button follows the same return path as the device back key and the close button.
		case android.R.id.home:
			backActivity();
			break;
			
		}

		// Returns true for every item, including ones this switch does not handle.
		return true;
	}
	
	//
	// DIALOGS
	//
	
	public void onClick_layTrainerModelField(View v) {
		Log.d(TAG, "Modifico il modello di trainer...");
	    // All three dialogs share the tag "dialog". Removing any fragment already shown under it
	    // keeps at most one open, and adding to the back stack lets Back close the dialog first.
	    FragmentTransaction ft = fm.beginTransaction();
	    Fragment prev = fm.findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    new TrainerModelChoiceDialog().show(ft, "dialog");
	}
	
	public void onClick_layDeviceNumber(View v) {
		Log.d(TAG, "Modifico il device number del trainer...");
	    FragmentTransaction ft = fm.beginTransaction();
	    Fragment prev = fm.findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    new DeviceNumberDialog().show(ft, "dialog");
	}
	
	public void onClick_layWheelSize(View v) {
		Log.d(TAG, "Modifico il diametro ruota del trainer (solo per Elite Real TurboMuin)...");
	    FragmentTransaction ft = fm.beginTransaction();
	    Fragment prev = fm.findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    new WheelSizeDialog().show(ft, "dialog");
	}
	
	//
	// TRAINER MODEL DIALOG
	//
	
	public static class TrainerModelChoiceDialog extends DialogFragment {

		/**
		 * Shows the entries of R.array.elite_trainers, and each row's position is the value saved
		 * as the model index.
		 */
		private ListView list;
		/**
		 * Set in onCreateDialog so that the click listener can dismiss this fragment.
		 */
		private TrainerModelChoiceDialog dialog;
		
		@SuppressLint("InflateParams")
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);
			
			dialog = this;
			list = (ListView)layout.findViewById(R.id.dialogBluetooth_list);
			
			String[] values = getResources().getStringArray(R.array.elite_trainers);
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
			        android.R.id.text1, values);
			
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int _pos, long id) {
					
					int position = _pos;
					if (position >= 0) {
						// The position is saved before the label and wheel-size row are updated,
						// so onCreate shows the same state when the screen is reopened.
						PrefUtils.setInt(getActivity(), R.string.simulating_elite_trainer_model_key, position);
						((SimulatorEliteSettingsActivity)getActivity()).lblTrainerModel
							.setText(position == 0 ? 
									getString(R.string.various_not_available_long) : 
									getResources().getStringArray(R.array.elite_trainers)[position]);
						// Se ho selezionato il modello Real Turbo/Muin, visualizzo anche il campo 
						// per l'inserimento della dimensione della ruota
						if (position == 1) {
							((RelativeLayout)getActivity().findViewById(R.id.aSettingsElite_layWheelSize)).setVisibility(RelativeLayout.VISIBLE);
						} else {
							((RelativeLayout)getActivity().findViewById(R.id.aSettingsElite_layWheelSize)).setVisibility(RelativeLayout.GONE);
						}
					}
					// Here `dialog` is the fragment field, not the builder declared below. Picking
					// a row closes the dialog without pressing a button.
					dialog.dismiss();
				}
		    });
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(R.string.aEliteSettings_trainer_model_title);
			dialog.setNegativeButton(getResources().getText(R.string.various_cancel), 
					new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   dialog.dismiss();
		               }
		    });
			
			dialog.setView(layout);
			
	        return dialog.create();
	    }
	}

	
	//
	// WHEEL SIZE DIALOG
	//
	
	@SuppressLint("InflateParams") 
	public static class WheelSizeDialog extends DialogFragment {
		
		private EditText txtWheelSize;
		private TextView lblWheelSizeUnit;
		
		/**
		 * Read once when the dialog is built. A value of 0 means millimetres, and any other value
		 * means inches; it controls both the unit label and the conversion.
		 */
		private int measureUnits;
		
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_wheel_size, null);
			
			measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
			
			txtWheelSize = (EditText)layout.findViewById(R.id.dWheelSize_txtWeelSize);
			lblWheelSizeUnit = (TextView)layout.findViewById(R.id.dWheelSize_lblWeelSizeUnit);
			
			if (measureUnits == 0) {
				lblWheelSizeUnit.setText(R.string.unit_millimeter);
			} else {
				lblWheelSizeUnit.setText(R.string.unit_inch);
			}

	        AlertDialog.Builder wheelSizeDialog = new AlertDialog.Builder(getActivity());
	        wheelSizeDialog.setTitle(R.string.aEliteSettings_wheel_size_title);
	        wheelSizeDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
                }
	        });
	        wheelSizeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   String diameter = txtWheelSize.getText().toString();
	            	   
	            	   // An empty field does nothing: nothing is saved and the label is not
	            	   // changed.
	            	   if (!diameter.isEmpty()) {
	            		   // After conversion and clamping the diameter is a whole number of
	            		   // millimetres between 400 and 800. For example, 26 inches becomes
	            		   // 660.4, which rounds to 660.
	            		   int diameterClean = (int)Math.round(convertSizeIfNeeded(diameter));
	            		   
	            		   ((SimulatorEliteSettingsActivity)getActivity()).lblWheelSize.setText(
			    					 StringUtils.formatWheelSize(getActivity(), 
			    							 diameterClean,
			    							 measureUnits));
	            		   
	            		   // Converts the diameter back to a circumference with the same factor
	            		   // that onCreate divides by, so the displayed diameter survives a save
	            		   // and reload.
	            		   float circumference = (float)(diameterClean*8.89F*Math.PI);
	            		   PrefUtils.setFloat(getActivity(), R.string.trainer_custom_wheel_size_key, circumference);
	            		   dialog.dismiss();
	            	   }
	               }
	        });
	        wheelSizeDialog.setView(layout);
	        return wheelSizeDialog.create();
	    }

		/**
		 * Always returns millimetres. An inch value is multiplied by 25.4 first, then the result
		 * is clamped to 400–800: 900 mm gives 800, 10 inches (254 mm) gives 400.
		 */
		private double convertSizeIfNeeded(String wheelSize) {
			
			double insertedValue = Double.parseDouble(wheelSize);
			
			if (measureUnits == 0) {
				if (insertedValue > 800) {
					insertedValue = 800;
				} else if (insertedValue < 400) {
					insertedValue = 400;
				}
			} else {
				insertedValue = insertedValue * 25.4;
				
				if (insertedValue > 800) {
					insertedValue = 800;
				} else if (insertedValue < 400) {
					insertedValue = 400;
				}
			}
			
			return insertedValue;
		}
	}

	//
	// DEVICE NUMBER DIALOG
	//
	
	@SuppressLint("InflateParams")
	public static class DeviceNumberDialog extends DialogFragment {
		
		/**
		 * The text is read only when OK is pressed; nothing is filled in from preferences
		 * beforehand.
		 */
		private EditText txtDeviceNumber;
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_elite_device_number, null);
			
			txtDeviceNumber = (EditText)layout.findViewById(R.id.dDeviceNumber_txtDeviceNumber);
			
	        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	        dialog.setTitle(R.string.aEliteSettings_device_number_title);
	        dialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
                }
	        });
	        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   String devNumStr = txtDeviceNumber.getText().toString();
	            	   // Un campo vuoto viene trattato come numero non valido
	            	   int devNumInt;
	            	   try {
	            		   // An empty or non-integer entry becomes 0, which the check below
	            		   // rejects.
	            		   devNumInt = devNumStr.isEmpty() ? 0 : Integer.parseInt(devNumStr);
	            	   } catch (NumberFormatException e) {
	            		   devNumInt = 0;
	            	   }
	            	   
	            	   // Only a positive number is saved. The label is given the raw typed string,
	            	   // which can differ from the parsed value, for example through leading
	            	   // zeros.
	            	   if (!devNumStr.isEmpty() && devNumInt > 0) {
		            	   PrefUtils.setInt(getActivity(), R.string.simulating_elite_device_number_key, devNumInt);
		            	   ((SimulatorEliteSettingsActivity)getActivity()).lblDeviceNumber.setText(devNumStr);
			               dialog.dismiss();
	            	   }
	               }
	        });
	        dialog.setView(layout);
	        return dialog.create();
	    }
	}
}
