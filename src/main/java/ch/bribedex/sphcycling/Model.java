package ch.bribedex.sphcycling;

/**
 * Vehicular model for virtual power meter.
 */
public class Model {
	private static final String TAG = "SPH."+Model.class.getSimpleName();
	private static double grav_acc = 9.8; 			// Gravity acceleration [m/s^2]
	private static double efficiency = 0.95;

	/**
	 * Level 2 and above: power * 4 * seconds / 4.186, so 200 W for 60000 ms gives about 11467.
	 * Below level 2: round(0.9 * km * weight), so 10000 m at 70 kg gives 630.
	 */
	public static double computeCalories(
			double power,
			long tms,
			float weight,
			float distanceTo,
			int USER_SUBSCRIPTION_LEVEL)
	{

		if (USER_SUBSCRIPTION_LEVEL >= 2)
		{
			// Compute the power, per unit of time
			return power*4*tms/1000/4.186;
		}
		else
		{
			// Compute the basic calories (just distance & weight)
			return (int)Math.round(0.9*(distanceTo*0.001)*weight);
		}
	}

	/**
	 * Advanced physics computation (3D & wind included).
	 */
	public static int computePower(
			double speed_ms,
			double wspeed_ms,
			double slope_perc,
			double weight_kg,
			double ka,
			double cr,
			double cadence_rpm,
			int USER_SUBSCRIPTION_LEVEL)
	{
		int power = -1;

		// Check on subscription
		if (USER_SUBSCRIPTION_LEVEL < 2)
		{
			// Below level 2 the result is 0, the same as standing still.
			return 0;
		}

		Log.i(TAG,
				"Power computation (bike): " + 
				"Speed " + speed_ms + " [m/s]" + 
				", Wind " + wspeed_ms + "[m/s]" + 
				", Weight " + weight_kg + "Kg" + 
				", Slope " + Math.round(100*slope_perc) + "%");

		// Convert slope to angle in radians
		double slope_rad = Math.atan(slope_perc);
		
		// Compute the power
		{
			// A positive wind speed is subtracted from ground speed, so a tailwind lowers the aero
			// term.
			double power_aero = ka*(speed_ms-wspeed_ms)*(speed_ms-wspeed_ms)*(speed_ms);
			double power_comp = grav_acc*weight_kg*Math.sin(slope_rad)*speed_ms; // Positive for uphills
			double power_roll = grav_acc*weight_kg*cr*speed_ms;
			// Dividing by 0.95 adds drivetrain loss: 190 W at the wheel becomes 200 W.
			double power_raw = (power_aero + power_comp + power_roll) / efficiency;

			// Descents with a negative total are reported as 0, never negative.
			power = (power_raw > 0 ? (int)Math.round(power_raw) : 0);
		}

		return power;
	}

}
