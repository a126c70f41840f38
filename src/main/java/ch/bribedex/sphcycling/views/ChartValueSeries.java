package ch.bribedex.sphcycling.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.NumberFormat;

/**
 * One value series of a chart: its range, the y-axis markers it needs, its paints and the path the
 * chart view builds from its values.
 */
public class ChartValueSeries {

	/**
	 * Number of intervals between the y-axis markers.
	 */
	public static final int Y_AXIS_INTERVALS = 5;

	public static final float SMALL_TEXT_SIZE = 12.0f;
	public static final float MEDIUM_TEXT_SIZE = 14.0f;

	private static final NumberFormat MARKER_FORMAT = NumberFormat.getIntegerInstance();

	private final int absoluteMin;
	private final int absoluteMax;
	private final int[] intervalValues;
	private final int metricTitleId;
	private final int imperialTitleId;
	private final Paint fillPaint;
	private final Paint strokePaint;
	private final Paint titlePaint;
	private final Paint markerPaint;
	private final Path path = new Path();

	private boolean enabled = true;
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;
	private int interval = 1;
	private int minMarkerValue = 0;

	/**
	 * @param absoluteMin lowest marker value the axis may start at
	 * @param absoluteMax highest value the axis has to reach
	 * @param intervalValues marker steps to choose from, smallest first
	 */
	public ChartValueSeries(Context context, int absoluteMin, int absoluteMax, int[] intervalValues,
			int metricTitleId, int imperialTitleId, int fillColor, int strokeColor) {
		this.absoluteMin = absoluteMin;
		this.absoluteMax = absoluteMax;
		this.intervalValues = intervalValues;
		this.metricTitleId = metricTitleId;
		this.imperialTitleId = imperialTitleId;

		final float scale = context.getResources().getDisplayMetrics().density;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(context.getResources().getColor(fillColor));
		fillPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(context.getResources().getColor(strokeColor));
		strokePaint.setStrokeWidth(2 * scale);
		strokePaint.setAntiAlias(true);

		titlePaint = new Paint();
		titlePaint.setColor(context.getResources().getColor(strokeColor));
		titlePaint.setTextSize(MEDIUM_TEXT_SIZE * scale);
		titlePaint.setAntiAlias(true);

		markerPaint = new Paint(titlePaint);
		markerPaint.setTextSize(SMALL_TEXT_SIZE * scale);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean hasData() {
		return min <= max;
	}

	/**
	 * Widens the range to hold the value.
	 */
	public void update(double value) {
		min = Math.min(min, value);
		max = Math.max(max, value);
	}

	public void reset() {
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		updateDimension();
	}

	/**
	 * Picks the smallest marker step whose Y_AXIS_INTERVALS steps, starting at a multiple of the
	 * step at or below the minimum, reach the maximum. For example the values 12..130 with steps
	 * {5, 10, 25, 50} start at 0 and step by 50.
	 */
	public void updateDimension() {
		double low = hasData() ? Math.max(min, absoluteMin) : absoluteMin;
		double high = hasData() ? Math.min(max, absoluteMax) : absoluteMin;
		interval = intervalValues[intervalValues.length - 1];
		for (int step : intervalValues) {
			double start = Math.floor(low / step) * step;
			if (start + step * Y_AXIS_INTERVALS >= high) {
				interval = step;
				break;
			}
		}
		minMarkerValue = Math.max(absoluteMin, (int) (Math.floor(low / interval) * interval));
	}

	public int getInterval() {
		return interval;
	}

	public int getMinMarkerValue() {
		return minMarkerValue;
	}

	public String formatMarker(int value) {
		return MARKER_FORMAT.format(value);
	}

	public int getTitleId(int measureUnits) {
		return measureUnits == 0 ? metricTitleId : imperialTitleId;
	}

	public Paint getTitlePaint() {
		return titlePaint;
	}

	public Paint getMarkerPaint() {
		return markerPaint;
	}

	public Path getPath() {
		return path;
	}

	/**
	 * Fills the area under the series, then strokes its outline.
	 */
	public void drawPath(Canvas canvas) {
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, strokePaint);
	}
}
