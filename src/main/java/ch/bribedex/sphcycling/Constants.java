/*
 * Holds values shared across the app: physical and sampling limits, sentinel codes for sync and
 * identifiers, unit and account-level codes, input ranges in metric and imperial, file names and
 * preview paths, color resource arrays, help, loader and notification ids, and protocol and
 * challenge-result codes. Nearly all are static final primitives or strings, so the compiler
 * copies them into the code that uses them, and a changed value reaches that code only when it is
 * recompiled. Codes are distinct within a group, but the same number appears in several groups, so
 * a value means something only next to the group it came from.
 */
package ch.bribedex.sphcycling;

public abstract class Constants {
	/**
	 * Gravitational acceleration, rounded to 9.80 and narrowed to float.
	 */
	public static final float g = (float)9.80; // m/s/s
	/**
	 * The target is half the maximum: 5000 against 10000 track points.
	 */
	public static final int TARGET_DISPLAYED_TRACK_POINTS = 5000;
	public static final int MAX_DISPLAYED_TRACK_POINTS = 10000;
	public static final int MAX_LOADED_SESSION_SAMPLES = 20000;
	/**
	 * At 3 Hz one sample arrives about every 333 ms, so if every sample were kept, the
	 * 20000-sample cap would hold about 6667 seconds, roughly 1 hour 51 minutes.
	 */
	public static final int RECORDING_RATE = 3; //Hz
	public static final long NORMAL_HISTORY_UPDATE_PERIOD = 1000; //msec - displayed on session recording - only timer/speed/time at common situation
	public static final long FAST_HISTORY_UPDATE_PERIOD = 200; //msec
	public static final long VERY_FAST_HISTORY_UPDATE_PERIOD = 100; //msec - displayed on session recording - only timer/speed/time at common situation
	/**
	 * 60L*1000L is 60,000 ms, one minute, and the network age is 600,000 ms, ten minutes; the L
	 * suffixes keep the products in long arithmetic.
	 */
	public static final long MAX_LOCATION_AGE_MS = 60L*1000L;
	public static final long MAX_NETWORK_AGE_MS  = 10L*60L*1000L;
	public static final String TAG = "SPH.";
	public static final int GPS_LISTENER_INTERVAL = 0; //milliseconds
	public static final int GPS_LISTENER_DISTANCE = 0; //meters
	/**
	 * 0.224 m/s times 3.6 is 0.806 km/h, which is the 0.8 km/h in the comment.
	 */
	public static final double MAX_NO_MOVEMENT_SPEED = 0.224; //meters per sec = 0.8kmph
	public static final int MIN_FREE_SPACE_REQUIRED = 5; //MB
	public static final int MIN_RECORDING_DISTANCE = 1; //meters
	public static final int MAX_RECORDING_DISTANCE = 75; //meters
	public static final String SETTINGS_NAME = "SettingsActivity";
	public static final String EXTERNAL_FOLDER = "/SportPlusHealth/";

	// Calendar constants
	public static final long _UNSYNC_REF = -3;
	public static final long _DELETED_REF = -2;
	public static final long _FORCE_RESYNC = -1;
	public static final long _NO_RID = 0l;
	public static final int _UNDEF_NUMBER = 0;
	public static final String _UNDEF_STRING = "";
	public static final int _YES = 1;
	public static final int _NO = 0;
	public static final long _NO_ID = -1;
	public static final int IMPORTED_FILE = -1;
	public static final int IMPORTED_NO   = 0;

	// SIGNALS
	public static final int SIGNAL_ON   = 1;
	public static final int SIGNAL_OFF  = 0;
	public static final int SIGNAL_GONE = -1;


	public static final int EQUIPMENTS_MAX_QUANTITY = 5;

	// Measurement Units codes
	public static final int MEASURE_UNIT_METRIC = 0;
	public static final int MEASURE_UNIT_IMPERIAL = 1;

	// Autoresume & fake session recording parameters
	public static final boolean AUTORESUME_IN_TRS_COMPLETE = true;
	public static final boolean AUTORESUME_IN_TRS_NOT_COMPLETE = false;
	public static final int    AUTO_RESUME_TRACK_TIMEOUT_NEVER = 0;
	public static final int    AUTO_RESUME_TRACK_TIMEOUT_ALWAYS = -1;
	public static final int MAX_AUTORESUME_SESSION_DELAY = 7200; // in seconds
	public static final String RESUME_SESSION_EXTRA_NAME = "ch.bribedex.sphcycling.RESUME_TRACK";

	// recording Parameters limits
	public static final float MIN_USER_WEIGHT_METRIC = 40f; // in kgs
	public static final float MAX_USER_WEIGHT_METRIC = 200f; // in kgs
	public static final float MIN_USER_HEIGHT_METRIC = 130f; // in cms
	public static final float MAX_USER_HEIGHT_METRIC = 240f; // in cms
	public static final float MIN_USER_WEIGHT_IMPERIAL = 88.1849056f; // in pounds
	public static final float MAX_USER_WEIGHT_IMPERIAL = 440.924528f; // in pounds
	public static final float MIN_USER_HEIGHT_IMPERIAL = 4.26509186f; // in feets
	public static final float MAX_USER_HEIGHT_IMPERIAL = 7.87401575f; // in feets
	public static final float MIN_USER_LACTICACID = 1f; // mmol/l
	public static final float MAX_USER_LACTICACID = 25f; // mmol/l
	public static final int MIN_USER_HEARTRATE = 30; // bpm
	public static final int MAX_USER_HEARTRATE= 220; // bpm

	// Account levels //
	public static final int ACCOUNT_LEVEL_BASIC   = 0;
	public static final int ACCOUNT_LEVEL_ADVANCE = 1;
	public static final int ACCOUNT_LEVEL_PRO     = 2;
	public static final int ACCOUNT_LEVEL_TRAINER = 3; 
	public static final int ACCOUNT_LEVEL_UNKNOWN = -1;

	// Actual implementation of changed account level
	public static final int ACCOUNT_LEVEL_CHANGED_EXPIRED = 999;
	public static final int ACCOUNT_LEVEL_CHANGED_DOWN    = -1;
	public static final int ACCOUNT_LEVEL_CHANGED_NO      = 0;
	public static final int ACCOUNT_LEVEL_CHANGED_UP      = 1;

	// WEBSITE
	public static final String WEBSITE_PAGE_HOME            = "http://www.trainingportal.example/";
	public static final String WEBSITE_PAGE_ESHOP           = "http://www.trainingportal.example/sport/shop/";
	public static final String WEBSITE_PAGE_PREMIUM         = "http://www.trainingportal.example/sport/premium";
	public static final String WEBSITE_PAGE_SHARE_SESSION   = "http://www.trainingportal.example/sport/component/sph/training/";
	public static final String WEBSITE_PAGE_SHARE_PATH      = "http://www.trainingportal.example/sport/component/sph/path/";

	// PRIVACY
	public static int PRIVACY_PUBLIC  = 0;
	public static int PRIVACY_PRIVATE = 1;

	// recording files
	public static final String DEBUG_FILE_CRASH        = "SPH_Crash_%s.txt";
	public static final String DEBUG_FILE_RECORDING    = "SPH_Recording_%s.txt";
	public static final String DEBUG_FILE_AUTORESUME   = "SPH_Autoresume.txt";
	public static final String FILE_USER_MANUAL        = "SPH_UserManual.pdf";
	public static final String FILE_KML_EXPORT         = "SPH_Session.kml";

	// Items' preview
	public static final String PREVIEW_FILENAME_SESSION_BIG = "sessionPreviewBig_";
	public static final String PREVIEW_FILENAME_SESSION_SMALL = "sessionPreviewSmall_";
	public static final String PREVIEW_FILENAME_PATH_BIG = "pathPreviewBig_";
	public static final String PREVIEW_FILENAME_PATH_SMALL = "pathPreviewSmall_";
	/**
	 * The combined paths end in a file-name prefix. For example, the big session preview path is
	 * "/data/ch.bribedex.sphcycling/files/sessionPreviewBig_".
	 */
	public static final String PREVIEW_FILEPATH = "/data/ch.bribedex.sphcycling/files";
	/**
	 * The left operand is a String, so '/' is appended as a character and not added as its numeric
	 * code.
	 */
	public static final String PREVIEW_FILEPATH_SESSION_BIG = PREVIEW_FILEPATH + '/' + PREVIEW_FILENAME_SESSION_BIG;
	public static final String PREVIEW_FILEPATH_SESSION_SMALL = PREVIEW_FILEPATH + '/' + PREVIEW_FILENAME_SESSION_SMALL;
	public static final String PREVIEW_FILEPATH_PATH_BIG = PREVIEW_FILEPATH + '/' + PREVIEW_FILENAME_PATH_BIG;
	public static final String PREVIEW_FILEPATH_PATH_SMALL = PREVIEW_FILEPATH + '/' + PREVIEW_FILENAME_PATH_SMALL;

	// Sport IDs
	public static final int SPORT_ID_CYCLING = 1;
	public static final int SPORT_ID_RUNNING = 2;
	public static final int SPORT_ID_MTB = 3;

	// Alpha used for Low pass filters
	public static final float ALPHA_LOWPASS_FILTER_STD = 0.75F;
	public static final float ALPHA_LOWPASS_FILTER_HEAVY = 0.90F;
	public static final float ALPHA_LOWPASS_FILTER_LIGHT = 0.60F;

	// Smoothing
	public static final int NO_SMOOTHING_FACTOR = 1;
	public static final int SHORT_SMOOTHING_FACTOR = 3;
	public static final int MEDIUM_SMOOTHING_FACTOR = 5;
	public static final int LONG_SMOOTHING_FACTOR = 7;
	public static final int VERY_LONG_SMOOTHING_FACTOR = 20;

	public static final int TIME_CHECKPOINTS_NUMBER = 5; // 4 + end (can be 5+ if done by timer checker)
	public static final int CALORIES_CHECKPOINTS_NUMBER = 5; // 4 + end
	public static final int DISTANCE_CHECKPOINTS_NUMBER = 5; // 4 + end

	public static final int COUNTDOWN_LENGHT_LONG = 60;
	public static final int COUNTDOWN_LENGHT_STANDARD = 10;

	public static final float TEXT_TO_SPEECH_RATE = 1.2F;

	public static final int NEUTRAL_TIME_DIFFERENCE_CHALLENGE = 15;// seconds

	/**
	 * Four distinct ids, one for each pairing of session or test recording with wear or phone.
	 */
	public static final int SESSION_RECORDING_NOTIFICATION_WEAR = 1241597842;
	public static final int SESSION_RECORDING_NOTIFICATION_PHONE = 1245698321;
	public static final int TEST_RECORDING_NOTIFICATION_WEAR = 1563467984;
	public static final int TEST_RECORDING_NOTIFICATION_PHONE = 1569874563;

	// Time units
	public static final int ONE_DAY_IN_SEC  = 86400;
	public static final int ONE_HOUR_IN_SEC = 3600;
	public static final int ONE_MINUTE_IN_SEC = 60;
	public static final int ONE_SECOND = 1000;
	public static final int ONE_MINUTE = ONE_SECOND * ONE_MINUTE_IN_SEC;
	public static final int ONE_HOUR = ONE_MINUTE * ONE_MINUTE_IN_SEC;
	public static final int ONE_DAY = ONE_HOUR  * 24;

	// Loaders
	public static final int FRAGMENT_TRAINING_LIST_LOADER = 0;
	public static final int FRAGMENT_TRAINING_RECORD_LOADER = 1;
	public static final int FRAGMENT_TEST_LIST_LOADER = 2;
	public static final int FRAGMENT_SAMPLE_LIST_LOADER = 3;
	public static final int FRAGMENT_SAMPLE_CHART_LOADER = 4;

	// Help IDs
	public static final int HELP_MAIN = 0;
	public static final int HELP_HISTORY = 1;
	public static final int HELP_MAIN_HISTORY = 2;
	public static final int HELP_PATH = 3;
	public static final int HELP_TEST = 4;
	public static final int HELP_SESSION_MODEL = 5;
	public static final int HELP_SUBSESSION_MODEL = 6;
	public static final int HELP_CALENDAR = 7;
	public static final int HELP_SESSION_SUMMARY_WEATHER = 8;
	public static final int HELP_SESSION_SUMMARY_GROUND = 9;
	public static final int HELP_SESSION_SUMMARY_EFFORT = 10;
	public static final int HELP_EQUIPMENT = 11;
	public static final int HELP_TEST_TYPOLOGY = 12;
	public static final int HELP_TEST_TYPE = 13;
	public static final int HELP_TEST_EQUIPMENT = 14;
	public static final int HELP_TEST_DATA = 15;
	public static final int HELP_TEST_PAUSE = 16;
	public static final int HELP_TEST_EXECUTE = 17;
	public static final int HELP_TEST_READONLY = 18;
	public static final int HELP_PATH_SHARE = 19;
	public static final int HELP_SUB_MODEL_NAME = 20;
	public static final int HELP_SUB_MODEL_DESCRIPTION = 21;
	public static final int HELP_SUB_MODEL_TYPE = 22;
	public static final int HELP_SUB_MODEL_DETAILS = 23;
	public static final int HELP_SESS_MODEL_NAME = 24;
	public static final int HELP_SESS_MODEL_SUBSLIST = 25;
	public static final int HELP_EQUIPMENT_NAME = 26;
	public static final int HELP_EQUIPMENT_TESTINDOOR = 27;
	public static final int HELP_EQUIPMENT_CLOTHES = 28;
	public static final int HELP_EQUIPMENT_TOOLTYPE = 29;
	public static final int HELP_EQUIPMENT_TOOLWEIGHT = 30;
	public static final int HELP_EQUIPMENT_WHEELDIAMETER = 31;
	public static final int HELP_EQUIPMENT_ACTIVATION = 32;
	public static final int HELP_EQUIPMENT_DEFAULT = 33;
	public static final int HELP_SCHEDULER_DATE = 34;
	public static final int HELP_SCHEDULER_PATH = 35;
	public static final int HELP_NEARBY_USERS = 36;
	public static final int HELP_SESSION_SUMMARY_SHARE = 37;
	public static final int HELP_SIMULATOR_ELITE = 38;

	// User Profile images processing
	public static final String USER_AVATAR_FILENAME      = "avatar.png";
	public static final String USER_TEMP_AVATAR_FILENAME = "temp_avatar.png";

	// Colors for tracks
	public static final int[] colorArray21 = {R.color.arr_Timer1, R.color.arr_Timer2, R.color.arr_Timer3,
		R.color.arr_Timer4, R.color.arr_Timer5, R.color.arr_Timer6, R.color.arr_Timer7, R.color.arr_Timer8,
		R.color.arr_Timer9, R.color.arr_Timer10, R.color.arr_Timer11, R.color.arr_Timer12, R.color.arr_Timer13,
		R.color.arr_Timer14, R.color.arr_Timer15, R.color.arr_Timer16, R.color.arr_Timer17, R.color.arr_Timer18,
		R.color.arr_Timer19, R.color.arr_Timer20, R.color.arr_Timer21};

	/**
	 * Every second timer color, 1, 3 and so on up to 21, giving 11 entries that keep both ends of
	 * the full ramp.
	 */
	public static final int[] colorArray11 = {R.color.arr_Timer1, R.color.arr_Timer3, R.color.arr_Timer5,
		R.color.arr_Timer7, R.color.arr_Timer9, R.color.arr_Timer11, R.color.arr_Timer13,
		R.color.arr_Timer15,R.color.arr_Timer17, R.color.arr_Timer19, R.color.arr_Timer21};

	/**
	 * Four picks from the timer ramp, 1, 5, 13 and 21, which again keep both ends.
	 */
	public static final int[] colorArray4 = {R.color.arr_Timer1, R.color.arr_Timer5, R.color.arr_Timer13, R.color.arr_Timer21};
	/**
	 * The green, pink, blue, orange and red ramps each have 19 entries, numbered 1 to 19.
	 */
	public static final int[] colorGreenArray = {R.color.arr_Green1, R.color.arr_Green2, R.color.arr_Green3, R.color.arr_Green4, R.color.arr_Green5,
		R.color.arr_Green6, R.color.arr_Green7, R.color.arr_Green8, R.color.arr_Green9, R.color.arr_Green10, R.color.arr_Green11, R.color.arr_Green12,
		R.color.arr_Green13, R.color.arr_Green14, R.color.arr_Green15, R.color.arr_Green16, R.color.arr_Green17, R.color.arr_Green18, R.color.arr_Green19};

	public static final int[] colorPinkArray = {R.color.arr_Pink1, R.color.arr_Pink2, R.color.arr_Pink3, R.color.arr_Pink4, R.color.arr_Pink5, R.color.arr_Pink6,
		R.color.arr_Pink7, R.color.arr_Pink8, R.color.arr_Pink9, R.color.arr_Pink10, R.color.arr_Pink11, R.color.arr_Pink12,
		R.color.arr_Pink13, R.color.arr_Pink14, R.color.arr_Pink15, R.color.arr_Pink16, R.color.arr_Pink17, R.color.arr_Pink18, R.color.arr_Pink19};

	public static final int[] colorBlueArray = {R.color.arr_Blue1, R.color.arr_Blue2, R.color.arr_Blue3, R.color.arr_Blue4, R.color.arr_Blue5,
		R.color.arr_Blue6, R.color.arr_Blue7, R.color.arr_Blue8, R.color.arr_Blue9, R.color.arr_Blue10, R.color.arr_Blue11, R.color.arr_Blue12,
		R.color.arr_Blue13, R.color.arr_Blue14, R.color.arr_Blue15, R.color.arr_Blue16, R.color.arr_Blue17, R.color.arr_Blue18, R.color.arr_Blue19};

	public static final int[] colorOrangeArray = {R.color.arr_Orange1, R.color.arr_Orange2, R.color.arr_Orange3, R.color.arr_Orange4, R.color.arr_Orange5,
		R.color.arr_Orange6, R.color.arr_Orange7, R.color.arr_Orange8, R.color.arr_Orange9, R.color.arr_Orange10, R.color.arr_Orange11, R.color.arr_Orange12,
		R.color.arr_Orange13, R.color.arr_Orange14, R.color.arr_Orange15, R.color.arr_Orange16, R.color.arr_Orange17, R.color.arr_Orange18, R.color.arr_Orange19};

	/**
	 * Only ten entries, Orange10 down to Orange1, so this is not the full 19-entry orange ramp
	 * reversed.
	 */
	public static final int[] colorOrangeArrayInverse = {R.color.arr_Orange10, R.color.arr_Orange9, R.color.arr_Orange8, R.color.arr_Orange7, R.color.arr_Orange6, R.color.arr_Orange5,
		R.color.arr_Orange4, R.color.arr_Orange3, R.color.arr_Orange2, R.color.arr_Orange1};

	public static final int[] colorRedArray = {R.color.arr_Red1, R.color.arr_Red2, R.color.arr_Red3, R.color.arr_Red4, R.color.arr_Red5,
		R.color.arr_Red6, R.color.arr_Red7, R.color.arr_Red8, R.color.arr_Red9, R.color.arr_Red10, R.color.arr_Red11, R.color.arr_Red12,
		R.color.arr_Red13, R.color.arr_Red14, R.color.arr_Red15, R.color.arr_Red16, R.color.arr_Red17, R.color.arr_Red18, R.color.arr_Red19};

	// 10 is maximum effort/fatigue, 1 is minimal effort/fatigue
	public static final int EFFORT_EXTREMELY_HIGH   = 10; //RED darker
	public static final int EFFORT_VERY_HIGH         = 9;
	public static final int EFFORT_ALMOST_VERY_HIGH  = 8;
	public static final int EFFORT_HIGH              = 7; //RED lighter
	public static final int EFFORT_ALMOST_HIGH       = 6;
	public static final int EFFORT_MEDIUM            = 5; //MED darker
	public static final int EFFORT_ALMOST_MEDIUM     = 4;
	public static final int EFFORT_LOW               = 3; //Green darker
	public static final int EFFORT_NOT_SO_LOW        = 2;
	public static final int EFFORT_VERY_LOW          = 1;

	// Sync indicator chart param
	public static final int SYNC_PROGRESS_DWL   = 16;
	public static final int SYNC_PROGRESS_UPL   = 9;
	public static final int SYNC_PROGRESS_TOTAL = 25;

	// Weather Parameters
	public static final int DISTANCE_BETWEEN_WEATHER_REQUESTS = 15000; // in meters

	// Session Recording resume
	public static final String CHANNEL_OPENED_MSG = "channel_opened_msg1";

	// Programm settings mappings
	public static final int EXTERNAL_DEVICE_CONNECTED_HRM = 0;
	public static final int EXTERNAL_DEVICE_CONNECTED_CADENCE = 1;

	public static final int LEVEL_BATTERY_LOW = 15;

	// Antplus Sensors
	public static final int ANT_PLUS_NONE_SENSOR = 0;
    public static final int ANT_PLUS_CADENCE_SENSOR = 1;
	public static final int ANT_PLUS_POWER_SENSOR = 2;
	public static final int ANT_PLUS_HEARTRATE_SENSOR = 3;

    // bluetooth Protocols
    public static final int PROTOCOL_UNUSED = 0;
    public static final int PROTOCOL_BLUETOOTH = 1;
    public static final int PROTOCOL_BLUETOOTH_LE = 2;
	public static final int PROTOCOL_ANT_PLUS = 3;

    // Challenge results
    public static final int YOU_UNKNOWN_CHALLENGE = 999;
    public static final int YOU_LOSE_CHALLENGE = 1;
    public static final int YOU_DRAW_CHALLENGE = 2;
	public static final int YOU_WIN_CHALLENGE = 3;

	/**
	 * Protected and not private, so subclasses can be declared; together with abstract it blocks
	 * new Constants(), and subclasses inherit the fields and can use them without the class
	 * prefix.
	 */
	protected Constants() {}
}
