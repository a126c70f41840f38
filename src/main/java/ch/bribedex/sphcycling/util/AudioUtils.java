package ch.bribedex.sphcycling.util;

import ch.bribedex.sphcycling.Log;

/**
 * <h2>Miscellaneous audio-related tools to be used within the application</h2>
 * This is just a container for some small routines which can be conveniently used to calculate certain feature related
 * to speech synthesis.
 */
public class AudioUtils
{
	/**
	 * Compute a guessed error level from the provided parameters which are supposed to come from the
	 * {@link ch.bribedex.sphcycling.service.treatment.zone.Threshold} class.
	 *
	 * @param check the value to be checked against the Threshold limits.
	 * @param minThreshold the minimum value of the threshold.
	 * @param maxThreshold the maximum value of the threshold.
	 *
	 * @return 1 (minor error), 2 (moderate error) or 3 (strong error).
	 */
	public static int computeThresholdError(float check, float minThreshold, float maxThreshold)
	{
		float error;
		float severeTol;
		float tol;
		int errorDegree = 2;

		// Determine where the value lays: above or below the threshold
		if (check < minThreshold)
		{
			error = Math.abs(minThreshold - check);
			// compute the error as a percentage
			error =  ((error / minThreshold) * 100.f);
			tol = 3.0f;

			Log.e("SSS", "A) current: " + check + " | min: " + minThreshold + " | ratio: " + error);
		}
		else
		{
			error = Math.abs(check - maxThreshold);
			// compute the error as a percentage
			error =  ((error / maxThreshold) * 100.f);
			tol = 3.0f;

			Log.e("SSS", "B) current: " + check + " | max: " + maxThreshold + " | ratio: " + error);
		}

		// Worked example with min 100: check 95 gives 5%, which is moderate (2). Check 92 gives
		// 8%, which is strong (3). Check 98 gives 2%, which is minor (1).
		severeTol = 7.0f;

		if (error > severeTol)
		{
			errorDegree = 3;
		}
		else if (!((error > tol) && (error <= severeTol)))
		{
			errorDegree = 1;
		}

		return errorDegree;
	}
}
