package ch.bribedex.sphcycling.content;

import android.location.Location;

/**
 * The interface that all the track data observers must implement in order
 * to be notified at useful events: such as location changed, track data changes
 * etc...
 */
public interface TrackDataListener
{
    // Location statuses, descriptions are according to the application states    
    public enum LocationState
    {
        /**
         * The enum order runs from no GPS at all to a good fix.
         */
        DISABLED,                       // GPS state disabled, nor connected, nor signal
        NO_FIX,                         // GPS is ON, still no fix
        BAD_FIX,                        // We have a bad fix at the moment
        GOOD_FIX;                       // We have a good fix
    }
    
    /**
     * Called when a new geographic location has been acquired for the current
     * subsession.
     * 
     * @param location The location information
     */
    void onLocationChanged(Location location);
    
    /**
     * Called when a new valid reading of heading has been read for the current
     * subsession.
     * 
     * @param heading The heading value in degrees (0-360)
     */
    void onHeadingChanged(double heading);

    /** 
     * Called so that the subsession will include a split at this gps point. 
     * 
     * @param segLocation The location data to be used for split
     */
    void onSegmentSplit(Location segLocation);

    /** 
     * Called to the observers when the state of the location provider
     * has changed.
     *  
     * @param locationState The new status of the location provider.
     */
    void onLocationStateChanged(LocationState locationState);

    /**
     * Passes the updated Session object itself, unlike onSubsessionUpdated, which carries no
     * payload.
     */
    void onSessionUpdated(Session session);

    /** Called so that all samples gathered during the whole session are removed */
    void clearSessionSamples();
    
    /** Called so that the subsession has one more sample for current session */
    void onSampledInSessionSample(Location location);
    
    /** 
     * Called so that a sample gathered during the subsession is NOT ASSOCIATED
     * to the current session. Then is useless to the observers, but need to be
     * mantained in the subsession a part from connection loss. 
     */
    void onSampledOutSessionSample(Location location);
    
    /** 
     * Called to the observers when the report speed setting has changed.
     *  
     * @param navigationOn The new report speed setting
     * @return Boolean telling if the calling method will need to take some action
     */
    boolean onReportSpeedChanged(boolean navigationOn);

    /**
     * Called when the minimum recording distance has changed.
     * 
     * @param minDistanceInMeters Value indicating the minimum distance in meters.
     */
    boolean onMinRecordingDistanceChanged(int minDistanceInMeters);

    /**
     * Called when the measure units have changed.
     * 
     * @param measureUnits The new measure units
     */
    boolean onMeasureUnitsChanged(int measureUnits);

    /**
     * Called with the session that has just become the selected one.
     */
    public void onSelectedSessionChanged(Session session);
    
    /**
     * Carries no payload, unlike the per-sample callbacks above.
     */
    void onNewSessionSamplesDone();

    /**
     * Reports only whether GPS is on, a coarser signal than onLocationStateChanged.
     */
    void onGpsFixChanged(boolean isGpsOn);

    /**
     * Carries no payload; listeners must fetch whatever subsession data they need themselves.
     */
    void onSubsessionUpdated();
}
