package ch.bribedex.sphcycling;

/**
 * Model constants specific for a single sport.
 *
 * CYCLING constants
 */
public class ConstantsBySport {

	/**
	 * Model.computePower multiplies this by the squared air speed and by the ground speed.
	 */
	public static final float DEFAULT_KA_VALUE = 0.132165f; // [kg/m], (A * r) factor in aerodynamic model. Assume A = 0.4 m^2 (0.6 jersey), k = 0.91, r = 1.2 kg/m^3
	public static final float DEFAULT_CR_VALUE = 0.022262f;	// [dimensionless], Rolling resistance coefficient.
	 /* Cr is assumed stable on varying speed. 0.022262 is a compromise for different
		types of tires (slick and knobs). */
	public static final float DEFAULT_TOOL_WHEELCIRC_VALUE = 2104f; // Circumference of the vehicle's wheel
	public static final float DEFAULT_TOOL_WEIGHT_VALUE = 10.0f; // [kg] Weight of the bike
	public static final float MIN_USER_POWER = 0f; 				// [W] Minimum power
	/**
	 * These device codes are compared as plain ints, so each must stay unique.
	 */
	public static final int ELITE_REAL_TURBO_MUIN = 1; // ELITE Real Turbo Muin
	public static final int ELITE_REAL_POWER = 2; // ELITE Real Power
	public static final int ELITE_REAL_AXIOM = 3; // ELITE Real Axiom
	public static final int ELITE_REAL_TOUR = 4; // ELITE Real Tour
	public static final int ELITE_REAL_EMOTION = 5; // Elite Real Emotion
	public static final float MAX_USER_POWER = 1300f; 			// [W] Maximum power
	public static final float MAX_USER_EQUIP_WEIGHT_METRIC = 20f; 		// [Kg] Maximum equipment weight expected for the simulation
	public static final float MIN_USER_EQUIP_WEIGHT_METRIC = 0f; 		// [Kg] Minimum equipment weight expected for the simulation
	/**
	 * Kilograms divided by the exact lb-to-kg factor, so 20 kg gives about 44.09 lb and both
	 * limits describe the same weight.
	 */
	public static final float MAX_USER_EQUIP_WEIGHT_IMPERIAL = 20f / 0.45359237f; 		// [lb] Maximum equipment weight expected for the simulation
	public static final float MIN_USER_EQUIP_WEIGHT_IMPERIAL = 0f; 		// [lb] Minimum equipment weight expected for the simulation
	public static final int MIN_WHEEL_DIAMETER_MM = 400; 		// [mm] Minimum ISO diameter for bikes.
	public static final int MAX_WHEEL_DIAMETER_MM = 800; 		// [mm] Maximum ISO diameter for bikes.
	public static final int MAX_ELITE_ROLLERS_DIAMETER_MM = 85; // [mm] Maximum effective rollers diameter. 
	public static final int MIN_ELITE_ROLLERS_DIAMETER_MM = 40; //[mm] Minimum effective rollers diameter.
	/* Maximum possible target threshold difference [W] */
	public static final float MAX_TARGET_THRESHOLD_DIFF = 10f;
	public static final double MAX_HORIZONTAL_ACCELERATION = 5; 	// [m/s^ 2] Maximum possible horizontal acceleration for the bike
	/**
	 * atan(0.2) is about 0.197 rad and its sine about 0.196, so this is about 0.98 m/s^2.
	 */
	public static final double MAX_VERTICAL_UPHILL_ACCELERATION =  MAX_HORIZONTAL_ACCELERATION * Math.sin(Math.atan(0.2) ); 	// [m/s^2] Maximum possible hill climbing acceleration for the bike (20% slope)
	/**
	 * Negative by construction, about -1.92 m/s^2. The float literal 9.8f is widened to double
	 * here.
	 */
	public static final double MAX_VERTICAL_DOWNHILL_ACCELERATION = 9.8f * Math.sin(Math.atan(-0.2) ); 	// [m/s^2] Maximum possible downhill slope acceleration for the bike (20% slope, gravity acceleration)
	public static final int REST_SPORT_ID = 1;			// General id for the rest sport on phone 
	/**
	 * 27.8 m/s is about 100 km/h, the top of the metric speed dial in TachimeterManager.
	 */
	public static final double MAX_SPEED = 27.8; 				 // [m/s], Maximum possible speed

	public static final int MAX_POINT_DISTANCE_SHORT = 15; 			// [Nbr], Number of points to average the slope		
	public static final int MAX_POINT_DISTANCE_BIG = 50; 			// [Nbr], Number of points to average the slope		
	public static final int MAX_POINT_DISTANCE_VERYBIG = 100; 			// [Nbr], Number of points to average the slope		
	public static final int MAX_POINT_DISTANCE = 25; 			// [Nbr], Number of points to average the slope
	public static final double SLOPE_MICROFILTER_VALUE = 0.01; 	// [Percent], Minimum slope threshold value to apply, the minor flutter is filtered (GPS Noise)
	/**
	 * Slopes are rise over run fractions, not percent numbers: 0.2 means 20%, matching atan(0.2)
	 * above.
	 */
	public static final double MAX_UPHILL_SLOPE_PERC = 0.2;
	public static final double MAX_DOWNHILL_SLOPE_PERC = -0.2;
	/**
	 * 1% equals SLOPE_MICROFILTER_VALUE, so the smallest slope counted and the noise filter share
	 * one threshold.
	 */
	public static final double MIN_UPHILL_SLOPE_PERC = 0.01;
	public static final double MIN_DOWNHILL_SLOPE_PERC = -0.01;
	public static final int MIN_DISTANCE_FOR_SLOPE = 10; 			// [Meters]. Minimum distance to compute slope.
}
