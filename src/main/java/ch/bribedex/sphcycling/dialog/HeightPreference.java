/*
 * Edits the user's height, which is persisted as a float in meters but shown in feet or
 * centimeters depending on the measure-units preference. onSetInitialValue loads the stored meters
 * into the height field. onBindDialogView reads the units setting, relabels the unit when it is
 * non-zero, and converts the height for display. onDialogClosed parses the typed text and converts
 * it back to meters before persisting. The measureUnits value read at bind time is reused on
 * close, so the reverse conversion matches the unit the user saw.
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

/**
 * Custom preference to enter the user's height. The value is entered in
 * centimeters or feet, depending on the measure units, and persisted in meters.
 */
public class HeightPreference extends DialogPreference 
{
    private static final String TAG =
        "SPH." + HeightPreference.class.getSimpleName();
    
    private EditText txtHeight;
    private float height = 0.0f;
    private final Context context;
    /**
     * Zero means metric (centimeters); any other value means feet.
     */
    int measureUnits;


    /**
     * Set Dialog layout and Constructor
     */
    public HeightPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setPersistent(true);
        setDialogLayoutResource(R.layout.dialog_height_picker);
        
        this.context = context;
    }

    @Override
    protected void onBindDialogView(final View view)
    {
        super.onBindDialogView(view);
        this.txtHeight = (EditText)view.findViewById(R.id.dHeight_txtHeight);
        
        // Find out if label should be adapted to imperial measure system
        measureUnits =
            PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0);
        
        if (measureUnits != 0)
        {
            ((TextView)view.findViewById(R.id.dHeight_lblHeightUnits))
                .setText(R.string.unit_feet);
        }

        // Converted into a local copy so the stored meters in height stay unchanged while the
        // dialog is open.
        float shown = this.height;
        if (measureUnits != 0)
        {
            // Meters to feet: 1.80 m shows as about 5.905.
            shown *= 3.28083989376;
        }
        else
        {
            // Meters to centimeters: 1.80 m shows as about 180.0.
            shown *= 100.0f;
        }
        this.txtHeight.setText(String.valueOf(shown));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        Log.d(TAG, "Dialog close, positive: " + positiveResult);
        if (positiveResult)
        {
            try
            {
                this.height = Float.parseFloat(this.txtHeight.getText().toString());
            }
            catch (NumberFormatException e)
            {
                Log.d(TAG, "Height not numeric, not saved");
                // Unparsable text skips both the change listener and persisting, so the stored
                // height stays as it was.
                return;
            }

            // Saving always in international system
            if (measureUnits != 0)
            {
                // Feet to meters: 5.905 ft becomes about 1.80 m; in the metric branch, 180 cm
                // times 0.01 gives 1.8 m.
                this.height *= 0.3048f;
            }
            else
            {
                this.height *= 0.01;
            }

            Log.d(TAG, "Saving height " + height + " [m]");
            if (callChangeListener(this.height))
            {
                Log.d(TAG, "Persisting height");
                persistFloat(this.height);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index)
    {
        Log.d(TAG, "Get default value...");
        return a.getFloat(index, 0.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        Log.d(TAG, "Set initial value...");
        
        float trace = 0.0f;

        Log.d(TAG, "Set initial value, restore: " + restorePersistedValue);
        if (defaultValue != null)
        {
            // onGetDefaultValue returns a Float, so this cast unboxes the XML default.
            trace = (Float)defaultValue;
        }

        this.height = trace;
        if (restorePersistedValue)
        {
            // The default also serves as the fallback when nothing has been persisted yet.
            this.height = this.getPersistedFloat(trace);
        }

        Log.d(TAG, "Loading height " + height + " [m]");
    }    
}
