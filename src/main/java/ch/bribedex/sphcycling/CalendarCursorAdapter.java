/*
 * Renders each row of a cursor-backed list as a session name plus a start date and time, with rows
 * striped by position. getView moves the cursor to the requested row, reads the name from column
 * from[2] and a timestamp in seconds from column from[1], and writes them into the views to[2],
 * to[0] and to[1]; both arrays therefore need at least three entries.
 */
package ch.bribedex.sphcycling;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarCursorAdapter extends SimpleCursorAdapter {

    /**
     * Copies of the constructor arguments; getView reads the columns and view ids through these
     * and moves the cursor held in c.
     */
    private Context context;
    private Cursor c;
    private int layout;
    private String[] from;
    private int[] to;

    public CalendarCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.c = c;
        this.context = context;
        this.layout = layout;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        // A recycled row is reused as is and the layout is inflated only when none is given; every
        // text and the background are set again below, so no values from an earlier row remain.
        View v = inView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(this.layout, null);
        }
        // Moving the cursor here leaves it on the last row drawn.
        this.c.moveToPosition(pos);
        String sessionName = this.c.getString(this.c.getColumnIndexOrThrow(this.from[2]));
        long date = this.c.getLong(this.c.getColumnIndexOrThrow(this.from[1]));

        TextView tv2 = ((TextView) v.findViewById(this.to[2]));
        tv2.setText(sessionName);

        Calendar calendar = Calendar.getInstance();
        // The stored value is in seconds and Calendar needs milliseconds. MONTH is zero-based,
        // hence the +1: a time of 5 March 2015 at 09:07 local time gives "05/03/2015" and "09:07".
        calendar.setTimeInMillis(date*1000);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String strYear = "" + year;
        String strMonth = "" + month;
        String strDay = "" + day;
        String strHour = "" + hour;
        String strMinute = "" + minute;
        if (month < 10)
            strMonth = "0" + month;
        if (day < 10)
            strDay = "0" + day;
        if (hour < 10)
            strHour = "0" + hour;
        if (minute < 10)
            strMinute = "0" + minute;

        String dateStr = strDay + "/" + strMonth + "/" + strYear;
        String timeStr = strHour + ":" + strMinute;

        TextView tv = ((TextView) v.findViewById(this.to[0]));
        tv.setText(dateStr);
        TextView tv1 = ((TextView) v.findViewById(this.to[1]));
        tv1.setText(timeStr);

        // Even positions get the light background and odd ones the dark.
        if ((pos % 2) == 0)
            v.setBackgroundResource(R.drawable.listitem_light_selected);
        else
            v.setBackgroundResource(R.drawable.listitem_dark_selected);

        return v;
    }
}
