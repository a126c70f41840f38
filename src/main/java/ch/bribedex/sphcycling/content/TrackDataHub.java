package ch.bribedex.sphcycling.content;

import android.content.Context;
import android.location.Location;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TrackDataListener.LocationState;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the loaded session in the provider, the GPS and the settings, and calls each registered
 * TrackDataListener back for the data types it asked for. Listeners may register before start();
 * the sources are listened to only between start() and stop().
 */
public class TrackDataHub implements DataSourceListener {

	private final Context context;
	private final TDTrainerProviderUtils providerUtils;
	private final Map<TrackDataListener, EnumSet<TrackDataType>> listeners = new LinkedHashMap<TrackDataListener, EnumSet<TrackDataType>>();

	private DataSourceManager dataSourceManager;
	private long selectedSessionId = -1L;
	private LocationState locationState = LocationState.DISABLED;

	public static TrackDataHub newInstance(Context context) {
		return new TrackDataHub(context, TDTrainerProviderUtils.Factory.get(context));
	}

	TrackDataHub(Context context, TDTrainerProviderUtils providerUtils) {
		this.context = context;
		this.providerUtils = providerUtils;
	}

	/**
	 * Must run on a thread with a Looper: the table changes are delivered there.
	 */
	public synchronized void start() {
		if (dataSourceManager != null) {
			return;
		}
		dataSourceManager = new DataSourceManager(new DataSource(context), this);
		updateDataSources();
		notifySelectedSession(null);
	}

	public synchronized void stop() {
		if (dataSourceManager == null) {
			return;
		}
		dataSourceManager.unregisterAllListeners();
		dataSourceManager = null;
	}

	/**
	 * Selects the session to follow; listeners hear of it at once when the hub is started.
	 */
	public synchronized void loadSession(long sessionId) {
		if (sessionId == selectedSessionId) {
			return;
		}
		selectedSessionId = sessionId;
		if (dataSourceManager != null) {
			notifySelectedSession(null);
		}
	}

	/**
	 * Registering again replaces the types asked for before.
	 */
	public synchronized void registerTrackDataListener(TrackDataListener listener, EnumSet<TrackDataType> types) {
		listeners.put(listener, EnumSet.copyOf(types));
		updateDataSources();
		if (dataSourceManager != null) {
			notifySelectedSession(listener);
		}
	}

	public synchronized void unregisterTrackDataListener(TrackDataListener listener) {
		listeners.remove(listener);
		updateDataSources();
	}

	private void updateDataSources() {
		if (dataSourceManager == null) {
			return;
		}
		EnumSet<TrackDataType> needed = EnumSet.noneOf(TrackDataType.class);
		for (EnumSet<TrackDataType> types : listeners.values()) {
			needed.addAll(types);
		}
		dataSourceManager.updateListeners(needed);
	}

	/**
	 * Sends the selected session to one listener, or to all of them when only is null.
	 */
	private void notifySelectedSession(TrackDataListener only) {
		Session session = (selectedSessionId == -1L) ? null : providerUtils.getSession(selectedSessionId);
		for (Map.Entry<TrackDataListener, EnumSet<TrackDataType>> entry : new LinkedHashMap<TrackDataListener, EnumSet<TrackDataType>>(listeners).entrySet()) {
			if (only != null && entry.getKey() != only) {
				continue;
			}
			if (entry.getValue().contains(TrackDataType.SELECTED_SESSION)) {
				entry.getKey().onSelectedSessionChanged(session);
			}
			if (entry.getValue().contains(TrackDataType.SESSIONS_TABLE)) {
				entry.getKey().onSessionUpdated(session);
			}
		}
	}

	/**
	 * A copy, so listeners may unregister while being called.
	 */
	private synchronized List<TrackDataListener> listenersFor(TrackDataType... types) {
		List<TrackDataListener> found = new ArrayList<TrackDataListener>();
		for (Map.Entry<TrackDataListener, EnumSet<TrackDataType>> entry : listeners.entrySet()) {
			if (!Collections.disjoint(entry.getValue(), Arrays.asList(types))) {
				found.add(entry.getKey());
			}
		}
		return found;
	}

	private void setLocationState(LocationState state) {
		if (state == locationState) {
			return;
		}
		locationState = state;
		for (TrackDataListener listener : listenersFor(TrackDataType.LOCATION)) {
			listener.onLocationStateChanged(state);
		}
	}

	/* DataSourceListener */

	@Override
	public void notifyLocationChanged(Location location) {
		// A fix within the required accuracy is a good one.
		int minRequiredAccuracy = PrefUtils.getInt(context, R.string.min_required_accuracy_key, 15);
		setLocationState(location.hasAccuracy() && location.getAccuracy() <= minRequiredAccuracy
				? LocationState.GOOD_FIX : LocationState.BAD_FIX);
		for (TrackDataListener listener : listenersFor(TrackDataType.LOCATION)) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void notifyGpsFixChanged(boolean hasFix) {
		for (TrackDataListener listener : listenersFor(TrackDataType.GPSFIX)) {
			listener.onGpsFixChanged(hasFix);
		}
	}

	@Override
	public void notifyHeadingChanged(float heading) {
		for (TrackDataListener listener : listenersFor(TrackDataType.HEADING)) {
			listener.onHeadingChanged(heading);
		}
	}

	@Override
	public void notifyLocationProviderAvailable(boolean isAvailable) {
		if (!isAvailable) {
			setLocationState(LocationState.NO_FIX);
		}
	}

	@Override
	public void notifyLocationProviderEnabled(boolean isEnabled) {
		setLocationState(isEnabled ? LocationState.NO_FIX : LocationState.DISABLED);
	}

	@Override
	public void notifyPreferenceChanged(String preferenceKey) {
		for (TrackDataListener listener : listenersFor(TrackDataType.PREFERENCE)) {
			if (PrefUtils.getKey(context, R.string.settings_profile_user_measure_units_key).equals(preferenceKey)) {
				listener.onMeasureUnitsChanged(PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0));
			} else if (PrefUtils.getKey(context, R.string.report_speed_key).equals(preferenceKey)) {
				listener.onReportSpeedChanged(PrefUtils.getBoolean(context, R.string.report_speed_key, true));
			}
		}
	}

	@Override
	public void notifySessionsTableUpdated() {
		if (selectedSessionId == -1L) {
			return;
		}
		Session session = providerUtils.getSession(selectedSessionId);
		for (TrackDataListener listener : listenersFor(TrackDataType.SESSIONS_TABLE)) {
			listener.onSessionUpdated(session);
		}
	}

	@Override
	public void notifySessionSamplesTableUpdated() {
		// DataSourceManager follows the samples table once for SAMPLED_IN and SAMPLED_OUT alike.
		for (TrackDataListener listener : listenersFor(TrackDataType.SAMPLED_IN_SESSION_SAMPLES_TABLE,
				TrackDataType.SAMPLED_OUT_SESSION_SAMPLES_TABLE)) {
			listener.onNewSessionSamplesDone();
		}
	}

	@Override
	public void notifySubsessionsTableUpdated() {
		// The recording service writes a subsession once, when it ends.
		for (TrackDataListener listener : listenersFor(TrackDataType.SUBSESSIONS_TABLE)) {
			listener.onSubsessionUpdated();
		}
	}
}
