package ch.bribedex.sphcycling.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.views.ChartView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

public class RealTimeChartFragment extends SherlockFragment {
	
	
	private static final String TAG = "SPH."+RealTimeChartFragment.class.getSimpleName();
    private ChartView chartView;
    private boolean chartByDistance = false;
    private final boolean[] chartShow = { true, true, true, true, true, true, true };
    private int measureUnits = 0; // 0  m, km
                                   // 1 ft, miles
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	/**
	 * Redraws only while the fragment is resumed. Updates that arrive otherwise are stored but not
	 * shown until a later call.
	 */
	private final Runnable updateChart = new Runnable() {
		@Override
		public void run() {
			if (!isResumed()) {
				// Don't update chart if it's not active
			} else {
				chartView.showTitle=true;
				chartView.invalidate();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    chartView = new ChartView(getActivity(), "RealTime"); 
	    chartView.setChartByDistance(false);
	    chartView.showTitle=true;
		measureUnits = PrefUtils.getInt(getActivity(),
				R.string.settings_profile_user_measure_units_key, 0);
		chartView.setMeasureUnits(measureUnits);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_real_time_chart,
				container, false);
		
		this.setHasOptionsMenu(true);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		int bottom = getArguments().getInt("Bottom");			
		ViewGroup layout = (ViewGroup)getActivity().findViewById(R.id.real_time_chart_view_layout);
		// The chart height is the "Bottom" argument minus 90 px.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (bottom-90));
		layout.addView(chartView, layoutParams);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ViewGroup layout = (ViewGroup)getActivity().findViewById(R.id.real_time_chart_view_layout);
		// Detaching here lets onStart add the same view again. A view that still has a parent
		// cannot be added.
		layout.removeView(chartView);
	}
	
	
	/**
	 * Counts the stored points, including any not yet drawn.
	 */
	public Integer pointsDrawnOnChart()
	{
		return pendingPoints.size();
	}
		
	/**
	 * Builds the chart if it is called before onCreate has created it. The "Bottom" argument must
	 * be present.
	 */
	public void updateChart(Float totalDistance, TDTrainerLocation lastSampleLocation, int secTimer, int minTimer, int hourTimer, long lastHeartrate)
	{
		// Adds the last sample to the chart
		if (chartView == null){
			chartView = new ChartView(getActivity(), "RealTime"); 
			chartView.setChartByDistance(false);
			chartView.showTitle=true;
			measureUnits = PrefUtils.getInt(getActivity(),R.string.settings_profile_user_measure_units_key, 0);
			chartView.setMeasureUnits(measureUnits);


			ViewGroup layout = (ViewGroup)getActivity().findViewById(R.id.real_time_chart_view_layout);
			int bottom = getArguments().getInt("Bottom");			
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (bottom-90));
			layout.addView(chartView, layoutParams);
		}
		double elevation = lastSampleLocation.getAltitude();
		// Converts m/s to km/h, e.g. 5 m/s gives 18 km/h.
		double speed = lastSampleLocation.getSpeed() * 3.6d;
		// Minutes per distance unit, e.g. 18 km/h gives 60/18 = 3.33. Zero speed maps to 0 instead
		// of an infinite pace.
		double pace = (speed == 0) ? 0 : 60/(measureUnits == 0 ? speed : speed * 0.621371192);
		double heartRate = 0;
		// A heart rate of 0 means none was passed in, so the sample's own value is used.
		if (lastHeartrate == 0 ) {
			heartRate = lastSampleLocation.getHeartrate();
		} else
		{
			heartRate = lastHeartrate;
		}
		
		double cadence = 0;
		double power = lastSampleLocation.getPower();
		// Elapsed time in milliseconds, computed in int before widening, e.g. 1 h 2 min 3 s gives
		// 3723000.
		double time = (hourTimer*3600000) + (minTimer*60000) + (secTimer*1000);		
		
		
		double distance = totalDistance;
		// First reset all values before adding only the active ones.
		chartView.reset();

		// Validate the values and convert them to the required measurement units
		if (distance < 0)
			distance = 0;
		if (time < 0)
			time = 0;
		if (measureUnits == 0) {
			if (elevation < 0)
				elevation = 0;
		}
		else {
			elevation *= 3.28083989376;
			if (elevation < 0)
				elevation = 0;
		}
		if (measureUnits == 0) {
			if (speed < 0)
				speed = 0;
		}
		else {
			speed *= 0.621371192;
			if (speed < 0)
				speed = 0;
		}
		
		if (power < 0)
			power = 0;
		if (heartRate < 0)
			heartRate = 0;
		if (cadence < 0)
			cadence = 0;

		double[] data = new double[8];
		if (measureUnits == 0) {
			// Above 1000 m the x axis switches to km, and the axis unit flag follows.
			if (distance > 1000) {
				distance *= 0.001;
				chartView.setXAxisUnit(true);
			}
			else
				chartView.setXAxisUnit(false);
		}
		else {
			// Above the threshold metres become miles, otherwise they become feet.
			if (distance > 5280)  {
				distance *= 0.000621371192;
				chartView.setXAxisUnit(true);
			}
			else {
				distance *= 3.28083989376;
				chartView.setXAxisUnit(false);
			}
		}
		// chartByDistance is never set to true in this class, so time is the x value here.
		data[0] = chartByDistance ? distance : time;
		data[1] = elevation;
		data[2] = speed;
		data[3] = pace;
		data[4] = heartRate;
		data[5] = cadence;
		data[6] = power;

		// These calls reach the view only when the flag changes, so after the first call they do
		// nothing.
		setSeriesEnabled(2, false); //the RealTimeChart never has the speed value
		setSeriesEnabled(4, false); //the RealTimeChart never has the heartrate value
		pendingPoints.add(data);
		// The view was reset above and is handed the whole accumulated list, so every call redraws
		// all points seen so far.
		chartView.addDataPoints(pendingPoints);
	
		// The chart view isn't updated, so post it an invalidate event so
		// that it draws the data
		getActivity().runOnUiThread(updateChart);
		
				
	}
	
	public void updateChart(Float totalDistance, List<Location> missingLocation, int secTimer, int minTimer, int hourTimer)
	{
		// Adds the missing samples to the chart, spreading them evenly over the elapsed time
		
		if (chartView == null){
			chartView = new ChartView(getActivity(), "RealTime"); 
			chartView.setChartByDistance(false);
			chartView.showTitle = true;
			measureUnits = PrefUtils.getInt(getActivity(),R.string.settings_profile_user_measure_units_key, 0);
			chartView.setMeasureUnits(measureUnits);

			ViewGroup layout = (ViewGroup)getActivity().findViewById(R.id.real_time_chart_view_layout);
			int bottom = getArguments().getInt("Bottom");			
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (bottom-90));
			layout.addView(chartView, layoutParams);
		}
		
		
		// Add x-axis values for the points. X-axis can be either time or distance
		// So we need to calculate the times for each sample.
		double timeDelta;
		double time;
		double distance;
		
		
		double totalTime = (hourTimer * 3600000) + (minTimer * 60000) + (secTimer * 1000);
		
		// Missing samples carry no pace.
		double pace = Double.NaN;
		// Each slot is totalTime divided over stored plus missing points, e.g. 60000 ms with 4
		// stored and 2 missing gives 10000 ms. The x values start at 40000, so the missing points
		// land at 50000 and 60000. If both lists are empty, the double division yields NaN.
		timeDelta = totalTime/(missingLocation.size() + pendingPoints.size());
		// set time accordingly
		time = timeDelta*pendingPoints.size();
		
		distance = totalDistance;
		// First reset all values before adding only the active ones.
		chartView.reset();
		// Validate the values and convert them to the required measurement units
		if (distance < 0)
			distance = 0;
		if (time < 0)
			time = 0;
		if (measureUnits == 0) {
			if (distance > 1000) {
				distance *= 0.001;
				chartView.setXAxisUnit(true);
			}
			else
				chartView.setXAxisUnit(false);
		}
		else {
			if (distance > 5280)  {
				distance *= 0.000621371192;
				chartView.setXAxisUnit(true);
			}
			else {
				distance *= 3.28083989376;
				chartView.setXAxisUnit(false);
			}
		}
		
		double elevation = 0;
		double speed = 0;
		double heartRate = 0;
		double cadence = 0;
		double power = 0;
		
		for (int i=0; i<missingLocation.size(); i++)
		{
			
			// Every element must be a TDTrainerLocation, or the cast throws.
			TDTrainerLocation missingSample =  (TDTrainerLocation)missingLocation.get(i);
			time += timeDelta; 
			// x-axis value: the total distance or the interpolated time
			distance = chartByDistance ? distance : time; 
			// Sample values
			elevation = missingSample.getAltitude();
			speed = missingSample.getSpeed()*3.6d;
			heartRate = missingSample.getHeartrate();
			cadence = missingSample.getCadence();
			power = missingSample.getPower();
			// Convert the current sample values to the required measurement units
			if (measureUnits != 0) {
				elevation *= 3.28083989376;
			}
			if (elevation < 0)
				elevation = 0;
			if (measureUnits != 0) {
				speed *= 0.621371192;
			}
			if (speed < 0)
				speed = 0;
						
			if (power < 0)
				power = 0;
			if (heartRate < 0)
				heartRate = 0;
			if (cadence < 0)
				cadence = 0;

			double[] data = new double[8];
			data[0] = distance;
			data[1] = elevation;
			data[2] = speed;
			data[3] = pace;
			data[4] = heartRate;
			data[5] = cadence;
			data[6] = power;
			pendingPoints.add(data);
		}
		setSeriesEnabled(2, false); //the RealTimeChart never has the speed value
		setSeriesEnabled(4, false); //the RealTimeChart never has the heartrate value

		chartView.addDataPoints(pendingPoints);
	
		// The chart view isn't updated, so post it an invalidate event so
		// that it draws the data
		getActivity().runOnUiThread(updateChart);
		
	}
	
	public void updateChart(List<Location> allPoints, int secTimer, int minTimer, int hourTimer)
	{
		
		if (chartView == null){
			Log.e(TAG,"Not updated as ChartView is null!");
		}else{
			//allPoints - the required points to update the chart, these will replace all the existing points
			double time = 0;
			double distance = 0;
			double totalTime = (hourTimer * 3600000) + (minTimer * 60000) + (secTimer * 1000);
			// exclude the first point as there are no samples before this
			double interval = totalTime/(allPoints.size()-1);
			boolean firstTime = true;
			chartView.reset();
			// Every previous point is discarded, so allPoints becomes the full chart content.
			pendingPoints.clear();
			
			for (int i = 0; i < allPoints.size(); i++) {		
				double[] data = new double[8];
				TDTrainerLocation point = (TDTrainerLocation)allPoints.get(i);
				
				// calculate the plot point
				if (chartByDistance) {
					double metres = point.getDistance(); 
					// Per-point distances are summed into a running total.
					distance += metres;
					data[0] = distance;
				}
				else {
					if (firstTime) {
						data[0] = 0;
						firstTime = false;
					} else {
						time += interval;
						data[0] = time;
					}
				}
				// Get the Altitude
				double altitude = point.getAltitude();
				// Unlike the other overloads, values here are not clamped to zero.
				if (measureUnits != 0) {
					altitude *= 3.28083989376;
				}
				data[1] = altitude;
				
				// Get the Speed
				double speed = point.getSpeed()*3.6d;
				if (measureUnits != 0) {
					speed *= 0.621371192;
				}
				data[2] = speed;
				
				//Get Pace			
				double pace = (speed == 0) ? 0 : 60/speed;
				data[3] = pace;

				//Get HeartRate
				double heartRate = point.getHeartrate();
				data[4] = heartRate;
				//Get Cadence
				double cadence = 0;
				data[5] = cadence;	
				double power = point.getPower();				
				data[6] = power;
				pendingPoints.add(data);

			}
			setSeriesEnabled(2, false); //the RealTimeChart never has the speed value
			setSeriesEnabled(4, false); //the RealTimeChart never has the heartrate values
			chartView.addDataPoints(pendingPoints);
			getActivity().runOnUiThread(updateChart);
		}
	}
	
	/**
	 * Returns true only when the flag actually changed.
	 */
	private boolean setSeriesEnabled(int index, boolean plot) {
		if (chartShow[index] == plot)
			return false;
		chartShow[index] = plot;
		// Update chart view
		chartView.setChartValueSeriesEnabled(index, plot);
		return true;
	}

	
}
