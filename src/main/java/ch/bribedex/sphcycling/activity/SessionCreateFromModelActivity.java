/*
 * Screen that either schedules a new session from a stored session model or shows and reschedules
 * an already scheduled session, chosen by the "SourceActivity" extra ("Calendar" selects the
 * second). onCreate fills the date, time, path and name fields, builds the subsession rows through
 * createSubsessionList and generateGraphicalSubsList, and then attaches the picker and save
 * listeners. Date and time live as "dd/MM/yyyy" and "HH:mm" text in two fields; the pickers
 * rewrite that text and the save handler parses it back. In model mode the timeChoice array
 * mirrors the fields and supplies the start of the new session. A valid save writes through
 * TDTrainerProviderUtils, opens CalendarSchedulerActivity and finishes this activity.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Extends the ActionBarSherlock fragment activity so the support action bar, the support menu
 * inflater and the support FragmentManager used below are available.
 */
public class SessionCreateFromModelActivity extends SherlockFragmentActivity {
	private static final String TAG = "SPH." + SessionCreateFromModelActivity.class.getSimpleName();
	/**
	 * Holds this activity so the anonymous listeners and the inner click listener can use it as
	 * the Context for intents, dialogs and toasts.
	 */
	private Activity activity = null;

	private TDTrainerProviderUtils tdTrainerProviderUtils;

	private TextView txtSessionModelName, txtPathName;
	private EditText etxtSessionDate, etxtSessionTime;
	private Button btnSave, btnAddPath, btnRemovePath;
	private TextView lblSubsNumb;
	private TextView lblPath;
	private ImageButton btnHelpDate, btnHelpPath;
	private RelativeLayout laySubs;

	/**
	 * The model whose subsessions are shown and copied; set to -1 when an existing scheduled
	 * session is being edited.
	 */
	private long sessionModelId;
	/**
	 * Starts at 0. It is -1 when no path is chosen and otherwise the provider id of the chosen
	 * path. Only values above 0 are written to the new session.
	 */
	private long pathId = 0;
	/**
	 * Start of the new session as returned by StringUtils.formatYMDHMasTimestamp; set just before
	 * the session is built.
	 */
	private long startScheduledNew = 0;
	/**
	 * The scheduled session being edited; -1 in model mode.
	 */
	private long sessionId;

	/**
	 * Value of the "SourceActivity" extra. It is compared with "Calendar" in onCreate, on save, on
	 * back navigation and when building the list, and it is forwarded to MultiListActivity.
	 */
	private String from;

	private DatePickerDialog.OnDateSetListener dateListener;
	/**
	 * Shared by the date listener and the date field's click handler. The click handler stores a
	 * 0-based month taken from the text, while onDateSet stores the picked month plus one.
	 */
	private int calendarMonth;
	private int calendarDay;
	private int calendarYear;
	private TimePickerDialog.OnTimeSetListener timeListener;
	private int calendarHour;
	private int calendarMinute; // 0-59

	// year, month (0-based), day, hour, minute
	private int timeChoice[] = new int[5];

	/**
	 * Start of the scheduled session as loaded in calendar mode, with a 1-based month. The save
	 * handler compares the parsed fields with these values and skips the update when none of them
	 * differs.
	 */
	private int yearBefore;
	private int monthBefore;
	private int dayBefore;
	private int hourBefore;
	private int minuteBefore;

	/**
	 * Requires an extras bundle that carries "SourceActivity". Calendar mode also reads
	 * "SessionId"; model mode reads "SessionModelId", "Id" (the path) and, optionally,
	 * "SessionModelDate" and "SessionModelTime". Both branches fill the fields with valid text
	 * before any listener can parse it.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_create_from_model);

		activity = this;

		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		// Up navigation in the action bar reaches backActivity through onOptionsItemSelected.
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		etxtSessionDate = (EditText) findViewById(R.id.aSessionFromModel_etxtSelectDate);
		etxtSessionTime = (EditText) findViewById(R.id.aSessionFromModel_etxtSelectTime);
		btnSave = (Button) findViewById(R.id.aSessionFromModel_btnSave);
		txtPathName = (TextView) findViewById(R.id.aSessionFromModel_txtPath);
		txtSessionModelName = (TextView) findViewById(R.id.aSessionFromModel_txtSessionModelName);
		btnAddPath = (Button) findViewById(R.id.aSessionFromModel_btnAddPath);
		btnRemovePath = (Button) findViewById(R.id.aSessionFromModel_btnRemovePath);
		lblPath = (TextView) findViewById(R.id.aSessionFromModel_lblPath);
		btnHelpDate = (ImageButton) findViewById(R.id.aSessionFromModel_btnHelpDate);
		btnHelpPath = (ImageButton) findViewById(R.id.aSessionFromModel_btnHelpPath);
		laySubs = (RelativeLayout) findViewById(R.id.aSessionFromModel_laySubs);
		lblSubsNumb = (TextView) findViewById(R.id.aSessionFromModel_lblSubsessionName);

		Bundle bundle = getIntent().getExtras();
		from = bundle.getString("SourceActivity");
		if (from.equals("Calendar")) { // In this case the activity works to modify a SCHEDULED SESSION
			btnHelpPath.setVisibility(Button.GONE); // The path cannot be changed here
			sessionModelId = -1;
			sessionId = bundle.getLong("SessionId");
			// The session must exist for sessionId; its start, path, name, type and subsessions
			// drive the display below.
			Session sessione = tdTrainerProviderUtils.getSession(sessionId);

			// Set the current Date and Time
			long date = sessione.getStartScheduled();

			Calendar calendar = Calendar.getInstance();
			// The stored start is multiplied by 1000 to get milliseconds, so it is held in
			// seconds.
			calendar.setTimeInMillis(date * 1000L);

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1; // Add 1!
			int day = calendar.get(Calendar.DATE);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			// This snapshot keeps the 1-based month used in the field text; the save handler adds
			// one to its own 0-based month before comparing.
			this.yearBefore = year;
			this.monthBefore = month;
			this.dayBefore = day;
			this.hourBefore = hour;
			this.minuteBefore = minute;

			String strMonth;
			String strDay;
			String strHour;
			String strMinute;
			String strYear;
			// Each part is zero-padded to two digits so the text has the dd/MM/yyyy and HH:mm
			// shape that the click and save handlers split and parse; month 3 and minute 5 become
			// "03" and "05".
			if (month < 10) {
				strMonth = "0" + month;
			} else {
				strMonth = "" + month;
			}
			if (day < 10) {
				strDay = "0" + day;
			} else {
				strDay = "" + day;
			}
			if (hour < 10) {
				strHour = "0" + hour;
			} else {
				strHour = "" + hour;
			}
			if (minute < 10) {
				strMinute = "0" + minute;
			} else {
				strMinute = "" + minute;
			}
			strYear = "" + year;
			String dateStr = strDay + "/" + strMonth + "/" + strYear;
			String timeStr = strHour + ":" + strMinute;
			etxtSessionDate.setText(dateStr);
			etxtSessionTime.setText(timeStr);

			// Non-focusable fields keep the keyboard from opening, so edits come only from the
			// picker dialogs set up in setDateTimeListeners.
			etxtSessionDate.setFocusable(false);
			etxtSessionTime.setFocusable(false);

			// Set the path button
			if (sessione.getPathId() == -1) {
				// -1 is the stored marker for a session without a path; any other id is looked up
				// to get its name.
				txtPathName.setText(getString(R.string.path_no_selected));
			} else {
				Path path = tdTrainerProviderUtils.getPath(sessione.getPathId());
				txtPathName.setText(path.getName());
			}

			// In calendar mode the path is shown read-only: both path buttons are hidden and only
			// the label remains.
			btnAddPath.setVisibility(Button.GONE);
			btnRemovePath.setVisibility(Button.GONE);
			lblPath.setVisibility(Button.VISIBLE);

			// Set the name of the session
			txtSessionModelName.setText(sessione.getSessionName());

			// Create Subsessions list
			createSubsessionList();

			// Verifico SE la sessione è STATA eseguita
			if (sessione.getSessionType() == 11) {
				// A session of type 11 is shown greyed out with no picker or save listeners
				// attached and with the save button hidden, so nothing on this screen can change
				// it.
				etxtSessionDate.setEnabled(false);
				etxtSessionDate.setTextColor(getResources().getColor(R.color.grayTitle));
				etxtSessionDate.setBackgroundColor(getResources().getColor(R.color.grayBkg));
				etxtSessionTime.setEnabled(false);
				etxtSessionTime.setTextColor(getResources().getColor(R.color.grayTitle));
				etxtSessionTime.setBackgroundColor(getResources().getColor(R.color.grayBkg));
				btnSave.setVisibility(Button.INVISIBLE);
			} else {
				// Sessions of any other type can be rescheduled through the pickers and the save
				// button.
				setDateTimeListeners();
				setSaveBtnListener();
			}

		} else { // In this case the activity works to create a SCHEDULED SESSION FROM A MODEL
			// Model mode: sessionId stays -1 and "Id" carries an optional path id. Values of 0 or
			// below are normalised to -1, meaning no path.
			sessionModelId = bundle.getLong("SessionModelId");
			sessionId = -1;
			pathId = bundle.getLong("Id");
			if (pathId > 0) {
				txtPathName.setText(tdTrainerProviderUtils.getPath(pathId).getName());
			} else {
				pathId = -1;
				txtPathName.setText(getString(R.string.path_no_selected));
			}
			txtSessionModelName.setText(tdTrainerProviderUtils.getSessionModel(sessionModelId).getName());
			createSubsessionList();

			// Set "Date" field in the form
			Calendar calendar = Calendar.getInstance();
			// The current time is the fallback for any part that is not passed in through the
			// extras.
			calendar.setTimeInMillis(SystemUtils.getCurrentTimeMillis());

			// A "SessionModelDate" extra in dd/MM/yyyy form overrides today's date; btnAddPath
			// sends the current field text under that key.
			if (bundle.getString("SessionModelDate") == null) {
				// timeChoice holds Calendar's 0-based month, so the text adds one back; MONTH 0 is
				// shown as "01".
				timeChoice[2] = calendar.get(Calendar.DATE);
				timeChoice[1] = calendar.get(Calendar.MONTH);
				timeChoice[0] = calendar.get(Calendar.YEAR);

				String dayStr = Integer.toString(timeChoice[2]);
				if (dayStr.length() == 1) {
					dayStr = "0" + dayStr;
				}
				String monthStr = Integer.toString(timeChoice[1] + 1);
				if (monthStr.length() == 1) {
					monthStr = "0" + monthStr;
				}
				String yearStr = Integer.toString(timeChoice[0]);
				
				etxtSessionDate.setText(dayStr + "/" + monthStr + "/" + yearStr);
			} else {
				String date[] = bundle.getString("SessionModelDate").split("/");
				timeChoice[2] = Integer.parseInt(date[0]);
				// The month in the text is 1-based, so one is subtracted to keep timeChoice
				// 0-based; "…/03/…" becomes 2.
				timeChoice[1] = Integer.parseInt(date[1]) - 1;
				timeChoice[0] = Integer.parseInt(date[2]);
				
				String dayStr = Integer.toString(timeChoice[2]);
				if (dayStr.length() == 1) {
					dayStr = "0" + dayStr;
				}
				String monthStr = Integer.toString(timeChoice[1] + 1);
				if (monthStr.length() == 1) {
					monthStr = "0" + monthStr;
				}
				String yearStr = Integer.toString(timeChoice[0]);
				
				etxtSessionDate.setText(dayStr + "/" + monthStr + "/" + yearStr);
			}

			// Set "Time" field in the form
			if (bundle.getString("SessionModelTime") == null) {
				timeChoice[3] = calendar.get(Calendar.HOUR_OF_DAY);
				timeChoice[4] = calendar.get(Calendar.MINUTE);

				String hourStr = Integer.toString(timeChoice[3]);
				if (hourStr.length() == 1) {
					hourStr = "0" + hourStr;
				}
				String minStr = Integer.toString(timeChoice[4]);
				if (minStr.length() == 1) {
					minStr = "0" + minStr;
				}
				
				etxtSessionTime.setText(hourStr + ":" + minStr);
			} else {
				String time[] = bundle.getString("SessionModelTime").split(":");
				timeChoice[3] = Integer.parseInt(time[0]);
				timeChoice[4] = Integer.parseInt(time[1]);
				
				String hourStr = Integer.toString(timeChoice[3]);
				if (hourStr.length() == 1) {
					hourStr = "0" + hourStr;
				}
				String minStr = Integer.toString(timeChoice[4]);
				if (minStr.length() == 1) {
					minStr = "0" + minStr;
				}
				etxtSessionTime.setText(hourStr + ":" + minStr);
			}

			etxtSessionDate.setFocusable(false);
			etxtSessionTime.setFocusable(false);

			// Listener associati al bottone Aggiungi Path
			btnAddPath.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaves for MultiListActivity to pick a path, forwarding the source, the
					// current date and time text, and the model id (as an int under "Id"). It then
					// finishes this activity, so the values on screen carry over only through
					// these extras.
					Intent intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "SetPath");
					intent.putExtra("SourceActivity", from);
					intent.putExtra("SessionModelName", "");
					intent.putExtra("SessionModelDate", etxtSessionDate.getText().toString());
					intent.putExtra("SessionModelTime", etxtSessionTime.getText().toString());
					intent.putExtra("Id", (int) sessionModelId);
					activity.startActivity(intent);
					activity.finish();
				}
			});

			btnRemovePath.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing resets only the in-memory id and the label; nothing is written
					// until save.
					pathId = -1;
					txtPathName.setText(getString(R.string.path_no_selected));
				}
			});

			// Listeners are attached only after the fields hold valid text, because the date, time
			// and save handlers parse that text with split and Integer.parseInt.
			setDateTimeListeners();
			setSaveBtnListener();
		}

		// One listener instance serves both help buttons and dispatches on the clicked view's id;
		// in calendar mode the path help button is hidden.
		SessionCreateFromModelActivityOnClickListener myhelperDialogListener = new SessionCreateFromModelActivityOnClickListener(activity,
				((SessionCreateFromModelActivity) activity).getSupportFragmentManager());
		btnHelpDate.setOnClickListener(myhelperDialogListener);
		btnHelpPath.setOnClickListener(myhelperDialogListener);
	}

	@Override
	public void onBackPressed() {
		// Back goes through backActivity, so the previous screen is started explicitly rather than
		// popped from the task.
		backActivity();
	}

	/* *************************** Listeners *************************** */
	// Save Button
	private void setSaveBtnListener() {
		// Listener associato al bottone Salva
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.getInstance keeps the current seconds and milliseconds, because set()
				// below replaces only the year through the minute.
				Calendar checkCalendar = Calendar.getInstance();
				
				// Parse the date
				String[] splitDate = etxtSessionDate.getText().toString().split("/");
				// The field text is dd/MM/yyyy; the month is converted to Calendar's 0-based
				// index.
				int insertDay = Integer.parseInt(splitDate[0]);
				int insertMonth = Integer.parseInt(splitDate[1])-1;
				int insertYear = Integer.parseInt(splitDate[2]);
				
				// Parse the time
				String[] splitTime = etxtSessionTime.getText().toString().split(":");
				int insertHour = Integer.parseInt(splitTime[0]);
				int insertMinute = Integer.parseInt(splitTime[1]);
				checkCalendar.set(insertYear, insertMonth, insertDay, insertHour, insertMinute);
				
				// Times up to 30 seconds in the past are accepted. At 10:15:40 with 10:15 chosen,
				// checkTms equals now and passes. With 10:14 chosen it is 10:14:40, 60 s back, so
				// the warning toast appears and the screen stays open.
				long checkTms = checkCalendar.getTimeInMillis();
				if (checkTms < (SystemUtils.getCurrentTimeMillis()-30000)) {
					// Show toast to alert the user
					Toast.makeText(activity, R.string.aAddSessionAlertDate, Toast.LENGTH_SHORT).show();
				} else {
					// Calendar mode updates the existing session only when some part differs from
					// the loaded start, and every such update also sets the sync time to -1.
					if (from.equals("Calendar")) {
						// monthBefore is 1-based, insertMonth is 0-based
						if (yearBefore != insertYear || monthBefore != insertMonth + 1
								|| dayBefore != insertDay || hourBefore != insertHour || minuteBefore != insertMinute) {
							Session session = tdTrainerProviderUtils.getSession(sessionId);
							session.setStartScheduled(SystemUtils.GetEpocDateTime(checkTms));
							session.setSyncTime(-1);
							tdTrainerProviderUtils.updateSession(session);
							Toast.makeText(activity, R.string.toast_scheduled_session_modified, Toast.LENGTH_SHORT).show();
						}
					} else {
						// Model mode builds the new session from timeChoice, which onCreate and
						// the picker listeners keep equal to the field text.
						scheduleSessionModelAsSession();
						Toast.makeText(activity, R.string.toast_scheduled_session_created, Toast.LENGTH_SHORT).show();
					}

					// After a save that passes the time check, both modes end on the scheduler
					// screen and this activity is finished.
					Intent intent = new Intent(activity, CalendarSchedulerActivity.class);
					intent.putExtra("SourceActivity", "SchedulazioneSessione");
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
	}

	/*
	 * Function to set the Listeners (Date and Time)
	 */
	private void setDateTimeListeners() {
		// For a picked date, stores it in timeChoice with the dialog's 0-based month and writes
		// dd/MM/yyyy into the field; monthOfYear 2 and day 7 give "07/03/…" and timeChoice[1] = 2.
		dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendarYear = year;
				calendarMonth = monthOfYear + 1; // Add 1! 
				calendarDay = dayOfMonth;
				String sMonth;
				if (calendarMonth < 10) {
					sMonth = "0" + String.valueOf(calendarMonth);
				} else {
					sMonth = String.valueOf(calendarMonth);
				}
				String sDay;
				if (calendarDay < 10) {
					sDay = "0" + String.valueOf(calendarDay);
				} else {
					sDay = String.valueOf(calendarDay);
				}
				if (calendarYear != 0 || calendarMonth != 0 || calendarDay != 0) {
					passNewScheduledSessionDate(calendarYear, calendarMonth - 1, calendarDay);
					etxtSessionDate.setText(sDay + "/" + sMonth + "/" + String.valueOf(calendarYear));
				}
			}
		};
		// Each click reopens the picker at the date in the field, converting the 1-based month in
		// the text back to the dialog's 0-based one.
		etxtSessionDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String[] splitDate = etxtSessionDate.getText().toString().split("/");
				calendarDay = Integer.parseInt(splitDate[0]);
				calendarMonth = Integer.parseInt(splitDate[1])-1;
				calendarYear = Integer.parseInt(splitDate[2]);
				(new DatePickerDialog(activity, dateListener, calendarYear, calendarMonth, calendarDay)).show();
			}
		});

		// For a picked time, stores the hour and minute in timeChoice and writes zero-padded HH:mm
		// into the field.
		timeListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calendarHour = hourOfDay;
				calendarMinute = minute;
				if (calendarHour >= 0 && calendarMinute >= 0) {
					passNewScheduledSessionHour(calendarHour, calendarMinute);
					String sHour;
					if (calendarHour <= 9) {
						sHour = "0" + String.valueOf(calendarHour);
					} else {
						sHour = String.valueOf(calendarHour);
					}
					String sMinute;
					if (calendarMinute <= 9) {
						sMinute = "0" + String.valueOf(calendarMinute);
					} else {
						sMinute = String.valueOf(calendarMinute);
					}
					etxtSessionTime.setText(sHour + ":" + sMinute);
				}
			}
		};
		etxtSessionTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The dialog starts at the time in the field and follows the device's 12/24-hour
				// setting for display; the listener receives a 0-23 hour either way.
				String[] splitTime = etxtSessionTime.getText().toString().split(":");
				calendarHour = Integer.parseInt(splitTime[0]);
				calendarMinute = Integer.parseInt(splitTime[1]);
				(new TimePickerDialog(activity, timeListener, calendarHour, calendarMinute, DateFormat.is24HourFormat(activity))).show();
			}
		});
	}

	/* ******** Local Functions ******* */
	// Back to the previous screen
	private void backActivity() {
		// Calendar mode returns to the scheduler and model mode to the model list in
		// MultiListActivity. Either way a new activity is started and this one is finished.
		if (from.equals("Calendar")) {
			Intent intent = new Intent(activity, CalendarSchedulerActivity.class);
			intent.putExtra("SourceActivity", "SchedulazioneSessione");
			activity.startActivity(intent);
			activity.finish();
		} else {
			Intent intent = new Intent(activity, MultiListActivity.class);
			intent.putExtra("DestinationActivity", "SessionModels");
			intent.putExtra("SourceActivity", from);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Function to create the Subsessions List
	 */
	private void createSubsessionList() {
		// Calendar mode lists the stored subsessions of the scheduled session, and model mode
		// lists the model's subsessions. The count is appended to the label's current text, so a
		// second call would append a second count. A null list leaves both the label and the rows
		// untouched.
		if (from.equals("Calendar")) {
			// Manage the list
			List<Subsession> subsessionsList = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId);
			if (subsessionsList != null) {
				// Add the number of subsessions found to the label (Subsessions)
				String subsNumb = lblSubsNumb.getText().toString();
				lblSubsNumb.setText(subsNumb + " " + subsessionsList.size());
				// Passing null for the other list selects which branch of
				// generateGraphicalSubsList runs.
				generateGraphicalSubsList(null, subsessionsList);
			}
		} else {
			// Manage the list
			List<SessionModelSubsession> subsessionsList = tdTrainerProviderUtils.getSessionModelSubsessions(sessionModelId);
			if (subsessionsList != null) {
				// Add the number of subsessions found to the label (Subsessions)
				String subsNumb = lblSubsNumb.getText().toString();
				lblSubsNumb.setText(subsNumb + " " + subsessionsList.size());
				generateGraphicalSubsList(subsessionsList, null);
			}	
		}
	}

	/**
	 * Function to create the subsession rows
	 */
	@SuppressLint("InflateParams")
	private void generateGraphicalSubsList(List<SessionModelSubsession> subsessionsListMod, List<Subsession> subsessionsListSched) {
		// Both branches inflate one row per subsession into laySubs and fill it the same way. The
		// scheduled list reads getDurationExpected and the model list reads getDuration. A
		// non-null scheduled list takes precedence.
		if (subsessionsListSched != null) {
			// Generate the List on the fly
			int idCounter = 1;
			for (Subsession subsession : subsessionsListSched) {

				// Generate id for the layout
				int layId = idCounter;
				idCounter++;

				LayoutInflater layoutInflater = LayoutInflater.from(activity);
				RelativeLayout myRelLayout = (RelativeLayout) layoutInflater.inflate(R.layout.row_session_model_subsession_list, null);
				myRelLayout.setId(layId);

				((TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtName)).setText(subsession.getName());

				// The duration is in seconds and is read through a UTC calendar so the local
				// offset does not shift the fields; only minute and second are shown, and 125 s
				// becomes "02:05".
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				calendar.setTimeInMillis(subsession.getDurationExpected() * 1000);

				String minute = Integer.toString(calendar.get(Calendar.MINUTE));
				String second = Integer.toString(calendar.get(Calendar.SECOND));
				if (minute.length() == 1) {
					minute = "0" + minute;
				}
				if (second.length() == 1) {
					second = "0" + second;
				}
				((TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtTime)).setText(minute + ":" + second);

				ImageView iv = ((ImageView) myRelLayout.findViewById(R.id.rSessionModelSubsList_imgType));
				TextView tvMin = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMin);
				TextView tvDiv = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDiv);
				TextView tvMax = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMax);

				ImageView ivSec = ((ImageView) myRelLayout.findViewById(R.id.rSessionModelSubsList_imgTypeSec));
				TextView tvMinSec = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMinSec);
				TextView tvDivSec = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDivSec);
				TextView tvMaxSec = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMaxSec);

				// Type 1 shows a heart-rate range and type 2 a power range. Both show the second
				// (cadence) range only when its minimum is non-zero. Types 3, 4 and 5 hide all
				// value views, and any other type leaves the row as inflated.
				int subsType = subsession.getSubsessionType();
				float subsValueMin = subsession.getSubsessionValueMin();
				float subsValueMax = subsession.getSubsessionValueMax();
				float subsValueMinBis = subsession.getSubsessionValueBisMin();
				float subsValueMaxBis = subsession.getSubsessionValueBisMax();

				if (subsType == 1) {
					tvMin.setVisibility(TextView.VISIBLE);
					tvMin.setText(StringUtils.formatHeartrate(activity, subsValueMin, false));
					tvMax.setVisibility(TextView.VISIBLE);
					tvMax.setText(StringUtils.formatHeartrate(activity, subsValueMax, true));
					tvDiv.setVisibility(TextView.VISIBLE);
					iv.setVisibility(ImageView.VISIBLE);
					iv.setImageResource(R.drawable.ic_heartrate_blue);
					if (subsValueMinBis != 0) {
						tvMinSec.setVisibility(TextView.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
						tvMaxSec.setVisibility(TextView.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						tvDivSec.setVisibility(TextView.VISIBLE);
						ivSec.setVisibility(ImageView.VISIBLE);
					} else {
						tvMinSec.setVisibility(TextView.GONE);
						tvDivSec.setVisibility(TextView.GONE);
						tvMaxSec.setVisibility(TextView.GONE);
						ivSec.setVisibility(ImageView.GONE);
					}
				} else if (subsType == 2) {
					tvMin.setVisibility(TextView.VISIBLE);
					tvMin.setText(StringUtils.formatPower(activity, subsValueMin, false));
					tvMax.setVisibility(TextView.VISIBLE);
					tvMax.setText(StringUtils.formatPower(activity, subsValueMax, true));
					tvDiv.setVisibility(TextView.VISIBLE);
					iv.setVisibility(ImageView.VISIBLE);
					iv.setImageResource(R.drawable.ic_power);
					if (subsValueMinBis != 0) { // The cadence TODO:ev use setImageResource
						tvMinSec.setVisibility(TextView.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
						tvMaxSec.setVisibility(TextView.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						tvDivSec.setVisibility(TextView.VISIBLE);
						ivSec.setVisibility(ImageView.VISIBLE);
					} else {
						tvMinSec.setVisibility(TextView.GONE);
						tvDivSec.setVisibility(TextView.GONE);
						tvMaxSec.setVisibility(TextView.GONE);
						ivSec.setVisibility(ImageView.GONE);
					}
				} else if (subsType == 5) {
					tvMin.setVisibility(TextView.INVISIBLE);
					tvDiv.setVisibility(TextView.INVISIBLE);
					tvMax.setVisibility(TextView.INVISIBLE);
					iv.setVisibility(ImageView.INVISIBLE);
					tvMinSec.setVisibility(TextView.GONE);
					tvDivSec.setVisibility(TextView.GONE);
					tvMaxSec.setVisibility(TextView.GONE);
					ivSec.setVisibility(ImageView.GONE);
				} else if (subsType == 4) {
					tvMin.setVisibility(TextView.INVISIBLE);
					tvDiv.setVisibility(TextView.INVISIBLE);
					tvMax.setVisibility(TextView.INVISIBLE);
					iv.setVisibility(ImageView.INVISIBLE);
					tvMinSec.setVisibility(TextView.GONE);
					tvDivSec.setVisibility(TextView.GONE);
					tvMaxSec.setVisibility(TextView.GONE);
					ivSec.setVisibility(ImageView.GONE);
				} else if (subsType == 3) {
					tvMin.setVisibility(TextView.INVISIBLE);
					tvDiv.setVisibility(TextView.INVISIBLE);
					tvMax.setVisibility(TextView.INVISIBLE);
					iv.setVisibility(ImageView.INVISIBLE);
					tvMinSec.setVisibility(TextView.GONE);
					tvDivSec.setVisibility(TextView.GONE);
					tvMaxSec.setVisibility(TextView.GONE);
					ivSec.setVisibility(ImageView.GONE);
				}

				// Set subsession Description
				String description = subsession.getDescription();
				TextView tvDescr = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtDescription);

				// An empty description or "-" hides the view. Otherwise everything from "#slpcom"
				// onward is cut off, so "Warm up#slpcom note" shows "Warm up".
				if (description.isEmpty() || description.equals("-")) {
					tvDescr.setVisibility(TextView.GONE);
				} else {
					tvDescr.setVisibility(TextView.VISIBLE);

					if (description.contains("#slpcom")) { // Check if it is contained the #slpcom command, if so divide the description from the comment
						description = description.substring(0, description.indexOf("#slpcom"));
					}

					tvDescr.setText(description);
				}

				RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				// The first row gets anchor 0, which RelativeLayout treats as no rule, so it sits
				// at the top. Each later row sits below the row whose id is one less.
				layParams.addRule(RelativeLayout.BELOW, layId - 1);
				// add the layout 'myRelLayout' with the layParams
				laySubs.addView(myRelLayout, layParams);
			}
		} else {
			// Generate the List on the fly
			int idCounter = 1;
			// Same row building as the scheduled branch, applied to the model's subsessions.
			for (SessionModelSubsession subsession : subsessionsListMod) {

				// Generate id for the layout
				int layId = idCounter;
				idCounter++;

				LayoutInflater layoutInflater = LayoutInflater.from(activity);
				RelativeLayout myRelLayout = (RelativeLayout) layoutInflater.inflate(R.layout.row_session_model_subsession_list, null);
				myRelLayout.setId(layId);

				((TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtName)).setText(subsession.getName());

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Model subsessions carry their duration in getDuration, formatted to mm:ss in the
				// same way.
				calendar.setTimeInMillis(subsession.getDuration() * 1000);

				String minute = Integer.toString(calendar.get(Calendar.MINUTE));
				String second = Integer.toString(calendar.get(Calendar.SECOND));
				if (minute.length() == 1) {
					minute = "0" + minute;
				}
				if (second.length() == 1) {
					second = "0" + second;
				}
				((TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtTime)).setText(minute + ":" + second);

				ImageView iv = ((ImageView) myRelLayout.findViewById(R.id.rSessionModelSubsList_imgType));
				TextView tvMin = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMin);
				TextView tvDiv = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDiv);
				TextView tvMax = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMax);

				ImageView ivSec = ((ImageView) myRelLayout.findViewById(R.id.rSessionModelSubsList_imgTypeSec));
				TextView tvMinSec = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMinSec);
				TextView tvDivSec = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDivSec);
				TextView tvMaxSec = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMaxSec);

				int subsType = subsession.getSubsessionType();
				float subsValueMin = subsession.getSubsessionValueMin();
				float subsValueMax = subsession.getSubsessionValueMax();
				float subsValueMinBis = subsession.getSubsessionValueBisMin();
				float subsValueMaxBis = subsession.getSubsessionValueBisMax();

				if (subsType == 1) {
					tvMin.setVisibility(TextView.VISIBLE);
					tvMin.setText(StringUtils.formatHeartrate(activity, subsValueMin, false));
					tvMax.setVisibility(TextView.VISIBLE);
					tvMax.setText(StringUtils.formatHeartrate(activity, subsValueMax, true));
					tvDiv.setVisibility(TextView.VISIBLE);
					iv.setVisibility(ImageView.VISIBLE);
					iv.setImageResource(R.drawable.ic_heartrate_blue);
					if (subsValueMinBis != 0) {
						tvMinSec.setVisibility(TextView.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
						tvMaxSec.setVisibility(TextView.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						tvDivSec.setVisibility(TextView.VISIBLE);
						ivSec.setVisibility(ImageView.VISIBLE);
					} else {
						tvMinSec.setVisibility(TextView.GONE);
						tvDivSec.setVisibility(TextView.GONE);
						tvMaxSec.setVisibility(TextView.GONE);
						ivSec.setVisibility(ImageView.GONE);
					}
				} else if (subsType == 2) {
					tvMin.setVisibility(TextView.VISIBLE);
					tvMin.setText(StringUtils.formatPower(activity, subsValueMin, false));
					tvMax.setVisibility(TextView.VISIBLE);
					tvMax.setText(StringUtils.formatPower(activity, subsValueMax, true));
					tvDiv.setVisibility(TextView.VISIBLE);
					iv.setVisibility(ImageView.VISIBLE);
					iv.setImageResource(R.drawable.ic_power);
					if (subsValueMinBis != 0) { // The cadence TODO:ev use setImageResource
						tvMinSec.setVisibility(TextView.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
						tvMaxSec.setVisibility(TextView.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						tvDivSec.setVisibility(TextView.VISIBLE);
						ivSec.setVisibility(ImageView.VISIBLE);
					} else {
						tvMinSec.setVisibility(TextView.GONE);
						tvDivSec.setVisibility(TextView.GONE);
						tvMaxSec.setVisibility(TextView.GONE);
						ivSec.setVisibility(ImageView.GONE);
					}
				} else if (subsType == 5) {
					tvMin.setVisibility(TextView.INVISIBLE);
					tvDiv.setVisibility(TextView.INVISIBLE);
					tvMax.setVisibility(TextView.INVISIBLE);
					iv.setVisibility(ImageView.INVISIBLE);
					tvMinSec.setVisibility(TextView.GONE);
					tvDivSec.setVisibility(TextView.GONE);
					tvMaxSec.setVisibility(TextView.GONE);
					ivSec.setVisibility(ImageView.GONE);
				} else if (subsType == 4) {
					tvMin.setVisibility(TextView.INVISIBLE);
					tvDiv.setVisibility(TextView.INVISIBLE);
					tvMax.setVisibility(TextView.INVISIBLE);
					iv.setVisibility(ImageView.INVISIBLE);
					tvMinSec.setVisibility(TextView.GONE);
					tvDivSec.setVisibility(TextView.GONE);
					tvMaxSec.setVisibility(TextView.GONE);
					ivSec.setVisibility(ImageView.GONE);
				} else if (subsType == 3) {
					tvMin.setVisibility(TextView.INVISIBLE);
					tvDiv.setVisibility(TextView.INVISIBLE);
					tvMax.setVisibility(TextView.INVISIBLE);
					iv.setVisibility(ImageView.INVISIBLE);
					tvMinSec.setVisibility(TextView.GONE);
					tvDivSec.setVisibility(TextView.GONE);
					tvMaxSec.setVisibility(TextView.GONE);
					ivSec.setVisibility(ImageView.GONE);
				}

				// Set subsession Description
				String description = subsession.getDescription();
				TextView tvDescr = (TextView) myRelLayout.findViewById(R.id.rSessionModelSubsList_txtDescription);

				if (description.isEmpty() || description.equals("-")) {
					tvDescr.setVisibility(TextView.GONE);
				} else {
					tvDescr.setVisibility(TextView.VISIBLE);

					if (description.contains("#slpcom")) { // Check if it is contained the #slpcom command, if so divide the description from the comment
						description = description.substring(0, description.indexOf("#slpcom"));
					}

					tvDescr.setText(description);
				}

				RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				layParams.addRule(RelativeLayout.BELOW, layId - 1);
				// add the layout 'myRelLayout' with the layParams
				laySubs.addView(myRelLayout, layParams);
			}
		}
	}

	/**
	 * This function creates the OptionsMenu rendering it empty, that is without any element at all.
	 * 
	 * @param menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	/**
	 * Handles the selection of a menu item (home goes back)
	 * 
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Only the home (up) item does anything, but every item returns true, handled or not.
		case android.R.id.home:
			backActivity();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Helping functions to save the time/date choice
	 */
	private void passNewScheduledSessionDate(int year, int month, int day) {
		// The month is stored 0-based, matching what onCreate puts in timeChoice[1].
		timeChoice[0] = year;
		timeChoice[1] = month;
		timeChoice[2] = day;
	}

	private void passNewScheduledSessionHour(int hour, int minute) {
		// The hour is 0-23, as delivered by TimePickerDialog.
		timeChoice[3] = hour;
		timeChoice[4] = minute;
	}

	/**
	 * Schedule the session and the Subsessions associated
	 */
	private void scheduleSessionModelAsSession() {
		// timeChoice must hold the year, 0-based month, day, hour and minute at this point;
		// onCreate and the picker listeners keep it filled.
		startScheduledNew = StringUtils.formatYMDHMasTimestamp(timeChoice);

		// Get the Session Model
		SessionModel sessionModel = tdTrainerProviderUtils.getSessionModel(sessionModelId);
		Log.i(TAG, "Scheduling session from model: " + sessionModel.getName());

		// Create the Session
		Session newSession = new Session();

		// The new session gets type 10, no training (-1), no ghost (-1), target 0 and automatic 0.
		// Its name is the model name shown in the header.
		newSession.setStartScheduled(startScheduledNew);
		newSession.setEffortEstimation(sessionModel.getEffortEstimation());
		newSession.setSessionName(txtSessionModelName.getText().toString()); // Get the real name of the session model
		newSession.setSessionType(10);
		newSession.setTrainingId(-1);

		// A pathId of -1 or 0 is written as -1, the same no-path marker that calendar mode checks.
		if (pathId > 0) {
			newSession.setPathId(pathId);
		} else {
			newSession.setPathId(-1);
		}

		newSession.setGhostId(-1);
		newSession.setSessionTarget(0);
		newSession.setSessionModelId(sessionModelId);
		newSession.setAutomatic(0);

		// The session is inserted first because each subsession needs its new id, which is taken
		// from the last segment of the returned URI.
		Uri uri = tdTrainerProviderUtils.insertSession(newSession);
		long newSessionId = Long.parseLong(uri.getLastPathSegment());
		long firstIdSub = 0;
		long lastIdSub = 0;

		// Insert the Subsession from SessionModelSubsession
		List<SessionModelSubsession> sessionModelSubs = tdTrainerProviderUtils.getSessionModelSubsessions(sessionModelId);
		// Each model subsession is copied into a scheduled subsession; the model's duration
		// becomes the expected duration and the position is kept.
		for (SessionModelSubsession sessionModelSub : sessionModelSubs) {

			Subsession newSubsession = new Subsession();

			newSubsession.setSessionId(newSessionId);
			newSubsession.setSubsessionModelId(sessionModelSub.getSubsessionModelId());
			newSubsession.setName(sessionModelSub.getName());
			newSubsession.setDescription(sessionModelSub.getDescription());
			newSubsession.setSubsessionType(sessionModelSub.getSubsessionType());
			newSubsession.setSubsessionValueMin(sessionModelSub.getSubsessionValueMin());
			newSubsession.setSubsessionValueMax(sessionModelSub.getSubsessionValueMax());
			newSubsession.setSubsessionValueBisMin(sessionModelSub.getSubsessionValueBisMin());
			newSubsession.setSubsessionValueBisMax(sessionModelSub.getSubsessionValueBisMax());
			newSubsession.setDurationExpected(sessionModelSub.getDuration());
			newSubsession.setPosition(sessionModelSub.getPosition());

			Uri uri2 = tdTrainerProviderUtils.insertSubsession(newSubsession);
			long newSubsessionId = Long.parseLong(uri2.getLastPathSegment());

			// Tracks the id range of the inserted subsessions: the first insert sets firstIdSub
			// and every insert moves lastIdSub. With no model subsessions both stay 0.
			if (firstIdSub == 0) {
				firstIdSub = newSubsessionId; // Only the first time
			}
			lastIdSub = newSubsessionId;
		}

		// The id is set on the in-memory object so updateSession stores the subsession range on
		// the row that was just inserted.
		newSession.setId(newSessionId);
		newSession.setFirstIdSub(firstIdSub);
		newSession.setLastIdSub(lastIdSub);
		tdTrainerProviderUtils.updateSession(newSession);
	}

	/*
	 * Simple class to manage the click of a view in this activity
	 */
	class SessionCreateFromModelActivityOnClickListener implements View.OnClickListener {
		/**
		 * Opens the help dialog for the clicked help button, using the activity's support fragment
		 * manager passed in at construction.
		 */
		Activity activity = null;
		FragmentManager fm;

		final int SHOW_HELP_DATE = 0;
		final int SHOW_HELP_PATH = 1;

		SessionCreateFromModelActivityOnClickListener(Activity activity, FragmentManager fm) {
			this.activity = activity;
			this.fm = fm;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.aSessionFromModel_btnHelpDate) {
				showHelpDialog(SHOW_HELP_DATE);
			} else if (v.getId() == R.id.aSessionFromModel_btnHelpPath) {
				showHelpDialog(SHOW_HELP_PATH);
			}
		}

		/**
		 * The lookup by the "helper_dialog" tag prevents a second dialog while one is showing. The
		 * transaction is added to the back stack, so back removes the dialog, and show() commits
		 * it. The date button passes 34 and the path button passes 35 to HelperDialog.passData.
		 */
		private void showHelpDialog(int choice) { // Show the help dialog
			// Show the dialog only if no helper dialog is currently showing
			Fragment prev = fm.findFragmentByTag("helper_dialog");
			if (prev == null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack(null); // Create and show the dialog.
				HelperDialog myHelperDialog = new HelperDialog();
				switch (choice) {
				case SHOW_HELP_DATE:
					myHelperDialog.passData(activity, 34);
					break;

				case SHOW_HELP_PATH:
					myHelperDialog.passData(activity, 35);
					break;

				default:
					break;
				}
				myHelperDialog.show(ft, "helper_dialog");
			}
		}
	}

	/**
	 * Cursor adapter that binds one subsession row per cursor position. from[1] to from[5] name
	 * the name, duration, type, minimum and maximum columns; to[0] to to[5] are the name, time,
	 * minimum, divider, maximum and icon views.
	 */
	public class SubsessionTinyAdapter extends SimpleCursorAdapter {

		private Cursor c;
		private Context context;
		private int layout;
		private String[] from;
		private int[] to;

		public SubsessionTinyAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
			super(ctx, layout, c, from, to);
			this.c = c;
			context = ctx;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {
			// Inflates a row only when no recycled view is passed in, and moves the shared cursor
			// to pos before reading any column.
			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}
			this.c.moveToPosition(pos);

			String subsName = c.getString(c.getColumnIndexOrThrow(from[1]));
			int subsDuration = c.getInt(c.getColumnIndexOrThrow(from[2]));
			int subsType = c.getInt(c.getColumnIndexOrThrow(from[3]));
			float subsValueMin = c.getFloat(c.getColumnIndexOrThrow(from[4]));
			float subsValueMax = c.getFloat(c.getColumnIndexOrThrow(from[5]));

			((TextView) v.findViewById(to[0])).setText(subsName);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The duration is in seconds and is shown as mm:ss through a UTC calendar, as in the
			// rows above.
			calendar.setTimeInMillis(subsDuration * 1000);

			String minute = Integer.toString(calendar.get(Calendar.MINUTE));
			String second = Integer.toString(calendar.get(Calendar.SECOND));
			if (minute.length() == 1) {
				minute = "0" + minute;
			}
			if (second.length() == 1) {
				second = "0" + second;
			}
			((TextView) v.findViewById(to[1])).setText(minute + ":" + second);

			ImageView iv = ((ImageView) v.findViewById(to[5]));
			TextView tvMin = (TextView) v.findViewById(to[2]);
			TextView tvDiv = (TextView) v.findViewById(to[3]);
			TextView tvMax = (TextView) v.findViewById(to[4]);

			// Same type rules as the rows above, but with no cadence range.
			if (subsType == 1) {
				tvMin.setVisibility(TextView.VISIBLE);
				tvMin.setText(StringUtils.formatHeartrate(context, subsValueMin, false));
				tvMax.setVisibility(TextView.VISIBLE);
				tvMax.setText(StringUtils.formatHeartrate(context, subsValueMax, true));
				tvDiv.setVisibility(TextView.VISIBLE);
				iv.setVisibility(ImageView.VISIBLE);
				iv.setImageResource(R.drawable.ic_heartrate_blue);
			} else if (subsType == 2) {
				tvMin.setVisibility(TextView.VISIBLE);
				tvMin.setText(StringUtils.formatPower(context, subsValueMin, false));
				tvMax.setVisibility(TextView.VISIBLE);
				tvMax.setText(StringUtils.formatPower(context, subsValueMax, true));
				tvDiv.setVisibility(TextView.VISIBLE);
				iv.setVisibility(ImageView.VISIBLE);
				iv.setImageResource(R.drawable.ic_power);
			} else if (subsType == 5) {
				tvMin.setVisibility(TextView.INVISIBLE);
				tvDiv.setVisibility(TextView.INVISIBLE);
				tvMax.setVisibility(TextView.INVISIBLE);
				iv.setVisibility(ImageView.INVISIBLE);
			} else if (subsType == 4) {
				tvMin.setVisibility(TextView.INVISIBLE);
				tvDiv.setVisibility(TextView.INVISIBLE);
				tvMax.setVisibility(TextView.INVISIBLE);
				iv.setVisibility(ImageView.INVISIBLE);
			} else if (subsType == 3) {
				tvMin.setVisibility(TextView.INVISIBLE);
				tvDiv.setVisibility(TextView.INVISIBLE);
				tvMax.setVisibility(TextView.INVISIBLE);
				iv.setVisibility(ImageView.INVISIBLE);
			}

			// The default list-item background is set again on every bind.
			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}
}
