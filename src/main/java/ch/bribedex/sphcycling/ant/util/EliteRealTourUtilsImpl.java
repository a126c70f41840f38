/*
 * Derives a resistance level for this trainer from speed and power through seventeen fixed
 * two-column tables. The first table covers 0-12 km/h and each later one a 5 km/h band. compute
 * rounds the inputs, selects the table for the rounded speed and gives it with the rounded power
 * to the inherited findResistance. The result is saved in lastResistanceValue, logged and
 * returned. getRollersCircum reports a float circumference computed once from the roller diameter.
 */
package ch.bribedex.sphcycling.ant.util;

import ch.bribedex.sphcycling.Log;

/**
 * Resistance utility for the Tour Elite Real trainer.
 * 
 * USE THIS CLASS ONLY FOR THE TOUR ELITE REAL TRAINER.
 * 
 * This class computes the resistance of the Tour Elite Real trainer from
 * the speed and the power, using one mapping table per speed range.
 */
public class EliteRealTourUtilsImpl extends EliteRealUtils {

	/**
	 * Debug log tag, resolving to "SPH.EliteRealTourUtilsImpl".
	 */
	private static final String TAG = "SPH." + EliteRealTourUtilsImpl.class.getSimpleName();

	/**
	 * Smallest roller diameter of the three trainer classes; only the circumference below uses it.
	 */
	private final int ROLLERS_DIAMETER = 30;
	/**
	 * Computed once per instance: 30 * PI is about 94.25, cast from double to float.
	 */
	private final float ROLLERS_CIRCUMFERENCE = (float) (ROLLERS_DIAMETER * Math.PI);

	/** 0-12 kmh **/
	private final int[][] MAPPING_TABLE_10_KMH = new int[][] { { 28, 0 }, { 30, 20 }, { 34, 40 }, { 41, 60 }, { 49, 80 }, { 58, 100 },
			{ 68, 120 }, { 78, 140 }, { 87, 160 }, { 94, 180 }, { 101, 200 }, { 109, 220 }, { 112, 240 }, { 114, 255 } };

	/** 13-17 kmh **/
	private final int[][] MAPPING_TABLE_15_KMH = new int[][] { { 49, 0 }, { 54, 20 }, { 62, 40 }, { 78, 60 }, { 93, 80 }, { 114, 100 },
			{ 134, 120 }, { 155, 140 }, { 173, 160 }, { 189, 180 }, { 201, 200 }, { 214, 220 }, { 221, 240 }, { 223, 255 } };

	/** 18-22 kmh **/
	private final int[][] MAPPING_TABLE_20_KMH = new int[][] { { 69, 0 }, { 77, 20 }, { 90, 40 }, { 114, 60 }, { 137, 80 }, { 169, 100 },
			{ 199, 120 }, { 231, 140 }, { 259, 160 }, { 283, 180 }, { 301, 200 }, { 318, 220 }, { 329, 240 }, { 331, 255 } };

	/** 23-27 kmh **/
	private final int[][] MAPPING_TABLE_25_KMH = new int[][] { { 91, 0 }, { 103, 20 }, { 124, 40 }, { 156, 60 }, { 190, 80 }, { 234, 100 },
			{ 275, 120 }, { 318, 140 }, { 355, 160 }, { 391, 180 }, { 417, 200 }, { 437, 220 }, { 449, 240 }, { 453, 255 } };

	/** 28-32 kmh **/
	private final int[][] MAPPING_TABLE_30_KMH = new int[][] { { 112, 0 }, { 128, 20 }, { 158, 40 }, { 198, 60 }, { 243, 80 }, { 299, 100 },
			{ 351, 120 }, { 404, 140 }, { 451, 160 }, { 498, 180 }, { 532, 200 }, { 556, 220 }, { 569, 240 }, { 575, 255 } };

	/** 33-37 kmh **/
	private final int[][] MAPPING_TABLE_35_KMH = new int[][] { { 138, 0 }, { 162, 20 }, { 195, 40 }, { 244, 60 }, { 302, 80 }, { 370, 100 },
			{ 433, 120 }, { 498, 140 }, { 555, 160 }, { 609, 180 }, { 651, 200 }, { 681, 220 }, { 702, 240 }, { 713, 255 } };

	/** 38-42 kmh **/

	private final int[][] MAPPING_TABLE_40_KMH = new int[][] { { 164, 0 }, { 195, 20 }, { 231, 40 }, { 290, 60 }, { 360, 80 }, { 441, 100 },
			{ 515, 120 }, { 591, 140 }, { 659, 160 }, { 720, 180 }, { 770, 200 }, { 805, 220 }, { 835, 240 }, { 850, 255 } };

	/** 43-47 kmh **/

	private final int[][] MAPPING_TABLE_45_KMH = new int[][] { { 195, 0 }, { 231, 20 }, { 274, 40 }, { 340, 60 }, { 420, 80 }, { 511, 100 },
			{ 595, 120 }, { 678, 140 }, { 757, 160 }, { 828, 180 }, { 888, 200 } };

	/** 48-52 kmh **/

	private final int[][] MAPPING_TABLE_50_KMH = new int[][] { { 225, 0 }, { 266, 20 }, { 317, 40 }, { 390, 60 }, { 480, 80 }, { 580, 100 },
			{ 675, 120 }, { 765, 140 }, { 855, 160 }, { 935, 180 }, { 1005, 200 } };

	/** 53-57 kmh **/

	private final int[][] MAPPING_TABLE_55_KMH = new int[][] { { 259, 0 }, { 306, 20 }, { 365, 40 }, { 445, 60 }, { 540, 80 }, { 650, 100 },
			{ 758, 120 }, { 855, 140 } };

	/** 58-62 kmh **/

	private final int[][] MAPPING_TABLE_60_KMH = new int[][] { { 293, 0 }, { 345, 20 }, { 412, 40 }, { 500, 60 }, { 600, 80 }, { 720, 100 },
			{ 840, 120 }, { 945, 140 } };

	/** 63-67 kmh **/

	private final int[][] MAPPING_TABLE_65_KMH = new int[][] { { 328, 0 }, { 385, 20 }, { 464, 40 }, { 558, 60 }, { 663, 80 }, { 788, 100 },
			{ 918, 120 } };

	/** 68-72 kmh **/

	private final int[][] MAPPING_TABLE_70_KMH = new int[][] { { 363, 0 }, { 425, 20 }, { 515, 40 }, { 615, 60 }, { 725, 80 }, { 855, 100 },
			{ 995, 120 } };

	/** 73-77 kmh **/

	private final int[][] MAPPING_TABLE_75_KMH = new int[][] { { 401, 0 }, { 468, 20 }, { 565, 40 }, { 673, 60 }, { 793, 80 }, { 923, 100 } };

	/** 78-82 kmh **/

	private final int[][] MAPPING_TABLE_80_KMH = new int[][] { { 438, 0 }, { 510, 20 }, { 615, 40 }, { 730, 60 }, { 860, 80 }, { 990, 100 } };

	/** 83-87 kmh **/

	private final int[][] MAPPING_TABLE_85_KMH = new int[][] { { 478, 0 }, { 555, 20 }, { 670, 40 }, { 790, 60 }, { 928, 80 } };

	/** 88+ kmh **/

	private final int[][] MAPPING_TABLE_90_KMH = new int[][] { { 518, 0 }, { 600, 20 }, { 725, 40 }, { 850, 60 }, { 995, 80 } };

	/**
	 * Persists between calls and starts at 0. A rounded speed below 0 matches no branch, leaving
	 * the previous value in place to be returned.
	 */
	private int lastResistanceValue = 0;

	/**
	 * Nothing to prepare beyond the inline field initialisers.
	 */
	public EliteRealTourUtilsImpl() {

	}

	/**
	 * Get the resistance of the Tour Elite Real for the given speed and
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

		// Rounded from a double product to a long, then cast to int. For example, 3.0 m/s gives
		// 10.8, so 11 km/h and the first table, while 3.5 m/s gives 12.6, so 13 and the 13-17
		// table. NaN speed becomes 0.
		int speed_kmh = (int) Math.round((speed_ms * 3.6));
		// Whole watts with halves rounded up, so 250.5 becomes 251; NaN becomes 0.
		int power_rounded = Math.round(power);

		// Compute the resistance here
		if (speed_kmh >= 0 && speed_kmh <= 12) { // 0 - 12 kmh

			// Unlike the other two trainer classes, one table spans the whole 0-12 km/h range, so
			// there is no separate 0-7 band. The remaining bands are contiguous, so each
			// non-negative whole km/h matches exactly one branch.
			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH, power_rounded);

		} else if (speed_kmh > 12 && speed_kmh <= 17) { // 13 - 17 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH, power_rounded);

		} else if (speed_kmh > 17 && speed_kmh <= 22) { // 18 - 22 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH, power_rounded);

		} else if (speed_kmh > 22 && speed_kmh <= 27) { // 23 - 27 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH, power_rounded);

		} else if (speed_kmh > 27 && speed_kmh <= 32) { // 28 - 32 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH, power_rounded);

		} else if (speed_kmh > 32 && speed_kmh <= 37) { // 33 - 37 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH, power_rounded);

		} else if (speed_kmh > 37 && speed_kmh <= 42) { // 38 - 42 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH, power_rounded);

		} else if (speed_kmh > 42 && speed_kmh <= 47) { // 43 - 47 kmh

			// From 43 km/h the tables stop short of 255. The last second-column value is 200 here
			// and in the next band, falling to 80 in the two fastest bands.
			lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH, power_rounded);

		} else if (speed_kmh > 47 && speed_kmh <= 52) { // 48 - 52 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH, power_rounded);

		} else if (speed_kmh > 52 && speed_kmh <= 57) { // 53 - 57 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH, power_rounded);

		} else if (speed_kmh > 57 && speed_kmh <= 62) { // 58 - 62 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH, power_rounded);

		} else if (speed_kmh > 62 && speed_kmh <= 67) { // 63 - 67 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH, power_rounded);

		} else if (speed_kmh > 67 && speed_kmh <= 72) { // 68 - 72 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH, power_rounded);

		} else if (speed_kmh > 72 && speed_kmh <= 77) { // 73 - 77 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH, power_rounded);

		} else if (speed_kmh > 77 && speed_kmh <= 82) { // 78 - 82 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH, power_rounded);

		} else if (speed_kmh > 82 && speed_kmh <= 87) { // 83 - 87 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH, power_rounded);

		} else if (speed_kmh > 87) { // 88+ kmh

			// Open-ended band: any speed of 88 km/h or more, however high, uses this table.
			lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH, power_rounded);

		}

		// Logs the stored result with the rounded speed and power on every call, including one
		// where no branch matched.
		Log.d(TAG, "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);

		// Returns the field, so an unmatched speed repeats the previous result rather than 0.
		return lastResistanceValue;

	}

	/**
	 * Reports the circumference fixed at construction; compute never reads it.
	 */
	@Override
	public float getRollersCircum() {
		// Same value on every call, since the field is final and set once.
		return this.ROLLERS_CIRCUMFERENCE;
	}

}
