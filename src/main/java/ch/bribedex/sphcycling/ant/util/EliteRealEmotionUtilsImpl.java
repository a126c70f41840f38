/*
 * Turns a rider's speed and power into a resistance level for this trainer. It picks one of
 * eighteen fixed two-column tables by rounded speed and hands that table, with the rounded power,
 * to the inherited findResistance. compute converts m/s to whole km/h and chooses the table whose
 * 5 km/h band holds that speed, from 0-7 up to 88 and above. It then stores the result in
 * lastResistanceValue, logs it and returns it. getRollersCircum separately reports a circumference
 * derived once from the fixed roller diameter; the last resistance value is the only state kept
 * between calls.
 */
package ch.bribedex.sphcycling.ant.util;

import ch.bribedex.sphcycling.Log;

/**
 * Resistance utility for the Emotion Elite Real trainer.
 * 
 * USE THIS CLASS ONLY FOR THE EMOTION ELITE REAL TRAINER.
 * 
 * This class computes the resistance of the Emotion Elite Real trainer from
 * the speed and the power, using one mapping table per speed range.
 */
public class EliteRealEmotionUtilsImpl extends EliteRealUtils {

	/**
	 * Debug log tag, resolving to "SPH.EliteRealEmotionUtilsImpl"; the logging line at the end of
	 * compute is its only user here.
	 */
	private static final String TAG = "SPH." + EliteRealEmotionUtilsImpl.class.getSimpleName();

	/**
	 * Diameter from which the circumference below is derived; changing it alters only what
	 * getRollersCircum reports, never which table compute picks.
	 */
	private final int ROLLERS_DIAMETER = 85;
	/**
	 * Evaluated once per instance as int times Math.PI in double, then narrowed to float: 85 * PI
	 * is about 267.04.
	 */
	private final float ROLLERS_CIRCUMFERENCE = (float) (ROLLERS_DIAMETER * Math.PI);

	/** 0-7 kmh **/
	private final int[][] MAPPING_TABLE_05_KMH = new int[][] { { 20, 0 }, { 22, 20 }, { 24, 40 }, { 25, 60 }, { 27, 80 }, { 29, 100 },
			{ 30, 120 }, { 32, 140 }, { 33, 160 }, { 34, 180 }, { 35, 200 }, { 37, 220 }, { 39, 240 }, { 40, 255 } };

	/** 8-12 kmh **/
	private final int[][] MAPPING_TABLE_10_KMH = new int[][] { { 45, 0 }, { 47, 20 }, { 49, 40 }, { 51, 60 }, { 53, 80 }, { 56, 100 },
			{ 61, 120 }, { 62, 140 }, { 65, 160 }, { 70, 180 }, { 75, 200 }, { 80, 220 }, { 85, 240 }, { 90, 255 } };

	/** 13-17 kmh **/
	private final int[][] MAPPING_TABLE_15_KMH = new int[][] { { 73, 0 }, { 76, 20 }, { 80, 40 }, { 85, 60 }, { 90, 80 }, { 98, 100 },
			{ 108, 120 }, { 116, 140 }, { 126, 160 }, { 138, 180 }, { 149, 200 }, { 160, 220 }, { 170, 240 }, { 178, 255 } };

	/** 18-22 kmh **/
	private final int[][] MAPPING_TABLE_20_KMH = new int[][] { { 100, 0 }, { 105, 20 }, { 110, 40 }, { 118, 60 }, { 127, 80 },
			{ 139, 100 }, { 155, 120 }, { 170, 140 }, { 187, 160 }, { 205, 180 }, { 222, 200 }, { 240, 220 }, { 255, 240 }, { 265, 255 } };

	/** 23-27 kmh **/
	private final int[][] MAPPING_TABLE_25_KMH = new int[][] { { 135, 0 }, { 140, 20 }, { 148, 40 }, { 164, 60 }, { 181, 80 },
			{ 200, 100 }, { 223, 120 }, { 245, 140 }, { 269, 160 }, { 295, 180 }, { 321, 200 }, { 348, 220 }, { 373, 240 }, { 388, 255 } };

	/** 28-32 kmh **/
	private final int[][] MAPPING_TABLE_30_KMH = new int[][] { { 170, 0 }, { 175, 20 }, { 185, 40 }, { 210, 60 }, { 235, 80 },
			{ 260, 100 }, { 290, 120 }, { 320, 140 }, { 350, 160 }, { 385, 180 }, { 420, 200 }, { 455, 220 }, { 490, 240 }, { 510, 255 } };

	/** 33-37 kmh **/
	private final int[][] MAPPING_TABLE_35_KMH = new int[][] { { 205, 0 }, { 213, 20 }, { 230, 40 }, { 260, 60 }, { 295, 80 },
			{ 330, 100 }, { 368, 120 }, { 408, 140 }, { 445, 160 }, { 490, 180 }, { 530, 200 }, { 573, 220 }, { 610, 240 }, { 635, 255 } };

	/** 38-42 kmh **/
	private final int[][] MAPPING_TABLE_40_KMH = new int[][] { { 240, 0 }, { 250, 20 }, { 275, 40 }, { 310, 60 }, { 355, 80 },
			{ 400, 100 }, { 445, 120 }, { 495, 140 }, { 540, 160 }, { 595, 180 }, { 640, 200 }, { 690, 220 }, { 730, 240 }, { 760, 255 } };

	/** 43-47 kmh **/
	private final int[][] MAPPING_TABLE_45_KMH = new int[][] { { 283, 0 }, { 293, 20 }, { 323, 40 }, { 370, 60 }, { 428, 80 },
			{ 483, 100 }, { 538, 120 }, { 593, 140 }, { 643, 160 }, { 702, 180 }, { 751, 200 }, { 805, 220 } };

	/** 48-52 kmh **/
	private final int[][] MAPPING_TABLE_50_KMH = new int[][] { { 325, 0 }, { 335, 20 }, { 370, 40 }, { 430, 60 }, { 500, 80 },
			{ 565, 100 }, { 630, 120 }, { 690, 140 }, { 745, 160 }, { 808, 180 }, { 862, 200 }, { 920, 220 } };

	/** 53-57 kmh **/
	private final int[][] MAPPING_TABLE_55_KMH = new int[][] { { 373, 0 }, { 384, 20 }, { 425, 40 }, { 495, 60 }, { 573, 80 },
			{ 648, 100 }, { 718, 120 }, { 783, 140 }, { 845, 160 } };

	/** 58-62 kmh **/
	private final int[][] MAPPING_TABLE_60_KMH = new int[][] { { 420, 0 }, { 433, 20 }, { 480, 40 }, { 560, 60 }, { 645, 80 },
			{ 730, 100 }, { 805, 120 }, { 875, 140 }, { 945, 160 } };

	/** 63-67 kmh **/
	private final int[][] MAPPING_TABLE_65_KMH = new int[][] { { 468, 0 }, { 484, 20 }, { 538, 40 }, { 628, 60 }, { 723, 80 },
			{ 818, 100 } };

	/** 68-72 kmh **/
	private final int[][] MAPPING_TABLE_70_KMH = new int[][] { { 515, 0 }, { 535, 20 }, { 595, 40 }, { 695, 60 }, { 800, 80 },
			{ 905, 100 } };

	/** 73-77 kmh **/
	private final int[][] MAPPING_TABLE_75_KMH = new int[][] { { 565, 0 }, { 590, 20 }, { 659, 40 }, { 768, 60 } };

	/** 78-82 kmh **/
	private final int[][] MAPPING_TABLE_80_KMH = new int[][] { { 615, 0 }, { 645, 20 }, { 723, 40 }, { 840, 60 } };

	/** 83-87 kmh **/
	private final int[][] MAPPING_TABLE_85_KMH = new int[][] { { 670, 0 }, { 705, 20 }, { 794, 40 } };

	/** 88+ kmh **/
	private final int[][] MAPPING_TABLE_90_KMH = new int[][] { { 725, 0 }, { 765, 20 }, { 865, 40 } };

	/**
	 * Result of the most recent compute call, 0 until the first call. It is written only when a
	 * speed branch matches, so a negative km/h value leaves it untouched and compute hands back
	 * the previous result.
	 */
	private int lastResistanceValue = 0;

	/**
	 * Every table and constant is initialised inline, so an instance is ready for compute as soon
	 * as it is built.
	 */
	public EliteRealEmotionUtilsImpl() {

	}

	/**
	 * Get the resistance of the Emotion Elite Real for the given speed and
	 * power.
	 * 
	 * @param speed_ms
	 *            the speed in m/s
	 * @param power
	 *            the power in Watt
	 * 
	 * @return resistance in a range 0 - 255
	 */
	@Override
	public int compute(float speed_ms, float power) {

		// 3.6 is a double literal, so Math.round(double) is used and its long result narrowed to
		// int. For example, 5.0 m/s gives 18.0, so 18 km/h, while 2.1 m/s gives 7.56, so 8, which
		// moves the lookup into the 8-12 band. A NaN speed rounds to 0 and uses the lowest band.
		int speed_kmh = (int) Math.round((speed_ms * 3.6));
		// Math.round(float) yields an int with halves rounded up, so 149.5 W becomes 150; a NaN
		// power becomes 0.
		int power_rounded = Math.round(power);

		// Compute the resistance here
		if (speed_kmh >= 0 && speed_kmh <= 7) {

			// The bands are contiguous from 0, so every non-negative whole km/h falls into exactly
			// one branch. The lower-bound tests in later branches only restate what earlier
			// branches already excluded.
			lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH, power_rounded);

		} else if (speed_kmh > 7 && speed_kmh <= 12) {

			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH, power_rounded);

		} else if (speed_kmh > 12 && speed_kmh <= 17) {

			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH, power_rounded);

		} else if (speed_kmh > 17 && speed_kmh <= 22) {

			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH, power_rounded);

		} else if (speed_kmh > 22 && speed_kmh <= 27) {

			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH, power_rounded);

		} else if (speed_kmh > 27 && speed_kmh <= 32) {

			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH, power_rounded);

		} else if (speed_kmh > 32 && speed_kmh <= 37) {

			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH, power_rounded);

		} else if (speed_kmh > 37 && speed_kmh <= 42) {

			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH, power_rounded);

		} else if (speed_kmh > 42 && speed_kmh <= 47) {

			// From this band upward the tables hold fewer rows. Their second column stops at 220
			// here and in the next band, and drops to 40 in the two fastest bands.
			lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH, power_rounded);

		} else if (speed_kmh > 47 && speed_kmh <= 52) {

			lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH, power_rounded);

		} else if (speed_kmh > 52 && speed_kmh <= 57) {

			lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH, power_rounded);

		} else if (speed_kmh > 57 && speed_kmh <= 62) {

			lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH, power_rounded);

		} else if (speed_kmh > 62 && speed_kmh <= 67) {

			lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH, power_rounded);

		} else if (speed_kmh > 67 && speed_kmh <= 72) {

			lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH, power_rounded);

		} else if (speed_kmh > 72 && speed_kmh <= 77) {

			lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH, power_rounded);

		} else if (speed_kmh > 77 && speed_kmh <= 82) {

			lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH, power_rounded);

		} else if (speed_kmh > 82 && speed_kmh <= 87) {

			lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH, power_rounded);

		} else if (speed_kmh > 87) {

			// This band has no upper limit, so any speed from 88 km/h upward uses this last table.
			lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH, power_rounded);

		}

		// Runs on every call after the branch choice, so the line shows the rounded speed and
		// power actually used for the lookup.
		Log.d(TAG, "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);

		// Returns the field rather than a local variable, which is why a speed that matched no
		// branch yields the prior result.
		return lastResistanceValue;

	}

	/**
	 * Reports the value precomputed at construction; compute does not use it.
	 */
	@Override
	public float getRollersCircum() {
		return ROLLERS_CIRCUMFERENCE;
	}

}
