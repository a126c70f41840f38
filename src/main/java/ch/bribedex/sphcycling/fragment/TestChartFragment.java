/*
 * Shows the stored samples of one test as a chart. onCreate reads the test id and settings from
 * the arguments and uses them to set the chart mode, the speed-or-value axis and the number of
 * x-axis intervals. onStart attaches the chart view to the activity layout and loads every sample
 * row for the test into it; onStop detaches the view again. Each redraw goes through one Runnable
 * that does nothing unless the fragment is resumed, so onResume repeats the redraw that the load
 * in onStart may skip.
 */
package ch.bribedex.sphcycling.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.views.TestChartView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

public class TestChartFragment extends SherlockFragment {

	private TestChartView chartView;

	/**
	 * Holds rows of [sample value, heart rate, lactic acid] and is cleared after each hand-off to
	 * the chart.
	 */
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();

	private TDTrainerProviderUtils tdTrainerProviderUtils;

	private long testId;

	private int testMode;

	private int testType;

	private int numTestSample;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chartView = new TestChartView(getActivity());
		chartView.showTitle = true;
		testId = getArguments().getLong("TestId");
		testMode = getArguments().getInt("TestMode");
		testType = getArguments().getInt("TestType");
		numTestSample = getArguments().getInt("TestSamples");
		// Fewer than five samples give one interval per gap between samples: three samples give
		// two intervals. Five or more samples always give four intervals.
		if (numTestSample < 5)
			chartView.TARGET_X_AXIS_INTERVALS = numTestSample - 1;
		else
			chartView.TARGET_X_AXIS_INTERVALS = 4;
		if (testMode == 1)
			chartView.setChartMode(1);
		else
			chartView.setChartMode(2);
		// Test type 1 is charted by speed
		if (testType == 1)
			chartView.setChartBySpeed(true);
		else
			chartView.setChartBySpeed(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_test_chart, container,
				false);
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		ViewGroup layout = (ViewGroup) getActivity().findViewById(
				R.id.test_chart_view_layout);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The view is added on every start and removed in onStop, so it is attached once per
		// visible period.
		layout.addView(chartView, layoutParams);
		chartDataLoader();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Make chart visible
		getActivity().runOnUiThread(updateChart);
	}

	@Override
	public void onStop() {
		super.onStop();
		ViewGroup layout = (ViewGroup) getActivity().findViewById(
				R.id.test_chart_view_layout);
		layout.removeView(chartView);
	}

	// Loads test samples and updates chart
	private void chartDataLoader() {
		// Runs on every onStart, before the rows are read again.
		chartView.reset();

		String[] projection = { "heart_rate",
				"lactic_acid",
				"sample_value" };
		String selection = "test_id_fk" + "=?";
		String[] selectionArgs = { Long.toString(testId) };
		String sortOrder = "_id";
		Cursor c = tdTrainerProviderUtils.getTestSampleCursor(projection,
				selection, selectionArgs, sortOrder);
		// A null cursor adds no points, and the chart still receives the empty list.
		while (c != null && c.moveToNext()) {
			double[] data = new double[3];
			double sampleValue;
			if (testType == 1) {
				sampleValue = c.getDouble(c
						.getColumnIndexOrThrow("sample_value"));
				// Round speed to 1 comma digit, depending on measure units
				// 0: Km/h, 1: mi/h
				int measure_units = PrefUtils.getInt(getActivity(),
						R.string.settings_profile_user_measure_units_key, 0);
				if (measure_units == 0) {
					// The stored speed is converted as metres per second: 10 becomes 36.0 km/h, or
					// 22.4 mi/h after the rounding below.
					sampleValue = sampleValue * 3.6;
				} else {
					sampleValue = sampleValue * 2.23693629;
				}
				// Keeps one decimal place, so 36.04 becomes 36.0.
				sampleValue = Math.round(sampleValue * 10d) / 10d;
			} else {
				// Non-speed sample values are read as whole numbers.
				sampleValue = c.getInt(c
						.getColumnIndexOrThrow("sample_value"));
			}
			data[0] = sampleValue;
			double hr = c
					.getInt(c
							.getColumnIndexOrThrow("heart_rate"));
			data[1] = hr;
			double bl = c
					.getFloat(c
							.getColumnIndexOrThrow("lactic_acid"));
			data[2] = bl;
			pendingPoints.add(data);
		}
		if (c != null)
			c.close();
		chartView.addDataPoints(pendingPoints);
		pendingPoints.clear();
		// Before onResume this redraw has no effect, because updateChart checks isResumed.
		getActivity().runOnUiThread(updateChart);
	}

	private final Runnable updateChart = new Runnable() {

		@Override
		public void run() {
			// Calls made while the fragment is not resumed are ignored, and onResume posts this
			// Runnable again.
			if (isResumed()) {
				chartView.showTitle = true;
				chartView.invalidate();
			}
		}
	};
}
