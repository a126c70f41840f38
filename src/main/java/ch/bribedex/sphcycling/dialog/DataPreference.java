/*
 * Lets the user pick a date in a DatePicker dialog and persists it as a dash-joined year-month-day
 * string, with month and day padded to two digits. onSetInitialValue splits the persisted or
 * default string into the three int fields, keeping the month 1-based. onBindDialogView pushes
 * those fields into the picker. onDialogClosed reads the picker back on a positive result and
 * persists the rebuilt string if the change listener accepts it. The three fields are the only
 * state carried between these framework callbacks.
 */
package ch.bribedex.sphcycling.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

public class DataPreference extends DialogPreference
{
    private DatePicker datePicker;

    /**
     * Month is stored 1-based (1..12), matching the persisted string rather than the picker.
     */
    private int mYear = 0;
    private int mMonth = 0;
    private int mDayOfMonth = 0;

    /**
     * @param context The activity context.
     * @param attrs The attributes of the XML tag that is inflating the preference.
     */
    public DataPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.setPersistent(true);
    }

    @Override
    protected View onCreateDialogView()
    {
        // Kept in a field because onDialogClosed reads the chosen date from this same picker.
        datePicker = new DatePicker(getContext());
        return datePicker;
    }
    
    @Override
    protected void onBindDialogView(final View view)
    {
        super.onBindDialogView(view);
        // A zero year means no value has been loaded, so the picker keeps its own default;
        // otherwise the month is shifted back to the picker's 0-based range.
        if (mYear != 0)
        {
            ((DatePicker)view).updateDate(mYear, mMonth-1, mDayOfMonth);
        }
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            mYear = datePicker.getYear();
            // DatePicker months run 0..11, so picker month 0 is stored as 1.
            mMonth = datePicker.getMonth()+1;
            mDayOfMonth = datePicker.getDayOfMonth();

            // Save value
            String mYearStr = String.valueOf(mYear);
            String mMonthStr = String.valueOf(mMonth);
            // Single digits get a leading zero, so month 3 becomes "03".
            if (mMonthStr.length() == 1)
            {
                mMonthStr = "0" + String.valueOf(mMonth);
            }
            else
            {
                mMonthStr = String.valueOf(mMonth);
            }
            String mDayOfMonthStr = String.valueOf(mDayOfMonth);
            if (mDayOfMonthStr.length() == 1)
            {
                mDayOfMonthStr = "0" + String.valueOf(mDayOfMonth);
            }
            else
            {
                mDayOfMonthStr = String.valueOf(mDayOfMonth);
            }
            
            String timestamp = mYearStr + "-" + mMonthStr + "-" + mDayOfMonthStr;
            // Persists only when the change listener does not veto the new string.
            if (callChangeListener(timestamp))
            {
                persistString(timestamp);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index)
    {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValueParam)
    {
        // Fallback when no XML default is given; it is also passed to getPersistedString for when
        // nothing is stored yet.
        String defaultValue = "2013-01-01";
        
        String timestamp = "2013-01-01";
        if (defaultValueParam != null)
        {
            defaultValue = defaultValueParam.toString();
        }
        
        if (restorePersistedValue)
        {
            timestamp = getPersistedString(defaultValue);
        }
        else
        {
            timestamp = defaultValue;
        }
        
        String[] tmsSplitted = timestamp.split("-"); 
        // Only the first three dash-separated parts are read, each parsed as an integer; fewer
        // than three parts falls back to the Unix epoch date.
        if (tmsSplitted.length >= 3)
        {
            mYear = Integer.parseInt(tmsSplitted[0]);
            mMonth = Integer.parseInt(tmsSplitted[1]);
            mDayOfMonth = Integer.parseInt(tmsSplitted[2]);
        }
        else
        {
            // Set to Unix Timestamp beginning (1970,1,1)
            mYear = 1970;
            mMonth = 1;
            mDayOfMonth = 1;
        }
    }
}
