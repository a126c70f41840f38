/*
 * Shows the circuit laps of one recorded session. onCreate reads the session id and the
 * pass-through values from the intent extras, then loads the session, its path length and its laps
 * through the provider utilities. It fills the best, worst and average lap labels from
 * computeLapsStatistics. A cursor over the same session's laps, ordered by lap counter, feeds
 * CircuitLapsCursorAdapter, which derives each row's speed from the path length and that lap's
 * time. Back and Up both return to ReportActivity's summary, handing the received flags and
 * counter back unchanged.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.CircuitLap;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * CircuitLapsActivity, displays the list of circuit laps in the current session
 * 
 */
public class CircuitLapsActivity extends SherlockFragmentActivity {

	private Activity activity;
	private TextView txtSessionName, txtAvgLap, txtBestLap, txtWorstLap;
	private List<CircuitLap> circuitLapList;
	private ListView listLaps;
	private Session session;
	private long sessionId;
	/**
	 * Total distance of the session's path, treated as one lap's length; every row divides it by
	 * its lap time to get the lap speed.
	 */
	private float lapLenght;
	/**
	 * 0 selects km/h in the rows and any other value selects mph; the preference defaults to 0
	 * when unset.
	 */
	private int measureUnits;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	/**
	 * Received from the intent extras and sent back unchanged to ReportActivity in backActivity.
	 */
	private boolean inGps_passthrough, isPlaying_passthrough;
	private int counter_passthrough;
	/**
	 * Kept only so that onDestroy can close the cursor the adapter reads from.
	 */
	private Cursor lapsCursor;
	
	//used for circuit laps cursor adapter
	private static final String[] lapsUiBindFrom = {
		"lap_time",
		"lap_counter" };
	/**
	 * Read by index in the adapter's getView: 0 is the lap number, 1 the lap time and 2 the speed.
	 */
	private static final int[] lapsUiBindTo = {
		R.id.rCircuitLap_txtLapNumber,
		R.id.rCircuitLap_txtLapTime, 
		R.id.rCircuitLap_txtLapSpeed
	   };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_laps);
		activity = this;
		
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		//Initialization
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 
				0);	//retrieve user preference for measuring units;
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Get UI control
		txtSessionName = (TextView) findViewById(R.id.aCircuitLaps_txtSessionName);
		txtAvgLap = (TextView) findViewById(R.id.aCircuitLaps_lblAvgLap);
		txtBestLap = (TextView) findViewById(R.id.aCircuitLaps_lblBestLap);
		txtWorstLap = (TextView) findViewById(R.id.aCircuitLaps_lblWorstLap);
		listLaps = (ListView) findViewById(R.id.aCircuitLaps_List);
		
		//Retrieving the session passed in the intent extras
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			sessionId = bundle.getLong("SessionId");
			inGps_passthrough = bundle.getBoolean("ISGPS");
			isPlaying_passthrough = bundle.getBoolean("PLAYING");
			counter_passthrough = bundle.getInt("COUNTER");
			
			session = tdTrainerProviderUtils.getSession(sessionId);
			// The path is found through the session's path id, and its total distance becomes the
			// lap length used for every row.
			Path associatedPath = tdTrainerProviderUtils.getPath(session.getPathId());
			lapLenght = associatedPath.getDistanceTot();
			circuitLapList =  tdTrainerProviderUtils.getCircuitLapsBySessionID(sessionId);
		}
		// With laps of 90, 0 and 110, the labels show min 90, max 110 and avg 100, because the
		// zero lap is skipped.
		LapsStatistics stats = computeLapsStatistics(circuitLapList);
		
		txtSessionName.setText(session.getSessionName());
		
		//building info for laps stats
		txtAvgLap.setText(StringUtils.formatStandardTime(stats.getAvg(), 0));
		int minTime = stats.getMin();
		// A value of -1 from computeLapsStatistics means no lap had a positive time, so the
		// not-available text is shown instead.
		txtBestLap.setText(minTime != -1 ? StringUtils.formatStandardTime(minTime, 0) : getString(R.string.various_not_available_data));
		int maxTime = stats.getMax();
		txtWorstLap.setText(maxTime != -1 ? StringUtils.formatStandardTime(maxTime, 0) : getString(R.string.various_not_available_data));
		
		String selection = "session_id_fk=?";
		String[] selectionArgs = { Long.toString(sessionId) };

		String orderBy = "lap_counter";
		// Ordered by lap_counter so that rows appear in lap order.
		Cursor cursor = tdTrainerProviderUtils.getCircuitLapCursor(selection, selectionArgs, orderBy);
		lapsCursor = cursor;

		//create the adapter and set it to the ListView
		ListAdapter mAdapter = new CircuitLapsCursorAdapter(activity,
				R.layout.row_circuit_lap, cursor, lapsUiBindFrom, lapsUiBindTo);
		listLaps.setAdapter(mAdapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (lapsCursor != null) {
			lapsCursor.close();
		}
	}

	@Override
    public void onBackPressed() {
		backActivity();
	    
	}

	/**
	 * Starts ReportActivity on the session summary and finishes this activity, so it does not stay
	 * on the back stack.
	 */
	private void backActivity() {
		Intent intent = new Intent(activity, ReportActivity.class);
		//Initialisation info that has to be sent to ReportActivity.
		intent.putExtra("WHERE", "SUMMARY");
		intent.putExtra("ID", sessionId);
		intent.putExtra("SourceActivity", "History");	//In order to make difference between "History" and "SessionActivity"
		intent.putExtra("ISGPS", inGps_passthrough);	//Whether it was "Indoor" or "GPS" 
		intent.putExtra("PLAYING", isPlaying_passthrough);	//in case of Pause (in GPS case) during a session
		intent.putExtra("COUNTER", counter_passthrough);	//pass also the elapsed time
		activity.startActivity(intent);
		activity.finish();
	}
	
	
	/**
	 * Laps whose time is zero or negative are ignored, and min and max start at -1 as a no-data
	 * marker. Example: times 90, 0 and 110 give min 90, max 110 and avg round(200/2) = 100. When
	 * no lap has a positive time, avgSum/avgCount is 0f/0f, which is NaN, and Math.round returns
	 * 0.
	 */
	private LapsStatistics computeLapsStatistics(List<CircuitLap> lapsList) {
		int min = -1, max = -1, avgSum = 0, avgCount = 0;
		
		for(CircuitLap lap: lapsList) {
			int time = lap.getLapTime();
			if(time > 0) {
				avgSum += time;
				avgCount++;
				if(time < min || min == -1) {
					min = time;
				}
				if(time > max || max == -1) {
					max = time;
				}
			}
		}
		
		LapsStatistics stats = new LapsStatistics(min, max, Math.round((float) avgSum/(float) avgCount));
		return stats;
	}
	
	
	/**
	 * A custom cursor adapter for Circuit Laps List
	 */
	public class CircuitLapsCursorAdapter extends SimpleCursorAdapter{
		private Cursor cursor;
		private Context context;
		private int layout;
		private String[] from;
		private int[] to;
		
		public CircuitLapsCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to){
			super(context,layout,cursor,from,to);
			this.cursor=cursor;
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
			// Moves the cursor to the requested row before reading its columns; from[1] is
			// lap_counter and from[0] is lap_time.
			this.cursor.moveToPosition(pos);
			int lapNumber = cursor.getInt(this.cursor.getColumnIndexOrThrow
						(from[1]));			//lap number obtained by LAP_COUNTER
			int lapTime = cursor.getInt(this.cursor.getColumnIndexOrThrow
							(from[0]));		//lap time, obtained by LAP_TIME

			// The quotient is only displayed when lapTime is positive. The factors 3.6 and
			// 2.23693629 convert metres per second to km/h and mph. For example, 1000 over 120 is
			// about 8.33, and times 3.6 that gives 30.0 km/h.
			float lapSpeed = (float) lapLenght / lapTime;				//compute avg speed
			float lapSpeedConverted;
			String lapSpeedUM;	
			// A lap without a positive time keeps its number but shows the not-available text and
			// an empty speed.
			if(lapTime > 0) {
				if (measureUnits == 0) {
					lapSpeedConverted = (float) (lapSpeed * 3.6);
					lapSpeedUM = getString(R.string.unit_kilometer_per_hour);
				} else {
					lapSpeedConverted = (float) (lapSpeed * 2.23693629);
					lapSpeedUM = getString(R.string.unit_mile_per_hour);
				}
				
				((TextView) v.findViewById(to[0])).setText(Integer.toString(lapNumber));
				((TextView) v.findViewById(to[1]))
							.setText(StringUtils.formatStandardTime(lapTime, 0));
				((TextView) v.findViewById(to[2]))
						.setText(String.valueOf(NumericUtils.round(lapSpeedConverted, 1)) + " " + lapSpeedUM);
			}
			else {
				((TextView) v.findViewById(to[0])).setText(Integer.toString(lapNumber));
				((TextView) v.findViewById(to[1]))
					.setText(getString(R.string.various_not_available_data));
				((TextView) v.findViewById(to[2])).setText("");
			}
			
			v.setBackgroundResource(R.drawable.listitem_default );
			return v;
		}
		
		/**
		 *  Rows are not clickable
		 */
		@Override
		public boolean isEnabled(int position) {
	    return false;
	    }
	}//end of custom cursor adapter
	
	
	private class LapsStatistics {
		private int min, max, avg;
		
		public LapsStatistics(int min, int max, int avg) {
			this.min = min;
			this.max = max;
			this.avg = avg;
		}
		
		public int getMin() {
			return this.min;
		}
		
		public int getMax() {
			return this.max;
		}
		
		public int getAvg() {
			return this.avg;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
		case android.R.id.home:
			backActivity();
			break;
		}
		// The item is always reported as handled, including ids not listed in the switch.
		return true;
	}
	
}
