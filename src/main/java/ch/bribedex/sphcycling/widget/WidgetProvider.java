/*
 * Draws a home-screen widget that shows cycling totals (distance, time, average speed, calories
 * and session count) for one of four periods, and handles its previous, next and refresh buttons.
 * Every redraw goes from onUpdate, onEnabled or launchUpdate through updateAppWidget to
 * updateFields, which reads the stored data and fills the layout. The static fieldShow holds the
 * chosen period index and is kept in preferences under widget_field_show. Refresh starts a sync
 * and registers a listener that redraws all widgets once the download-finished flag turns true.
 */
package ch.bribedex.sphcycling.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Statistic;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import java.util.List;

public class WidgetProvider extends AppWidgetProvider {

	private final static String TAG = "SPH." + WidgetProvider.class.getSimpleName();
	/**
	 * Custom broadcast actions set on the button intents; onReceive compares the incoming action
	 * against them to pick the button.
	 */
	public static String NEXT_VOICE = "GoToNextVoice";
	public static String PREV_VOICE = "GoToPrevVoice";
	public static String REFRESH_VOICE = "GoToRefreshVoice";
	/**
	 * Period index in the range 0 to 3. It is static so that the static updateAppWidget can read
	 * it, and it is reloaded from preferences before each use because a fresh receiver instance
	 * may run in a new process.
	 */
	public static int fieldShow = 0;
	/**
	 * Kept as fields so the preference listener below can reach them after onReceive returns.
	 */
	private SharedPreferences sharedPreferences;
	private Context updateContext;
    private boolean isDownloadFinished = false;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		try {
			// Load the saved period before drawing so a system-driven update keeps the user's
			// choice.
			fieldShow = PrefUtils.getInt(context, R.string.widget_field_show, 0);
			final int numWidget = appWidgetIds.length;
			for (int i = 0; i < numWidget; i++) {
				int appWidgetId = appWidgetIds[i];
				updateAppWidget(context, appWidgetId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Widget update failed!");
		}
	}


	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Redraws every instance of this provider when the first one is added.
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		for (final int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetId);
		}
	}

	@Override
	public void onDisabled(Context context) {
        super.onDisabled(context);
        // Clears the download-finished flag when the last widget is removed.
        PrefUtils.setBoolean(context, R.string.flag_dwl_stats_finish_key, false);
	}

	/**
	 * Builds one broadcast PendingIntent for each button. All three use request code 0, but their
	 * actions differ, so Android keeps them as separate PendingIntents. FLAG_UPDATE_CURRENT
	 * replaces the extras of an existing matching intent.
	 */
	public static void updateAppWidget(Context context, int appWidgetId) {

		Intent intentNext = new Intent(context, WidgetProvider.class);
		intentNext.setAction(NEXT_VOICE);
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentPrev = new Intent(context, WidgetProvider.class);
		intentPrev.setAction(PREV_VOICE);
		PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(context, 0, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentRefresh = new Intent(context, WidgetProvider.class);
		intentRefresh.setAction(REFRESH_VOICE);
		PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_summary);
		// Fills the text fields first, then attaches the click handlers to the same RemoteViews
		// before pushing it to the widget.
		views = updateFields(views, context, fieldShow);
		views.setOnClickPendingIntent(R.id.widget_next, pendingIntentNext);
		views.setOnClickPendingIntent(R.id.widget_prev, pendingIntentPrev);
		views.setOnClickPendingIntent(R.id.widget_refresh, pendingIntentRefresh);
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class turns the standard widget broadcasts into onUpdate, onEnabled and
		// onDisabled; the custom button actions are handled below.
		super.onReceive(context, intent);

		fieldShow = PrefUtils.getInt(context, R.string.widget_field_show, 0);

		this.updateContext = context;
		if (intent.getAction().equals(NEXT_VOICE)) {
			// The index wraps around: next from 3 goes to 0, and previous from 0 goes to 3.
			fieldShow++;
			if (fieldShow > 3) fieldShow = 0;
			launchUpdate(context);
		} else if (intent.getAction().equals(PREV_VOICE)) {
			fieldShow--;
			if (fieldShow < 0) fieldShow = 3;
			launchUpdate(context);
		} else if (intent.getAction().equals(REFRESH_VOICE)) {
			// The listener is registered before the sync starts so that the flag change made when
			// the download completes is seen.
			sharedPreferences = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
			sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
			int accountLevel = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
			String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");

			// Without a username or a valid account level there is nothing to download, so the
			// widgets are only redrawn from local data.
			if (username.isEmpty() || (accountLevel < 0)) {
				launchUpdate(context);
			} else {
				// User synchronized, can be processed the download
                PrefUtils.setBoolean(context, R.string.flag_dwl_stats_finish_key, false);
                TDTrainerProviderUtils tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(context);
				tdtrainerProviderUtils.widgetSync(context);
			}
		}
	}

	/**
	 * Saves the period so the next broadcast, which reloads it from preferences, sees the change.
	 * Then every widget instance is redrawn.
	 */
	private void launchUpdate(Context context) {
		PrefUtils.setInt(context, R.string.widget_field_show, fieldShow);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		int[] appManagerIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		for (int appWidgetId : appManagerIds) {
			WidgetProvider.updateAppWidget(context, appWidgetId);
		}
	}

	/**
	 * Sums the totals for the given period and writes them into the view. Unsynced users get only
	 * their local excluded sessions; synced users get the stored statistic plus the sessions
	 * excluded after its sync time.
	 */
	public static RemoteViews updateFields(RemoteViews view, Context context, int period) {

		TDTrainerProviderUtils tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		int measureUnits = PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0);
		long time = 0;
		double distance = 0;
		double speed = 0;
		double kilocalories = 0;
		int sessionsNumber = 0;
		int accountLevel = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");

		// No account: the totals come only from local sessions excluded from statistics, counted
		// from time 0.
		if (username.isEmpty() || (accountLevel == -1)) {
			List<Session> excludedSessions = tdtrainerProviderUtils.getSessionsExcludedFromStats(0L, period);
			for (Session excludedSession : excludedSessions) {
				distance += (double) excludedSession.getDistanceTot();
				time += excludedSession.getTimeTot();
				// Speed is recomputed from the running totals, so it ends up as total distance
				// divided by total time. For example, sessions of 20 and 10 distance units, each
				// lasting 1 time unit, give 30 / 2 = 15.
				if (time != 0)
					speed = distance / time;
				else
					speed = 0;
				kilocalories += (double) excludedSession.getCaloriesTot();
				sessionsNumber++;
			}
		} else {
			// Starts from the stored statistic for this period. If there is none, all totals stay
			// zero.
			Statistic stat = tdtrainerProviderUtils.getStatisticByType(period);
			if (stat != null) {
				distance = stat.getDistanceTot();
				time = stat.getTimeTotal();
				if (time != 0)
					speed = distance / time;
				else
					speed = 0;
				kilocalories = stat.getCaloriesTot();
				sessionsNumber = stat.getSessionCount();
			}

			// Adds the sessions excluded after the statistic's sync time. With no statistic, it
			// counts from time 0 as in the unsynced case.
			List<Session> excludedSessions = tdtrainerProviderUtils.getSessionsExcludedFromStats(stat != null ? stat.getSyncTime() : 0L, period);
			for (Session excludedSession : excludedSessions) {
				distance += (double) excludedSession.getDistanceTot();
				time += excludedSession.getTimeTot();
				if (time != 0)
					speed = distance / time;
				else
					speed = 0;
				kilocalories += (double) excludedSession.getCaloriesTot();
				sessionsNumber++;
			}
		}

		// The period label is formatted from the static fieldShow.
		view.setTextViewText(R.id.widget_periodShow, StringUtils.formatPeriodWidget(context, fieldShow));
		// With no sessions, all five fields show the unknown placeholder instead of zeros.
		if (sessionsNumber > 0) {
			view.setTextViewText(R.id.widget_distanceSummary, StringUtils.formatDistance(context, distance, measureUnits));
			view.setTextViewText(R.id.widget_timeSummary, StringUtils.formatDurationTime(time, 0));
			view.setTextViewText(R.id.widget_speedSummary, StringUtils.formatSpeed(context, speed, measureUnits, true));
			view.setTextViewText(R.id.widget_caloriesSummary, StringUtils.formatCalories(context, kilocalories));
			view.setTextViewText(R.id.widget_sessionsSummary, String.valueOf(sessionsNumber));
		} else {
			view.setTextViewText(R.id.widget_distanceSummary, context.getString(R.string.value_unknown));
			view.setTextViewText(R.id.widget_timeSummary, context.getString(R.string.value_unknown));
			view.setTextViewText(R.id.widget_speedSummary, context.getString(R.string.value_unknown));
			view.setTextViewText(R.id.widget_caloriesSummary, context.getString(R.string.value_unknown));
			view.setTextViewText(R.id.widget_sessionsSummary, context.getString(R.string.value_unknown));
		}
		return view;
	}

	// Refreshes the widgets once the statistics download is flagged as finished
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// A null key, which Android sends when the preferences are cleared, or the flag's own
			// key triggers the check. The listener redraws only once the flag is true, then
			// unregisters itself so each refresh redraws once.
			if ((key == null) || (key.equals(PrefUtils.getKey(updateContext, R.string.flag_dwl_stats_finish_key)))) {
				if (PrefUtils.getBoolean(updateContext, R.string.flag_dwl_stats_finish_key, false)) {
					launchUpdate(updateContext);
					sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
				}
			}
		}
	};
}
