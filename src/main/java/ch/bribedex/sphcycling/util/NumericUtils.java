package ch.bribedex.sphcycling.util;

import android.content.Context;

import ch.bribedex.sphcycling.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumericUtils
{
	private NumericUtils()
	{
	}

	/**
	 * Return an integer which better represents a number than "some" or "a lot of", which could be read by the
	 * text to speech engine. Values other than 0, 1 and 2 whose integer part is below 3 give 3.
	 *
	 * @param value the number which must be converted to an integer.
	 *
	 * @return 0, 1, 2, or the integer part of the value (at least 3).
	 */
	public static int getQuantityCount(double value)
	{
		int returnValue;

		if (value == 0.0)
		{
			returnValue = 0;
		}
		else if (value == 1.0)
		{
			returnValue = 1;
		}
		else if (value == 2.0)
		{
			returnValue = 2;
		}
		else
		{
			// Casting truncates toward zero. For example, 2.5 becomes 2 and is then raised to 3,
			// and -4.0 also gives 3.
			returnValue = (int) value;

			if (returnValue < 3)
			{
				returnValue = 3;
			}
		}

		return returnValue;
	}

	/**
	 * cronoString is read as hours, minutes and seconds at indices 0 to 2. Hours are spoken only
	 * when they are not "00", while minutes are always spoken.
	 */
	public static String getTimeAnnouncement(Context context, long seconds)
	{
		String[] cronoString = StringUtils.formatCronoTimeArray(seconds);
		// The count is passed twice: once to pick the plural form and once to fill in the number.
		String ore = context.getResources().getQuantityString(R.plurals.voiceHours,
				Integer.parseInt(cronoString[0]), Integer.parseInt(cronoString[0]));
		String minuti = context.getResources().getQuantityString(R.plurals.voiceMinutes,
				Integer.parseInt(cronoString[1]), Integer.parseInt(cronoString[1]));
		String secondi = context.getResources().getQuantityString(R.plurals.voiceSeconds,
				Integer.parseInt(cronoString[2]), Integer.parseInt(cronoString[2]));
		StringBuilder voiceText = new StringBuilder();

		if (!cronoString[0].equals("00"))
		{
			voiceText.append(ore).append(" ").append(minuti).append(" " + context.getString(R.string.various_and_conjunction) + " ").append(secondi);
		}
		else
		{
			voiceText.append(minuti).append(" " + context.getString(R.string.various_and_conjunction) + " ").append(secondi);
		}

		return voiceText.toString();
	}

	public static double round(double value, int numberOfDigitsAfterDecimalPoint)
	{
		if (numberOfDigitsAfterDecimalPoint < 0)
		{
			throw new IllegalArgumentException();
		}
		// BigDecimal(double) keeps the exact binary value. For example, 2.675 is stored slightly
		// below that value, so rounding it to 2 digits gives 2.67.
		BigDecimal bigDecimal = new BigDecimal(value);

		bigDecimal = bigDecimal.setScale(numberOfDigitsAfterDecimalPoint,
				RoundingMode.HALF_UP);
		return bigDecimal.doubleValue();
	}

	public static float round(float value, int numberOfDigitsAfterDecimalPoint)
	{
		if (numberOfDigitsAfterDecimalPoint < 0)
		{
			throw new IllegalArgumentException();
		}
		BigDecimal bigDecimal = new BigDecimal(value);

		bigDecimal = bigDecimal.setScale(numberOfDigitsAfterDecimalPoint,
				RoundingMode.HALF_UP);
		return bigDecimal.floatValue();
	}

	/**
	 * input must hold at least one element, otherwise reading input[0] throws.
	 */
	public static long findArrayMin(long[] input)
	{
		long minValue = input[0];

		for (int i = 1; i < input.length; i++)
		{
			if (input[i] < minValue)
			{
				minValue = input[i];
			}
		}

		return minValue;
	}

	public static long findArrayMax(long[] input)
	{
		long maxValue = input[0];

		for (int i = 1; i < input.length; i++)
		{
			if (input[i] > maxValue)
			{
				maxValue = input[i];
			}
		}

		return maxValue;
	}

	/**
	 * Determine the diameter corresponding to the given circumference.
	 *
	 * @param circumference the circumference for which the diameter must be computed.
	 *
	 * @return the computed diameter.
	 */
	public static float getDiameterFromCircumference(float circumference)
	{
		// Worked example: a circumference of 2100 gives a diameter of about 668.45.
		return (float) (circumference / Math.PI);
	}

	/**
	 * Determine the circumference corresponding to the given diameter.
	 *
	 * @param diameter the diameter for which the circumference must be computed.
	 *
	 * @return the computed circumference.
	 */
	public static float getCircumferenceFromDiameter(float diameter)
	{
		return (float) (diameter * Math.PI);
	}

	/**
	 * Linear interpolation through (x1,y1) and (x2,y2), which also extrapolates outside that
	 * range. For example, (0,0) and (10,100) at inputX 2.5 give 25. x1 must differ from x2.
	 */
	public static float getValueFromLineThrough(float x1, float y1, float x2, float y2, float inputX)
	{
		return ((inputX - x1) / (x2 - x1) * (y2 - y1) + y1);
	}
}
