package ch.bribedex.sphcycling.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.util.ApiAdapterFactory;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SherlockMapFragment;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RealTimeMapFragment extends SherlockMapFragment {

	// static TAG
	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();
	
	// statics
	private static final float DEFAULT_ZOOM_LEVEL = 17.5f;
	/**
	 * Polyline widths are in screen pixels.
	 */
	private static final int MY_PATH_DRAW_WIDTH = 22;
	private static final int SESSION_TO_FOLLOW_DRAW_WIDTH = 15;
	private static final int PATH_TO_FOLLOW_DRAW_WIDTH = 15;
	/**
	 * Distance markers are labelled in multiples of this value, in the units of
	 * TDTrainerLocation.getDistance().
	 */
	private static final int PLACE_MARKER_DISTANCE = 1000;

	// user control variables
	public boolean inGps = false;
	/**
	 * Index of the latest point in the last batch passed to passAllPoints.
	 */
	private int counter = 0;
	/**
	 * Each entry is {latitude, longitude}.
	 */
	private ArrayList<double[]> arrPoints = new ArrayList<double[]>();
	private PolylineOptions pathToFollowPolylineOptions;
	private PolylineOptions realTimePolylineOptions = new PolylineOptions();
	private int markerPlaced = 0;
	private Marker marker;
	/**
	 * Holds the ten colour bands of the latest path or session, kept so they can be re-added to
	 * the map.
	 */
	private ArrayList<PolylineOptions> pathToFollowAllPolyline = new ArrayList<PolylineOptions>();
	private GoogleMap googleMapRef;
	private int polylineSize;
	private float trainingDistance;

	// gui elements
	private View mapView;
	private View layout;
	private ImageButton myLocationImageButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// update action bar
		ApiAdapterFactory.getApiAdapter().invalidMenu(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		// create map view
		mapView = super.onCreateView(inflater, container, savedInstanceState);

		// reuse layout view if already present
		if (layout != null) {
			// Detach any previous layout from its old parent before a new one is inflated.
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null)
				parent.removeView(layout);
		}
		try {
			layout = inflater.inflate(R.layout.fragment_static_map, container, false);
		} catch (InflateException e) {
			/* nothing */
		}
		
		// set map container and add map
		RelativeLayout mapContainer = (RelativeLayout) layout.findViewById(R.id.statics_map_container);
		// Index 0 puts the map below the overlay buttons, because RelativeLayout draws children in
		// order.
		mapContainer.addView(mapView, 0);

		// remove the layout listener once the first layout pass is done
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	        // removeGlobalOnLayoutListener is the older name of this call, kept for older API
	        // levels.
	        @SuppressWarnings("deprecation")
			@Override
	        public void onGlobalLayout() {
	        	layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
	    });

		// set map interaction buttons
		myLocationImageButton = (ImageButton) layout.findViewById(R.id.map_static_location);
		myLocationImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// animate back to user position
				if (googleMapRef != null && !arrPoints.isEmpty()) {

					// Animates to the latest stored point with bearing 0, unlike
					// centerMap, which rotates the map.
					CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(arrPoints.get(arrPoints.size()-1)[0], 
							arrPoints.get(arrPoints.size()-1)[1])).tilt(30).bearing(0).zoom(DEFAULT_ZOOM_LEVEL).build();
					googleMapRef.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		});
		// Hidden until shown elsewhere.
		myLocationImageButton.setVisibility(ImageButton.INVISIBLE);
		
		// return full vista
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// try to get google maps object if not already present
		getGoogleMapReference();
	}

	
	public void centerMap(float zoomNeed) {
		// move the camera to the last position and rotate the map towards the direction of travel
		if(googleMapRef == null){
			getGoogleMapReference();
		}
		if (googleMapRef != null && !arrPoints.isEmpty()) {
			// use the requested zoom, otherwise the current one capped to the maximum
			float zoom = 0;
			if (zoomNeed > 0){
				zoom = zoomNeed;
			}
			else{
				// With no requested zoom, keep the current zoom but never above the map maximum.
				zoom = googleMapRef.getCameraPosition().zoom;
				if (zoom>googleMapRef.getMaxZoomLevel()){
					zoom = googleMapRef.getMaxZoomLevel();
				}
			}	
			// find the last point in the map coordinates
			double latA = arrPoints.get(arrPoints.size()-1)[0];
			double lngA = arrPoints.get(arrPoints.size()-1)[1];
			// get the previous point if it exists
			double latB = 0;
			double lngB = 0;
			double m = 0;
			double delta_lng = 0;
			double delta_lat = 0;
			double brng = 0; // [deg]
			
			// and calculate angle tan -1 (m)
			if(arrPoints.size()>=2){
				latB = arrPoints.get(arrPoints.size()-2)[0];
				lngB = arrPoints.get(arrPoints.size()-2)[1];
				delta_lat = latA-latB;
				delta_lng = lngA-lngB;
				m = Math.abs(latA-latB)/Math.abs(lngA-lngB);
				// calculate the angle [0,90], consider that m is a version of tan of the angle
				// just invert the tangent to rotate the map correctly
				// react differently to orientations
				if(delta_lat != 0 || delta_lng != 0){
					// atan of |dlat|/|dlng| gives the travel angle in [0,90] degrees, which the
					// branches below turn into a signed camera bearing. For dlat = dlng = 0.001, m
					// = 1, so brng = 45 before the branches. If only latitude or only longitude
					// changed, the boundary cases fall into the adjacent branches.
					brng = 180*Math.atan(m)/Math.PI; // [0,90] degree
						if(delta_lat>=0 && delta_lng>=0){ // third quadrant
							brng = 90-brng;
						}
						else if(delta_lat>=0 && delta_lng<0){ // fourth quadrand
							brng = brng-90;
						}
						else if(delta_lat<0 && delta_lng<0){ // first quadrant
							brng = -90-brng;
						}
						else if(delta_lat<0 && delta_lng>=0){ // second quadrand
							brng = 90+brng;
						}
				}
			}

			// if marker exists already then remove it
			if(marker != null)
				marker.remove();
			// place the position marker at the last point
			marker = googleMapRef.addMarker(new MarkerOptions()
					.position(new LatLng(latA, lngA))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_arrow))
					.anchor(0.5f, 0.5f));

			// calculate centered position by zoom level distance similarity
			double distanceZoom = zoom/Math.pow((float) 1/zoom, -(zoom/5.4));
			// camera only moves on the coordinates specified, so the point must be shifted and 
			// then moved back laterally by the same amount as for center map method
			CameraPosition cameraPosition;
			if(!inGps){
				// Move the camera target back along the bearing, opposite to the direction of
				// travel, so the last point sits ahead of the map centre. In GPS mode the target
				// is the point itself.
				double latAuxB = latA-distanceZoom*Math.cos(3.14*brng/180);
				double lngAuxB = lngA-distanceZoom*Math.sin(3.14*brng/180);
				cameraPosition = new CameraPosition.Builder().target(new LatLng(latAuxB, lngAuxB)).tilt(30).bearing((float) brng).zoom(zoom).build();
			}
			else{
				cameraPosition = new CameraPosition.Builder().target(new LatLng(latA, lngA)).tilt(30).bearing((float) brng).zoom(zoom).build();
			}
			googleMapRef.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
		
	}

	public void drawPathIfNeeded(List<PathPoint> pathList) {
		// check is google map reference is present
		if(googleMapRef == null){
			getGoogleMapReference();
		}
		// rebuild the path polylines
		pathToFollowAllPolyline.clear();
		int[] pathcolors = Constants.colorOrangeArrayInverse;
		// Integer division. With fewer than 10 points this is 0, bands 1 to 9 stay empty and band
		// 10 holds the whole path.
		int numberOfPointsPerColour = (int) (pathList.size()/10);
		// create the ten coloured polylines
		for (int c = 1; c<=10; c++){
			pathToFollowPolylineOptions = new PolylineOptions();
			// getActivity() is needed for resources. A detached fragment leaves the default
			// colour.
			if(isAdded()) // inside fragment
				pathToFollowPolylineOptions.color(getActivity().getResources().getColor(pathcolors[c-1]));
			pathToFollowPolylineOptions.geodesic(true);
			pathToFollowPolylineOptions.width(PATH_TO_FOLLOW_DRAW_WIDTH);
			int start = numberOfPointsPerColour*(c-1);
			if(start==0){
				start = 1;
			}
			int end = 0;
			if(c<10){
				end = numberOfPointsPerColour*c;
			}
			else{
				end = pathList.size();
			}
			// Each colour band starts one index before the previous band's end, so consecutive
			// bands share a point and join without a gap. With 25 points, 2 points go to each
			// band; the last band takes the remainder, indices 17 to 24.
			for (int i=start-1; i<end; i++){
				pathToFollowPolylineOptions.add(new LatLng(pathList.get(i).getLatitude(), pathList.get(i).getLongitude()));
			}
			pathToFollowAllPolyline.add(pathToFollowPolylineOptions);
		}
		
		if(googleMapRef != null){
			// add all ten coloured polylines
			for (int c = 0; c<=9; c++){
				googleMapRef.addPolyline(pathToFollowAllPolyline.get(c));
				
			}
			
			// calculate centered position by zoom level distance similarity
			double distanceZoom = DEFAULT_ZOOM_LEVEL/Math.pow((float) 0.0571428571428571f, -3.4653465346534653);
			// camera only moves on the coordinates specified, so the point must be shifted and 
			// then moved back laterally by the same amount as for center map method
			CameraPosition cameraPosition = new CameraPosition.Builder().target(
						new LatLng(pathList.get(0).getLatitude()-distanceZoom, pathList.get(0).getLongitude())
					).tilt(30).bearing(0).zoom(DEFAULT_ZOOM_LEVEL).build();
			googleMapRef.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	public void drawSessionIfNeeded(List<Location> samplesList) {
		// check is google map reference is present
		if(googleMapRef == null){
			getGoogleMapReference();
		}
		// rebuild the session polylines
		pathToFollowAllPolyline.clear();
		int[] pathcolors = Constants.colorOrangeArrayInverse;
		int numberOfPointsPerColour = (int) (samplesList.size()/10);
		// create the ten coloured polylines
		for (int c = 1; c<=10; c++){
			pathToFollowPolylineOptions = new PolylineOptions();
			if(isAdded()) // inside fragment
				pathToFollowPolylineOptions.color(getActivity().getResources().getColor(pathcolors[c-1]));
			pathToFollowPolylineOptions.geodesic(true);
			pathToFollowPolylineOptions.width(SESSION_TO_FOLLOW_DRAW_WIDTH);
			int start = numberOfPointsPerColour*(c-1);
			if(start==0){
				start = 1;
			}
			int end = 0;
			if(c<10){
				end = numberOfPointsPerColour*c;
			}
			else{
				end = samplesList.size();
			}
			for (int i=start-1; i<end; i++){
				pathToFollowPolylineOptions.add(new LatLng(samplesList.get(i).getLatitude(), samplesList.get(i).getLongitude()));
			}
			pathToFollowAllPolyline.add(pathToFollowPolylineOptions);
		}
		
		if(googleMapRef != null){
			// add all ten coloured polylines
			for (int c = 0; c<=9; c++){
				googleMapRef.addPolyline(pathToFollowAllPolyline.get(c));
				
			}
			
			// calculate centered position by zoom level distance similarity
			double distanceZoom = DEFAULT_ZOOM_LEVEL/Math.pow((float) 0.0571428571428571f, -3.4653465346534653);
			// camera only moves on the coordinates specified, so the point must be shifted and 
			// then moved back laterally by the same amount as for center map method
			CameraPosition cameraPosition = new CameraPosition.Builder().target(
						new LatLng(samplesList.get(0).getLatitude()-distanceZoom, samplesList.get(0).getLongitude())
					).tilt(30).bearing(0).zoom(DEFAULT_ZOOM_LEVEL).build();
			googleMapRef.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	
	public Integer pointDrawnOnMap(){
		return polylineSize;
	}
	
	public void passAllPoints(List<Location> allPoints) {
		// counter update starts from 0
		counter = allPoints.size()-1;
		// get old points if available
		int polysize = realTimePolylineOptions.getPoints().size();
		// check if previous point exists before deleting
		double[] firstPoint = new double[] {0, 0}; // initialize 0,0 just in case
		boolean hasFirstPoint = false;
		if (arrPoints.size()-1>=0){
			// keep the last known point to restore it afterwards
			hasFirstPoint = true;
			firstPoint = new double[] {arrPoints.get(arrPoints.size()-1)[0], arrPoints.get(arrPoints.size()-1)[1]};
		}
		arrPoints.clear();
		// import points and place distance markers from index 0
		boolean toDraw = false;
		for (int i = 0; i<=counter; i++){
			// Every element must be a TDTrainerLocation, because its per-sample distance is read.
			TDTrainerLocation singleSample = (TDTrainerLocation) allPoints.get(i);
			double[] point = new double[] {singleSample.getLatitude(), singleSample.getLongitude()};
			// do distance marker stuff
			trainingDistance += singleSample.getDistance();
			// trainingDistance accumulates over every call and is never reset here. markerPlaced
			// holds the highest whole multiple already marked, so each crossing of a
			// PLACE_MARKER_DISTANCE boundary adds a single labelled marker. For example, going
			// from 950 to 1020 places one marker labelled "1".
			if (trainingDistance>0 && Math.floor(trainingDistance/PLACE_MARKER_DISTANCE)>markerPlaced){
				// place a marker with the text inside
				MarkerOptions markerDistance = new MarkerOptions()
	            .position(new LatLng(singleSample.getLatitude(),singleSample.getLongitude()))
	            .icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.btn_thumb_extra_small, Integer.toString(Math.round(trainingDistance/PLACE_MARKER_DISTANCE)))))
	            .anchor(0.5f, 0.5f);
				if (googleMapRef != null)
					googleMapRef.addMarker(markerDistance);
				// make sure markers are placed correctly
				markerPlaced = (int) Math.floor(trainingDistance/PLACE_MARKER_DISTANCE);
			}
			arrPoints.add(point);
		}
		
		// assign new polyline properties to old if none present
		if(polysize == 0){
			realTimePolylineOptions = new PolylineOptions();
			realTimePolylineOptions.color(Color.BLUE);
			realTimePolylineOptions.geodesic(true);
			realTimePolylineOptions.width(MY_PATH_DRAW_WIDTH);
		}
		// add points to polyline
		if (counter == 0){
			realTimePolylineOptions.add(new LatLng(arrPoints.get(counter)[0],arrPoints.get(counter)[1]));
			// polylineSize counts points added across all calls; the seed point carried over from
			// the last batch is not counted.
			polylineSize += 1;
			toDraw = true;
		}
		else if (counter > 0){
			for(int c=0; c<=counter;c++){
				realTimePolylineOptions.add(new LatLng(arrPoints.get(c)[0],arrPoints.get(c)[1]));
				polylineSize += 1;
				toDraw = true;
			}
		}
		
		// draw polyline if new point present
		if (toDraw && googleMapRef!=null){
			googleMapRef.addPolyline(realTimePolylineOptions);
			// recreate points and  reassign style
			realTimePolylineOptions = new PolylineOptions();
			realTimePolylineOptions.color(Color.BLUE);
			realTimePolylineOptions.geodesic(true);
			realTimePolylineOptions.width(MY_PATH_DRAW_WIDTH);
			realTimePolylineOptions.add(new LatLng(arrPoints.get(counter)[0],arrPoints.get(counter)[1]));
			// restore the saved previous point
			if (hasFirstPoint){
				arrPoints.add(0, firstPoint);
			}
			centerMap(18);
		}
	}
	
	public void passOnePoint(double latitude, double longitude) {
		
		// check if previous point exists before deleting
		double[] firstPoint = new double[] {0, 0}; // initialize 0,0 just in case
		boolean hasFirstPoint = false;
		if (arrPoints.size()-1>=0){
			// keep the last known point to restore it afterwards
			hasFirstPoint = true;
			firstPoint = new double[] {arrPoints.get(arrPoints.size()-1)[0], arrPoints.get(arrPoints.size()-1)[1]};
		}
		// arrPoints keeps at most two entries: the previous last point and the new one. centerMap
		// derives the bearing from these two.
		arrPoints.clear();
		// restore the saved previous point
		if (hasFirstPoint){
			arrPoints.add(firstPoint);
		}
		arrPoints.add(new double[] {latitude, longitude});
		
		// add points to polyline
		realTimePolylineOptions.add(new LatLng(latitude,longitude));
		
		// draw polyline if new point present
		if(googleMapRef!=null){
			googleMapRef.addPolyline(realTimePolylineOptions);
			// recreate points and  reassign style
			realTimePolylineOptions = new PolylineOptions();
			realTimePolylineOptions.color(Color.BLUE);
			realTimePolylineOptions.geodesic(true);
			realTimePolylineOptions.width(MY_PATH_DRAW_WIDTH);
			// Seed the next polyline with the newest point so segments stay connected.
			realTimePolylineOptions.add(new LatLng(arrPoints.get(arrPoints.size()-1)[0],arrPoints.get(arrPoints.size()-1)[1]));
			centerMap(18);
		}

	}
	
	private Bitmap writeTextOnDrawable(int drawableRes, String text) {

	    // Resource bitmaps decode as immutable. A Canvas needs a mutable bitmap, hence the
	    // ARGB_8888 copy.
	    Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), drawableRes)
	            .copy(Bitmap.Config.ARGB_8888, true);

	    Typeface tf = Typeface.create("Sans", Typeface.BOLD);

	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(Color.WHITE);
	    paint.setTypeface(tf);
	    paint.setTextAlign(Paint.Align.CENTER);
	    paint.setTextSize(SystemUtils.getDpFromPixels(getActivity(), 12)+0.5f);
	    Rect textRect = new Rect();
	    paint.getTextBounds(text, 0, text.length(), textRect);

	    Canvas canvas = new Canvas(bm);

	    //If the text is bigger than the canvas , reduce the font size
	    if (textRect.width() >= (canvas.getWidth() - 4))     //the padding on either sides is considered
	        paint.setTextSize(SystemUtils.getDpFromPixels(getActivity(), 7)+0.5f);
	    
	    
	    //Calculate the positions
	    int xPos = (Math.round((canvas.getWidth()/2f)))-2;     //-2 is for regulating the x position offset
	    
	    //"- ((paint.descent() + paint.ascent()) / 2) is the distance from the baseline to the center.
	    int yPos = (Math.round((canvas.getHeight()/2f) - ((paint.descent() + paint.ascent()) / 2f))) ;     
	    canvas.drawText(text, xPos, yPos, paint);

	    return  bm;
	}
	
	public void setScreenLocked(boolean isScreenLocked) { // disable map gestures
		if (googleMapRef == null) {
			getGoogleMapReference();
		}
		if (googleMapRef != null) {
			// Locking disables every map gesture; unlocking enables them all again.
			googleMapRef.getUiSettings().setAllGesturesEnabled(!isScreenLocked);
			googleMapRef.getUiSettings().setRotateGesturesEnabled(!isScreenLocked);
			googleMapRef.getUiSettings().setScrollGesturesEnabled(!isScreenLocked);
			googleMapRef.getUiSettings().setZoomGesturesEnabled(!isScreenLocked);
		}
	}

	public void clearMap() {
		if (googleMapRef != null) {
			// Removes every polyline and marker from the map. The stored path bands remain and are
			// re-added on the next reference lookup.
			googleMapRef.clear();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// inflate the map menu
		inflater.inflate(R.menu.map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// check the right map menu option
		switch (PrefUtils.getInt(getActivity(), R.string.map_type_visualization_key, GoogleMap.MAP_TYPE_NORMAL)) {
		case GoogleMap.MAP_TYPE_NORMAL:
			menu.findItem(R.id.menu_map).setChecked(true); 
			break;
		case GoogleMap.MAP_TYPE_SATELLITE:
			menu.findItem(R.id.menu_satellite).setChecked(true);
			break;
		case GoogleMap.MAP_TYPE_TERRAIN:
			menu.findItem(R.id.menu_terrain).setChecked(true);
			break;
		case GoogleMap.MAP_TYPE_HYBRID:
			menu.findItem(R.id.menu_satellite_with_streets).setChecked(true);
			break;
		default:
			break;
		}
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int mapType;
		switch (menuItem.getItemId()) {
		case R.id.menu_map:
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			if(googleMapRef!=null)
				googleMapRef.setMapType(mapType);
			
			// store preferred map style in preferences
			PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, mapType);
			
			// check option item selected
			menuItem.setChecked(true);
			break;
		case R.id.menu_satellite:
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
			if(googleMapRef!=null)
				googleMapRef.setMapType(mapType);
			
			// store preferred map style in preferences
			PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, mapType);
			
			// check option item selected
			menuItem.setChecked(true);
			break;
		case R.id.menu_terrain:
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
			if(googleMapRef!=null)
				googleMapRef.setMapType(mapType);
			
			// store preferred map style in preferences
			PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, mapType);
			
			// check option item selected
			menuItem.setChecked(true);
			break;
		case R.id.menu_satellite_with_streets:
			mapType = GoogleMap.MAP_TYPE_HYBRID;
			if(googleMapRef!=null)
				googleMapRef.setMapType(mapType);
			
			// store preferred map style in preferences
			PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, mapType);
			
			// check option item selected
			menuItem.setChecked(true);
			break;
		}
		return true;
	}

	private void getGoogleMapReference() {

		// check if reference created without getting stuck if google map is not present
		int retryCounter = 0;
		// getMap() can return null before the map is ready; the attempts are capped at 10 so this
		// never loops forever.
		while(googleMapRef == null && retryCounter < 10){
			retryCounter += 1;
			googleMapRef = getMap();	
		}
		
		// reference ok, manage reference kindly
		if (googleMapRef != null) {
			// disable native map control buttons (less clean then)
			googleMapRef.getUiSettings().setZoomControlsEnabled(false);
			
			// apply map style from shared preferences
			googleMapRef.setMapType(PrefUtils.getInt(getActivity(), R.string.map_type_visualization_key, GoogleMap.MAP_TYPE_NORMAL));
			
			// draw path if already present
			if(pathToFollowAllPolyline.size()>0){
				for (int c = 0; c<=9; c++){
					googleMapRef.addPolyline(pathToFollowAllPolyline.get(c));
				}
			}
		}
	}
}
