package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.fragment.CalendarAllSessionFragment;
import ch.bribedex.sphcycling.fragment.CalendarAutomaticSessionFragment;
import ch.bribedex.sphcycling.fragment.CalendarManualSessionFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar of scheduled sessions. "SourceActivity" says what it is for:
 * "SchedulazioneSessione" (main menu) shows all, manual and automatic sessions in three tabs, to
 * schedule, edit or delete them; "TrainingManualSelected" and "TrainingAutomaticSelected" (training
 * type choice) show only the manual (type 10) or automatic (type 11) sessions, to start one.
 * The fragments read the mode back through getFrom().
 */
public class CalendarSchedulerActivity extends SherlockFragmentActivity {
	private static final String TAG = "SPH." + CalendarSchedulerActivity.class.getSimpleName();

	private Activity activity;
	private String from;
	private TDTrainerProviderUtils tdTrainerProviderUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_scheduler);

		activity = this;
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		from = getIntent().getExtras().getString("SourceActivity");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.title_activity_calendar_scheduler);

		if (from.equals("TrainingManualSelected")) {
			showOnly(new CalendarManualSessionFragment());
		} else if (from.equals("TrainingAutomaticSelected")) {
			showOnly(new CalendarAutomaticSessionFragment());
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			addTab(actionBar, R.string.calendar_tab_all, 0);
			addTab(actionBar, R.string.calendar_tab_manual, 1);
			addTab(actionBar, R.string.calendar_tab_automatic, 2);
			// Recreated (a rotation), the screen shows the tab it showed, whose dialogs reload it.
			if (savedInstanceState != null) {
				actionBar.setSelectedNavigationItem(savedInstanceState.getInt("Tab"));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	public String getFrom() {
		return from;
	}

	private void showOnly(SherlockFragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.aCalendarScheduler_container, fragment)
				.commit();
	}

	private void addTab(ActionBar actionBar, int title, final int kind) {
		actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				SherlockFragment fragment;
				if (kind == 1) {
					fragment = new CalendarManualSessionFragment();
				} else if (kind == 2) {
					fragment = new CalendarAutomaticSessionFragment();
				} else {
					fragment = new CalendarAllSessionFragment();
				}
				ft.replace(R.id.aCalendarScheduler_container, fragment);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	/**
	 * A session of a training program starts delay seconds (whole days) after its scheduled time:
	 * the program's later pending sessions move by the same delay, so they keep their spacing from
	 * it. Each moved session is marked for the next sync (synctime -1).
	 */
	public void correctFutureSessionsDueToDelayedExecution(long sessionId, int delay) {
		Session chosen = tdTrainerProviderUtils.getSession(sessionId);
		List<Session> pending = tdTrainerProviderUtils.getSessionsByTrainingId(
				chosen.getTrainingId(), "start_scheduled", true);
		for (Session session : pending) {
			if (session.getId() != sessionId && session.getStartScheduled() >= chosen.getStartScheduled()) {
				session.setStartScheduled(session.getStartScheduled() + delay);
				session.setSyncTime(-1);
				tdTrainerProviderUtils.updateSession(session);
			}
		}
		Log.d(TAG, "Future sessions of training " + chosen.getTrainingId() + " moved by " + delay + " s");
	}

	/**
	 * A program already under way was left for delay seconds (4 days or more): it steps back.
	 * After a short break (delayType 2) its last executed session is done again, after a long one
	 * (delayType 3) the whole executed part, so the program starts over. The sessions to do again
	 * are copied with their subsessions as new pending sessions of the program: the first copy at
	 * the chosen session's time delay later (today), the others keeping their spacing from it.
	 * The pending sessions move by the same amount, so they follow the copies as they followed
	 * the originals. Returns the id of the first copy, the session to start now.
	 */
	public long rescheduleTrainingProgramDueToDelayedExecution(long sessionId, int delay, int delayType) {
		Session chosen = tdTrainerProviderUtils.getSession(sessionId);
		long trainingId = chosen.getTrainingId();

		List<Session> executed = new ArrayList<Session>();
		for (Session session : tdTrainerProviderUtils.getSessionsByTrainingId(trainingId, "start_scheduled", false)) {
			if (session.getExecuted() == 1) {
				executed.add(session);
			}
		}
		List<Session> toRepeat = delayType == 2 ? executed.subList(executed.size() - 1, executed.size()) : executed;

		// Every repeated and pending session moves by the same shift: the first repeated one
		// lands on the chosen session's slot, delay later.
		long shift = chosen.getStartScheduled() + delay - toRepeat.get(0).getStartScheduled();

		for (Session session : tdTrainerProviderUtils.getSessionsByTrainingId(trainingId, "start_scheduled", true)) {
			session.setStartScheduled(session.getStartScheduled() + shift);
			session.setSyncTime(-1);
			tdTrainerProviderUtils.updateSession(session);
		}

		long firstCopyId = -1;
		for (Session original : toRepeat) {
			long copyId = copyAsPending(original, original.getStartScheduled() + shift);
			if (firstCopyId == -1) {
				firstCopyId = copyId;
			}
		}
		Log.d(TAG, "Training " + trainingId + " reorganized: " + toRepeat.size() + " session(s) repeated, shift " + shift + " s");
		return firstCopyId;
	}

	/**
	 * A new pending session of the same program and model, with copies of the original's
	 * subsessions, as SessionCreateFromModelActivity schedules one from its model.
	 */
	private long copyAsPending(Session original, long startScheduled) {
		Session copy = new Session(original.getTrainingId(), startScheduled);
		copy.setTrainingCloneTime(original.getTrainingCloneTime());
		copy.setTrainingRelativeDist(original.getTrainingRelativeDist());
		copy.setSessionName(original.getSessionName());
		copy.setSessionType(original.getSessionType());
		copy.setSessionTarget(original.getSessionTarget());
		copy.setSessionModelId(original.getSessionModelId());
		copy.setEffortEstimation(original.getEffortEstimation());
		copy.setAutomatic(original.getAutomatic());
		copy.setPathId(original.getPathId());

		Uri uri = tdTrainerProviderUtils.insertSession(copy);
		long copyId = Long.parseLong(uri.getLastPathSegment());
		long firstIdSub = 0;
		long lastIdSub = 0;

		for (long subsessionId : tdTrainerProviderUtils.getSubsessionIDsBySessionID(original.getId())) {
			Subsession subsession = tdTrainerProviderUtils.getSubsession(subsessionId);
			Subsession newSubsession = new Subsession();
			newSubsession.setSessionId(copyId);
			newSubsession.setSubsessionModelId(subsession.getSubsessionModelId());
			newSubsession.setName(subsession.getName());
			newSubsession.setDescription(subsession.getDescription());
			newSubsession.setSubsessionType(subsession.getSubsessionType());
			newSubsession.setSubsessionValueMin(subsession.getSubsessionValueMin());
			newSubsession.setSubsessionValueMax(subsession.getSubsessionValueMax());
			newSubsession.setSubsessionValueBisMin(subsession.getSubsessionValueBisMin());
			newSubsession.setSubsessionValueBisMax(subsession.getSubsessionValueBisMax());
			newSubsession.setDurationExpected(subsession.getDurationExpected());
			newSubsession.setPosition(subsession.getPosition());

			long newSubsessionId = Long.parseLong(tdTrainerProviderUtils.insertSubsession(newSubsession).getLastPathSegment());
			if (firstIdSub == 0) {
				firstIdSub = newSubsessionId;
			}
			lastIdSub = newSubsessionId;
		}

		copy.setId(copyId);
		copy.setFirstIdSub(firstIdSub);
		copy.setLastIdSub(lastIdSub);
		tdTrainerProviderUtils.updateSession(copy);
		return copyId;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Automatic sessions come from the portal's training programs: nothing to add here.
		if (from.equals("TrainingAutomaticSelected")) {
			getSupportMenuInflater().inflate(R.menu.empty, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.calendar, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backActivity();
			return true;
		case R.id.calendar_menu_add_session:
			// Pick a session model, then its date and time (SessionCreateFromModelActivity)
			Intent intent = new Intent(activity, MultiListActivity.class);
			intent.putExtra("DestinationActivity", "SessionModels");
			intent.putExtra("SourceActivity", from);
			activity.startActivity(intent);
			activity.finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		backActivity();
	}

	/**
	 * Back where the calendar was opened from: the training type choice, or the main screen.
	 */
	private void backActivity() {
		Intent intent;
		if (from.equals("TrainingManualSelected") || from.equals("TrainingAutomaticSelected")) {
			intent = new Intent(activity, TrainingTypeSelectActivity.class);
		} else {
			intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		activity.startActivity(intent);
		activity.finish();
	}
}
