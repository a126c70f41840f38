/*
 * Maps speed and power to a resistance level for this trainer, using eighteen fixed two-column
 * tables, one per 5 km/h speed band. compute rounds the speed to whole km/h and the power to whole
 * watts, then passes the band's table and the rounded power to the inherited findResistance. It
 * keeps the result in lastResistanceValue, logs it and returns it. getRollersCircum is independent
 * of the lookup and returns a float circumference fixed when the instance is created.
 */
package ch.bribedex.sphcycling.ant.util;

import ch.bribedex.sphcycling.Log;

/**
 * Resistance utility for the Power Elite Real trainer.
 * 
 * USE THIS CLASS ONLY FOR THE POWER ELITE REAL TRAINER.
 * 
 * This class computes the resistance of the Power Elite Real trainer from
 * the speed and the power, using one mapping table per speed range.
 */
public class EliteRealPowerUtilsImpl extends EliteRealUtils {

	/**
	 * Debug log tag, resolving to "SPH.EliteRealPowerUtilsImpl".
	 */
	private static final String TAG = "SPH." + EliteRealPowerUtilsImpl.class.getSimpleName();

	/**
	 * Roller diameter for this trainer; only the circumference below depends on it.
	 */
	private final int ROLLERS_DIAMETER = 45;
	/**
	 * Computed once per instance: 45 * PI is about 141.37, narrowed from double to float.
	 */
	private final float ROLLERS_CIRCUMFERENCE = (float) (ROLLERS_DIAMETER * Math.PI);

	/** 0-7 kmh **/
	private final int[][] MAPPING_TABLE_05_KMH = new int[][] { { 21, 0 }, { 28, 20 }, { 40, 40 }, { 53, 60 }, { 66, 80 }, { 78, 100 },
			{ 92, 120 }, { 103, 140 }, { 112, 160 }, { 125, 180 }, { 137, 200 }, { 150, 220 }, { 165, 240 }, { 177, 255 } };

	/** 8-12 kmh **/
	private final int[][] MAPPING_TABLE_10_KMH = new int[][] { { 48, 0 }, { 80, 20 }, { 105, 40 }, { 144, 60 }, { 168, 80 }, { 194, 100 },
			{ 220, 120 }, { 252, 140 }, { 285, 160 }, { 317, 180 }, { 342, 200 }, { 370, 220 }, { 405, 240 }, { 432, 255 } };

	/** 13-17 kmh **/
	private final int[][] MAPPING_TABLE_15_KMH = new int[][] { { 64, 0 }, { 99, 20 }, { 142, 40 }, { 195, 60 }, { 227, 80 }, { 260, 100 },
			{ 293, 120 }, { 336, 140 }, { 373, 160 }, { 411, 180 }, { 447, 200 }, { 488, 220 }, { 523, 240 }, { 551, 255 } };

	/** 18-22 kmh **/
	private final int[][] MAPPING_TABLE_20_KMH = new int[][] { { 79, 0 }, { 118, 20 }, { 178, 40 }, { 245, 60 }, { 285, 80 }, { 326, 100 },
			{ 366, 120 }, { 419, 140 }, { 461, 160 }, { 505, 180 }, { 551, 200 }, { 605, 220 }, { 641, 240 }, { 670, 255 } };

	/** 23-27 kmh **/
	private final int[][] MAPPING_TABLE_25_KMH = new int[][] { { 96, 0 }, { 137, 20 }, { 222, 40 }, { 299, 60 }, { 347, 80 }, { 406, 100 },
			{ 460, 120 }, { 526, 140 }, { 580, 160 }, { 633, 180 }, { 691, 200 }, { 753, 220 }, { 808, 240 } };

	/** 28-32 kmh **/
	private final int[][] MAPPING_TABLE_30_KMH = new int[][] { { 112, 0 }, { 156, 20 }, { 265, 40 }, { 352, 60 }, { 409, 80 }, { 486, 100 },
			{ 553, 120 }, { 632, 140 }, { 699, 160 }, { 761, 180 }, { 830, 200 }, { 900, 220 }, { 975, 240 } };

	/** 33-37 kmh **/
	private final int[][] MAPPING_TABLE_35_KMH = new int[][] { { 132, 0 }, { 182, 20 }, { 298, 40 }, { 403, 60 }, { 490, 80 }, { 583, 100 },
			{ 669, 120 }, { 762, 140 }, { 847, 160 }, { 933, 180 } };

	/** 38-42 kmh **/

	private final int[][] MAPPING_TABLE_40_KMH = new int[][] { { 151, 0 }, { 208, 20 }, { 331, 40 }, { 454, 60 }, { 570, 80 }, { 680, 100 },
			{ 785, 120 }, { 892, 140 }, { 995, 160 }, { 1105, 180 } };

	/** 43-47 kmh **/

	private final int[][] MAPPING_TABLE_45_KMH = new int[][] { { 176, 0 }, { 237, 20 }, { 368, 40 }, { 510, 60 }, { 648, 80 }, { 771, 100 },
			{ 895, 120 } };

	/** 48-52 kmh **/

	private final int[][] MAPPING_TABLE_50_KMH = new int[][] { { 200, 0 }, { 265, 20 }, { 405, 40 }, { 565, 60 }, { 725, 80 }, { 862, 100 },
			{ 1005, 120 } };

	/** 53-57 kmh **/

	private final int[][] MAPPING_TABLE_55_KMH = new int[][] { { 223, 0 }, { 293, 20 }, { 443, 40 }, { 620, 60 }, { 803, 80 }, { 961, 100 } };

	/** 58-62 kmh **/

	private final int[][] MAPPING_TABLE_60_KMH = new int[][] { { 245, 0 }, { 320, 20 }, { 480, 40 }, { 675, 60 }, { 880, 80 }, { 1060, 100 } };

	/** 63-67 kmh **/

	private final int[][] MAPPING_TABLE_65_KMH = new int[][] { { 268, 0 }, { 348, 20 }, { 515, 40 }, { 728, 60 }, { 960, 80 } };

	/** 68-72 kmh **/

	private final int[][] MAPPING_TABLE_70_KMH = new int[][] { { 290, 0 }, { 375, 20 }, { 550, 40 }, { 780, 60 }, { 1040, 80 } };

	/** 73-77 kmh **/

	private final int[][] MAPPING_TABLE_75_KMH = new int[][] { { 313, 0 }, { 403, 20 }, { 588, 40 }, { 840, 60 } };

	/** 78-82 kmh **/

	private final int[][] MAPPING_TABLE_80_KMH = new int[][] { { 335, 0 }, { 430, 20 }, { 625, 40 }, { 900, 60 } };

	/** 83-87 kmh **/

	private final int[][] MAPPING_TABLE_85_KMH = new int[][] { { 355, 0 }, { 460, 20 }, { 670, 40 } };

	/** 88+ kmh **/

	private final int[][] MAPPING_TABLE_90_KMH = new int[][] { { 375, 0 }, { 490, 20 }, { 715, 40 } };

	/**
	 * Shared across calls and starts at 0. It changes only when a branch in compute matches, so a
	 * speed that rounds below 0 returns whatever the previous call produced.
	 */
	private int lastResistanceValue = 0;

	/**
	 * All state is initialised by field initialisers, so the constructor has nothing further to
	 * do.
	 */
	public EliteRealPowerUtilsImpl() {

	}

	/**
	 * Get the resistance of the Power Elite Real for the given speed and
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

		// The product is a double, so it is rounded to a long and narrowed to int. For example, 10
		// m/s gives 36.0, so 36 km/h and the 33-37 table, while 3.4 m/s gives 12.24, so 12 and the
		// 8-12 table. NaN becomes 0.
		int speed_kmh = (int) Math.round((speed_ms * 3.6));
		// The power is rounded to the nearest whole watt, halves upward, so 199.5 becomes 200; NaN
		// becomes 0.
		int power_rounded = Math.round(power);

		// Compute the resistance here
		if (speed_kmh >= 0 && speed_kmh <= 7) { // 0 - 7 kmh

			// The bands cover every whole km/h from 0 without gaps or overlaps, so exactly one
			// branch runs for any non-negative value. Compared at the same band, the first column
			// here climbs much higher than in the Emotion tables: 432 against 90 at 8-12 km/h.
			lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH, power_rounded);

		} else if (speed_kmh > 7 && speed_kmh <= 12) { // 8 - 12 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH, power_rounded);

		} else if (speed_kmh > 12 && speed_kmh <= 17) { // 13 - 17 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH, power_rounded);

		} else if (speed_kmh > 17 && speed_kmh <= 22) { // 18 - 22 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH, power_rounded);

		} else if (speed_kmh > 22 && speed_kmh <= 27) { // 23 - 27 kmh

			// From this band on, the second column ends before 255. It stops at 240 here and in
			// the next band, then falls band by band to 40 at 83 km/h and above.
			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH, power_rounded);

		} else if (speed_kmh > 27 && speed_kmh <= 32) { // 28 - 32 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH, power_rounded);

		} else if (speed_kmh > 32 && speed_kmh <= 37) { // 33 - 37 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH, power_rounded);

		} else if (speed_kmh > 37 && speed_kmh <= 42) { // 38 - 42 kmh

			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH, power_rounded);

		} else if (speed_kmh > 42 && speed_kmh <= 47) { // 43 - 47 kmh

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

			// This band is open-ended, so every speed of 88 km/h or more uses this table.
			lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH, power_rounded);

		}

		// Logged after the lookup on each call, showing the rounded inputs that chose the table
		// and the resulting value.
		Log.d(TAG, "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);

		// Returns the stored field, so an input that matched no branch repeats the last computed
		// value.
		return lastResistanceValue;

	}

	/**
	 * Returns the circumference fixed at construction; it plays no part in compute.
	 */
	@Override
	public float getRollersCircum() {
		// The this qualifier makes no difference; this reads the same instance field the rest of
		// the class uses.
		return this.ROLLERS_CIRCUMFERENCE;
	}

}
