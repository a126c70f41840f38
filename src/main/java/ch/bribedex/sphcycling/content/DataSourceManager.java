/*
 * Keeps a set of data-source callbacks registered to match what a caller currently needs, and
 * relays each callback to one DataSourceListener. The caller passes the wanted TrackDataType
 * values to updateListeners. That method diffs them against registeredListeners, unregisters the
 * extras, registers the missing ones through DataSource, and then records the new set. Each type
 * maps to one inner listener or observer, built once in the constructor and reused across
 * registrations. Location callbacks are forwarded only while dataSource.isAllowed() is true, apart
 * from provider-disabled reports.
 */
package ch.bribedex.sphcycling.content;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import java.util.EnumSet;
import java.util.Set;

public class DataSourceManager {
  /**
   * Types whose listeners are registered right now. updateListeners rewrites it after each diff,
   * and SAMPLED_OUT never appears in it because it is stored as SAMPLED_IN.
   */
  private final Set<TrackDataType> registeredListeners = EnumSet.noneOf(TrackDataType.class);
  
  private final DataSource dataSource;
  private final DataSourceListener dataSourceListener;
  /**
   * Handler created on the constructing thread. The three table observers pass it to
   * ContentObserver, so their onChange calls run on that thread, which must have a Looper.
   */
  private final Handler handler;
  
  private final SessionsTableObserver sessionsTableObserver;
  private final SubsessionsTableObserver subsessionsTableObserver;
  private final SessionSamplesTableObserver sessionSamplesTableObserver;
  private final CurrentLocationListener currentLocationListener;
  private final HeadingListener headingListener;
  private final PreferenceListener preferenceListener;
  private final GpsFixListener gpsFixListener;
  
  public DataSourceManager(DataSource dataSource, DataSourceListener dataSourceListener) {
    this.dataSource = dataSource;
    this.dataSourceListener = dataSourceListener;
    // Must run before the observers below are built, because their constructors read this field
    // through super(handler).
    handler = new Handler();
    
    sessionsTableObserver = new SessionsTableObserver();
    subsessionsTableObserver = new SubsessionsTableObserver();
    sessionSamplesTableObserver = new SessionSamplesTableObserver();
    currentLocationListener = new CurrentLocationListener();
    headingListener = new HeadingListener();
    preferenceListener = new PreferenceListener();
    gpsFixListener = new GpsFixListener();
  }

  /**
   * Brings registrations in line with newRegisteredListeners and touches only the types that
   * change, so listeners that stay wanted are not unregistered and re-registered. Example:
   * registered {LOCATION, HEADING} and new {HEADING, SAMPLED_OUT_SESSION_SAMPLES_TABLE} give
   * needed {HEADING, SAMPLED_IN_SESSION_SAMPLES_TABLE}. LOCATION is unregistered, SAMPLED_IN is
   * registered and HEADING is left alone. The argument must not be null; an empty set unregisters
   * everything that is registered.
   */
  public void updateListeners(EnumSet<TrackDataType> newRegisteredListeners) {
    // Works on a copy so the caller's set is not altered by the SAMPLED_OUT swap below.
    EnumSet<TrackDataType> neededListeners = EnumSet.copyOf(newRegisteredListeners);
    // SAMPLED_IN is registered when SAMPLED_OUT is required
    if (neededListeners.contains(TrackDataType.SAMPLED_OUT_SESSION_SAMPLES_TABLE)) {
      neededListeners.remove(TrackDataType.SAMPLED_OUT_SESSION_SAMPLES_TABLE);
      neededListeners.add(TrackDataType.SAMPLED_IN_SESSION_SAMPLES_TABLE);
    }
    
    // select unused listeners
    Set<TrackDataType> unnecessaryListeners = EnumSet.copyOf(registeredListeners);
    unnecessaryListeners.removeAll(neededListeners);
    
    // select missing listeners
    Set<TrackDataType> missingListeners = EnumSet.copyOf(neededListeners);
    missingListeners.removeAll(registeredListeners);
    
    // clean listeners
    for (TrackDataType listenerType : unnecessaryListeners)
      unregisterListener(listenerType);
    
    // register listeners
    for (TrackDataType listenerType : missingListeners)
      registerListener(listenerType);
    
    // update list of registered listeners
    registeredListeners.clear();
    // Stores the needed set rather than the argument, so SAMPLED_OUT is tracked as SAMPLED_IN and
    // the next diff compares like with like.
    registeredListeners.addAll(neededListeners);
  }

  /**
   * Maps a type to its DataSource registration. Types with no case here, such as
   * SAMPLED_OUT_SESSION_SAMPLES_TABLE, register nothing.
   */
  private void registerListener(TrackDataType trackDataType) {
    switch (trackDataType) {
    case SESSIONS_TABLE:
      dataSource.registerContentObserver(SessionsColumns.CONTENT_URI, sessionsTableObserver);
      break;
    case SUBSESSIONS_TABLE:
      dataSource.registerContentObserver(SubsessionsColumns.CONTENT_URI, subsessionsTableObserver);
      break;
    case SAMPLED_IN_SESSION_SAMPLES_TABLE:
      dataSource.registerContentObserver(SessionSamplesColumns.CONTENT_URI, sessionSamplesTableObserver);
      break;
    case LOCATION:
      dataSource.registerLocationListener(currentLocationListener);
      break;
    case HEADING:
      dataSource.registerHeadingListener(headingListener);
      break;
    case PREFERENCE:
      dataSource.registerOnSharedPreferenceChangeListener(preferenceListener);
      break;
    // LOCATION and GPSFIX both go through registerLocationListener but with separate listener
    // objects, so either one can be unregistered without dropping the other.
    case GPSFIX:
      dataSource.registerLocationListener(gpsFixListener);
      break;
    }
  }
  
  private void unregisterListener(TrackDataType trackDataType) {
    switch (trackDataType) {
    case SESSIONS_TABLE:
      dataSource.unregisterContentObserver(sessionsTableObserver);
      break;
    case SUBSESSIONS_TABLE:
      dataSource.unregisterContentObserver(subsessionsTableObserver);
      break;
    case SAMPLED_IN_SESSION_SAMPLES_TABLE:
      dataSource.unregisterContentObserver(sessionSamplesTableObserver);
      break;
    case LOCATION:
      dataSource.unregisterLocationListener(currentLocationListener);
      break;
    case HEADING:
      dataSource.unregisterHeadingListener(headingListener);
      break;
    case PREFERENCE:
      dataSource.unregisterOnSharedPreferenceChangeListener(preferenceListener);
      break;
    case GPSFIX:
      dataSource.unregisterLocationListener(gpsFixListener);
      break;
    }
  }
  
  /**
   * Calls unregisterListener for every TrackDataType, whether registered or not, and leaves
   * registeredListeners unchanged.
   */
  public void unregisterAllListeners() {
    for (TrackDataType trackDataType : TrackDataType.values())
      unregisterListener(trackDataType);
  }
  
  class CurrentLocationListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
      // Positions are forwarded only while the data source reports that it is allowed.
      if (dataSource.isAllowed())
        dataSourceListener.notifyLocationChanged(location);
    }
    
    @Override
    public void onProviderDisabled(String provider) {
      // Only the GPS provider is reported, and this report is sent without the isAllowed check
      // that the other callbacks make.
      if (LocationManager.GPS_PROVIDER.equals(provider))
        dataSourceListener.notifyLocationProviderEnabled(false);
    }
    
    @Override
    public void onProviderEnabled(String provider) {
      if (dataSource.isAllowed() && LocationManager.GPS_PROVIDER.equals(provider))
        dataSourceListener.notifyLocationProviderEnabled(true);
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      // AVAILABLE maps to true; any other status maps to false.
      if (dataSource.isAllowed() && LocationManager.GPS_PROVIDER.equals(provider))
        dataSourceListener.notifyLocationProviderAvailable(status == LocationProvider.AVAILABLE);
    }
  }
  
  class HeadingListener implements SensorEventListener {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
    @Override
    public void onSensorChanged(SensorEvent event) {
      // Forwards only the first value of the sensor event; accuracy changes above are ignored.
      dataSourceListener.notifyHeadingChanged(event.values[0]);
    }
  }
  
  private class PreferenceListener implements OnSharedPreferenceChangeListener {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Passes on only the changed key, not the SharedPreferences instance.
      dataSourceListener.notifyPreferenceChanged(key);
    }
  }
  
  private class SessionsTableObserver extends ContentObserver {
    public SessionsTableObserver() {
      super(handler);
    }
    
    @Override
    public void onChange(boolean selfChange) {
      // Runs for any change under the registered URI; selfChange is ignored.
      dataSourceListener.notifySessionsTableUpdated();
    }
  }
  
  private class SessionSamplesTableObserver extends ContentObserver {
    public SessionSamplesTableObserver() {
      super(handler);
    }
    
    @Override
    public void onChange(boolean selfChange) {
      dataSourceListener.notifySessionSamplesTableUpdated();
    }
  }
  
  class GpsFixListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {}
    
    @Override
    public void onProviderDisabled(String provider) {}
    
    @Override
    public void onProviderEnabled(String provider) {}
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      if (dataSource.isAllowed() && LocationManager.GPS_PROVIDER.equals(provider)) {
        // AVAILABLE counts as a fix; every other status reports no fix.
        if (status == LocationProvider.AVAILABLE) {
          dataSourceListener.notifyGpsFixChanged(true);
        } else {
          dataSourceListener.notifyGpsFixChanged(false);
        }
      }
    }
  }
  
  private class SubsessionsTableObserver extends ContentObserver {
    public SubsessionsTableObserver() {
      super(handler);
    }
    
    @Override
    public void onChange(boolean selfChange) {
      dataSourceListener.notifySubsessionsTableUpdated();
    }
  }
}
