/*
 * Turns a rider's speed (m/s) and power (W) into a resistance level for this trainer by picking
 * one of eighteen per-speed tables, 5 to 90 km/h in 5 km/h steps, and passing it with the rounded
 * power to the inherited findResistance. findResistance clamps the power to the table's first and
 * last power rows, then either returns an exact row or interpolates linearly between the two rows
 * around the power. Each result is kept in lastResistanceValue, logged and returned.
 * getRollersCircum reads the roller circumference from a float preference through the stored
 * Context.
 */
package ch.bribedex.sphcycling.ant.util;

import android.content.Context;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;

/**
 * Questa classe si occupa di calcolare la resistenza da applicare al Rullo
 * Elite Real Turbo Muin, ottenendola in base a potenza/velocità.
 */
public class EliteRealTurboMuinUtilsImpl extends EliteRealUtils {
	private static final String TAG = "SPH."
			+ EliteRealTurboMuinUtilsImpl.class.getSimpleName();

	/**
	 * Each row is {power in W, resistance}, with power strictly ascending, since findResistance
	 * picks the interpolation segment by comparing against neighbouring rows and clamps against
	 * the first and last rows. Resistance runs from 0 up to at most 255.
	 */
	private final int MAPPING_TABLE_05_KMH[][] = { { 9, 0 }, { 10, 20 },
			{ 11, 40 }, { 13, 60 }, { 15, 80 }, { 19, 100 }, { 26, 120 },
			{ 34, 140 }, { 42, 160 }, { 52, 180 }, { 60, 200 }, { 69, 220 },
			{ 73, 240 }, { 75, 255 } };

	private final int MAPPING_TABLE_10_KMH[][] = { { 24, 0 }, { 27, 20 },
			{ 30, 40 }, { 35, 60 }, { 44, 80 }, { 58, 100 }, { 79, 120 },
			{ 102, 140 }, { 132, 160 }, { 165, 180 }, { 199, 200 },
			{ 226, 220 }, { 245, 240 }, { 256, 255 } };

	private final int MAPPING_TABLE_15_KMH[][] = { { 42, 0 }, { 46, 20 },
			{ 51, 40 }, { 62, 60 }, { 79, 80 }, { 108, 100 }, { 152, 120 },
			{ 201, 140 }, { 263, 160 }, { 330, 180 }, { 394, 200 },
			{ 448, 220 }, { 480, 240 }, { 497, 255 } };

	private final int MAPPING_TABLE_20_KMH[][] = { { 61, 0 }, { 66, 20 },
			{ 73, 40 }, { 91, 60 }, { 122, 80 }, { 170, 100 }, { 234, 120 },
			{ 309, 140 }, { 399, 160 }, { 503, 180 }, { 604, 200 },
			{ 680, 220 }, { 723, 240 }, { 746, 255 } };

	private final int MAPPING_TABLE_25_KMH[][] = { { 80, 0 }, { 89, 20 },
			{ 100, 40 }, { 127, 60 }, { 169, 80 }, { 234, 100 }, { 325, 120 },
			{ 441, 140 }, { 570, 160 }, { 694, 180 }, { 805, 200 },
			{ 896, 220 }, { 965, 240 }, { 997, 255 } };

	/**
	 * From this table on, the rows end below resistance 255. Because power above the last row is
	 * clamped to it, at 30 km/h any power over 1112 W gives 220, and at 90 km/h any power over 885
	 * W gives 60.
	 */
	private final int MAPPING_TABLE_30_KMH[][] = { { 102, 0 }, { 114, 20 },
			{ 131, 40 }, { 167, 60 }, { 224, 80 }, { 306, 100 }, { 426, 120 },
			{ 580, 140 }, { 739, 160 }, { 887, 180 }, { 1012, 200 },
			{ 1112, 220 } };

	private final int MAPPING_TABLE_35_KMH[][] = { { 131, 0 }, { 149, 20 },
			{ 170, 40 }, { 217, 60 }, { 291, 80 }, { 396, 100 }, { 549, 120 },
			{ 719, 140 }, { 889, 160 }, { 1060, 180 } };

	private final int MAPPING_TABLE_40_KMH[][] = { { 163, 0 }, { 185, 20 },
			{ 211, 40 }, { 268, 60 }, { 359, 80 }, { 487, 100 }, { 672, 120 },
			{ 859, 140 }, { 1038, 160 } };

	private final int MAPPING_TABLE_45_KMH[][] = { { 195, 0 }, { 220, 20 },
			{ 251, 40 }, { 317, 60 }, { 428, 80 }, { 577, 100 }, { 791, 120 },
			{ 999, 140 } };

	private final int MAPPING_TABLE_50_KMH[][] = { { 228, 0 }, { 256, 20 },
			{ 293, 40 }, { 366, 60 }, { 496, 80 }, { 667, 100 }, { 911, 120 } };

	private final int MAPPING_TABLE_55_KMH[][] = { { 262, 0 }, { 297, 20 },
			{ 340, 40 }, { 421, 60 }, { 574, 80 }, { 768, 100 }, { 1031, 120 } };

	private final int MAPPING_TABLE_60_KMH[][] = { { 299, 0 }, { 340, 20 },
			{ 388, 40 }, { 482, 60 }, { 652, 80 }, { 869, 100 } };

	private final int MAPPING_TABLE_65_KMH[][] = { { 346, 0 }, { 389, 20 },
			{ 441, 40 }, { 545, 60 }, { 733, 80 }, { 970, 100 } };

	private final int MAPPING_TABLE_70_KMH[][] = { { 395, 0 }, { 443, 20 },
			{ 499, 40 }, { 613, 60 }, { 814, 80 } };

	private final int MAPPING_TABLE_75_KMH[][] = { { 445, 0 }, { 496, 20 },
			{ 555, 40 }, { 679, 60 }, { 895, 80 } };

	private final int MAPPING_TABLE_80_KMH[][] = { { 497, 0 }, { 551, 20 },
			{ 616, 40 }, { 748, 60 }, { 976, 80 } };

	private final int MAPPING_TABLE_85_KMH[][] = { { 550, 0 }, { 608, 20 },
			{ 675, 40 }, { 816, 60 } };

	private final int MAPPING_TABLE_90_KMH[][] = { { 603, 0 }, { 665, 20 },
			{ 735, 40 }, { 885, 60 } };

	/**
	 * Held only so getRollersCircum can read the preference.
	 */
	private Context context;
	/**
	 * Starts at 0 and is overwritten by each matched speed band. A negative speed_ms gives a
	 * negative speed_kmh that matches no branch, so the previous result is returned again.
	 */
	private int lastResistanceValue = 0;

	public EliteRealTurboMuinUtilsImpl(Context context) {
		this.context = context;
	}

	/**
	 * Example: 5 m/s is 18 km/h, which falls in the 17 to 22 band, so the 20 km/h table is used.
	 * At 150 W the nearest row is 170 (diff 20 versus 28 for 122), and 150 lies below it, so the
	 * segment (122,80)-(170,100) gives 80 + 28/48*20 ≈ 91.7, which rounds to 92.
	 */
	public int compute(float speed_ms, float power) {
		// Calcolo la velocità in km/h
		int speed_kmh = (int) Math.round(speed_ms * 3.6);
		// Each band covers its table's speed from 2 below to 2 above, so 12 km/h uses the 10 table
		// and 13 uses the 15 table. The first band takes 0 to 7 and the last band takes everything
		// above 87.
		int power_rounded = Math.round(power);

		// Scelgo la mappatura più opportuna in base alla velocità

		if (speed_kmh >= 0 && speed_kmh <= 7) {
			// Mappa a 5 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH,
					power_rounded);
		} else if (speed_kmh > 7 && speed_kmh <= 12) {
			// Mappa a 10 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH,
					power_rounded);
		} else if (speed_kmh > 12 && speed_kmh <= 17) {
			// Mappa a 15 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH,
					power_rounded);
		} else if (speed_kmh > 17 && speed_kmh <= 22) {
			// Mappa a 20 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH,
					power_rounded);
		} else if (speed_kmh > 22 && speed_kmh <= 27) {
			// Mappa a 25 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH,
					power_rounded);
		} else if (speed_kmh > 27 && speed_kmh <= 32) {
			// Mappa a 30 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH,
					power_rounded);
		} else if (speed_kmh > 32 && speed_kmh <= 37) {
			// Mappa a 35 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH,
					power_rounded);
		} else if (speed_kmh > 37 && speed_kmh <= 42) {
			// Mappa a 40 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH,
					power_rounded);
		} else if (speed_kmh > 42 && speed_kmh <= 47) {
			// Mappa a 45 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH,
					power_rounded);
		} else if (speed_kmh > 47 && speed_kmh <= 52) {
			// Mappa a 50 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH,
					power_rounded);
		} else if (speed_kmh > 52 && speed_kmh <= 57) {
			// Mappa a 55 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH,
					power_rounded);
		} else if (speed_kmh > 57 && speed_kmh <= 62) {
			// Mappa a 60 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH,
					power_rounded);
		} else if (speed_kmh > 62 && speed_kmh <= 67) {
			// Mappa a 65 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH,
					power_rounded);
		} else if (speed_kmh > 67 && speed_kmh <= 72) {
			// Mappa a 70 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH,
					power_rounded);
		} else if (speed_kmh > 72 && speed_kmh <= 77) {
			// Mappa a 75 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH,
					power_rounded);
		} else if (speed_kmh > 77 && speed_kmh <= 82) {
			// Mappa a 80 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH,
					power_rounded);
		} else if (speed_kmh > 82 && speed_kmh <= 87) {
			// Mappa a 85 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH,
					power_rounded);
		} else if (speed_kmh > 87) {
			// Mappa a 90 km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH,
					power_rounded);
		}

		// Logs on every call, including the case where no band matched and the old value is
		// repeated.
		Log.d(TAG, "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: "+speed_kmh+" & power: "+power_rounded );

		return lastResistanceValue;
	}

	@Override
	public float getRollersCircum() {
		// Returns 0 until the custom wheel size preference has been stored.
		return PrefUtils.getFloat(context,
				R.string.trainer_custom_wheel_size_key, 0);
	}
}
