/*
 * Provides a dialog preference that keeps a body weight in kilograms while showing and accepting
 * pounds when the profile uses imperial units. The framework calls onGetDefaultValue and
 * onSetInitialValue to load the weight field from the XML default or from the persisted float.
 * onBindDialogView reads the unit setting, relabels the unit and fills the field with the
 * converted weight. onDialogClosed parses the input, converts it back to kilograms and persists it
 * if the change listener accepts it. measureUnits is read at bind time and reused on close, so
 * both conversions use the same setting.
 */
package ch.bribedex.sphcycling.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;

public class WeightPreference extends DialogPreference{
	
	private static final String TAG = "SPH." + WeightPreference.class.getSimpleName();
	
	/**
	 * Held in kilograms; it stays 0 until onSetInitialValue runs.
	 */
	private float weight = 0.0f;
    /**
     * Read in onBindDialogView and reused in onDialogClosed; 0 means metric and any other value
     * means imperial.
     */
    int measureUnits;
	
	private EditText txtWeight;
    private final Context context;
	
	public WeightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        // With persistence on, persistFloat and getPersistedFloat write and read shared
        // preferences under this preference's key.
        this.setPersistent(true);
        this.setDialogLayoutResource(R.layout.dialog_weight_picker);
        this.context = context;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		txtWeight = (EditText) view.findViewById(R.id.dWeight_txtWeight);

        measureUnits = PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0);
        if(measureUnits != 0) { // Imperial
            TextView lblWeightUnits = (TextView) view.findViewById(R.id.dWeight_lblWeightUnits);
            lblWeightUnits.setText(R.string.unit_pound);
        }

        float shown = weight;
        // If using the imperial unit system convert the weight from kilograms to pounds
        if(measureUnits != 0) { // Imperial
            // Kilograms to pounds for display: 70 kg gives about 154.32 lb.
            shown *= 2.204622622;
        }
        // String.valueOf prints the full converted float, so 70 kg appears as roughly 154.32358.
        // If the user confirms without editing, that text is parsed and converted back to about 70
        // kg.
        txtWeight.setText(String.valueOf(shown));
	}

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        Log.d(TAG, "Dialog close, positive: " + positiveResult);

        if (positiveResult) {
            // Float.parseFloat throws NumberFormatException for empty or non-numeric text; such
            // input is ignored and nothing is saved.
            try {
                weight = Float.parseFloat(txtWeight.getText().toString());
            } catch (NumberFormatException e) {
                Log.d(TAG, "Invalid weight input, not saving");
                return;
            }

            // If using the imperial unit system convert the weight to kilograms before storing
            if(measureUnits != 0) { // Imperial
                // Pounds are converted to kilograms before storing: 154 lb becomes about 69.85 kg.
                weight *= 0.4535923699688862;
            }

            Log.d(TAG, "Saving weight " + weight + " [Kg]");
            // A registered listener can veto the new value. Even then, the in-memory weight has
            // already been replaced by the parsed and converted input.
            if (callChangeListener(weight)) {
                Log.d(TAG, "Persisting weight");
                persistFloat(weight);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Log.d(TAG, "Get default value...");
        // The XML default is read as a float and is 0 when the attribute has no value.
        return a.getFloat(index, 0.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        Log.d(TAG, "Set initial value...");

        float defaultWeight = 0.0f;
        Log.d(TAG, "Set initial value, restore: " + restorePersistedValue);

        if (defaultValue != null) {
            defaultWeight = (Float) defaultValue;
        }
        // The default is applied first, so weight is set even without a restore. When restoring,
        // the persisted value replaces it, and the default serves only as the fallback for a
        // missing entry.
        weight = defaultWeight;

        if (restorePersistedValue) {
            weight = getPersistedFloat(defaultWeight);
        }

        Log.d(TAG, "Loading weight " + weight + " [Kg]");
    }
}
