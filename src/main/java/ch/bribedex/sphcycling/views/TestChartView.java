/*
 * Draws an Android chart of heart-rate and lactic-acid values against a speed or power x axis,
 * with a dashed grid, axes, and a top info bar per series that shows the values of one selected
 * point. Callers feed rows through addDataPoints, where column 0 is x and columns 1 and 2 hold the
 * two series, with NaN meaning no reading. The rows set the x range, each ChartValueSeries scale,
 * and the pixel paths that updatePaths rebuilds whenever data, enabled series or view size change.
 * Touching the plot maps the pixel back to an x value, binary-searches the nearest row and redraws
 * the info bars for it. Data changes, path rebuilding and drawing all lock on the chartData list.
 */
package ch.bribedex.sphcycling.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.stats.ExtremityMonitor;
import ch.bribedex.sphcycling.util.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TestChartView extends View {

	/*
	 * CONSTANTI
	 */
		
	public static final int ACID_SERIES = 1;

	/**
	 * Series indices double as column offsets: series c reads column c + 1 of each data row.
	 */
	public static final int HEART_RATE_SERIES = 0;

	public static final int NUM_SERIES = 2;

	/**
	 * Number of horizontal grid bands; the y scale of a series spans this many of its intervals.
	 */
	public static final int Y_AXIS_INTERVALS = 5;
	
	/**
	 * Spacer and border sizes are in dp and are scaled by display density in updateDimensions.
	 */
	private static final int SPACER = 2;
	
	private static final int BORDER = 8;
	
	private static final int BORDER_LEFT = 2;
	
	private static final int Y_AXIS_OFFSET = 0;
	
	public static final float SMALL_TEXT_SIZE = 12.0f;

	public static final float MEDIUM_TEXT_SIZE = 18.0f;
	
	public enum ChartType {
		CHART_BY_SPEED, CHART_BY_POWER
	}
	
    /**
     * Integer labels for the x axis; the fixed one-decimal format below is used when the tick
     * interval is 0.5.
     */
    private static final NumberFormat X_NUMBER_FORMAT = NumberFormat.getIntegerInstance();
    
    private static final NumberFormat X_FRACTION_FORMAT = NumberFormat.getNumberInstance();
    static {
		X_FRACTION_FORMAT.setMaximumFractionDigits(1);
		X_FRACTION_FORMAT.setMinimumFractionDigits(1);
	}
    
    /**
     * Divisor of the x span when picking the tick interval in getXAxisInterval.
     */
    public int TARGET_X_AXIS_INTERVALS = 4;
	
	/*
	 * VARIABILI
	 */
	
	// Paint data dei chart
	private final Paint axisPaint;
	private final Paint xAxisMarkerPaint;
	private final Paint gridPaint;
	private final Paint infoRectPaint;
	private final Paint markerPaint;

	// Scroller
	private final Scroller scroller;
	
	// Array List valore eventi echart
	private final ChartValueSeries[] series = new ChartValueSeries[NUM_SERIES];
	/**
	 * Each row is {x, heart rate, lactic acid}; the halving search in findNearestX assumes rows
	 * are ordered by ascending x.
	 */
	private final ArrayList<double[]> chartData = new ArrayList<double[]>();
	/**
	 * Accumulates the min and max x of every added point; reset clears it.
	 */
	private final ExtremityMonitor xExtremityMonitor = new ExtremityMonitor();
	
	/**
	 * Copy of column 0 of chartData, rebuilt on each addDataPoints, so findNearestX can find a
	 * row's neighbours with indexOf.
	 */
	private ArrayList<Double> xAxisValueList = new ArrayList<Double>();

	/**
	 * Both stay 1 while no x data has been seen.
	 */
	private double maxX = 1;
	private double minX = 1;
	private int leftBorder = BORDER_LEFT;
	private int topBorder = BORDER;
	private int bottomBorder = BORDER;
	private int rightBorder = BORDER_LEFT;
	private int spacer = SPACER;
	private int yAxisOffset = Y_AXIS_OFFSET;

	/**
	 * x value under the last touch; findNearestX measures its errors against this field.
	 */
	private double xAxisValue = 0.0;
	
	/**
	 * Full view size as last measured; effectiveWidth and effectiveHeight are the plot area left
	 * after the borders.
	 */
	private int width = 0;
	private int height = 0;
	private int effectiveWidth = 0;
	private int effectiveHeight = 0;
		
	private ChartType chartType = ChartType.CHART_BY_SPEED;
	private boolean chartBySpeed = true;
	
	private int measureUnits = 0;
	
	/**
	 * Row index shown in the info bars; reset sets it back to 0.
	 */
	private int dataToShow = 0;
	public boolean showTitle = false;

	/**
	 * Each series gets a 0 to Integer.MAX_VALUE range, a list of candidate marker intervals, title
	 * string ids and fill and border colours. Text sizes are multiplied by density, so 12 becomes
	 * 24 px on a density-2 screen. The final updateDimensions runs before any measure, so width
	 * and height are still 0 and the plot area stays 0 until onMeasure.
	 */
	public TestChartView(Context context) {
		super(context);
		series[HEART_RATE_SERIES] = new ChartValueSeries(context, 0,
				Integer.MAX_VALUE,
				new int[] { 25, 50, 75, 100, 125, 150 },
				R.string.description_sensor_heart_rate, R.string.description_sensor_heart_rate,
				R.color.heart_rate_fill, R.color.heart_rate_border);
		series[ACID_SERIES] = new ChartValueSeries(context, 0,
				Integer.MAX_VALUE, new int[] {5, 10, 15, 20, 25},
				R.string.description_sensor_lactic_acid, R.string.description_sensor_lactic_acid,
				R.color.lactic_acid_fill, R.color.lactic_acid_border);
		
		final float scale = context.getResources().getDisplayMetrics().density;
		
		// Pennello per axis
		axisPaint = new Paint();
		axisPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		axisPaint.setColor(context.getResources().getColor(R.color.white1));
		axisPaint.setAntiAlias(true);
		axisPaint.setTextSize(SMALL_TEXT_SIZE * scale);
		axisPaint.setTextAlign(Paint.Align.CENTER);
		
		// Bennello asse x
		xAxisMarkerPaint = new Paint(axisPaint);
		xAxisMarkerPaint.setTextAlign(Paint.Align.CENTER);
		
		// Pennello daste
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(context.getResources().getColor(R.color.gray));
		gridPaint.setAntiAlias(false);
		// Four pixels on, four off, for dashed grid lines.
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 4f, 4f }, 0));
		
		// Pennello
		infoRectPaint = new Paint();
		infoRectPaint.setStyle(Paint.Style.STROKE);
		infoRectPaint.setTextSize(SMALL_TEXT_SIZE * scale);
		infoRectPaint.setAntiAlias(false);
		
		// Pennello x
		markerPaint = new Paint();
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setColor(context.getResources().getColor(R.color.gray));
		markerPaint.setAntiAlias(false);

		// Scroller
		scroller = new Scroller(context);

		setFocusable(true);
		setClickable(true);
		updateDimensions();		
	}

	// Attiacare disattica un acurva
	public void setChartValueSeriesEnabled(int pos, boolean isEnabled) {
		// Borders depend on which series are enabled, since their titles size the top border, so
		// dimensions and paths are recomputed.
		series[pos].setEnabled(isEnabled);
		updateDimensions();
		updatePaths();
	}
	
	// Imposta il tipo di test
	public void setChartMode(int testType) {
		// Test type 1 hides the lactic-acid series and any other value shows it; heart rate is
		// always enabled after this call.
		if (testType == 1) {
			series[ACID_SERIES].setEnabled(false);
		} else {
			series[ACID_SERIES].setEnabled(true);
		}
		series[HEART_RATE_SERIES].setEnabled(true);
	}

	// Imposta la modalita velocita o potenza
	public void setChartBySpeed(boolean mode) {
		// chartBySpeed picks the x marker format and chartType the axis label; both are set
		// together here.
		chartBySpeed = mode;
		
		if (mode) {
			chartType = ChartType.CHART_BY_SPEED;
		} else {
			chartType = ChartType.CHART_BY_POWER;			
		}
	}
	
	// Impsota il tipo di misura metrico o in miglia
	public void setMeasureUnits(int units) {
		// 0 means metric (see isMetric); the value picks title strings and the speed label.
		measureUnits = units;
	}

	// Ggiuge datai chart 
	public void addDataPoints(ArrayList<double[]> chartData) {
		// Same lock as onDraw and updatePaths, so drawing never sees a half-appended list.
		synchronized (this.chartData) {
			
			// The x list is rebuilt from all accumulated rows so its indices match chartData.
			xAxisValueList.clear();
			
			this.chartData.addAll(chartData);

			for (int i = 0; i < this.chartData.size(); i++) {
				double[] dataPoint = this.chartData.get(i);
				xAxisValueList.add(dataPoint[0]);	
			}			
			
			// Only the new rows update the x monitor and series ranges, since those accumulate
			// across calls; each row needs at least NUM_SERIES + 1 columns, and NaN entries are
			// skipped.
			for (int i = 0; i < chartData.size(); i++) {
				double[] dataPoint = chartData.get(i);
				xExtremityMonitor.update(dataPoint[0]);
				for (int c = 0; c < series.length; c++) {
					if (!Double.isNaN(dataPoint[c + 1])) {
						series[c].update(dataPoint[c + 1]);
					}
				}
			}
			// Ranges changed, so borders, scales and the pixel paths are recomputed.
			updateDimensions();
			updatePaths();
		}
	}

	// Resetta i chart
	public void reset() {
		// Clears the rows and x range; the info bars go back to row 0, which shows empty values
		// while no rows exist.
		synchronized (chartData) {
			chartData.clear();
			xExtremityMonitor.reset();
			dataToShow = 0;
			updateDimensions();
			updatePaths();
		}
	}

	// Resetta lo scrooling
	public void resetScroll() {
		scrollTo(0, 0);
	}

	// Scorrimento rapido
	public void fling(int x) {
		// Starts a horizontal fling from the current scroll position with velocity x;
		// computeScroll then applies each step during drawing.
		scroller.fling(getScrollX(), 0, x, 0, 0, 0, 0, 0);
		invalidate();
	}
	
	public void scrollBy(int dx) {
		dx += getScrollX();
		scrollTo(0, 0);
	}
	
	@Override
	public void computeScroll() {
		// True while the fling is animating; a moved position triggers onScrollChanged and another
		// invalidate so the animation continues next frame.
		if (scroller.computeScrollOffset()) {
			int oldX = getScrollX();
			final int x = scroller.getCurrX();
			scrollTo(x, 0);

			if (oldX != x) {
				onScrollChanged(x, 0, oldX, 0);
				postInvalidate();
			}
		}
	}
	
	// Disegna il rettangolo della misura
	private void drawRectangle(Canvas canvas, int position) {
		// One left/right pair per series; each bar spans the width between the borders and adds
		// getScrollX so it stays fixed on screen while the content scrolls.
		final int [] leftXPosition = {0,0};
		final int [] rightXPosition = {0,0};
		
		if (!series[1].isEnabled()) {
			leftXPosition[0] = leftBorder + getScrollX();
			rightXPosition[0] = getScrollX() + width - rightBorder;
		} else {
			leftXPosition[0] = leftBorder + getScrollX();
			rightXPosition[0] = getScrollX() + width - rightBorder;

			leftXPosition[1] = leftBorder + getScrollX();
			rightXPosition[1] = getScrollX() + width - rightBorder;			
		}

		// disegno ciclico
		for (int count = 0; count <= series.length - 1; count++) {
			// Disegno i valori solo se e abilitata la misura
			if (series[count].isEnabled()) {
				Paint paint = series[count].getTitlePaint(); 
	
				final int yTop;
				// Heart rate's bar starts four spacers from the top; the acid bar starts half a
				// top border lower, just under it, and each bar is half a top border tall. E.g.
				// spacer 4 and topBorder 88 give bars at 16..60 and 60..104.
				if (count == 0) {
					yTop = spacer * 4;
				} else {
					yTop = Math.round((spacer * 4) + (topBorder / 2f));
				}
				int yBottom = Math.round(yTop + (topBorder / 2f));
	
				// Dsegna il rettangolo
				Paint ppp = new Paint();
				ppp.setColor(paint.getColor());
				ppp.setStrokeWidth(3);
				ppp.setStyle(Style.FILL);
				ppp.setAntiAlias(true);
				final RectF rectangle = new RectF(leftXPosition[count], yTop, rightXPosition[count], yBottom);
				canvas.drawRect(rectangle, ppp);
				ppp.setStyle(Style.STROKE);
				ppp.setColor(Color.WHITE);
				ppp.setStrokeWidth(1);
				canvas.drawRect(rectangle, ppp);
	
				// Disegna titoli
				String title = getContext().getString(series[count].getTitleId(measureUnits));
				Rect titleRectDimension = new Rect();
				paint.getTextBounds(title, 0, title.length(), titleRectDimension);
				
				float x = leftXPosition[count] + (6);
	
				// Text baseline sits two thirds of the way down the bar.
				final float y = (float) (yTop + Math.abs((yBottom - yTop) * 2 / 3f));
				paint.setTextAlign(Paint.Align.LEFT);
				Paint xx = new Paint(paint);
				xx.setColor(Color.DKGRAY);
				canvas.drawText(title, x, y, xx);
	
				// Disegna valori
				x = leftXPosition[count] + Math.abs((leftXPosition[count] - rightXPosition[count]) * 3 / 4f);
				String strValue = position < chartData.size() ? Integer.toString((int) chartData.get(position)[count + 1]) : "";
				canvas.drawText(strValue, x, y, xx);
			}
		}
	}

	// Trovsa il punto piu vicino
	private double findNearestX(double xChosen, final List<double[]> markerPositions) {
		// Halving search over markerPositions, a sublist view of chartData that must hold at least
		// one row, which onTouchEvent guarantees. It takes the row at round(size / 2), returns it
		// on an exact match and otherwise recurses into the half on the chosen side. When that
		// half has one row or none, the middle row's x and its immediate neighbours in the full
		// xAxisValueList are compared against xAxisValue, and the closest wins, with ties going to
		// the left neighbour, then to the middle.
		double elemM;

		if (markerPositions.size() == 1) {
			elemM = markerPositions.get(0)[0];
		} else {
			// E.g. x values 10,20,30,40,50 and 34: index 3 gives 40, so go left to 10,20,30; index
			// 2 gives 30, so go right to the single row 30; neighbours 20, 30, 40 have errors 14,
			// 4, 6, so 30 is returned.
			final int middle = Math.round(markerPositions.size() / 2f);
			// ricerca nel middle
			elemM = markerPositions.get(middle)[0];
			if (xChosen == (double) elemM) {
				// trovato esattamente
			} else if (xChosen > (double) elemM) {
				// cercnella parte destra
				final List<double[]> dxMarkerPositions = markerPositions.subList(middle, markerPositions.size());

				// The right half keeps the middle row while the left half drops it; with one row
				// left, neighbours decide instead of further halving.
				if (dxMarkerPositions.size() <= 1) {
					int posElemM = xAxisValueList.indexOf(elemM);
					
					// -1 marks a missing neighbour at either end of the list, and its error then
					// stays at 1e10 so it cannot win.
					double valSx = -1;
					double valDx = -1;
					
					if (posElemM - 1 >= 0) {
						valSx = xAxisValueList.get(posElemM - 1);
					}
					
					if (posElemM + 1 <= xAxisValueList.size() - 1) {
						valDx = xAxisValueList.get(posElemM + 1);
					}

					double errSx = (1e10);
					if (valSx != -1) {
						errSx = Math.abs(valSx - xAxisValue);
					}
					
					double errM = Math.abs(elemM - xAxisValue);
					
					double errDx = (1e10);
					if (valDx != -1) {
						errDx = Math.abs(valDx - xAxisValue);
					}					

					if (errSx <= errM && errSx <= errDx) {
						elemM = valSx;
					} else if (errM <= errSx && errM <= errDx) {
						// il punto centrale e il piu vicino
					} else {
						elemM = valDx;
					}
				} else {
					elemM = findNearestX(xChosen, dxMarkerPositions);
				}
			} else {
				// cerca nella parte sinistra
				final List<double[]> sxMarkerPositions = markerPositions.subList(0, middle);
				// Same neighbour comparison as the right-hand case, around this list's middle row.
				if (sxMarkerPositions.size() <= 1) {

					int posElemM = xAxisValueList.indexOf(elemM);
					
					double valSx = -1;
					double valDx = -1;
					
					if (posElemM - 1 >= 0) {
						valSx = xAxisValueList.get(posElemM - 1);
					}
					
					if (posElemM + 1 <= xAxisValueList.size() - 1) {
						valDx = xAxisValueList.get(posElemM + 1);
					}

					double errSx = (1e10);
					if (valSx != -1) {
						errSx = Math.abs(valSx - xAxisValue);
					}
					
					double errM = Math.abs(elemM - xAxisValue);
					
					double errDx = (1e10);
					if (valDx != -1) {
						errDx = Math.abs(valDx - xAxisValue);
					}					

					if (errSx <= errM && errSx <= errDx) {
						elemM = valSx;
					} else if (errM <= errSx && errM <= errDx) {
						// il punto centrale e il piu vicino
					} else {
						elemM = valDx;
					}
				} else {
					elemM = findNearestX(xChosen, sxMarkerPositions);
				}
			}
		}
		return elemM;
	}

	
	// Gestione tocco schermo
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only presses strictly between the left and right borders with data present select a
			// point; every event is reported as handled.
			if ((series.length > 0) && !chartData.isEmpty() && (x > leftBorder) && (x < width - rightBorder)) {
				// Stored first because findNearestX compares neighbours against this field.
				xAxisValue = getValue(x);
				double finalResult = findNearestX(getValue(x), chartData);
				int chartDataPos = -1;
				// Exact match on the returned x; with duplicate x values the first such row is
				// selected.
				for (int i = 0; i < chartData.size(); i++) {
					if (chartData.get(i)[0] == finalResult) {
						chartDataPos = i;
						break;
					}
				}
				if (chartDataPos >= 0) {
					dataToShow = chartDataPos;					
					invalidate();
				}
				return true;
			}
			return true;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec sizes are taken as the view size whatever the measure mode; paths are rebuilt only
		// when they change.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		updateEffectiveDimensionsIfChanged(width, height);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (chartData) {			
			// The outer save wraps everything; the inner save limits clipping to the series and
			// grid, so the axes and their labels outside the plot area draw after its restore.
			canvas.save();
			
			canvas.drawColor(getResources().getColor(R.color.blueGraph)); 
			canvas.save();
			
			// disegna la curve
			clipToGraphArea(canvas);
			drawDataSeries(canvas);
			drawGrid(canvas);
			canvas.restore();
			
			// disegna gli assi
			drawXAxis(canvas);
			drawYAxis(canvas);
			
			canvas.restore();
						
			// Info bars are drawn last, over the chart and outside any clip.
			drawRectangle(canvas, dataToShow);
		}
	}

	/**
	 * Seleziona la zona grafica di disegno
	 */
	private void clipToGraphArea(Canvas canvas) {
		// The framework translates the canvas by the scroll offset, so adding getScrollX keeps the
		// clip at the same place on screen.
		final int x = getScrollX() + leftBorder;
		final int y = topBorder;
		final int width = effectiveWidth;
		final int height = effectiveHeight;
		canvas.clipRect(x, y, x + width, y + height);
	}

	/**
	 * Disegna le curve
	 */
	private void drawDataSeries(Canvas canvas) {
		for (final ChartValueSeries series : this.series) {
			// Disabled series and series without data draw nothing.
			if (series.isEnabled() && series.hasData()) {
				series.drawPath(canvas);
			}
		}
	}

	private void drawGrid(Canvas canvas) {
		// x axis
		final double interval = getXAxisInterval();
		final ArrayList<Double> markerPositions = getXAxisMarkerPositions(interval);
		// Starts at 1 because the first marker sits on the left axis line.
		for (int i = 1; i < markerPositions.size(); i++) {
			double xAxisValue = markerPositions.get(i);
			int x = getX(xAxisValue);
			canvas.drawLine(x, topBorder, x, topBorder + effectiveHeight, gridPaint);
		}

		// Horizontal lines end at the x of maxX, which getX maps to the right edge of the plot.
		final float maxX = getX(this.maxX);

		// y axis
		for (int i = 0; i <= Y_AXIS_INTERVALS; i++) {
			final double percentage = i / ((double) Y_AXIS_INTERVALS);
			final int range = (effectiveHeight - yAxisOffset * 2);
			// Six lines for five intervals: fractions 0, 0.2, ... 1 from the top to the bottom of
			// the plot.
			final int y = topBorder + yAxisOffset + (int) (range * percentage);
			canvas.drawLine(leftBorder, y, maxX, y, gridPaint);
		}
	}

	/**
	 * Tallest title among enabled series with data, or 0 when there is none; updateDimensions
	 * reserves top-border room from it.
	 */
	private int getTitleDimenions() {
		int lineHeight = 0;
		for (int i = 0; i < series.length; i++) {

			final ChartValueSeries series = this.series[i];
			if (series.isEnabled() && series.hasData()) {
				String title = getContext().getString(series.getTitleId(measureUnits));
				Rect rect = getRect(series.getTitlePaint(), title);
				
				if (rect.height() > lineHeight) {
					lineHeight = rect.height();
				}
			}
		}
		return lineHeight;
	}
	
	private void drawXAxis(Canvas canvas) {
		// disegna l'asse X
		final int x = getScrollX() + leftBorder;
		final int y = topBorder + effectiveHeight;
		canvas.drawLine(x, y, x + effectiveWidth, y, axisPaint);

		// disegna label
		final String label = getXAxisLabel();
		// Axis label is centred under the plot, one spacer above the bottom of the view.
		canvas.drawText(label, x + (effectiveWidth / 2.0f), y + bottomBorder - spacer, axisPaint);

		// disegna marcatori
		final double interval = getXAxisInterval();
		final ArrayList<Double> markerPositions = getXAxisMarkerPositions(interval);
		// A 0.5 interval needs one decimal, e.g. 10.5; larger intervals use integers.
		final NumberFormat numberFormat = (interval < 1) ? X_FRACTION_FORMAT : X_NUMBER_FORMAT;
		for (int i = 0; i < markerPositions.size(); i++) {
			drawXAxisMarker(canvas, markerPositions.get(i), numberFormat);
		}
	}

	/**
	 * The speed label follows measureUnits, with 0 meaning metric; power has a single label.
	 */
	private String getXAxisLabel() {
		final Context context = getContext();
		String label;
		switch (chartType) {
		case CHART_BY_SPEED:
			if (measureUnits == 0) {
				label = context.getString(R.string.description_speed_metric);		
			} else {
				label = context.getString(R.string.description_speed_imperial);
			}
			break;
		case CHART_BY_POWER:
			label = context.getString(R.string.description_sensor_power);
			break;
		default:
			label = context.getString(R.string.value_unknown);
			break;
		}
		return label;
	}

	private void drawXAxisMarker(Canvas canvas, double value, NumberFormat numberFormat) {
		String marker;
		
		if (chartBySpeed) {
			marker = numberFormat.format(value);
		} else {
			// Power is formatted with its unit and cut at the first space so only the number
			// remains.
			marker = StringUtils.formatPower(getContext(), (long)value, true);
			marker = marker.substring(0, marker.indexOf(" "));
		}
		
		final Rect markerRect = getRect(xAxisMarkerPaint, marker);

		// A marker is drawn only when its x lies between a quarter border left of the plot's left
		// edge and a quarter border inside the view's right edge, both shifted by the scroll.
		if ((getX(value) > (getScrollX() + leftBorder) - leftBorder/4f) && (getX(value) < (getScrollX() + width) - rightBorder/4f)) {
			canvas.drawText(marker, getX(value), topBorder + effectiveHeight + spacer + markerRect.height(), xAxisMarkerPaint);			
		}
	}

	private double getXAxisInterval() {
		// A quarter of the x span snapped to steps: under 1 gives 0.5, under 5 gives 2, under 10
		// gives 5. E.g. minX 20 and maxX 50 give 7.5, so 5.
		double interval = (maxX - minX) / TARGET_X_AXIS_INTERVALS;

		if (interval < 1) {
			interval = 0.5;
		} else if (interval < 5) {
			interval = 2;
		} else if (interval < 10) {
			interval = 5;
		} else {
			interval = interval / 10 * 10;
		}
		return interval;
	}

	/**
	 * Markers run from minX in interval steps up to maxX, e.g. 20, 25, ..., 50. With no data both
	 * are 1, the loop adds nothing and maxX is appended, giving [1, 1], so there are at least two
	 * markers.
	 */
	private ArrayList<Double> getXAxisMarkerPositions(double interval) {
		final ArrayList<Double> markers = new ArrayList<Double>();
		markers.add(minX);
		for (int i = 1; (minX + (i * interval)) <= maxX; i++) {
			markers.add(minX + (i * interval));
		}
		if (markers.size() < 2) {
			markers.add(maxX);
		}
		return markers;
	}

	private void drawYAxis(Canvas canvas) {

		// disegna l'axis
		final int x = getScrollX() + leftBorder;
		final int y = topBorder;
		// Both the left and the right edge of the plot get a vertical axis line.
		canvas.drawLine(x, y, x, y + effectiveHeight, axisPaint);
		canvas.drawLine(x + effectiveWidth, y, x + effectiveWidth, y + effectiveHeight, axisPaint);

		// disegna le lable
		for (int i = 0; i < series.length; i++) {
			final ChartValueSeries series = this.series[i];
			if (series.isEnabled() && series.hasData()) {
				// begintemporary hack
				if (series.getTitleId(0) == R.string.description_sensor_heart_rate) {
					series.getMarkerPaint().setTextAlign(Align.RIGHT);
					drawYAxisMarkers(series, canvas, x - spacer);
				} else {
					series.getMarkerPaint().setTextAlign(Align.LEFT);
					drawYAxisMarkers(series, canvas, x + effectiveWidth + spacer);
				}
				// end temporary hack
			}
		}
	}

	/**
	 * Six labels from the series' minimum marker in interval steps; the widest label width is
	 * returned.
	 */
	private float drawYAxisMarkers(ChartValueSeries series, Canvas canvas, int x) {
		final int interval = series.getInterval();
		float width = 0;
		for (int i = 0; i <= Y_AXIS_INTERVALS; i++) {
			final int value = (i * interval) + series.getMinMarkerValue();
			width = Math.max(width, drawYAxisMarker(series, canvas, x, value));
		}
		return width;
	}

	private float drawYAxisMarker(ChartValueSeries series, Canvas canvas, int x, int value) {
		final String marker = series.formatMarker(value);
		final Paint paint = series.getMarkerPaint();
		// getY puts the label on the grid line of its value.
		final int y = getY(series, value);
		canvas.drawText(marker, x, y, paint);
		return paint.measureText(marker);
	}

	// UI

	private void updatePaths() {
		synchronized (chartData) {
			// REimposta i percorsi
			for (final ChartValueSeries series : this.series) {
				// Paths are in pixel coordinates, so each rebuild starts from empty.
				series.getPath().reset();
			}
			drawPaths();
			closePaths();
		}
	}

	/**
	 * Builds each series' line through its non-NaN rows: the first reading moves the pen and later
	 * ones draw lines, so a missing reading is bridged by a straight segment.
	 */
	private void drawPaths() {
		final boolean[] hasMoved = new boolean[series.length];
		for (int i = 0; i < chartData.size(); i++) {
			final double[] dataPoint = chartData.get(i);
			final double x = dataPoint[0];
			for (int c = 0; c < series.length; c++) {
				final double y = dataPoint[c + 1];
				if (!Double.isNaN(y)) {
					final ChartValueSeries series = this.series[c];
					final Path path = series.getPath();
					final int xx = getX(x);
					final int yy = getY(series, y);
					if (!hasMoved[c]) {
						hasMoved[c] = true;
						path.moveTo(xx, yy);
					} else {
						path.lineTo(xx, yy);
					}
				}
			}
		}
	}

	/**
	 * Closes each series into a fillable area: from the last line point down to the plot bottom at
	 * the last row's x, back along the bottom to the first populated row's x, then up to that
	 * row's value. Series with no readings are left alone.
	 */
	private void closePaths() {
		for (int i = 0; i < series.length; i++) {
			int index = getFirstPopulatedChartDataIndex(i);
			if (index != -1) {
				final int xx = getX(chartData.get(index)[0]);
				final int yy = topBorder + effectiveHeight;

				final ChartValueSeries series = this.series[i];
				final Path path = series.getPath();
				path.lineTo(getX(chartData.get(chartData.size() - 1)[0]), yy);
				path.lineTo(xx, yy);
				path.lineTo(xx, getY(series, chartData.get(index)[i + 1]));
			}
		}
	}

	/**
	 * First row with a reading in column dataIndex + 1, or -1 if there is none.
	 */
	private int getFirstPopulatedChartDataIndex(int dataIndex) {
		int index = -1;
		for (int j = 0; j < chartData.size(); j++) {
			if (!Double.isNaN(chartData.get(j)[dataIndex + 1])) {
				index = j;
				break;
			}
		}

		return index;
	}

	/**
	 * Recomputes the x range, series scales and borders, then the plot area. Left and right
	 * borders are 24 dp; the top border is 8 dp plus three times spacer plus title height, e.g.
	 * density 2 with 20 px titles gives 16 + 3 × 24 = 88; the bottom border fits a marker, the
	 * axis label and two spacers.
	 */
	private void updateDimensions() {

		maxX = xExtremityMonitor.hasData() ? xExtremityMonitor.getMax() : 1;
		minX = xExtremityMonitor.hasData() ? xExtremityMonitor.getMin() : 1;

		for (final ChartValueSeries series : this.series) {
			series.updateDimension();
		}

		final float scale = getContext().getResources().getDisplayMetrics().density;
		
		spacer = (int) (SPACER * scale);
		yAxisOffset = (int) (Y_AXIS_OFFSET * scale);
		
		// bordo sinistro
		leftBorder = (int) (24 * scale);
		rightBorder = (int) (24 * scale);
		
		// bordo in alto
		{
			int value = getTitleDimenions();
	
			topBorder = (int) (BORDER * scale + (spacer + value) * 3);
		}
		// bordo in basso
		{
			int value = getRect(xAxisMarkerPaint, "1").height() + spacer + getRect(axisPaint, getXAxisLabel()).height() + spacer;
			bottomBorder = (int) (BORDER * scale + value);
		}

		updateEffectiveDimensions();
	}

	private void updateEffectiveDimensions() {
		// Clamped at 0 so a view smaller than its borders gets an empty plot.
		effectiveWidth = Math.max(0, width - leftBorder - rightBorder);
		effectiveHeight = Math.max(0, height - topBorder - bottomBorder);
	}

	private void updateEffectiveDimensionsIfChanged(int width, int height) {
		if ((this.width != width) || (this.height != height)) {
			this.width = width;
			this.height = height;
			updateEffectiveDimensions();
			updatePaths();
		}
	}

	/**
	 * Maps x linearly onto the plot width, with values above maxX clamped to the right edge. E.g.
	 * leftBorder 48, width 400, range 10..50: 30 maps to 48 + 200 = 248.
	 */
	private int getX(double value) {
		value = value > maxX ? maxX : value;
		final double percentage = (value - minX) / (maxX - minX);
		return leftBorder + (int) (effectiveWidth * percentage);
	}

	/**
	 * The scale spans minMarkerValue to five intervals above it, with the maximum at the top. E.g.
	 * interval 25, minimum 50: value 100 is 0.4 of 125, so it sits 60% of the way down the range.
	 */
	private int getY(ChartValueSeries series, double value) {
		final int effectiveSpread = series.getInterval() * Y_AXIS_INTERVALS;
		final double percentage = (value - series.getMinMarkerValue()) / effectiveSpread;
		final int range = (effectiveHeight - yAxisOffset * 2);
		return topBorder + yAxisOffset + (int) ((1 - percentage) * range);
	}

	/**
	 * Inverse of getX: in the example above, pixel 248 gives back 30.
	 */
	private double getValue(double x) {
		return minX + (maxX - minX) * (x - leftBorder) / effectiveWidth;
	}
	
	//Helper
	private Rect getRect(Paint paint, String label) {
		Rect rect = new Rect();
		paint.getTextBounds(label, 0, label.length(), rect);
		return rect;
	}
		
	// Ritorna il sistema di misura metrico
	public boolean isMetric() {
		return (measureUnits == 0);
	}
}
