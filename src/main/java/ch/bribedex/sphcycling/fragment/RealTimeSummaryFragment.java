/*
 * Shows nine live training values in a grid of one wide block on top and four rows of two small
 * blocks, and lets the user drag a block onto another slot to swap the two. onCreateView binds the
 * views and posts focusChanged, which sizes and places every block from the speed block's laid-out
 * width and the "ScreenHeight" argument read in onStart. Callers push new values through either
 * updateInterface overload; both clamp negatives to zero and redraw through updateAllFieldsValues.
 * onTouch runs the drag: ACTION_DOWN records the grabbed block, ACTION_MOVE follows the finger and
 * asks canReplaceView for a target slot, and ACTION_UP or ACTION_CANCEL hands off to moveBox,
 * which updates viewPositions and repositions blocks through phisicallyMoveBox and handleTextSize.
 */
package ch.bribedex.sphcycling.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The layout for the real-time summary fields
 */
public class RealTimeSummaryFragment extends SherlockFragment implements View.OnTouchListener {

	/**
	 * Host activity, cached in onCreateView and passed to every preference and formatting call.
	 */
	private Activity activity;
	/**
	 * Unit setting read from preferences (0 when unset) and forwarded unchanged to the speed,
	 * distance and altitude formatters.
	 */
	private int measureUnits;
	/**
	 * Read from preferences with -1 when unset; only a level of 2 or more shows the power value.
	 */
	private int accountLevel;
	/**
	 * Compared with JELLY_BEAN in onTouch to pick between setBackgroundDrawable and setBackground.
	 */
	private int sdk;

	/**
	 * Value labels hold the formatted numbers; the title labels are only touched to change their
	 * text size, plus the cadence title text.
	 */
	private TextView lblSpeed, lblSpeedAvg, lblTime, lblDistance, lblHeartRate, lblPower, lblAltitudeUphill, lblAltitude,
			lblPace, lblCalories, lblSpeedTitle, lblTimeTitle, lblDistanceTitle, lblHeartRateTitle, lblPowerTitle, lblAltitudeUphillTitle,
			lblAltitudeTitle, lblPaceTitle, lblCaloriesTitle;
	/**
	 * The nine draggable blocks, each with this fragment as its touch listener.
	 */
	private RelativeLayout laySpeed, layTime, layDistance, layHeart, layPower, layAltitude, layAltitudeUphill, layPace, layCalories;
	/**
	 * isMovingSomething is true from the ACTION_DOWN that grabs a block until that same block's
	 * ACTION_UP; wantToMoveAnother is set when a different block is pressed meanwhile and cleared
	 * when a non-dragged block is released.
	 */
	private Boolean isMovingSomething, wantToMoveAnother;

	/**
	 * xStart/yStart are the offset between the raw touch point and the block's margins at grab
	 * time, so raw X - xStart is the block's new left margin while dragging.
	 */
	private int xStart, yStart, leftX, smallBlockWidth, bigBlockWidth;
	/**
	 * viewIsMoving is the block number (1-9) being dragged; startingIndexDraggedView is the
	 * zero-based slot it was grabbed from.
	 */
	private int viewIsMoving, startingIndexDraggedView;
	/**
	 * Pixel tolerance used both for snapping onto a slot and for keeping a dragged block short of
	 * the right edge.
	 */
	private int BORDER = 20;
	/**
	 * Slot geometry, all computed in focusChanged; the drag code reads these so they must be
	 * filled before the first touch.
	 */
	private int screenHeight, screenRight, row1Top, row2Top, row3Top, row4Top, row5Top, rightX, smallBlockHeight, bigBlockHeight;

	/**
	 * Index is slot number minus one, value is the block number shown in that slot; it starts as
	 * the identity and moveBox only swaps entries, so it always holds each of 1-9 once.
	 */
	private Integer[] viewPositions = { 1, 2, 3, 4, 5, 6, 7, 8, 9 }; // 1=laySpeed, 2=layTime, 3=layDistance, 4=layHeart, 5=layPower,
																		// 6=layPace,
																		// 7=layAltitude,
																		// 8=layAltitudeUphill,
																		// 9 = layCalories;
	private int canReplacingIndex = 0; // 1-9 from viewPositions

	/**
	 * Sizes in dip for labels in the wide slot (24) and in small slots (18).
	 */
	private int textSizeBig, textSizeSmall;

	// Statistics and data for the fields
	private float speed, totalDistance, speedAvg, cadence, power, calories;;
	/**
	 * Stored as whole numbers after rounding in updateInterface.
	 */
	private int elevationGain, elevationDiff;
	private float heartRate;

	public RealTimeSummaryFragment() {
		super();
	}

	/**
	 * Inflates the layout, binds the views, reads unit and account preferences, wires the touch
	 * listener and defers the geometry pass; live values start at their zero defaults.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_real_time_summary, container, false);
		activity = getActivity();

		// Falls back to 0 when the preference is missing.
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		// A missing preference gives -1, which hides the power value.
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);

		// Sets the drawable for the different versions
		sdk = android.os.Build.VERSION.SDK_INT;

		// Value labels; their text is rewritten by updateAllFieldsValues on every update.
		lblSpeed = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblSpeed);
		lblSpeedAvg = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblSpeedAvg);
		lblTime = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTime);
		lblDistance = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblDistance);
		lblHeartRate = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblHeartRate);
		lblPower = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblPower);
		lblAltitudeUphill = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblAltitudeUphill);
		lblAltitude = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblAltitude);
		lblPace = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblPace);
		lblCalories = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblCalories);

		lblSpeedTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitleSpeed);
		lblTimeTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitleTime);
		lblDistanceTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitleDistance);
		lblHeartRateTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitleHeartRate);
		lblPowerTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitlePower);
		lblAltitudeUphillTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitleAltitudeUphill);
		lblAltitudeTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitleAltitude);
		lblPaceTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitlePace);
		lblCaloriesTitle = (TextView) layout.findViewById(R.id.frgRealTimeSummary_lblTitleCalories);

		laySpeed = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_laySpeed);
		layTime = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layTime);
		layDistance = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layDistance);
		layHeart = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layHeart);
		layPower = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layPower);
		layPace = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layPace);
		layAltitude = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layAltitude);
		layAltitudeUphill = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layAltitudeUphill);
		layCalories = (RelativeLayout) layout.findViewById(R.id.frgRealTimeSummary_layCalories);

		// Change the text for the cadence label
		lblPaceTitle.setText(getString(R.string.frgStaticSummary_strCadence));

		// Display the cadence with the measure unit
		lblPace.setText(StringUtils.formatCadence(activity, cadence));

		// Sets the onTouch for every block to change them as wished
		laySpeed.setOnTouchListener(this);
		// Every block shares one listener; onTouch tells them apart by view id.
		layTime.setOnTouchListener(this);
		layDistance.setOnTouchListener(this);
		layHeart.setOnTouchListener(this);
		layPower.setOnTouchListener(this);
		layPace.setOnTouchListener(this);
		layAltitude.setOnTouchListener(this);
		layAltitudeUphill.setOnTouchListener(this);
		layCalories.setOnTouchListener(this);

		// No drag is in progress when the view is fresh.
		isMovingSomething = false;
		wantToMoveAnother = false;

		// Plain numbers interpreted as dip in handleTextSize.
		textSizeBig = 24;
		textSizeSmall = 18;

		// Posting defers focusChanged until the layout is attached and measured; called directly
		// here, laySpeed.getWidth() and getLeft() would return 0 and every block would get zero
		// width.
		layout.post(new Runnable() {
			public void run() {
				focusChanged();
			}
		});

		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		return layout;
	}

	/**
	 * Reads the screen height and paints the current cached values each time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The fragment must be created with an arguments bundle; if the key is absent, getInt
		// returns 0 and focusChanged computes zero block heights and row tops.
		screenHeight = getArguments().getInt("ScreenHeight");

		// Fill the fields
		updateAllFieldsValues();
	}

	/**
	 * Since every view can be moved by the user, here I set every view on the right position with the right size in the screen when the
	 * fragment is actually visible
	 */
	public void focusChanged() {

		// Derives the grid from the speed block's width and screenHeight, then resets all nine
		// blocks to their default slots; viewPositions is left untouched. Integer division happens
		// first: screenHeight 1600 gives 1600/32 = 50, so big height 300 and small 200; a laid-out
		// width of 1000 gives small width 450.
		bigBlockWidth = laySpeed.getWidth();
		smallBlockWidth = bigBlockWidth * 9 / 20;
		bigBlockHeight = screenHeight / 32 * 6;
		smallBlockHeight = screenHeight / 32 * 4;

		// With leftX 20 and small width 450, rightX is 490, so the two columns sit one leftX
		// apart.
		leftX = laySpeed.getLeft();
		rightX = leftX * 2 + smallBlockWidth;
		screenRight = laySpeed.getRight();

		// Despite its name, row1Top is used as the vertical gap between rows, since the wide block
		// itself is placed at top 0. For height 1600: gap 48, row2Top 348, row3Top 596, row4Top
		// 844, row5Top 1092.
		row1Top = screenHeight / 33;
		row2Top = (row1Top * 1) + bigBlockHeight;
		row3Top = (row1Top * 2) + bigBlockHeight + smallBlockHeight;
		row4Top = (row1Top * 3) + bigBlockHeight + (smallBlockHeight * 2);
		row5Top = (row1Top * 4) + bigBlockHeight + (smallBlockHeight * 3);

		// Slot 1 is the full-width block at the top-left of the container.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(bigBlockWidth, bigBlockHeight);
		params1.leftMargin = 0;
		params1.topMargin = 0;
		laySpeed.setLayoutParams(params1);
		laySpeed.invalidate();

		// Slots 2-9 alternate left and right columns, two per row, matching the slot numbering
		// used by canReplaceView and phisicallyMoveBox.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params2.leftMargin = leftX;
		params2.topMargin = row2Top;
		layTime.setLayoutParams(params2);
		layTime.invalidate();

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params3.leftMargin = rightX;
		params3.topMargin = row2Top;
		layDistance.setLayoutParams(params3);
		layDistance.invalidate();

		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params4.leftMargin = leftX;
		params4.topMargin = row3Top;
		layHeart.setLayoutParams(params4);

		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params5.leftMargin = rightX;
		params5.topMargin = row3Top;
		layPower.setLayoutParams(params5);

		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params6.leftMargin = leftX;
		params6.topMargin = row4Top;
		layPace.setLayoutParams(params6);

		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params7.leftMargin = rightX;
		params7.topMargin = row4Top;
		layAltitude.setLayoutParams(params7);

		RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params8.leftMargin = leftX;
		params8.topMargin = row5Top;
		layAltitudeUphill.setLayoutParams(params8);

		RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(smallBlockWidth, smallBlockHeight);
		params9.leftMargin = rightX;
		params9.topMargin = row5Top;
		layCalories.setLayoutParams(params9);
	}

	/**
	 * Updates all the fields
	 */
	private void updateAllFieldsValues() {
		// Pushes the cached values into the labels; the time label is not handled here because the
		// updateInterface methods write it directly.
		lblHeartRate.setText(StringUtils.formatHeartrate(activity, heartRate, true));
		// Average power is shown only for account level 2 or higher; otherwise the generic
		// unknown-value string is shown.
		if (accountLevel >= 2) {
			lblPower.setText(StringUtils.formatPower(activity, power, true));
		} else {
			lblPower.setText(getResources().getString(R.string.value_unknown));
		}
		lblSpeedAvg.setText(StringUtils.formatSpeedDecimal(activity, speedAvg, measureUnits, true));
		lblSpeed.setText(StringUtils.formatSpeedWithoutMeasure(activity, speed, measureUnits));
		lblDistance.setText(StringUtils.formatDistance(activity, totalDistance, measureUnits));
		// The pace block displays cadence, matching the title set in onCreateView.
		lblPace.setText(StringUtils.formatCadence(activity, cadence));
		lblAltitude.setText(StringUtils.formatAltitude(activity, elevationDiff, measureUnits));
		lblAltitudeUphill.setText(StringUtils.formatAltitude(activity, elevationGain, measureUnits));
		lblCalories.setText(StringUtils.formatCalories(activity, calories));
	}

	/**
	 * Updates the interface (dynamic stats and values) when actually tracking
	 * 
	 * @param valueFromDb
	 * @param lastSampleLocation
	 * @param cronoTime
	 * @param actualHeartrate
	 * @param actualCadenceAvg
	 */
	public void updateInterface(TrainingStatistics valueFromDb, TDTrainerLocation lastSampleLocation, String cronoTime,
			long actualHeartrate, float actualCadenceAvg) {
		// A null lblTime means onCreateView has not run yet, so the update is dropped rather than
		// cached.
		if (lblTime != null) {
			lblTime.setText(cronoTime);

			// Each value is clamped at zero so formatters never receive a negative.
			speed = lastSampleLocation.getSpeed();
			if (speed < 0f) {
				speed = 0f;
			}
			speedAvg = (float) valueFromDb.getAverageMovingSpeed();
			if (speedAvg < 0f) {
				speedAvg = 0f;
			}
			// Cadence is rounded to a whole number, e.g. 87.6 becomes 88.0.
			cadence = (float) Math.round(actualCadenceAvg);
			if (cadence < 0f) {
				cadence = 0f;
			}

			// Rounded to an int and then stored back as a float, e.g. 1234.6 becomes 1235.0.
			totalDistance = (int) Math.round(valueFromDb.getTotalDistance());
			if (totalDistance < 0f) {
				totalDistance = 0f;
			}
			// A negative live heart rate falls back to the stored value; e.g. -1 uses
			// valueFromDb.getHeartrate(), which is clamped in turn.
			heartRate = actualHeartrate < 0 ? (float) valueFromDb.getHeartrate() : actualHeartrate;
			if (heartRate < 0f) {
				heartRate = 0f;
			}
			power = (float) valueFromDb.getAverageMovingPower();
			if (power < 0f) {
				power = 0f;
			}

			// Elevation difference is the altitude range, e.g. max 512.4 and min 498.9 give 13.5,
			// which Math.round turns into 14.
			elevationDiff = (int) Math.round(valueFromDb.getMaxAltitude() - valueFromDb.getMinAltitude());
			if (elevationDiff < 0) {
				elevationDiff = 0;
			}
			elevationGain = (int) Math.round(valueFromDb.getTotalElevationGain());
			if (elevationGain < 0) {
				elevationGain = 0;
			}

			// Rounded to a whole number like distance, then clamped.
			calories = (int) Math.round(valueFromDb.getTotalCalories());
			if (calories < 0f) {
				calories = 0f;
			}

			updateAllFieldsValues();
		}
	}

	/**
	 * Updates only time etc... for the stopwatch mode
	 * 
	 * @param cronoTime
	 * @param actualHeartrate
	 * @param actualCadenceAvg
	 */
	public void updateInterface(String cronoTime, long actualHeartrate, float actualCadenceAvg) {
		// Stopwatch mode: only time, cadence and heart rate come from the caller; all other cached
		// values are zeroed before redrawing.
		if (lblTime != null) {
			lblTime.setText(cronoTime);

			speed = 0f;
			speedAvg = 0f;
			// Unlike the tracking overload, cadence is not rounded here.
			cadence = (float) actualCadenceAvg;
			if (cadence < 0f) {
				cadence = 0f;
			}
			totalDistance = 0f;
			// A negative heart rate shows 0 here instead of falling back to a stored value.
			heartRate = actualHeartrate < 0 ? 0f : actualHeartrate;
			power = 0f;
			elevationDiff = 0;
			elevationGain = 0;
			calories = 0f;

			updateAllFieldsValues();
		}

	}

	// Code for the removal of the menu structure
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates R.menu.empty into the menu.
		inflater.inflate(R.menu.empty, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled without any action being taken.
		return true;
	}

	/*
	 * The onTouch listener to move blocks on the screen
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw screen coordinates are used because the view moves under the finger; view-relative
		// coordinates would shift with each move.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		Drawable drawable = null;

		// Maps the touched view to its block number, the same numbering stored in viewPositions;
		// an unknown id leaves 0.
		int viewHolding = 0;
		switch (view.getId()) {
		case R.id.frgRealTimeSummary_laySpeed:
			viewHolding = 1;
			break;
		case R.id.frgRealTimeSummary_layTime:
			viewHolding = 2;
			break;
		case R.id.frgRealTimeSummary_layDistance:
			viewHolding = 3;
			break;
		case R.id.frgRealTimeSummary_layHeart:
			viewHolding = 4;
			break;
		case R.id.frgRealTimeSummary_layPower:
			viewHolding = 5;
			break;
		case R.id.frgRealTimeSummary_layPace:
			viewHolding = 6;
			break;
		case R.id.frgRealTimeSummary_layAltitude:
			viewHolding = 7;
			break;
		case R.id.frgRealTimeSummary_layAltitudeUphill:
			viewHolding = 8;
			break;
		case R.id.frgRealTimeSummary_layCalories:
			viewHolding = 9;
			break;
		}

		// Masking drops the pointer index bits so only the action type is compared.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// If I am holding another box don't pick this one up.. duh!
			if (isMovingSomething) {
				// A second block pressed mid-drag is not picked up; only the flag is set.
				wantToMoveAnother = true;
			} else {
				// The offset between touch point and margins keeps the block from jumping so its
				// corner sits under the finger.
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				xStart = X - lParams.leftMargin;
				yStart = Y - lParams.topMargin;
				isMovingSomething = true;
				viewIsMoving = viewHolding;
				// Works because viewPositions is an Integer array, so asList gives a list of nine
				// Integers and indexOf matches the boxed block number; it yields the zero-based
				// slot the block starts in.
				startingIndexDraggedView = Arrays.asList(viewPositions).indexOf(viewHolding);
				// No target from a previous drag
				canReplacingIndex = 0;
				// Creates a new blue border
				drawable = getResources().getDrawable(R.drawable.custom_border_layout_blue);
			}
			break;

		// No break: a cancelled drag falls through to the ACTION_UP branch, and with
		// canReplacingIndex at 0 moveBox returns the block to its starting slot.
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag puts the box back where it was
			if (isMovingSomething && viewIsMoving == viewHolding) {
				canReplacingIndex = 0;
			}
		case MotionEvent.ACTION_UP:
			// If this is not the view being dragged, do only this action
			if (!isMovingSomething || viewIsMoving != viewHolding) {
				wantToMoveAnother = false;
			} else {
				// magic here to move or not
				moveBox(view);

				// Returns to the original border clicked
				drawable = getResources().getDrawable(R.drawable.custom_border_layout);

				isMovingSomething = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:

			if (isMovingSomething && viewIsMoving == viewHolding) {
				// The move is applied only while the block's right edge stays BORDER short of
				// screenRight; with screenRight 1020 and width 450, the new left margin must be
				// below 550, otherwise the block stays at its last position and the target is not
				// re-evaluated.
				if ((X - xStart + smallBlockWidth) < (screenRight - BORDER)) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					layoutParams.leftMargin = X - xStart;
					layoutParams.topMargin = Y - yStart;
					// Brings the dragged block to the front so it draws above the blocks it passes
					// over.
					view.bringToFront();
					view.setLayoutParams(layoutParams);

					// The border turns orange while over a valid slot and blue otherwise.
					canReplaceView(X, Y);

					// If can replace sets the drawable orange
					if (canReplacingIndex > 0) {
						drawable = getResources().getDrawable(R.drawable.custom_border_layout_orange);
					} else {
						// Otherwise blue
						drawable = getResources().getDrawable(R.drawable.custom_border_layout_blue);
					}
				}
			}
			break;
		}
		// Gets the drawable version and sets the background
		if (drawable != null) {
			// Before JELLY_BEAN only setBackgroundDrawable exists.
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(drawable);
			} else {
				view.setBackground(drawable);
			}
		}
		view.invalidate();
		// Consuming every event keeps the subsequent MOVE and UP events for this gesture coming to
		// this view.
		return true;
	}

	/**
	 * Checks if the dragged box is over a position it can be switched with, and stores that position (1-9, 0 for none) in
	 * canReplacingIndex
	 * 
	 * @param x
	 * @param y
	 */
	private void canReplaceView(int x, int y) {

		// Tests the block's would-be top and left margins, not the finger position. Any top above
		// bigBlockHeight - BORDER selects slot 1 regardless of x and wins over the later rows;
		// other rows need the top strictly within BORDER of the row top and the left from leftX -
		// BORDER to one third of a small width past the column start. With row2Top 348, leftX 20
		// and width 450, tops 329-367 and lefts 0-170 select slot 2.
		if (y - yStart < bigBlockHeight - BORDER) {// First row
			canReplacingIndex = 1;
		} else if (y - yStart > row2Top - BORDER && y - yStart < row2Top + BORDER) {// Second row
			if (x - xStart >= leftX - BORDER && x - xStart <= leftX + (smallBlockWidth / 3)) {
				canReplacingIndex = 2;
			} else if (x - xStart >= rightX - BORDER && x - xStart <= rightX + (smallBlockWidth / 3)) {
				canReplacingIndex = 3;
			} else {
				canReplacingIndex = 0;
			}
		} else if (y - yStart > row3Top - BORDER && y - yStart < row3Top + BORDER) {// Third row
			if (x - xStart >= leftX - BORDER && x - xStart <= leftX + (smallBlockWidth / 3)) {
				canReplacingIndex = 4;
			} else if (x - xStart >= rightX - BORDER && x - xStart <= rightX + (smallBlockWidth / 3)) {
				canReplacingIndex = 5;
			} else {
				canReplacingIndex = 0;
			}
		} else if (y - yStart > row4Top - BORDER && y - yStart < row4Top + BORDER) {// Fourth row
			if (x - xStart >= leftX - BORDER && x - xStart <= leftX + (smallBlockWidth / 3)) {
				canReplacingIndex = 6;
			} else if (x - xStart >= rightX - BORDER && x - xStart <= rightX + (smallBlockWidth / 3)) {
				canReplacingIndex = 7;
			} else {
				canReplacingIndex = 0;
			}
		} else if (y - yStart > row5Top - BORDER && y - yStart < row5Top + BORDER) {// Fifth row
			if (x - xStart >= leftX - BORDER && x - xStart <= leftX + (smallBlockWidth / 3)) {
				canReplacingIndex = 8;
			} else if (x - xStart >= rightX - BORDER && x - xStart <= rightX + (smallBlockWidth / 3)) {
				canReplacingIndex = 9;
			} else {
				canReplacingIndex = 0;
			}
		} else {
			canReplacingIndex = 0;
		}

	}

	/**
	 * Moves the box physically to another position. Basically normal when you drag it to outside it gets back to where it was, otherwise
	 * it gets replaced to another position
	 * 
	 * @param view
	 */
	private void moveBox(View view) {
		// No target position: put the box back where it was
		if (canReplacingIndex == 0) {
			// No target: the slot number is the start index plus one, and viewPositions still
			// holds the dragged block's own number there.
			phisicallyMoveBox(startingIndexDraggedView + 1, view, viewPositions[startingIndexDraggedView]);
		} else {
			// Else swap the things in the array
			int viewToMoveNumber = viewPositions[canReplacingIndex - 1];
			viewPositions[canReplacingIndex - 1] = viewPositions[startingIndexDraggedView];
			viewPositions[startingIndexDraggedView] = viewToMoveNumber;

			// Retrieves the view that I am switching
			View viewToMove = null;
			// Converts the displaced block's number back to its view, using the same numbering as
			// onTouch.
			switch (viewToMoveNumber) {
			case 1:
				viewToMove = laySpeed;
				break;
			case 2:
				viewToMove = layTime;
				break;
			case 3:
				viewToMove = layDistance;
				break;
			case 4:
				viewToMove = layHeart;
				break;
			case 5:
				viewToMove = layPower;
				break;
			case 6:
				viewToMove = layPace;
				break;
			case 7:
				viewToMove = layAltitude;
				break;
			case 8:
				viewToMove = layAltitudeUphill;
				break;
			case 9:
				viewToMove = layCalories;
				break;
			}

			// I move two things, how great is that?
			phisicallyMoveBox(canReplacingIndex, view, viewPositions[canReplacingIndex - 1]);
			phisicallyMoveBox(startingIndexDraggedView + 1, viewToMove, viewToMoveNumber);
		}
	}

	/**
	 * Moves the physic params of a box in a (new) position, and changes the size of the font too
	 * 
	 * @param index
	 * @param view
	 * @param viewNumber
	 */
	private void phisicallyMoveBox(int index, View view, int viewNumber) {
		// Edits the view's existing layout params in place; the slot (index) decides position,
		// size and font size, while viewNumber decides which labels get that font size. An index
		// outside 1-9 leaves the params unchanged.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		switch (index) {
		case 1:
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = bigBlockWidth;
			params.height = bigBlockHeight;
			handleTextSize(textSizeBig, viewNumber);
			break;
		case 2:
			params.leftMargin = leftX;
			params.topMargin = row2Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 3:
			params.leftMargin = rightX;
			params.topMargin = row2Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 4:
			params.leftMargin = leftX;
			params.topMargin = row3Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 5:
			params.leftMargin = rightX;
			params.topMargin = row3Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 6:
			params.leftMargin = leftX;
			params.topMargin = row4Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 7:
			params.leftMargin = rightX;
			params.topMargin = row4Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 8:
			params.leftMargin = leftX;
			params.topMargin = row5Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 9:
			params.leftMargin = rightX;
			params.topMargin = row5Top;
			params.width = smallBlockWidth;
			params.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		}

		view.setLayoutParams(params);
		view.invalidate();
	}

	/**
	 * Sets the text size for the two different text views (title and value)
	 * 
	 * @param textSize
	 * @param viewNumber
	 */
	private void handleTextSize(int textSize, int viewNumber) {
		// The speed block is special: in the wide slot its value gets 30 dip and its average 24;
		// in a small slot both get 16. Every other block sets its value and title labels to the
		// same size.
		switch (viewNumber) {
		case 1: // laySpeed
			if (textSize == textSizeBig) {
				lblSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 6);
				lblSpeedAvg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			} else {
				lblSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 2);
				lblSpeedAvg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 2);
			}
			lblSpeedTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

			break;
		case 2: // layTime
			lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblTimeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 3: // layDistance
			lblDistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblDistanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 4: // layHeart
			lblHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblHeartRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 5: // layPower
			lblPower.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblPowerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 6: // layPace
			lblPace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblPaceTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 7: // layAltitude
			lblAltitude.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblAltitudeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 8: // layAltitudeUphill
			lblAltitudeUphill.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblAltitudeUphillTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 9: // layCalories
			lblCalories.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblCaloriesTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		}
	}
}
