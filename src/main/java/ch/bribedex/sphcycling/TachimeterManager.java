/*
 * Draws a single filled wedge on a dial whose scale runs clockwise from 134 to 330 degrees, for
 * power, heart rate, cadence or speed readings, target bands and a timer arc. Each update method
 * picks the value range for the reading type, clamps the input, turns it into a start angle and
 * sweep, and stores them with a target flag. onDraw then paints that stored wedge inside the
 * rectangle given to setDimension; the default rectangle is empty, so setDimension must run before
 * anything shows. The update methods only store values, and none of them requests a redraw.
 */
package ch.bribedex.sphcycling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TachimeterManager extends View{
    public static final int TACHIMETER_TYPE_POWER = 0;
    public static final int TACHIMETER_TYPE_HEARTRATE = 1;
    public static final int TACHIMETER_TYPE_PAUSED = 2;
    public static final int TACHIMETER_TYPE_METRIC_SPEED = 3;
    public static final int TACHIMETER_TYPE_IMPERIAL_SPEED = 4;
    public static final int TACHIMETER_TYPE_CADENCE = 5;

    /**
     * Angles are in degrees, measured clockwise from three o'clock as Canvas.drawArc uses them;
     * the scale spans 196 degrees.
     */
    private final float STARTING_ANGLE = 134;
    private final float FINAL_ANGLE = 330;
    private final float ANGLE_TOTAL = (FINAL_ANGLE - STARTING_ANGLE);

    private final float POWER_LIMIT_VALUE_MIN  = 0;
    private final float POWER_LIMIT_VALUE_MAX  = 1500;
    private final float HEARTRATE_LIMIT_VALUE_MIN = 60;
    private final float HEARTRATE_LIMIT_VALUE_MAX  = 240;
    private final float CADENCE_LIMIT_VALUE_MIN  = 0;
    private final float CADENCE_LIMIT_VALUE_MAX  = 200;
    private final float METRIC_SPEED_LIMIT_VALUE_MIN = 0;
    private final float METRIC_SPEED_LIMIT_VALUE_MAX  = 100;
    private final float IMPERIAL_SPEED_LIMIT_VALUE_MIN = 0;
    private final float IMPERIAL_SPEED_LIMIT_VALUE_MAX  = 60;

    public static final float POWER_THRESHOLD_SPACER = 100f;
    public static final float FREQUENCY_THRESHOLD_SPACER = 50f;
    public static final float SPEED_THRESHOLD_SPACER = 10f;
    public static final int MAX_POWER_ON_RIGHT_FIELD = 9999;

    private RectF rect = new RectF();

    /**
     * Current wedge start angle and sweep, written by the update methods and read in onDraw.
     */
    private float start = 0;
    private float sweep = 0;

    private Paint paint = new Paint();

    private int colorPaint = getResources().getColor(R.color.grayTachimeter);
    private int colorTarget = getResources().getColor(R.color.whiteTransparent);

    /**
     * Selects the target color in onDraw; set by the target updates and cleared by
     * updateInternalTachimeter.
     */
    private boolean isTarget = false;
    /**
     * Range of the reading type set last; a zero-width range makes the angle helpers return 0.
     */
    private float limitValueMin = 0;
    private float limitValueMax = 0;

    public TachimeterManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(isTarget?colorTarget:colorPaint);
        canvas.drawColor(getResources().getColor(R.color.transparent));
        // useCenter is true, so the arc is closed to the rectangle's center and painted as a pie
        // wedge.
        canvas.drawArc(rect, start, sweep, true, paint);

    }
    /**
     * The wedge runs from the value to the end of the scale. Example: power 750 gives 750 x
     * 196/1500 + 134 = 232 degrees and a sweep of 330 - 232 = 98.
     */
    public synchronized void updateInternalTachimeter(float value, int typeTachimeter){
        isTarget = false;
        if(typeTachimeter == TACHIMETER_TYPE_POWER){
            limitValueMin = POWER_LIMIT_VALUE_MIN;
            limitValueMax = POWER_LIMIT_VALUE_MAX;
        }else if(typeTachimeter == TACHIMETER_TYPE_HEARTRATE){
            limitValueMin = HEARTRATE_LIMIT_VALUE_MIN;
            limitValueMax = HEARTRATE_LIMIT_VALUE_MAX;
        }else if(typeTachimeter == TACHIMETER_TYPE_CADENCE){
            limitValueMin = CADENCE_LIMIT_VALUE_MIN;
            limitValueMax = CADENCE_LIMIT_VALUE_MAX;
        }else{
            limitValueMin = 0;
            limitValueMax = 0;
        }
        // Zero skips the lower clamp: heart rate 0 maps to (0 - 60) x 196/180 + 134, about 68.7
        // degrees, before the scale start. Types without a range, such as paused or speed, clamp
        // every positive value to 0 and get start 0 with sweep 330.
        if(value != 0 && value < limitValueMin)value = limitValueMin;
        if(value > limitValueMax)value = limitValueMax;
        start = startAngle(value);
        sweep = sweepAngle(start);
    }
    public synchronized void updateExternalTachimeter(float value, int measureUnits, boolean isSpeedTarget){
        isTarget = isSpeedTarget;
        // Speed is rounded to a whole unit before mapping; measureUnits 0 selects 0 to 100, and
        // any other value selects 0 to 60.
        float speedRounded = Math.round(value);
        if(measureUnits == 0){
            limitValueMin = METRIC_SPEED_LIMIT_VALUE_MIN;
            limitValueMax = METRIC_SPEED_LIMIT_VALUE_MAX;
            if(speedRounded < limitValueMin)speedRounded = limitValueMin;
            if(speedRounded > limitValueMax)speedRounded = limitValueMax;
            if(!isSpeedTarget){
                start = startAngle(speedRounded);
                sweep = sweepAngle(start);
            }else{
                if(speedRounded == 0){
                    // At zero speed both start and end are 134, so the marker has zero sweep.
                    start = targetValueAngle(0);
                    float end = targetValueAngle(0);
                    sweep = end - start;
                }else{
                    // A target speed is a 10-degree marker centred on the value: 50 on the metric
                    // scale maps to 232, giving 227 to 237.
                    start = startAngle(speedRounded) - 5;
                    sweep = 10;
                }
            }
        }else{
            limitValueMin = IMPERIAL_SPEED_LIMIT_VALUE_MIN;
            limitValueMax = IMPERIAL_SPEED_LIMIT_VALUE_MAX;
            if(speedRounded < limitValueMin)speedRounded = limitValueMin;
            if(speedRounded > limitValueMax)speedRounded = limitValueMax;
            if(!isSpeedTarget){
                start = startAngle(speedRounded);
                sweep = sweepAngle(start);
            }else{
                if(speedRounded == 0){
                    start = targetValueAngle(0);
                    float end = targetValueAngle(0);
                    sweep = end - start;
                }else{
                    start = startAngle(speedRounded) - 5;
                    sweep = 10;
                }
            }
        }
    }

    /**
     * Builds a band around the midpoint, 100 wide for power and 50 wide for heart rate; any other
     * type leaves both ends at 0.
     */
    public synchronized void updateInternalTargetTachimeter(float valueMid, int typeTachimeter){
        float value1 = 0;
        float value2 = 0;
        switch (typeTachimeter){
            case TACHIMETER_TYPE_POWER:
                value1 = valueMid - (POWER_THRESHOLD_SPACER/2);
                value2 = valueMid + (POWER_THRESHOLD_SPACER/2);
                break;
            case TACHIMETER_TYPE_HEARTRATE:
                value1 = valueMid - (FREQUENCY_THRESHOLD_SPACER/2);
                value2 = valueMid + (FREQUENCY_THRESHOLD_SPACER/2);
                break;
            default:
                break;
        }
        updateInternalTargetTachimeter(value1, value2, typeTachimeter);
    }
    public synchronized void updateInternalTargetTachimeter(float value1, float value2, int typeTachimeter){
        if(typeTachimeter == TACHIMETER_TYPE_POWER){
            limitValueMin = POWER_LIMIT_VALUE_MIN;
            limitValueMax = POWER_LIMIT_VALUE_MAX;
        }else if(typeTachimeter == TACHIMETER_TYPE_HEARTRATE){
            limitValueMin = HEARTRATE_LIMIT_VALUE_MIN;
            limitValueMax = HEARTRATE_LIMIT_VALUE_MAX;
        }else if(typeTachimeter == TACHIMETER_TYPE_CADENCE){
            limitValueMin = CADENCE_LIMIT_VALUE_MIN;
            limitValueMax = CADENCE_LIMIT_VALUE_MAX;
        }else{
            limitValueMin = 0;
            limitValueMax = 0;
        }
        // Each end is clamped on its own. Power 200 gives 150 to 250, which maps to 153.6 and
        // about 166.7 degrees, a sweep of about 13.1.
        if(value1 < limitValueMin)value1 = limitValueMin;
        if(value1 > limitValueMax)value1 = limitValueMax;
        if(value2 < limitValueMin)value2 = limitValueMin;
        if(value2 > limitValueMax)value2 = limitValueMax;

        isTarget = true;
        start = targetValueAngle(value1);
        float end = targetValueAngle(value2);

        sweep = end - start;
    }

    /**
     * RectF takes left, top, right, bottom, so dx and dy are the right and bottom edges, not
     * sizes.
     */
    public void setDimension(int x, int y, int dx, int dy){
        rect = new RectF(x,y,dx,dy);
    }

    /**
     * Linear map of the value onto 134 to 330 degrees; it computes the same result as
     * targetValueAngle.
     */
    private float startAngle(float value){
        return (limitValueMax - limitValueMin) != 0 ?
                ((value-limitValueMin)*(ANGLE_TOTAL/(limitValueMax - limitValueMin))+STARTING_ANGLE):0;
    }

    private float sweepAngle(Float start){
        return FINAL_ANGLE - start;
    }

    private float targetValueAngle(float value){
        return (limitValueMax - limitValueMin) != 0 ?
                ((value-limitValueMin)*(ANGLE_TOTAL/(limitValueMax - limitValueMin))+STARTING_ANGLE):0;
    }

    /**
     * The timer wedge starts at 270 degrees, which is twelve o'clock, and grows 10 degrees per
     * count, so 36 gives a full circle. The new color replaces colorPaint and stays in use for
     * later non-target draws.
     */
    public synchronized void updateTimer(int counter, int colorPaintNew) {
        this.start = 270;
        this.colorPaint = colorPaintNew;
        this.sweep = sweepangleTimer(counter);

    }

    private float sweepangleTimer(int count){
        float swangle = (float)(count*10);
        return swangle;
    }

}
