package ch.bribedex.sphcycling.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import ch.bribedex.sphcycling.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that contains utility methods for formatting numbers and dates.
 */
@SuppressLint("SimpleDateFormat")
public class StringUtils {

  private static final SimpleDateFormat ISO_8601_DATE_TIME_FORMAT;

  /**
   * define a single format for dd-MM-yyyy format
   */
  private static final SimpleDateFormat DATE_FORMAT_DAY_MONTH_YEAR = new SimpleDateFormat(
      "dd-MM-yyyy");

  /**
   * define a single format for yyyy-MM-dd_HH:mm:ss:SSS  readable timestamp
   */
  private static final SimpleDateFormat DATE_FORMAT_READABLE_TIMESTAMP = new SimpleDateFormat(
      "yyyy-MM-dd_HH:mm:ss:SSS");

  private static final SimpleDateFormat ISO_8601_BASE;
  /**
   * Matches what may follow the seconds of an XML dateTime: an optional fraction, then "Z", a
   * "+hh:mm" or "-hh:mm" offset, or nothing. Group 1 is the fraction; groups 2 to 4 are sign,
   * hours and minutes.
   */
  private static final Pattern ISO_8601_EXTRAS =
          Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

  /**
   * Codes understood by buildPopupHelpText.
   */
  public final static int HELP_POPUP_REC_START = 0;

  public final static int HELP_POPUP_REC_STOP = 1;

  public final static int HELP_POPUP_PAUSE_STOP = 11;

  static {
    // The literal 'Z' claims UTC, so this formatter is set to UTC. Under the default zone it would
    // print local time with a "Z" suffix.
    ISO_8601_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    ISO_8601_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    ISO_8601_BASE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    // getTime relies on this zone: a dateTime with no offset is taken as UTC.
    ISO_8601_BASE.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private StringUtils() {
  }

  /**
   * Codes other than the HELP_POPUP_* constants give an empty string, without header or tail.
   */
  public static String buildPopupHelpText(Context context, int popupHelpCode) {
    String stdHead = context.getString(R.string.tipsandtricks_popup_title) + System.getProperty(
        "line.separator");
    String stdTail =
        System.getProperty("line.separator") + context.getString(
            R.string.tipsandtricks_popup_switch_off);

    String helpText = "";

    switch (popupHelpCode) {
      case HELP_POPUP_REC_START: {
        helpText = stdHead + context.getString(R.string.tipsandtricks_popup_help_rec_start) + stdTail;
        break;
      }
      case HELP_POPUP_REC_STOP: {
        helpText = stdHead + context.getString(R.string.tipsandtricks_popup_help_rec_stop) + stdTail;
        break;
      }

      case HELP_POPUP_PAUSE_STOP: {
        helpText = stdHead + context.getString(R.string.tipsandtricks_popup_help_pause_stop) + stdTail;
        break;
      }
    }
    return helpText;
  }

  /**
   * Formats a time in seconds (as time of day in UTC), like below:
   * <p>
   * <ul>
   * <li>0 - 00:00:00 <li>1 - 00:00 <li>2 - 00:00 <li>3 - 00:00 or 00:00:00 if >1 Hour
   * <li>other - empty string
   * </ul>
   * </p>
   */
  public static String formatStandardTime(final long time,
                                          final int formatType) {

    Calendar myCalendar = Calendar.getInstance();
    myCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

    // Seconds become milliseconds and are read as a UTC time of day, so the value wraps every 24
    // hours: 90000 s gives "01:00:00" in type 0.
    myCalendar.setTimeInMillis(time * 1000);

    String hour = Integer.toString(myCalendar.get(Calendar.HOUR_OF_DAY));

    if (hour.length() == 1) {
      hour = "0" + hour;
    }

    String minute = Integer.toString(myCalendar.get(Calendar.MINUTE));

    if (minute.length() == 1) {
      minute = "0" + minute;
    }

    String second = Integer.toString(myCalendar.get(Calendar.SECOND));

    if (second.length() == 1) {
      second = "0" + second;
    }

    String formatTime = "";

    switch (formatType) {

      case 0: {
        formatTime = hour + ":" + minute + ":" + second;
        break;
      }
      case 1: {
        formatTime = hour + ":" + minute;
        break;
      }

      case 2: {
        formatTime = minute + ":" + second;
        break;
      }

      case 3: {
        // Hour "00" means less than one hour past midnight UTC, so type 3 prints only minutes and
        // seconds.
        if (hour.equals("00")) {
          formatTime = minute + ":" + second;
        } else {
          formatTime = hour + ":" + minute + ":" + second;
        }
        break;
      }

      // Unknown types give an empty string here, while formatDurationTime falls back to hh:mm:ss.
      default: {
        formatTime = "";
        break;
      }

    }

    return formatTime;

  }

  /**
   * Formats a duration in seconds, like below:
   * <p>
   * <ul>
   * <li>0 - 00:00:00 <li>1 - 00:00 <li>2 - 00:00 <li>3 - 00:00 or 00:00:00 if >1 Hour <li>other - 00:00:00
   * </ul>
   * </p>
   */

  @SuppressLint("DefaultLocale")
  public static String formatDurationTime(final long totalTime,
                                          final int formatType) {

    // Unlike formatStandardTime, hours are not wrapped at 24 and may run past two digits: 90000 s
    // gives "25:00:00" in type 0. Zero and negative durations give zeros in the shape of the
    // chosen type.
    String formatTime = "";

    switch (formatType) {

      case 0: {
        if (totalTime <= 0) {
          formatTime = "00:00:00";
        } else {
          long hours = totalTime / 3600;
          String hoursString;
          if (hours < 10) {
            hoursString = "0" + hours;
          } else {
            hoursString = String.valueOf(hours);
          }
          long minutes = (totalTime % 3600) / 60;
          String minutesString;
          if (minutes < 10) {
            minutesString = "0" + minutes;
          } else {
            minutesString = String.valueOf(minutes);
          }
          long seconds = (totalTime % 3600) % 60;
          String secondsString;
          if (seconds < 10) {
            secondsString = "0" + seconds;
          } else {
            secondsString = String.valueOf(seconds);
          }
          formatTime = hoursString + ":" + minutesString + ":" + secondsString;
        }
        break;
      }
      case 1: {
        if (totalTime <= 0) {
          formatTime = "00:00";
        } else {
          long hours = totalTime / 3600;
          String hoursString;
          if (hours < 10) {
            hoursString = "0" + hours;
          } else {
            hoursString = String.valueOf(hours);
          }
          long minutes = (totalTime % 3600) / 60;
          String minutesString;
          if (minutes < 10) {
            minutesString = "0" + minutes;
          } else {
            minutesString = String.valueOf(minutes);
          }
          formatTime = hoursString + ":" + minutesString;
        }
        break;
      }

      case 2: {
        if (totalTime <= 0) {
          formatTime = "00:00";
        } else {
          // Minutes here count the whole duration, not modulo 60: 3725 s gives "62:05".
          long minutes = totalTime / 60;
          String minutesString;
          if (minutes < 10) {
            minutesString = "0" + minutes;
          } else {
            minutesString = String.valueOf(minutes);
          }
          // (totalTime % 3600) % 60 equals totalTime % 60, the seconds within the minute.
          long seconds = (totalTime % 3600) % 60;
          String secondsString;
          if (seconds < 10) {
            secondsString = "0" + seconds;
          } else {
            secondsString = String.valueOf(seconds);
          }
          formatTime = minutesString + ":" + secondsString;
        }
        break;
      }

      case 3: {
        if (totalTime <= 0) {
          formatTime = "00:00";
        } else {
          long hours = totalTime / 3600;
          String hoursString;
          if (hours < 10) {
            hoursString = "0" + hours;
          } else {
            hoursString = String.valueOf(hours);
          }
          long minutes = (totalTime % 3600) / 60;
          String minutesString;
          if (minutes < 10) {
            minutesString = "0" + minutes;
          } else {
            minutesString = String.valueOf(minutes);
          }
          long seconds = (totalTime % 3600) % 60;
          String secondsString;
          if (seconds < 10) {
            secondsString = "0" + seconds;
          } else {
            secondsString = String.valueOf(seconds);
          }
          // Type 3 drops the hour field only while the duration is under one hour: 3599 s gives
          // "59:59", 3600 s gives "01:00:00".
          if (hours > 0) {
            formatTime = hoursString + ":" + minutesString + ":" + secondsString;
          } else {
            formatTime = minutesString + ":" + secondsString;
          }
        }
        break;
      }

      // Unknown types fall back to the type 0 layout.
      default: {
        if (totalTime <= 0) {
          formatTime = "00:00:00";
        } else {
          long hours = totalTime / 3600;
          String hoursString;
          if (hours < 10) {
            hoursString = "0" + hours;
          } else {
            hoursString = String.valueOf(hours);
          }
          long minutes = (totalTime % 3600) / 60;
          String minutesString;
          if (minutes < 10) {
            minutesString = "0" + minutes;
          } else {
            minutesString = String.valueOf(minutes);
          }
          long seconds = (totalTime % 3600) % 60;
          String secondsString;
          if (seconds < 10) {
            secondsString = "0" + seconds;
          } else {
            secondsString = String.valueOf(seconds);
          }
          formatTime = hoursString + ":" + minutesString + ":" + secondsString;
        }
        break;
      }

    }

    return formatTime;

  }

  /**
   * Formats a cronotime in seconds and returns hours, minutes and seconds as an array.
   */
  public static String[] formatCronoTimeArray(final long timeInput) {

    String hour = "00";
    String minute = "00";
    String second = "00";

    // Zero and negative input keep "00" in all parts. Positive input wraps at 24 hours like
    // formatStandardTime, so 86400 s gives 00:00:00.
    if (timeInput > 0) {
      Calendar myCalendar = Calendar.getInstance();
      myCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

      myCalendar.setTimeInMillis(timeInput * 1000);

      hour = Integer.toString(myCalendar.get(Calendar.HOUR_OF_DAY));

      minute = Integer.toString(myCalendar.get(Calendar.MINUTE));

      second = Integer.toString(myCalendar.get(Calendar.SECOND));

      if (hour.length() == 1) {
        hour = "0" + hour;
      }

      if (minute.length() == 1) {
        minute = "0" + minute;
      }

      if (second.length() == 1) {
        second = "0" + second;
      }

    }
    // return the time elements
    String[] timeOutput = new String[3];
    // The order is hour, minute, second; formatCronoTime joins the parts in this order.
    timeOutput[0] = hour;
    timeOutput[1] = minute;
    timeOutput[2] = second;
    return timeOutput;

  }

  /**
   * Formats a cronotime in seconds, like below:
   * <p>
   * <ul>
   * <li>00:00:00
   * </ul>
   * </p>
   */
  public static String formatCronoTime(final long timeInput) {

    String[] timeArr = formatCronoTimeArray(timeInput);
    return timeArr[0] + ":" + timeArr[1] + ":" + timeArr[2];

  }

  /**
   * Formats a time in milliseconds as an ISO 8601 UTC date time, like below:
   * <p>
   * <ul>
   * <li>yyyy-MM-ddTHH:mm:ss.SSSZ </ul>
   * </p>
   */
  public static String formatDateTimeIso8601(final long timeInput) {

    return ISO_8601_DATE_TIME_FORMAT.format(timeInput);

  }
  /** Formats a date with the locale's date format. */
  public static String formatDate(Context context, long dateInMillis) {
    java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
    return dateFormat.format(dateInMillis);
  }

  /** Formats a date followed by the time. */
  public static String formatDateTime(Context context, long timeInMillis) {
    return formatDate(context, timeInMillis) + " "
        + DateUtils.formatDateTime(context, timeInMillis, DateUtils.FORMAT_SHOW_TIME).toString();
  }

  /** Formats a relative date time, or an absolute one if older than a week. */
  public static String formatRelativeDateTime(Context context, long timeInMillis) {
    long now = Calendar.getInstance().getTimeInMillis();

    // Times more than a week in the past get an absolute date. Future times give a negative
    // difference and stay on the relative branch.
    if (now - timeInMillis > DateUtils.WEEK_IN_MILLIS) {
      return formatDateTime(context, timeInMillis);
    } else {
      return DateUtils.getRelativeTimeSpanString(timeInMillis, now, DateUtils.MINUTE_IN_MILLIS,
          DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
  }

  /**
   * Formats a date like below - 22-06-2011
   */

  public static String formatDateLinedDMY(final long dateInput) {

    // This uses the default time zone, unlike the ISO formatter.
    return DATE_FORMAT_DAY_MONTH_YEAR.format(dateInput);

  }

  /**
   * Formats a date like below - 2011-01-30_00:00:00:001
   */
  public static String formatDateLinedTms(final long dateInput) {

    return DATE_FORMAT_READABLE_TIMESTAMP.format(dateInput);

  }

  /**
   * Formats a date like below - 22/06/2011
   */
  public static String formatDateDMY(final long dateInput) {

    String dateSlash = DATE_FORMAT_DAY_MONTH_YEAR.format(dateInput).replace("-", "/");
    return dateSlash;

  }

  /**
   * Formats a date from yyyy-MM-dd to DD/MM/YYYY like below - 2011-06-22 to 22/06/2011
   */
  public static String formatDateYMDtoDMY(String origDate) {

    String formattedDate = "";
    // Only the length is checked. Fields are cut at fixed positions without checking separators or
    // digits. Any other length gives "", and a null origDate throws.
    if (origDate.length() == 10) {
      String year = origDate.substring(0, 4);
      String month = origDate.substring(5, 7);
      String day = origDate.substring(8, 10);
      formattedDate = day + "/" + month + "/" + year;
    }

    return formattedDate;

  }
  /**
   * Formats a date from dd-mm-yyyy to yyyy-mm-dd like below - 22-06-2011 to 2011-06-22
   */
  public static String formatDateDMYtoYMD(String origDate) {

    String formattedDate = "";
    // Same rule as formatDateYMDtoDMY: length 10 only, fixed positions, otherwise "".
    if (origDate.length() == 10) {
      String day = origDate.substring(0, 2);
      String month = origDate.substring(3, 5);
      String year = origDate.substring(6, 10);
      formattedDate = year + "-" + month + "-" + day;
    }

    return formattedDate;

  }

  /**
   * Converts a choice array (year, month, day, hour, minute) into a timestamp.
   */
  public static long formatYMDHMasTimestamp(int[] choice) {
    Calendar myCalendar = Calendar.getInstance();
    // Calendar months are zero-based, so choice[1] = 0 is January, and the array needs at least
    // five entries. Seconds and milliseconds are not cleared and keep the current clock's values.
    // Fields are taken in the default time zone.
    myCalendar.set(choice[0], choice[1], choice[2], choice[3], choice[4]);
    return SystemUtils.GetEpocDateTime(myCalendar.getTimeInMillis());
  }

  /**
   * Formats a timestamp as DD/MM/YYYY HH:mm:ss, like below - 22/06/2011 00:00:00
   */
  public static String formatTimestampAsDMYHMS(final long timestamp) {

    // Fields come from the default time zone, not UTC.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timestamp);

    String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

    // Calendar.MONTH is zero-based, hence the +1.
    String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);

    String year = Integer.toString(calendar.get(Calendar.YEAR));

    String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));

    String minute = Integer.toString(calendar.get(Calendar.MINUTE));

    String second = Integer.toString(calendar.get(Calendar.SECOND));

    if (day.length() == 1) {
      day = "0" + day;
    }

    if (month.length() == 1) {
      month = "0" + month;
    }

    if (year.length() == 1) {
      year = "0" + year;
    }

    if (hour.length() == 1) {
      hour = "0" + hour;
    }

    if (minute.length() == 1) {
      minute = "0" + minute;
    }

    if (second.length() == 1) {
      second = "0" + second;
    }

    String output =
        day + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + second;

    return output;

  }

  /**
   * Returns the gender of the user from input file
   *
   * @param userFileValue the value of the user gender in the text file
   * @return true if the stored value is 0, false otherwise
   */

  public static boolean formatInputGender(int userFileValue) {
    // Only 0 maps to true, and formatOutputGender reverses the mapping; every nonzero value is
    // false.
    if (userFileValue == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the gender value to store in the file
   *
   * @param gender the gender flag as returned by formatInputGender
   * @return 0 for true, 1 for false
   */

  public static int formatOutputGender(boolean gender) {
    int intGender = 1;
    if (gender) {
      intGender = 0;
    }
    return intGender;
  }

  /**
   * Returns the nationality of the user from file, shifted by one for the spinner entries (0 stays 0).
   *
   * @param userFileValue the value of the user nationality in the text file
   * @return nationality id for the spinner
   */

  public static int formatInputNationalityId(int userFileValue) {
    // File values 0 and 1 both give spinner id 0. Higher values shift down by one.
    if (userFileValue == 0) {
      return userFileValue;
    } else {
      return userFileValue - 1;
    }
  }

  /**
   * Returns the Nationality Id to store in the file, shifted by one (0 stays 0).
   *
   * @param nationalityId nationality of the user
   * @return the value nationality id for the file
   */

  public static int formatOutputNationalityId(int nationalityId) {
    // Nonzero ids shift up by one, so 3 becomes 4; 0 stays 0.
    if (nationalityId == 0) {
      return nationalityId;
    } else {
      return nationalityId + 1;
    }
  }

  /**
   * Formats the calories with a unit.
   */
  public static String formatCalories(final Context context, final double calories) {

    String valueCalories;

    if (Double.isNaN(calories) || Double.isInfinite(calories)) {
      valueCalories = context.getString(R.string.value_unknown);
    } else {
      valueCalories = context.getString(R.string.value_float_kilocalories, calories);
    }
    return valueCalories;
  }

  /**
   * Formats a power value in watts.
   */
  public static String formatPower(final Context context, final double power,
                                   final boolean withUnit) {

    String valuePower;

    if (Double.isNaN(power) || Double.isInfinite(power)) {
      valuePower = context.getString(R.string.value_unknown);
    } else {
      if (withUnit) {
        // Above 1000 W the value switches to kilowatts: 1500 gives 1.5 kW.
        if (power > 1000) {
          valuePower =
              context.getString(R.string.value_float_kilowatt, power * 0.001);
        } else {
          valuePower =
              context.getString(R.string.value_float_watt, power);

        }
      } else {
        // Without a unit the value is rounded to whole watts.
        long powerLong = Math.round(power);
        valuePower = String.valueOf(powerLong);
      }
    }
    return valuePower;
  }

  /**
   * Formats the lactic acid with a unit.
   */
  public static String formatAcidLactic(final Context context, final double acidLactic) {

    String valueAcidLactic;

    if (Double.isNaN(acidLactic) || Double.isInfinite(acidLactic)) {
      valueAcidLactic = context.getString(R.string.value_unknown);
    } else {
      valueAcidLactic = context.getString(R.string.value_float_lactic_acid_mmoll, acidLactic);
    }
    return valueAcidLactic;
  }

  /**
   * Formats a energy amount.
   */
  public static String formatEnergy(final Context context, final double energy) {

    String valueEnergy;

    if (Double.isNaN(energy) || Double.isInfinite(energy)) {
      valueEnergy = context.getString(R.string.value_unknown);
    } else {
      // Values above 800 are shown in kilo units (times 0.001), so 900 gives 0.9. Values of 800
      // and below stay in joules.
      if (energy > 800) {
        valueEnergy =
            context.getString(R.string.value_float_kilojoule, energy * 0.001);
      } else {
        valueEnergy =
            context.getString(R.string.value_float_joule, energy);
      }
    }
    return valueEnergy;
  }

  /**
   * Formats the wheelSize value in mm (measureUnits 0), like 2150mm, or otherwise in whole inches.
   */
  public static String formatWheelSize(final Context context, final int wheelSize,
                                       final int measureUnits) {
    String wheelSizeResult = "";
    if (measureUnits == 0) {
      // Format milli, for example 2080mm
      wheelSizeResult = context.getString(R.string.value_integer_millimeter, wheelSize);

    } else {
      // wheelSize is in millimeters; at 0.0393700787 inches per mm, 2150 mm is 84.6, rounded to
      // 85.
      wheelSizeResult = context.getString(R.string.value_integer_inch,
          Math.round(wheelSize * 0.0393700787));
    }
    return wheelSizeResult;
  }

  /**
   * Formats a distance value m or km or miles and feet.
   */
  public static String formatDistance(final Context context, final double distance,
                                      final int measureUnits) {

    String distanceValue;

    if (Double.isNaN(distance) || Double.isInfinite(distance)) {
      distanceValue = context.getString(R.string.value_unknown);
    } else {
      // distance is in meters. Metric output switches to kilometers above 500 m.
      if (measureUnits == 0) {
        // Format KM
        if (distance > 500) {
          distanceValue =
              context.getString(R.string.value_float_kilometer, distance * 0.001);
        } else {
          distanceValue =
              context.getString(R.string.value_float_meter, distance);
        }
      } else {

        // Meters to miles: 1000 m is about 0.62 mi, which is shown in miles.
        double distanceMiles = distance * 0.000621371192;

        // Format miles/feet
        if (distanceMiles > 0.5) {
          // Larger than half a mile
          distanceValue =
              context.getString(R.string.value_float_mile, distanceMiles);
        } else {
          distanceValue =
              context
                  .getString(R.string.value_float_feet, distance * 3.28083989376);
        }
      }
    }
    return distanceValue;
  }

  /**
   * Return a string array with the formated distance, as a value and unit as separate elements of an array.
   */
  public static String[] getDistanceParts(final Context context, final double distance,
                                          final int measureUnits) {

    String[] result = new String[2];

    if (Double.isNaN(distance) || Double.isInfinite(distance)) {
      result[0] = context.getString(R.string.value_unknown);
      // An unknown distance still gets the small unit, meters or feet.
      result[1] = context.getString((measureUnits == 0) ? R.string.unit_meter : R.string.unit_feet);
    } else {
      double distanceResult = 0;
      int distanceId = -1;

      if (measureUnits == 0) {
        // metric formatting
        distanceResult = (distance > 500) ? distance * 0.001 : distance;
        // Metric switches to kilometers above 500 m: 1234 m gives "1.23" km.
        distanceId = (distance > 500) ? R.string.unit_kilometer : R.string.unit_meter;
      } else {
        // US formatting
        double distanceMiles = distance * 0.000621371192;
        // Imperial switches to miles above half a mile (about 805 m), otherwise feet at
        // 3.28083989376 per meter.
        distanceResult = (distanceMiles > .5) ? distanceMiles : (distance * 3.28083989376);
        distanceId = (distanceMiles > .5) ? R.string.unit_mile : R.string.unit_feet;
      }
      // The default locale decides the decimal separator.
      result[0] = String.format("%.2f", distanceResult);
      result[1] = context.getString(distanceId);
    }
    return result;
  }

  /**
   * Formats a heartrate
   */
  public static String formatHeartrate(final Context context, final double heartrate,
                                       final boolean withUnit) {

    String valueHeartrate;

    if (Double.isNaN(heartrate) || Double.isInfinite(heartrate)) {
      valueHeartrate = context.getString(R.string.value_unknown);
    } else {
      if (withUnit) {
        valueHeartrate =
            context
                .getString(R.string.value_integer_pulses_per_minute, (int) Math.round(heartrate));
      } else {
        long heartrateLong = Math.round(heartrate);
        valueHeartrate = String.valueOf(heartrateLong);
      }
    }
    return valueHeartrate;
  }

  /**
   * Formats a cadence
   */
  public static String formatCadence(final Context context, final double cadence,
                                     final boolean withUnit) {

    String valueCadence;

    if (Double.isNaN(cadence) || Double.isInfinite(cadence)) {
      valueCadence = context.getString(R.string.value_unknown);
    } else {
      if (withUnit) {
        valueCadence =
            context
                .getString(R.string.value_integer_pulses_per_minute, (int) Math.round(cadence));
      } else {
        long cadenceLong = Math.round(cadence);
        valueCadence = String.valueOf(cadenceLong);
      }
    }
    return valueCadence;
  }

  /**
   * Formats a speed or pace value. Depending on the measureUnits you have (pace in km or miles)
   * And depending on if you report speed or pace (showSpeed)
   */
  public static String formatSpeed(final Context context, final double speed,
                                   final int measureUnits, final boolean reportSpeed) {

    String speedValue;
    // Here -1.0 counts as unknown, alongside NaN and infinity.
    if (Double.isNaN(speed) || Double.isInfinite(speed) || speed == -1.0) {
      speedValue = context.getString(R.string.value_unknown);
    } else {
      // Convert speed in m/s to km/h
      double speedValueKmh = speed * 3.6;

      if (measureUnits == 0) {
        // metric
        if (reportSpeed) {
          // Format speed km/h
          speedValue = context.getString(R.string.value_float_kilometer_hour, speedValueKmh);
        } else {
          // Format pace min/km
          speedValueKmh = (speedValueKmh == 0 ? 0 : 60 / speedValueKmh);
          // Pace in minutes per km is 60 / km/h: 5 m/s is 18 km/h, which gives 3.33 min/km. Zero
          // speed gives pace 0 instead of infinity.
          speedValue = context.getString(R.string.value_float_minute_kilometer, speedValueKmh);
        }
      } else {
        // The km/h to mph factor turns 18 km/h into about 11.18 mph.
        double mph = 0.621371192237334 * speedValueKmh;
        if (reportSpeed) {
          // Format speed mph
          speedValue = context.getString(R.string.value_float_mile_hour, mph);
        } else {
          // Format pace min/mile
          mph = (mph == 0 ? 0 : 60 / mph);
          speedValue = context.getString(R.string.value_float_minute_mile, mph);
        }
      }
    }

    return speedValue;
  }

  /**
   * Formats a speed value. Depending on the measureUnits you have (pace in km or miles)
   */
  public static String formatSpeedWithoutMeasure(final Context context, final double speed,
                                                 final int measureUnits) {

    String speedValue;
    if (Double.isNaN(speed) || Double.isInfinite(speed) || speed == -1.0) {
      speedValue = context.getString(R.string.value_unknown);
    } else {
      // Convert speed in m/s to km/h
      double speedValueKmh = speed * 3.6;

      // Math.round returns a long that Double.toString widens, so the text always ends in ".0": 5
      // m/s gives "18.0".
      if (measureUnits == 0) {
        // metric
        // Format speed km/h
        speedValue = Double.toString(Math.round(speedValueKmh));

      } else {
        double mph = 0.621371192237334 * speedValueKmh;
        // Format speed mph
        speedValue = Double.toString(Math.round(mph));

      }
    }

    return speedValue;
  }

  /**
   * Formats a speed or pace value with decimals. Depending on the measureUnits you have (pace in km or miles)
   * And depending on if you report speed or pace (showSpeed)
   */
  public static String formatSpeedDecimal(final Context context, final double speed,
                                          final int measureUnits, final boolean reportSpeed) {

    String speedValue;
    if (Double.isNaN(speed) || Double.isInfinite(speed) || speed == -1.0) {
      speedValue = context.getString(R.string.value_unknown);
    } else {
      // Convert speed in m/s to km/h
      double speedValueKmh = speed * 3.6;

      if (measureUnits == 0) {
        // metric
        if (reportSpeed) {
          // Format speed km/h
          speedValue = context.getString(R.string.value_float_kilometer_hour_decimal, speedValueKmh);
        } else {
          // Format pace min/km
          speedValueKmh = (speedValueKmh == 0 ? 0 : 60 / speedValueKmh);
          speedValue = context.getString(R.string.value_float_minute_kilometer, speedValueKmh);
        }
      } else {
        double mph = 0.621371192237334 * speedValueKmh;
        if (reportSpeed) {
          // Format speed mph
          speedValue = context.getString(R.string.value_float_mile_hour_decimal, mph);
        } else {
          // Format pace min/mile
          mph = (mph == 0 ? 0 : 60 / mph);
          speedValue = context.getString(R.string.value_float_minute_mile, mph);
        }
      }
    }

    return speedValue;
  }

  /**
   * Formats a cadence value.
   */
  public static String formatCadence(final Context context, final double cadence) {

    String cadenceValue;
    // Here -1.0 marks an unknown cadence; the overload with withUnit does not check it.
    if (Double.isNaN(cadence) || Double.isInfinite(cadence) || cadence == -1.0) {
      cadenceValue = context.getString(R.string.value_unknown);
    } else {

      cadenceValue = context.getString(R.string.value_integer_cadence, cadence);

    }

    return cadenceValue;
  }

  /**
   * Formats a bearing value.
   */
  public static String formatBearing(final Context context, final double bearing) {

    String bearingValue;
    // Any bearing at or below -1 is shown as unknown.
    if (Double.isNaN(bearing) || Double.isInfinite(bearing) || bearing <= -1.0) {
      bearingValue = context.getString(R.string.value_unknown);
    } else {

      bearingValue = context.getString(R.string.value_float_degree_north, bearing);

    }

    return bearingValue;
  }

  /**
   * Formats a pace value.
   */
  public static String formatPace(final Context context, final double speed,
                                  final int measureUnits) {

    String speedConverted;

    if (Double.isNaN(speed) || Double.isInfinite(speed) || speed == -1.0) {
      speedConverted = context.getString(R.string.value_unknown);
    } else {
      // No m/s conversion happens here, so speed must already be in km/h or mph to match
      // measureUnits: 12 gives 5.0 min per unit. Zero gives 0.
      double speedAverage = (speed == 0 ? 0 : (60 / speed));
      if (measureUnits == 0) {
        speedConverted = context.getString(R.string.value_float_minute_kilometer, speedAverage);
      } else {
        speedConverted = context.getString(R.string.value_float_minute_mile, speedAverage);
      }
    }
    return speedConverted;
  }

  /**
   * Formats a altitude value in meters or feet.
   */
  public static String formatAltitude(final Context context, final double altitude,
                                      final int measureUnits) {

    String valueAltitude;

    if (Double.isNaN(altitude) || Double.isInfinite(altitude)) {
      valueAltitude = context.getString(R.string.value_unknown);
    } else {
      if (measureUnits == 0) {
        // Format meter
        valueAltitude =
            context.getString(R.string.value_float_meter, altitude);
      } else {

        // Format feet
        valueAltitude =
            context.getString(R.string.value_float_feet, altitude * 3.28083989376);

      }
    }
    return valueAltitude;
  }

  /**
   * Formats a widget period (day, week, month, otherwise year).
   */
  public static String formatPeriodWidget(final Context context, final int period) {

    String widgetUnit;

    if (period == 0) {
      widgetUnit = context.getString(R.string.widget_day);
    } else if (period == 1) {
      widgetUnit = context.getString(R.string.widget_week);
    } else if (period == 2) {
      widgetUnit = context.getString(R.string.widget_month);
    } else {
      widgetUnit = context.getString(R.string.widget_year);
    }
    return widgetUnit;
  }

  /**
   * Formats a temperature.
   */
  public static String formatTemperature(final Context context, final double temperature,
                                         final int measureUnits) {

    String temperatureConverted;

    if (Double.isNaN(temperature) || Double.isInfinite(temperature)) {
      temperatureConverted = context.getString(R.string.value_unknown);
    } else {
      // The input is Celsius; 20 gives 68 °F in the imperial branch.
      if (measureUnits == 0) {
        temperatureConverted =
            context.getString(R.string.value_float_degrees, temperature);
      } else {
        // F = C * 9/5 + 32
        double fahrenheit = 1.8f * temperature + 32;
        temperatureConverted =
            context.getString(R.string.value_float_fahrenheit, fahrenheit);

      }
    }

    return temperatureConverted;
  }

  /**
   * Formats a speed or pace value as a String array, to be able to present two different lines, depending on if you
   * have seconds per kilometer or miles.
   * The method returns an 2 elements array of strings. The value has two decimals.
   */
  public static String[] getSpeedParts(final Context context, final double speed,
                                       final int measureUnits, final boolean reportSpeed) {

    String[] result = new String[2];

    // first we calculate the units:
    int id = -1;
    // The unit is resolved before the value check, so an unknown value still comes with its unit.
    if (measureUnits == 0) {
      // metric formatting
      id = reportSpeed ? R.string.unit_kilometer_per_hour : R.string.unit_minute_per_kilometer;
    } else {
      // US formatting
      id =
          reportSpeed ? R.string.unit_mile_per_hour : R.string.unit_minute_per_mile;
    }
    result[1] = context.getString(id);

    // Unlike formatSpeed, -1.0 is not treated as unknown here and is formatted as a number.
    if (Double.isNaN(speed) || Double.isInfinite(speed)) {
      result[0] = context.getString(R.string.value_unknown);
    } else {
      // Convert speed in m/s to km/h
      double value = speed * 3.6;
      if (measureUnits == 0) {
        // Format pace min/km
        value = reportSpeed ? value : (value == 0 ? 0 : 60 / value);
      } else {
        // convert to mph
        value *= 0.621371192;
        value = reportSpeed ? value : (value == 0 ? 0 : 60 / value);
      }
      // "%.2f" uses the default locale, so the decimal separator may be a comma.
      result[0] = String.format("%.2f", value);
    }

    return result;
  }

  /**
   * Formats an user weight and return the value as a String, depending on the parameter measureUnits.
   */
  public static String formatWeight(final Context context, final float weight,
                                    final int measureUnits) {

    String weightConverted;

    if (Float.isNaN(weight) || Float.isInfinite(weight)) {
      weightConverted = context.getString(R.string.value_unknown);
    } else {
      if (measureUnits == 0) {
        weightConverted = context.getString(R.string.value_float_kilograms, weight);
      } else {
        // Kilograms to pounds: 70 gives about 154.3.
        weightConverted =
            context.getString(R.string.value_float_pounds, (float) (weight * 2.204622622));
      }
    }
    return weightConverted;
  }

  /**
   * Formats an user height and return the value as a String, depending on the parameter measureUnits.
   */
  public static String formatHeight(final Context context, final float height,
                                    final int measureUnits) {

    String heightConverted = "";

    if (Float.isNaN(height) || Float.isInfinite(height)) {
      heightConverted = context.getString(R.string.value_unknown);
    } else {
      if (measureUnits == 0) {
        // height is in meters, so 1.80 gives 180 cm. The imperial branch gives feet.
        heightConverted =
            context.getString(R.string.value_integer_centimeter, Math.round(height * 100));
      } else {
        heightConverted =
            context.getString(R.string.value_float_feet, (float) (height * 3.28083989376));
      }
    }
    return heightConverted;
  }

  /**
   * Creates a CDATA element.
   */

  public static String formatCData(String text) {
    // escape "]]>" by splitting it across two CDATA sections
    return "<![CDATA[" + text.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
  }

  /**
   * Parses the given xml dateTime value.
   *
   * @return the Unix time equivalent to the given xml format date.
   */
  public static long getTime(String xmldate) {

    ParsePosition position = new ParsePosition(0);
    // ISO_8601_BASE runs in UTC, so the base fields are read as UTC and any offset is applied
    // afterwards. On failure parse returns null, and getErrorIndex reports where it stopped.
    Date date = ISO_8601_BASE.parse(xmldate, position);
    if (date == null) {
      throw new IllegalArgumentException(
          "Invalid XML dateTime value: " + xmldate + " (at position " + position.getErrorIndex() + ")");
    }
    // Parsing stops after the seconds field, and position.getIndex() then points at the rest of
    // the string. That rest must fully match ISO_8601_EXTRAS or the value is rejected. An empty
    // rest matches too, and the time is then left as UTC.
    Matcher matcher = ISO_8601_EXTRAS.matcher(xmldate.substring(position.getIndex()));
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid XML dateTime value: " + xmldate);
    }

    long time = date.getTime();
    String fractional = matcher.group(1);
    if (fractional != null) {
      // The fraction keeps its leading dot, so ".5" adds 500 ms. The cast truncates any digits
      // past milliseconds.
      time += (long) (1000 * Float.parseFloat(fractional));
    }

    // parse TZ offset
    String offsetStr = matcher.group(2);
    String offsetHoursStr = matcher.group(3);
    String offsetMinutesStr = matcher.group(4);
    // The pattern captures sign, hours and minutes together, so the three are either all set or
    // all null (for "Z" or no zone).
    if (offsetStr != null && offsetHoursStr != null && offsetMinutesStr != null) {
      boolean plus = offsetStr.equals("+");
      int offsetHours = Integer.parseInt(offsetHoursStr);
      int offsetMinutes = Integer.parseInt(offsetMinutesStr);
      // Offsets above 14 hours and minute fields above 59 are refused rather than applied.
      if (offsetHours > 14 || offsetMinutes > 59) {
        throw new IllegalArgumentException("Bad timezone: " + xmldate);
      }
      // Example: +05:30 gives (5*60+30)*60000 = 19,800,000 ms.
      long offset = (offsetHours * 60L + offsetMinutes) * 60000L;
      // A positive offset means local time is ahead of UTC, so it is subtracted:
      // "2011-06-22T10:00:00+02:00" gives 08:00 UTC. A "-05:00" offset adds five hours.
      if (plus) {
        time -= offset;
      } else {
        time += offset;
      }
    }

    return time;
  }

  /**
   * Returns {seconds, minutes, hours} in that order, split from the value
   * SystemUtils.GetEpocDateTime returns. Hours are not wrapped at 24: a value of 3725 gives {5, 2,
   * 1}, and 90000 gives {0, 0, 25}.
   */
  public static int[] getTimeParts(long time) {
    int[] result;
    if (time < 0) {
      // Negative input is split as its absolute value, then every part is negated.
      result = getTimeParts(-1 * time);
      result[0] *= -1;
      result[1] *= -1;
      result[2] *= -1;
    } else {

      result = new int[3];

      long epocTime = SystemUtils.GetEpocDateTime(time);
      result[0] = (int) (epocTime % 60);
      int minutes = (int) (epocTime / 60);
      result[1] = minutes % 60;
      result[2] = minutes / 60;
    }
    return result;
  }

  /**
   * Every extra argument must be an Integer string resource id, or the cast throws
   * ClassCastException. Each resolved string becomes both link target and link text, padded with
   * spaces, and fills the format arguments of resid.
   */
  public static Spanned getHtml(Context context, int resid, Object... resIds) {
    Object[] htmlEncodedIds = new Object[resIds.length];
    for (int i = 0; i < resIds.length; i++) {
      String encoded = context.getString(((Integer) resIds[i]).intValue());
      htmlEncodedIds[i] = " <a href='" + encoded + "'>" + encoded + "</a> ";
    }
    return Html.fromHtml(context.getString(resid, htmlEncodedIds));
  }

  /**
   * Gets the frequency options as a String array.
   */
  public static String[] getFrequencyOptions(final Context context, final int measureUnits) {

    String values[] = context.getResources().getStringArray(R.array.frequency_values);
    String result[] = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      // Every entry must parse as an integer, or Integer.parseInt throws.
      int value = Integer.parseInt(values[i]);
      if (value == 0) {
        result[i] = context.getString(R.string.value_off);
      } else if (value < 0) {
        int integerString =
            (measureUnits == 0) ? R.string.value_integer_kilometer : R.string.value_integer_mile;
        result[i] = context.getString(integerString, Math.abs(value));
      } else if (value < 60) {
        result[i] = context.getString(R.string.value_integer_second, value);
      } else {
        // Values of 60 and up are shown in whole minutes, and integer division drops the rest: 90
        // gives 1.
        result[i] = context.getString(R.string.value_integer_minute, value / 60);
      }
    }
    return result;
  }

  /**
   * Gets the minimum required Accuracy options depending on the units (metric or imperial). For example needs to
   * have 15 meter of accuracy or 49 feet.
   */
  public static String[] getMinRequiredAccuracyOptions(final Context context,
                                                       final int measureUnits) {

    String values[] =
        context.getResources().getStringArray(R.array.min_required_accuracy_values);
    String result[] = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      // Entries are meters. 15 is marked as recommended in both unit systems.
      int value = Integer.parseInt(values[i]);
      if (measureUnits == 0) {
        switch (value) {
          case 15: {
            result[i] = context.getString(R.string.value_integer_meter_recommended, value);
            break;
          }
          default: {
            result[i] = context.getString(R.string.value_integer_meter, value);
          }
        }
      } else {
        // 15 m rounds to 49 ft.
        int metersToFeet = (int) Math.round(value * 3.28083989376);
        switch (value) {
          case 15: {
            result[i] =
                context.getString(R.string.value_integer_feet_recommended, metersToFeet);
            break;
          }
          default: {
            result[i] = context.getString(R.string.value_integer_feet, metersToFeet);
          }
        }
      }
    }
    return result;
  }

  ////////////////////////////////////////////////////////////
  ////// VALIDATION METHODS //////////////////////////////////
  ////////////////////////////////////////////////////////////

  public static boolean isEmailValid(String email) {
    boolean isValid = false;

    // The top-level domain must be 2 to 4 letters, case-insensitive: ".info" passes and ".museum"
    // fails. The local part allows word characters, dots and hyphens.
    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
    CharSequence inputStr = email;

    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(inputStr);
    if (matcher.matches()) {
      isValid = true;
    }
    return isValid;
  }
}
