/*
 * Keeps the data points in a locked list, widens each series' range as points arrive, and turns
 * the points into pixel paths, grid lines and axis markers. Adding points, a reset, a resize or
 * toggling a series runs updateDimensions, which rescales each series and recomputes the borders,
 * and then updatePaths, which rebuilds every path on those new scales. onDraw only reads what
 * these two steps leave behind. A touch maps a pixel back to an x value to pick the nearest point.
 */
package ch.bribedex.sphcycling.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.fragment.StaticChartFragment;
import ch.bribedex.sphcycling.util.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Chart of a session. Each data point is {x, elevation, speed, pace, heart rate, cadence, power,
 * slope}: x is the time in milliseconds or the distance (see setChartByDistance), and series c
 * draws index c + 1. NaN marks a missing value. Touching the chart shows the values of the
 * nearest point in an info bar; a static chart moves its fragment's playback there.
 */
public class ChartView extends View {

	/**
	 * This order decides which series takes the left and which the right y axis, the order of the
	 * titles, and which fill paints over which.
	 */
	public static final int ELEVATION_SERIES = 0;
	public static final int SPEED_SERIES = 1;
	public static final int PACE_SERIES = 2;
	public static final int HEART_RATE_SERIES = 3;
	public static final int CADENCE_SERIES = 4;
	public static final int POWER_SERIES = 5;
	public static final int SLOPE_SERIES = 6;
	/**
	 * Each point must hold at least NUM_SERIES + 1 values, or the loops over c throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int NUM_SERIES = 7;

	/**
	 * Target number of x steps; getXAxisInterval rounds the step up to a round value, so fewer
	 * steps may fit.
	 */
	private static final int X_AXIS_INTERVALS = 4;
	/**
	 * Density-independent pixels, multiplied by scale when laid out.
	 */
	private static final int BORDER = 8;
	private static final int SPACER = 4;
	/** Steps of a time axis, in seconds. */
	private static final int[] TIME_STEPS = { 1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200, 18000, 36000 };

	private static final NumberFormat X_NUMBER_FORMAT = NumberFormat.getIntegerInstance();
	/**
	 * Used for distance markers when the step is below one, and for every value in the info bar,
	 * always with exactly one decimal.
	 */
	private static final NumberFormat X_FRACTION_FORMAT = NumberFormat.getNumberInstance();
	static {
		X_FRACTION_FORMAT.setMaximumFractionDigits(1);
		X_FRACTION_FORMAT.setMinimumFractionDigits(1);
	}

	/**
	 * Read only in onDraw; topBorder keeps room for the title row either way.
	 */
	public boolean showTitle = false;

	/**
	 * Null for a live chart, whose touches then only move the info bar.
	 */
	private final StaticChartFragment staticChartFragment;
	private final ChartValueSeries[] series = new ChartValueSeries[NUM_SERIES];
	/**
	 * Every method that walks or changes this list locks it first.
	 */
	private final ArrayList<double[]> chartData = new ArrayList<double[]>();
	private final Paint axisPaint;
	private final Paint gridPaint;
	private final Paint infoBarPaint;
	private final float scale;

	/**
	 * An empty chart spans 0..1; the first added point overwrites both ends.
	 */
	private double minX = 0;
	private double maxX = 1;
	private boolean chartByDistance = false;
	private boolean xAxisLargeUnit = false;
	/**
	 * 0 picks metric titles and labels; any other value picks imperial.
	 */
	private int measureUnits = 0;
	private boolean showInfoBar = false;
	/**
	 * -1 means no point is chosen, and reset returns to it.
	 */
	private int infoBarPosition = -1;

	private int width, height;
	private int leftBorder, rightBorder, topBorder, bottomBorder;
	/**
	 * The plot area inside the borders, clamped at zero when the view is smaller than the borders.
	 */
	private int effectiveWidth, effectiveHeight;

	/**
	 * A live chart; the mode names where it is shown (e.g. "RealTime").
	 */
	public ChartView(Context context, String mode) {
		this(context, (StaticChartFragment) null);
	}

	/**
	 * The chart of a recorded session, whose touches move the fragment's playback.
	 */
	public ChartView(Context context, StaticChartFragment staticChartFragment) {
		super(context);
		this.staticChartFragment = staticChartFragment;
		// Pixels per density-independent pixel; every text size, border and spacing is multiplied
		// by it.
		scale = context.getResources().getDisplayMetrics().density;

		// absoluteMin 0 keeps every axis from starting below zero, and Integer.MAX_VALUE leaves
		// the top unbounded. Steps are listed smallest first, as updateDimension requires.
		series[ELEVATION_SERIES] = new ChartValueSeries(context, 0, Integer.MAX_VALUE, new int[] { 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000 },
				R.string.chart_elevation_metric, R.string.chart_elevation_imperial, R.color.chart_elevation_fill, R.color.chart_elevation_border);
		series[SPEED_SERIES] = new ChartValueSeries(context, 0, Integer.MAX_VALUE, new int[] { 1, 5, 10, 15, 20, 50, 100 },
				R.string.chart_speed_metric, R.string.chart_speed_imperial, R.color.chart_speed_fill, R.color.chart_speed_border);
		series[PACE_SERIES] = new ChartValueSeries(context, 0, Integer.MAX_VALUE, new int[] { 1, 2, 5, 10, 15, 20, 50 },
				R.string.chart_pace_metric, R.string.chart_pace_imperial, R.color.chart_pace_fill, R.color.chart_pace_border);
		series[HEART_RATE_SERIES] = new ChartValueSeries(context, 0, Integer.MAX_VALUE, new int[] { 25, 50, 75, 100, 125, 150 },
				R.string.chart_heart_rate, R.string.chart_heart_rate, R.color.heart_rate_fill, R.color.heart_rate_border);
		series[CADENCE_SERIES] = new ChartValueSeries(context, 0, Integer.MAX_VALUE, new int[] { 5, 10, 25, 50 },
				R.string.chart_cadence, R.string.chart_cadence, R.color.chart_cadence_fill, R.color.chart_cadence_border);
		series[POWER_SERIES] = new ChartValueSeries(context, 0, Integer.MAX_VALUE, new int[] { 5, 50, 100, 200, 250, 500, 1000 },
				R.string.chart_power, R.string.chart_power, R.color.chart_power_fill, R.color.chart_power_border);
		// Slopes arrive as 400 + 100 * slope, so -1..1 lies between 300 and 500.
		series[SLOPE_SERIES] = new ChartValueSeries(context, 0, Integer.MAX_VALUE, new int[] { 5, 10, 25, 50, 100 },
				R.string.chart_slope, R.string.chart_slope, R.color.chart_slope_fill, R.color.chart_slope_border);

		axisPaint = new Paint();
		axisPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		axisPaint.setColor(context.getResources().getColor(R.color.white1));
		axisPaint.setAntiAlias(true);
		axisPaint.setTextSize(ChartValueSeries.SMALL_TEXT_SIZE * scale);
		axisPaint.setTextAlign(Align.CENTER);

		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(context.getResources().getColor(R.color.gray));
		// Dashes of 4 px on and 4 px off, not scaled by density.
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 4f, 4f }, 0));

		// A copy of the axis paint, so it shares colour and text size but draws a thicker line and
		// left-aligned text.
		infoBarPaint = new Paint(axisPaint);
		infoBarPaint.setStrokeWidth(2 * scale);
		infoBarPaint.setTextAlign(Align.LEFT);

		setFocusable(true);
		setClickable(true);
		// width and height are still 0 here, so the plot area has zero size until onSizeChanged.
		updateDimensions();
	}

	public void setChartByDistance(boolean chartByDistance) {
		this.chartByDistance = chartByDistance;
		// Only the dimensions are refreshed; the paths are not rebuilt here.
		updateDimensions();
	}

	/**
	 * True when a distance axis counts kilometres (miles) rather than metres (feet).
	 */
	public void setXAxisUnit(boolean isLargeUnit) {
		// Only the axis label depends on this; the marker numbers are the x values as given.
		xAxisLargeUnit = isLargeUnit;
	}

	public void setMeasureUnits(int measureUnits) {
		this.measureUnits = measureUnits;
	}

	/**
	 * index must be one of the *_SERIES constants; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setChartValueSeriesEnabled(int index, boolean enabled) {
		series[index].setEnabled(enabled);
		updateDimensions();
		updatePaths();
	}

	/**
	 * Adds the points after those already shown; the x values must not decrease.
	 */
	public void addDataPoints(List<double[]> dataPoints) {
		synchronized (chartData) {
			// isFirst makes the first point added to an empty chart set minX and maxX outright,
			// replacing the 0..1 defaults.
			boolean isFirst = chartData.isEmpty();
			chartData.addAll(dataPoints);
			for (double[] point : dataPoints) {
				// Later points only widen the range, so an out-of-order x is still covered: points
				// at 5 and then 3 give 3..5.
				minX = isFirst ? point[0] : Math.min(minX, point[0]);
				maxX = isFirst ? point[0] : Math.max(maxX, point[0]);
				isFirst = false;
				for (int c = 0; c < NUM_SERIES; c++) {
					// NaN values are left out of the range, so a series with only NaN values has
					// no data and is not drawn.
					if (!Double.isNaN(point[c + 1])) {
						series[c].update(point[c + 1]);
					}
				}
			}
			// Scales come first, because the paths are placed on them.
			updateDimensions();
			updatePaths();
		}
	}

	public void reset() {
		synchronized (chartData) {
			chartData.clear();
			minX = 0;
			maxX = 1;
			for (ChartValueSeries valueSeries : series) {
				valueSeries.reset();
			}
			// showInfoBar keeps its value, but onDraw skips the bar while the position is -1.
			infoBarPosition = -1;
			updateDimensions();
			updatePaths();
		}
	}

	/**
	 * The whole session fits the view: back to the start of the chart.
	 */
	public void zoomToDefault() {
		// Resets the scroll, then recomputes and redraws.
		scrollTo(0, 0);
		updateDimensions();
		updatePaths();
		invalidate();
	}

	/**
	 * Shows (or hides) the info bar at the point with the given index.
	 */
	public void drawInfoBar(boolean show, int position) {
		// position indexes chartData; onDraw skips values outside the list instead of throwing.
		showInfoBar = show;
		infoBarPosition = position;
		invalidate();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_UP and other actions fall through, so the bar stays where the finger left it.
		// Touches in the side borders are ignored.
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && !chartData.isEmpty()
				&& event.getX() >= leftBorder && event.getX() <= leftBorder + effectiveWidth) {
			// Pixel to x, then to the closest point. With x from 0 to 1000 ms over 400 px starting
			// at leftBorder 80, a touch at 280 maps to 500 ms.
			int nearest = getNearestIndex(getValue(event.getX()));
			drawInfoBar(true, nearest);
			if (staticChartFragment != null) {
				staticChartFragment.updateCounter(nearest);
			}
		}
		// The event is always consumed, so the view keeps receiving the MOVE events of the
		// gesture.
		return true;
	}

	private int getNearestIndex(double x) {
		int nearest = 0;
		synchronized (chartData) {
			// A linear scan from index 1 against the best so far; the test is strict, so on a tie
			// the earlier point wins.
			for (int i = 1; i < chartData.size(); i++) {
				if (Math.abs(chartData.get(i)[0] - x) < Math.abs(chartData.get(nearest)[0] - x)) {
					nearest = i;
				}
			}
		}
		return nearest;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// The plot area depends on the new size, so borders and paths are recomputed before the
		// next draw.
		updateDimensions();
		updatePaths();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (chartData) {
			canvas.drawColor(getResources().getColor(R.color.blueGraph));
			canvas.save();
			// Clipping keeps the fills and grid lines inside the plot area; axes and texts are
			// drawn after restore, outside the clip.
			canvas.clipRect(leftBorder, topBorder, leftBorder + effectiveWidth, topBorder + effectiveHeight);
			for (ChartValueSeries valueSeries : series) {
				if (valueSeries.isEnabled() && valueSeries.hasData()) {
					valueSeries.drawPath(canvas);
				}
			}
			drawGrid(canvas);
			canvas.restore();
			drawXAxis(canvas);
			drawYAxes(canvas);
			if (showTitle) {
				drawTitles(canvas);
			}
			if (showInfoBar && infoBarPosition >= 0 && infoBarPosition < chartData.size()) {
				drawInfoBar(canvas, chartData.get(infoBarPosition));
			}
		}
	}

	private void drawGrid(Canvas canvas) {
		for (double value : getXAxisMarkerPositions()) {
			canvas.drawLine(getX(value), topBorder, getX(value), topBorder + effectiveHeight, gridPaint);
		}
		for (int i = 0; i <= ChartValueSeries.Y_AXIS_INTERVALS; i++) {
			// Draws Y_AXIS_INTERVALS + 1 lines evenly from top to bottom. With an effective height
			// of 200 they sit 0, 40, 80, 120, 160 and 200 px below topBorder.
			int y = topBorder + effectiveHeight * i / ChartValueSeries.Y_AXIS_INTERVALS;
			canvas.drawLine(leftBorder, y, leftBorder + effectiveWidth, y, gridPaint);
		}
	}

	private void drawXAxis(Canvas canvas) {
		int y = topBorder + effectiveHeight;
		canvas.drawLine(leftBorder, y, leftBorder + effectiveWidth, y, axisPaint);
		// One decimal is used only when a distance step falls below 1, such as a 0.5 km step; time
		// axes never use it.
		boolean fraction = !chartByDistance ? false : getXAxisInterval() < 1;
		for (double value : getXAxisMarkerPositions()) {
			String marker = chartByDistance ? (fraction ? X_FRACTION_FORMAT : X_NUMBER_FORMAT).format(value)
					: StringUtils.formatCronoTime((long) (value / 1000));
			canvas.drawText(marker, getX(value), y + axisPaint.getTextSize() + SPACER * scale, axisPaint);
		}
		// The axis label is centred under the plot, one spacer above the bottom edge.
		canvas.drawText(getContext().getString(getXAxisLabelId()), leftBorder + effectiveWidth / 2f, height - SPACER * scale, axisPaint);
	}

	/**
	 * The first enabled series with data labels the left axis, the second the right one.
	 */
	private void drawYAxes(Canvas canvas) {
		canvas.drawLine(leftBorder, topBorder, leftBorder, topBorder + effectiveHeight, axisPaint);
		canvas.drawLine(leftBorder + effectiveWidth, topBorder, leftBorder + effectiveWidth, topBorder + effectiveHeight, axisPaint);
		// side counts the axes already used; after two, further series still draw paths but get no
		// markers.
		int side = 0;
		for (ChartValueSeries valueSeries : series) {
			if (side < 2 && valueSeries.isEnabled() && valueSeries.hasData()) {
				Paint paint = valueSeries.getMarkerPaint();
				// The alignment is set on the series' own paint: left markers end at the axis,
				// right markers start after it.
				paint.setTextAlign(side == 0 ? Align.RIGHT : Align.LEFT);
				float x = (side == 0) ? leftBorder - SPACER * scale : leftBorder + effectiveWidth + SPACER * scale;
				for (int i = 0; i <= ChartValueSeries.Y_AXIS_INTERVALS; i++) {
					// Markers climb from the series' lowest marker by its step. A lowest marker of
					// 0 and a step of 50 give 0, 50, ..., 250, and getY puts each one on its grid
					// line.
					int value = valueSeries.getMinMarkerValue() + i * valueSeries.getInterval();
					canvas.drawText(valueSeries.formatMarker(value), x, getY(valueSeries, value), paint);
				}
				side++;
			}
		}
	}

	private void drawTitles(Canvas canvas) {
		float x = leftBorder;
		for (ChartValueSeries valueSeries : series) {
			if (valueSeries.isEnabled() && valueSeries.hasData()) {
				Paint paint = valueSeries.getTitlePaint();
				String title = getContext().getString(valueSeries.getTitleId(measureUnits));
				canvas.drawText(title, x, topBorder - SPACER * scale, paint);
				// Titles sit side by side, each followed by two spacers.
				x += paint.measureText(title) + 2 * SPACER * scale;
			}
		}
	}

	private void drawInfoBar(Canvas canvas, double[] point) {
		float x = getX(point[0]);
		canvas.drawLine(x, topBorder, x, topBorder + effectiveHeight, infoBarPaint);
		float y = topBorder + infoBarPaint.getTextSize();
		for (int c = 0; c < NUM_SERIES; c++) {
			if (series[c].isEnabled() && series[c].hasData() && !Double.isNaN(point[c + 1])) {
				// A copy, so the left alignment here does not change the paint used for the y-axis
				// markers.
				Paint paint = new Paint(series[c].getMarkerPaint());
				paint.setTextAlign(Align.LEFT);
				canvas.drawText(X_FRACTION_FORMAT.format(point[c + 1]), x + SPACER * scale, y, paint);
				y += paint.getTextSize() + SPACER * scale;
			}
		}
	}

	private int getXAxisLabelId() {
		if (!chartByDistance) {
			return R.string.chart_time;
		}
		if (measureUnits == 0) {
			return xAxisLargeUnit ? R.string.chart_distance_km : R.string.chart_distance_m;
		}
		return xAxisLargeUnit ? R.string.chart_distance_mi : R.string.chart_distance_ft;
	}

	/**
	 * About X_AXIS_INTERVALS steps over the range: 1, 2 or 5 times a power of ten for distances,
	 * a round number of seconds (in milliseconds) for times.
	 */
	private double getXAxisInterval() {
		// A 10 km distance range gives raw 2.5, power 1 and step 5, so markers at 0, 5 and 10. A
		// 25 min time range gives raw 375000 ms, and the first step not below 375 s is 600 s.
		double raw = (maxX - minX) / X_AXIS_INTERVALS;
		if (raw <= 0) {
			// A single point: any step gives one marker.
			return chartByDistance ? 1 : 1000;
		}
		if (!chartByDistance) {
			for (int step : TIME_STEPS) {
				if (step * 1000.0 >= raw) {
					return step * 1000.0;
				}
			}
			// Ranges beyond 4 × 36000 s keep the largest step, so more than X_AXIS_INTERVALS
			// markers appear.
			return TIME_STEPS[TIME_STEPS.length - 1] * 1000.0;
		}
		// The largest power of ten not above raw. Raw 0.3 gives power 0.1, and the first multiple
		// reaching 0.3 is 5, a step of 0.5.
		double power = Math.pow(10, Math.floor(Math.log10(raw)));
		for (int multiple : new int[] { 1, 2, 5 }) {
			if (multiple * power >= raw) {
				return multiple * power;
			}
		}
		// Reached when raw lies between 5 and 10 times the power; raw 7 gives a step of 10.
		return 10 * power;
	}

	private List<Double> getXAxisMarkerPositions() {
		List<Double> markers = new ArrayList<Double>();
		double interval = getXAxisInterval();
		// Starts at the first multiple of the step at or after minX, so markers sit on round
		// values. With minX 1200 ms and a 1000 ms step they are 2000, 3000, and so on.
		for (double value = Math.ceil(minX / interval) * interval; value <= maxX; value += interval) {
			markers.add(value);
		}
		return markers;
	}

	private void updateDimensions() {
		for (ChartValueSeries valueSeries : series) {
			valueSeries.updateDimension();
		}
		int textHeight = (int) (ChartValueSeries.MEDIUM_TEXT_SIZE * scale);
		// Fixed 40 dp side margins hold the y-axis markers; they do not grow with the marker text.
		leftBorder = (int) (40 * scale);
		rightBorder = (int) (40 * scale);
		// Room for one medium text line, the titles, above the plot.
		topBorder = (int) (BORDER * scale) + textHeight + (int) (SPACER * scale);
		// Room for two small text lines below the plot: the x markers and the axis label.
		bottomBorder = (int) (BORDER * scale) + 2 * ((int) (ChartValueSeries.SMALL_TEXT_SIZE * scale) + (int) (SPACER * scale));
		effectiveWidth = Math.max(0, width - leftBorder - rightBorder);
		effectiveHeight = Math.max(0, height - topBorder - bottomBorder);
	}

	/**
	 * Rebuilds each series' closed path from the data, in pixels.
	 */
	private void updatePaths() {
		synchronized (chartData) {
			for (int c = 0; c < NUM_SERIES; c++) {
				Path path = series[c].getPath();
				path.reset();
				double firstX = Double.NaN, lastX = Double.NaN;
				for (double[] point : chartData) {
					// Gaps are skipped, so the line joins the points on either side of a run of
					// NaN values.
					if (Double.isNaN(point[c + 1])) {
						continue;
					}
					int y = getY(series[c], point[c + 1]);
					// A NaN firstX means no point of this series has been placed yet.
					if (Double.isNaN(firstX)) {
						firstX = point[0];
						path.moveTo(getX(point[0]), y);
					} else {
						path.lineTo(getX(point[0]), y);
					}
					lastX = point[0];
				}
				// A series with no values keeps an empty path.
				if (!Double.isNaN(firstX)) {
					// Down to the x axis and back, so the area below the line can be filled.
					path.lineTo(getX(lastX), topBorder + effectiveHeight);
					path.lineTo(getX(firstX), topBorder + effectiveHeight);
					path.close();
				}
			}
		}
	}

	private int getX(double value) {
		double range = maxX - minX;
		// When every point has the same x, all points go to the left border.
		double fraction = range <= 0 ? 0 : (value - minX) / range;
		return leftBorder + (int) (effectiveWidth * fraction);
	}

	private int getY(ChartValueSeries valueSeries, double value) {
		// The axis spans Y_AXIS_INTERVALS steps from the lowest marker. With lowest marker 0 and
		// step 50, the value 125 gives a fraction of 0.5, halfway up the plot.
		double spread = valueSeries.getInterval() * ChartValueSeries.Y_AXIS_INTERVALS;
		double fraction = (value - valueSeries.getMinMarkerValue()) / spread;
		// Screen y grows downward, hence 1 - fraction. Values outside the marker span land outside
		// the plot area and are clipped in onDraw.
		return topBorder + (int) ((1 - fraction) * effectiveHeight);
	}

	private double getValue(float x) {
		// The inverse of getX, without its rounding; a zero-width plot maps every touch to minX.
		return effectiveWidth == 0 ? minX : minX + (maxX - minX) * (x - leftBorder) / effectiveWidth;
	}
}
