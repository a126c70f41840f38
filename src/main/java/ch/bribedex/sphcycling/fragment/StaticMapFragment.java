/*
 * Draws a recorded ride on a Google map as a chain of coloured polylines and moves the camera
 * along it. The host hands over the points with passArrayPoints before the view is built, because
 * onCreateView reads them at once to pick a colour scale and build the segments. createPathColored
 * splits the route into single-colour PolylineOptions kept in paths. createPath and
 * createPlayingPath redraw those segments up to the point at index counter, and centerMap then
 * places the marker and camera there. A one-shot layout listener records the map size, and
 * centerMap later reuses that size to offset the camera.
 */
package ch.bribedex.sphcycling.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.activity.MainHistoryActivity;
import ch.bribedex.sphcycling.util.ApiAdapterFactory;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SherlockMapFragment;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe di supporto per la gestione della mappa, quando è mostrato il percorso già fatto, sotto forma di linea .
 */
public class StaticMapFragment extends SherlockMapFragment {

	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	private static final int PATH_TO_FOLLOW_DRAW_WIDTH = 15;
	private static final int SESSION_TO_FOLLOW_DRAW_WIDTH = 15;
	/**
	 * Line width used for every polyline this class actually draws.
	 */
	private static final int MY_PATH_DRAW_WIDTH = 22;
	/**
	 * Zoom that createPath passes to centerMap; the recorded originalLatDifference is scaled to
	 * this level.
	 */
	private static final float DEFAULT_ZOOM_LEVEL = 17.5F;
	/**
	 * Distance step between numbered distance markers when the metric setting is active; otherwise
	 * 5280 is used.
	 */
	private static final int PLACE_MARKER_DISTANCE = 1000;

	/**
	 * One row per recorded point: [0] is latitude, [1] longitude, [6] a distance summed per point,
	 * and columns 2 to 5 the values that can be chosen for colouring.
	 */
	private ArrayList<double[]> arrPoints = new ArrayList<double[]>();
	/**
	 * Scratch list holding the points of the segment being built in createPathColored; it is empty
	 * between calls.
	 */
	private ArrayList<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Consecutive single-colour segments of the route; a segment shares its last two points with
	 * the start of the next one.
	 */
	private ArrayList<PolylineOptions> paths = new ArrayList<PolylineOptions>();

	/**
	 * Start inverted so the first point passed to getMaxMinLatLng replaces both ends of each
	 * range.
	 */
	private double maxLat = -90, minLat = 90;
	private double maxLng = -180, minLng = 180;

	/**
	 * [0] holds the maximum and [1] the minimum of the selected column, as returned by getMinMax.
	 */
	private double[] minMax;

	/**
	 * Sixteen colour resource ids; getColorByValue maps the lowest band to index 15 and the
	 * highest to index 0.
	 */
	private int[] arrColori;

	private GoogleMap googleMapRef;
	/**
	 * Position marker owned by centerMap; it is removed and re-added on each call so only one
	 * exists.
	 */
	private Marker marker;

	private View mapView;
	private View layout;
	private ImageButton myLocationImageButton;
	private double prevLat = 0;
	private double originalLatDifference = 0;
	/**
	 * When true, centerMap puts the current point exactly at the screen centre with no latitude
	 * offset.
	 */
	public boolean inGps = false;

	private int mapWidth;
	private int mapHeight;
	/**
	 * Map height below the tachimeter view; it stays 0 until the layout listener runs for
	 * MainHistoryActivity, and centerMap then uses the fallback offset.
	 */
	private int availableMap;
	private int middlePosition;
	private int tachymeterHeight;

	/**
	 * Value of the "index" argument; it chooses between the MapDetail and MainHistoryActivity
	 * behaviour.
	 */
	private String activity;

	private int numField = 3;

	/**
	 * Index into arrPoints of the current position; every drawing method does nothing when it is
	 * out of range.
	 */
	private int counter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApiAdapterFactory.getApiAdapter().invalidMenu(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mapView = super.onCreateView(inflater, container, savedInstanceState);
		// The same layout object can come back from an earlier onCreateView; a view can have only
		// one parent, so it is detached before it is reused.
		if (layout != null) {
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) {
				parent.removeView(layout);
			}
		}

		try {
			layout = inflater.inflate(R.layout.fragment_static_map, container, false);
		} catch (InflateException e) {
			// keep the previously inflated layout
		}

		RelativeLayout mapContainer = (RelativeLayout) layout
				.findViewById(R.id.statics_map_container);

		// Index 0 puts the map view under the container's other children, so the location button
		// is drawn on top of it.
		mapContainer.addView(mapView, 0);

		// The map size is only known after layout, so camera placement that depends on it runs
		// here and not directly in onCreateView.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				mapHeight = layout.getHeight();
				mapWidth = layout.getWidth();

				// The listener is removed on its first call, so the size and the camera setup are
				// taken only once per view.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// MAPPE PERSONALIZZATE IN BASE A QUESTO FONDAMENTALE IF
				if ("MapDetail".equals(activity)) {
					if (counter == 0) {
						if (null != googleMapRef) {

							// crea i percorsi per ogni singolo tratto
							for (int i = 0; i < paths.size(); i++) {
								// The polylines were built by createPathColored when the view was
								// created; they are added again here before the camera is fitted
								// to them.
								googleMapRef.addPolyline(paths.get(i));
							}

							// The corners come from the extremes gathered by getMaxMinLatLng over
							// all points, so the bounds enclose the whole route.
							LatLng maxCoord = new LatLng(maxLat, maxLng);
							LatLng minCoord = new LatLng(minLat, minLng);
							LatLngBounds bounds;
							bounds = new LatLngBounds.Builder().include(maxCoord).include(minCoord)
									.build();

							int padding = 5;
							// The explicit width and height let newLatLngBounds work with the
							// measured layout; the route is kept 5 px from the edges.
							googleMapRef.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
									mapWidth,
									mapHeight,
									padding));

						}
					}
				}
				else if ("MainHistoryActivity".equals(activity)) {
					if (counter == 0) {
						if (null != googleMapRef) {
							if (arrPoints.size() > counter) {
								// First places the camera on the current point at zoom 17, so that
								// the projection below matches that camera.
								CameraPosition cameraPosition = new CameraPosition.Builder()
										.target(new LatLng(arrPoints.get(counter)[0], arrPoints
												.get(counter)[1]))
										.tilt(30).bearing(0).zoom(17.0F).build();
								googleMapRef
										.moveCamera(CameraUpdateFactory
												.newCameraPosition(cameraPosition));

								prevLat = 0;

								// far si che la partenza sia theoricamente in mezzo alla parte visibile
								tachymeterHeight = ((MainHistoryActivity) getActivity()).tachimeterSopra
										.getHeight();
								// Example: mapHeight 1000 and a tachimeter 200 high give
								// availableMap 800.
								availableMap = mapHeight - tachymeterHeight;

								if (availableMap > 0) {

									// Continuing the example: 200 + 800 * 2 / 3 = 200 + 533 = 733
									// px from the top, in integer arithmetic.
									middlePosition = tachymeterHeight + availableMap * 2 / 3;

									Point point = new Point(mapWidth / 2, middlePosition);
									LatLng latLng = googleMapRef.getProjection().fromScreenLocation(
											point);
									double latitudeMiddle = latLng.latitude;
									// The latitude offset between that screen row and the first
									// point is scaled to the default zoom, kept in
									// originalLatDifference and reused by centerMap at that zoom.
									prevLat = latitudeMiddle - arrPoints.get(counter)[0];
									// Each zoom level halves the degrees per pixel, so the offset
									// at 17 is divided by 2^(17.5 - 17) ≈ 1.414; an offset of
									// 0.0010 becomes about 0.0007.
									originalLatDifference = prevLat / Math.pow(2, DEFAULT_ZOOM_LEVEL - 17.0F);

									cameraPosition = new CameraPosition.Builder()
											.target(new LatLng(latitudeMiddle, arrPoints
													.get(counter)[1]))
											.tilt(30).bearing(0).zoom(17.0F).build();
									googleMapRef
											.moveCamera(CameraUpdateFactory
													.newCameraPosition(cameraPosition));
								}

							}

						}
					}
				}
			}
		});

		myLocationImageButton = (ImageButton) layout.findViewById(R.id.map_static_location);
		myLocationImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != googleMapRef) {
					if (arrPoints.size() > counter) {
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(new LatLng(arrPoints.get(counter)[0], arrPoints
										.get(counter)[1]))
								.tilt(30).bearing(0).zoom(DEFAULT_ZOOM_LEVEL).build();
						googleMapRef.animateCamera(CameraUpdateFactory
								.newCameraPosition(cameraPosition));
					}
				}
			}
		});

		// getArguments must supply "index"; when it matches neither name, no colours are set and
		// no path is built.
		activity = getArguments().getString("index");

		if ("MainHistoryActivity".equals(activity)) {
			counter = getArguments().getInt("COUNTER");
			numField = getArguments().getInt("CampoColore");

			// TODO:valutare se tenere -- "else if".
			switch (numField) {
				case 2:
					arrColori = Constants.colorBlueArray;
					// getMinMax reads row 0, so passArrayPoints must have added at least one point
					// before this runs.
					minMax = getMinMax(arrPoints, numField);
					break;
				case 3:
					arrColori = Constants.colorGreenArray;
					minMax = getMinMax(arrPoints, numField);
					break;
				case 4:
					arrColori = Constants.colorOrangeArray;
					minMax = getMinMax(arrPoints, numField);
					break;
				case 5:
					arrColori = Constants.colorRedArray;
					minMax = getMinMax(arrPoints, numField);
					break;
			}

			// The colour scale and minMax have to be set first, because createPathColored calls
			// getColorByValue for every point.
			createPathColored();
		}
		else if ("MapDetail".equals(activity)) {

			// TODO: magari si usera per scegliere (quindi chiedere un colore)
			numField = 2;
			arrColori = Constants.colorGreenArray;

			minMax = getMinMax(arrPoints, numField);
			createPathColored();
		}

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		getGoogleMapReference();
	}

	/**
	 * Aggiorna la posizione corrente e ridisegna il percorso.
	 * 
	 * @param count position in the points list
	 */
	public void updateLocation(int count) {
		// Drawing goes through createPath, which clears the map and redraws everything up to this
		// index.
		counter = count;

		// centra la mappa e fa il percorso
		createPath();
	}

	/**
	 * Aggiorna la posizione corrente durante la riproduzione.
	 * 
	 * @param count position in the points list
	 */
	public void updatePlayingLocation(int count) {
		counter = count;

		// centra la mappa e fa il percorso
		createPlayingPath();
	}

	private void createPath() {
		if (null == googleMapRef) {
			getGoogleMapReference();
		}

		// On a missing map or an index past the end, nothing is cleared or drawn.
		if ((null != googleMapRef) && (arrPoints.size() > counter)) {
			googleMapRef.clear();

			int c = 0;
			LatLng actualLat = new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1]);
			// The current point is matched by LatLng equality against the segment lists, which
			// were built from the same coordinates. Segments that come before the one holding it
			// are drawn whole.
			while (c < paths.size() && !paths.get(c).getPoints().contains(actualLat)) {
				googleMapRef.addPolyline(paths.get(c));
				c++;
			}

			// crea l'ultimo percorso fino al punto in cui siamo
			if (c < paths.size()) {
				List<LatLng> currentPaths = paths.get(c).getPoints();
				int c2 = 0;
				PolylineOptions currentPolylineOptions = new PolylineOptions();
				currentPolylineOptions.color(paths.get(c).getColor());
				currentPolylineOptions.geodesic(true);
				currentPolylineOptions.width(MY_PATH_DRAW_WIDTH);
				// The current point is known to be in this segment, so the loop stops there; the
				// copy ends at the current point and leaves the rest of the segment undrawn.
				while (!currentPaths.get(c2).equals(actualLat)) {

					currentPolylineOptions.add(currentPaths.get(c2));
					c2++;
				}
				// ultimo parziale!
				currentPolylineOptions.add(currentPaths.get(c2));

				googleMapRef.addPolyline(currentPolylineOptions);
			}
			// A fixed zoom selects the stored originalLatDifference branch in centerMap, when
			// availableMap is positive.
			centerMap(DEFAULT_ZOOM_LEVEL);
		}
	}

	private void createPlayingPath() {
		if (null == googleMapRef) {
			getGoogleMapReference();
		}

		if ((null != googleMapRef) && (arrPoints.size() > counter)) {

			// The map is only cleared at the start of playback, so the partial polylines from
			// earlier calls stay and build up the drawn track step by step.
			if (counter == 0) {
				googleMapRef.clear();
			}

			int c = 0;
			LatLng actualLat = new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1]);
			// This only locates the segment; unlike createPath, the segments before it are not
			// added again.
			while (c < paths.size() && !paths.get(c).getPoints().contains(actualLat)) {
				c++;
			}

			// crea l'ultimo percorso fino al punto in cui siamo
			if (c < paths.size()) {
				List<LatLng> currentPaths = paths.get(c).getPoints();
				int c2 = 0;
				PolylineOptions currentPolylineOptions = new PolylineOptions();
				currentPolylineOptions.color(paths.get(c).getColor());
				currentPolylineOptions.geodesic(true);
				currentPolylineOptions.width(MY_PATH_DRAW_WIDTH);
				while (!currentPaths.get(c2).equals(actualLat)) {
					currentPolylineOptions.add(currentPaths.get(c2));
					c2++;
				}
				// ultimo parziale!
				currentPolylineOptions.add(currentPaths.get(c2));

				googleMapRef.addPolyline(currentPolylineOptions);
			}
			// Zero tells centerMap to keep the camera's current zoom, so zoom changes made during
			// playback are kept.
			centerMap(0);
		}
	}

	/**
	 * Center polyline on selected point.
	 */
	public void centerMap(float zoomNeed) {
		if (null == googleMapRef) {
			getGoogleMapReference();
		}

		if ((null != googleMapRef) && (arrPoints.size() > counter)) {

			float zoom;

			// A positive argument wins; otherwise the current zoom is used, capped at the map's
			// maximum.
			if (zoomNeed > 0) {
				zoom = zoomNeed;
			}
			else {
				zoom = googleMapRef.getCameraPosition().zoom;
				// caps zoom at the map's maximum level
				if (zoom > googleMapRef.getMaxZoomLevel()) {
					zoom = googleMapRef.getMaxZoomLevel();
				}
			}
			double lat = arrPoints.get(counter)[0];
			double lng = arrPoints.get(counter)[1];
			double brng = 0;

			//TODO: si possono disegnare le due parti del tracciato con due colori diversi?

			if (null != marker) {
				marker.remove();
			}
			//TODO: icon
			marker = googleMapRef
					.addMarker(new MarkerOptions()
							.position(new LatLng(lat, lng))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_marker_sphere))
							.anchor(0.5f, 0.5f));


			// Equals zoom / zoom^(zoom / 5.4); at zoom 17.5 this is 17.5 / 17.5^3.24 ≈ 17.5 /
			// 10600 ≈ 0.0016 degrees.
			double latDiff = zoom / Math.pow((1.0f / zoom), -(zoom / 5.4));
			CameraPosition cameraPosition;
			// The camera target is shifted only in latitude; longitude is always the point's own.
			if (inGps) {
				cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lng))
						.tilt(30).bearing((float) brng).zoom(zoom).build();
			}
			else {

				if (availableMap > 0) {
					// The float compare is exact: it matches when createPath passes
					// DEFAULT_ZOOM_LEVEL, or when the current zoom is exactly that value.
					if (zoom == DEFAULT_ZOOM_LEVEL) {

						// ho fatto lo zoom di default devo tenere conto del  differenziale del centro
						cameraPosition = new CameraPosition.Builder()
								.target(new LatLng(lat + originalLatDifference, lng))
								.tilt(30).bearing((float) brng).zoom(zoom).build();
					}
					else {

						Point point = new Point(mapWidth / 2, middlePosition);
						Point middle = new Point(mapWidth / 2, mapHeight / 2);
						Projection proj = googleMapRef.getProjection();

						LatLng latLng = proj.fromScreenLocation(point);
						double latitudeMiddle = latLng.latitude;
						latLng = proj.fromScreenLocation(middle);
						double latitudeCenter = latLng.latitude;

						// At any other zoom, the offset is measured afresh as the latitude between
						// the screen row middlePosition and the screen centre under the current
						// camera.
						prevLat = latitudeMiddle - latitudeCenter;

						cameraPosition = new CameraPosition.Builder()
								.target(new LatLng(lat + prevLat, lng))
								.tilt(30).bearing((float) brng).zoom(zoom).build();
					}
				}
				else {
					// No measured layout (MapDetail, or a tachimeter at least as tall as the map),
					// so the formula offset latDiff is subtracted instead.
					cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(lat - latDiff, lng)).tilt(30).bearing((float) brng)
							.zoom(zoom)
							.build();
				}
			}

			googleMapRef.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Updates colors of polyline depending on which field is selected by user.
	 */
	public void updateFieldSelected(int field) {
		// Columns 2 to 5 pick a colour scale; any other value leaves arrColori and minMax as they
		// were, but the path is still rebuilt.
		numField = field;

		// TODO:valutare se tenere -- "else if".
		switch (numField) {
			case 2:
				arrColori = Constants.colorBlueArray;
				minMax = getMinMax(arrPoints, numField);
				break;
			case 3:
				arrColori = Constants.colorGreenArray;
				minMax = getMinMax(arrPoints, numField);
				break;
			case 4:
				arrColori = Constants.colorOrangeArray;
				minMax = getMinMax(arrPoints, numField);
				break;
			case 5:
				arrColori = Constants.colorRedArray;
				minMax = getMinMax(arrPoints, numField);
				break;
		}
		// createPathColored serve per stampare i path colorati
		createPathColored();
	}

	/**
	 * Show path composed of multiple colored paths.
	 */
	private void createPathColored() {

		if (null == googleMapRef) {
			getGoogleMapReference();
		}

		// Besides the map, this needs a non-empty arrPoints, because row 0 sets the starting
		// colour.
		if ((null != googleMapRef) && (arrPoints.size() > counter)) {

			int measureUnits = PrefUtils.getInt(getActivity(),
					R.string.settings_profile_user_measure_units_key,
					0);
			boolean isMetric;
			if (measureUnits == 0) {
				isMetric = true;
			}
			else {
				isMetric = false;
			}

			// Values are cast to int before colouring, so fractional parts are dropped.
			int coloreAttuale = getColorByValue((int) arrPoints.get(0)[numField]);
			// countDistance is the next threshold the running total must pass; it is raised by one
			// step each time a threshold is crossed.
			int countDistance = isMetric ? PLACE_MARKER_DISTANCE : 5280;
			double totalDistance = 0;
			List<LatLng> markerDistancePosition = new ArrayList<LatLng>();
			int valoreAttuale = 0;
			double partialDistance = 0;
			double previousDistance = 0;

			// Both lists are rebuilt from scratch, so repeated calls such as field changes do not
			// pile up segments.
			points.clear();
			paths.clear();

			// TODO: se valorePrecedente<valoreAttuale +tot, consideriamo un unico path
			// E tipo blend fra i due colori
			// Analizzo punto per punto tutto il path.
			for (int c = 0; c < arrPoints.size(); c++) {

				// The bounds only widen and are never reset, so they cover every point seen since
				// the fragment was created.
				getMaxMinLatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]);
				valoreAttuale = (int) arrPoints.get(c)[numField];

				// add markers only when not in MapDetail:
				// it does not make sense to put point when showing path of a session
				if (!"MapDetail".equals(activity)) {

					// add markers that shows distance during session
					partialDistance = arrPoints.get(c)[6];
					totalDistance += partialDistance;
					// Only one threshold is advanced per point, so a single long step past two
					// thresholds still adds at most one marker.
					if (totalDistance > countDistance) {

						// The first point has no predecessor, so a threshold crossed there adds no
						// marker but still advances. The marker goes to the previous point when
						// the overshoot past the threshold exceeds the shortfall of the running
						// total at that point; otherwise it goes to this point.
						if (c > 0) {
							previousDistance = totalDistance - partialDistance;

							// l'eccesso è piu del precedente difetto
							if ((totalDistance - countDistance) > (countDistance - previousDistance)) {
								markerDistancePosition.add(new LatLng(arrPoints.get(c - 1)[0],
										arrPoints.get(c - 1)[1]));
							}
							else {
								markerDistancePosition.add(new LatLng(arrPoints.get(c)[0],
										arrPoints.get(c)[1]));

							}
						}
						// changes distance to add markers
						if (isMetric) {
							countDistance += PLACE_MARKER_DISTANCE;
						}
						else {
							countDistance += 5280;
						}
					}
				}

				// Trace for colours A A B B B: p0 and p1 join; at p2 the segment A closes as
				// [p0,p1,p2,p3], and B starts with p2 and ends as [p2,p3,p4].
				if (coloreAttuale == getColorByValue(valoreAttuale)) {
					points.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
				}
				else {

					// questo punto ci assicura di non avere buchi
					points.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));

					if (c < arrPoints.size() - 1) {
						// questo punto ci assicura di non avere buchi
						points.add(new LatLng(arrPoints.get(c + 1)[0], arrPoints.get(c + 1)[1]));
					}

					PolylineOptions polylineOptiones = new PolylineOptions().addAll(points)
							.geodesic(true)
							.width(MY_PATH_DRAW_WIDTH).color(coloreAttuale);
					paths.add(polylineOptiones);
					points.clear();
					coloreAttuale = getColorByValue(valoreAttuale);
					points.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
				}
			}

			// disegna l'ultimo percorso visto che nel ciclo non c'è.
			PolylineOptions polylineOptiones = new PolylineOptions().addAll(points).geodesic(true)
					.width(MY_PATH_DRAW_WIDTH).color(coloreAttuale);
			paths.add(polylineOptiones);
			points.clear();

			// Pulizia della mappa
			googleMapRef.clear();
			// MARKER del punto di partenza
			MarkerOptions markerOptions = new MarkerOptions();
			// clear() also removes the position marker and any polylines, which is why they are
			// redrawn below or by createPath.
			final LatLng position = new LatLng(arrPoints.get(0)[0], arrPoints.get(0)[1]);
			markerOptions.position(position);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.point_start));
			googleMapRef.addMarker(markerOptions);
			// MARKER del punto di arrivo
			final LatLng position1 = new LatLng(arrPoints.get(arrPoints.size() - 1)[0],
					arrPoints.get(arrPoints.size() - 1)[1]);
			// The same options object is reused; the map copies its settings when addMarker is
			// called, so moving it does not move the start marker.
			markerOptions.position(position1);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.point_end));
			googleMapRef.addMarker(markerOptions);

			// At index 0 the whole route and its distance markers are shown; otherwise createPath
			// draws only up to the current point.
			if (counter == 0) {

				// crea i percorsi per ogni singolo tratto
				for (int i = 0; i < paths.size(); i++) {
					googleMapRef.addPolyline(paths.get(i));
				}

				// draw points to identify distance
				for (int z = 0; z < markerDistancePosition.size(); z++) {
					// Markers are labelled from 1 in the order their thresholds were crossed.
					MarkerOptions markerDistance = new MarkerOptions().position(
							markerDistancePosition.get(z)).icon(
							BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(
									R.drawable.btn_thumb_extra_small,
									Integer.toString(z + 1)))).anchor(0.5f, 0.5f);
					googleMapRef.addMarker(markerDistance);
				}

			}
			else {
				// createPath clears the map again, so the start and end markers added above do not
				// stay on this branch.
				createPath();
			}
		}
	}

	/**
	 * Calcola i grandangoli che individuano il rettangolo in cui è inclusa la mappa.
	 */
	private void getMaxMinLatLng(double Lat, double Lng) {

		// Each coordinate is compared on its own, so the bounds can pair the latitude of one point
		// with the longitude of another.
		if (Lat > maxLat) {
			maxLat = Lat;
		}
		if (Lat < minLat) {
			minLat = Lat;
		}
		if (Lng > maxLng) {
			maxLng = Lng;
		}
		if (Lng < minLng) {
			minLng = Lng;
		}
	}

	/** Draw on a drawable the string passed to method
	 */
	private Bitmap writeTextOnDrawable(int drawableId, String text) {

		// The decoded resource is copied as a mutable ARGB_8888 bitmap, because a Canvas can only
		// draw into a mutable bitmap.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(
				Bitmap.Config.ARGB_8888, true);

		Typeface tf = Typeface.create("Sans", Typeface.BOLD);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTypeface(tf);
		paint.setTextAlign(Paint.Align.CENTER);
		// The 0.5 is added to the value SystemUtils.getDpFromPixels returns for 12.
		paint.setTextSize(SystemUtils.getDpFromPixels(getActivity(), 12) + 0.5f);

		// rect has dimensions of the text to draw
		Rect textRect = new Rect();
		paint.getTextBounds(text, 0, text.length(), textRect);

		Canvas canvas = new Canvas(bm);

		// if the text width is too big for the canvas width,
		// we scale down the text to fit in the canvas
		if (textRect.width() >= (canvas.getWidth() - 4)) {
			// Text that comes within 4 px of the bitmap width, such as longer multi-digit labels,
			// is drawn at the size for 7 instead.
			paint.setTextSize(SystemUtils.getDpFromPixels(getActivity(), 7) + 0.5f);
		}

		// With CENTER alignment x is the text's middle, set 2 px left of the bitmap centre.
		int xPos = Math.round(canvas.getWidth() / 2.0F) - 2;
		// Centres the glyphs vertically: height 40, ascent -12 and descent 3 give 20 - (-9 / 2) =
		// 24.5, which rounds to a baseline of 25.
		int yPos = Math.round((canvas.getHeight() / 2.0F) - ((paint.descent() + paint.ascent()) / 2.0F));
		canvas.drawText(text, xPos, yPos, paint);
		return bm;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Checks the menu item matching the stored map type; an unknown stored value leaves every
		// item unchecked.
		switch (PrefUtils.getInt(getActivity(), R.string.map_type_visualization_key,
				GoogleMap.MAP_TYPE_NORMAL)) {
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
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		int type;
		// Each choice is applied straight away when the map exists and is always saved;
		// getGoogleMapReference applies the saved type to a map obtained later.
		switch (item.getItemId()) {
			case R.id.menu_map:
				type = GoogleMap.MAP_TYPE_NORMAL;

				if (null != googleMapRef) {
					googleMapRef.setMapType(type);
				}
				PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, type);
				item.setChecked(true);
				break;

			case R.id.menu_satellite:
				type = GoogleMap.MAP_TYPE_SATELLITE;

				if (null != googleMapRef) {
					googleMapRef.setMapType(type);
				}
				PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, type);
				item.setChecked(true);
				break;

			case R.id.menu_terrain:
				type = GoogleMap.MAP_TYPE_TERRAIN;

				if (null != googleMapRef) {
					googleMapRef.setMapType(type);
				}
				PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, type);
				item.setChecked(true);
				break;

			case R.id.menu_satellite_with_streets:
				type = GoogleMap.MAP_TYPE_HYBRID;

				if (null != googleMapRef) {
					googleMapRef.setMapType(type);
				}
				PrefUtils.setInt(getActivity(), R.string.map_type_visualization_key, type);
				item.setChecked(true);
				break;
		}

		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	public void passArrayPoints(ArrayList<double[]> pendingPoints) {

		// Rows are added after any already present, so each call adds to what was passed earlier.
		for (int c = 0; c < pendingPoints.size(); c++) {
			arrPoints.add(pendingPoints.get(c));
		}
	}

	/**
	 * Splits [min, max] into 16 equal bands and returns the first band the value falls into.
	 * Example: min 0, max 160: the bands are 10 wide, so 25 fails the tests for 10 and 20 and
	 * passes 30, giving arrColori[13]. When min equals max, every threshold equals min.
	 */
	private int getColorByValue(int col) {
		// TODO:valutare se tenere -- ifologia lunga!
		return col <= (minMax[0] - minMax[1]) / 16 + minMax[1] ? getResources().getColor(
				arrColori[15])
				: col <= (minMax[0] - minMax[1]) * 2.0 / 16 + minMax[1] ? getResources().getColor(
						arrColori[14])
						: col <= (minMax[0] - minMax[1]) * 3.0 / 16 + minMax[1] ? getResources()
								.getColor(arrColori[13])
								: col <= (minMax[0] - minMax[1]) * 4.0 / 16 + minMax[1] ? getResources()
										.getColor(arrColori[12])
										: col <= (minMax[0] - minMax[1]) * 5.0 / 16 + minMax[1] ? getResources()
												.getColor(arrColori[11])
												: col <= (minMax[0] - minMax[1]) * 6.0 / 16 + minMax[1] ? getResources()
														.getColor(arrColori[10])
														: col <= (minMax[0] - minMax[1]) * 7.0 / 16 + minMax[1] ? getResources()
																.getColor(arrColori[9])
																: col <= (minMax[0] - minMax[1]) * 8.0 / 16 + minMax[1] ? getResources()
																		.getColor(arrColori[8])
																		: col <= (minMax[0] - minMax[1]) * 9.0 / 16 + minMax[1] ? getResources()
																				.getColor(arrColori[7])
																				: col <= (minMax[0] - minMax[1]) * 10.0 / 16 + minMax[1] ? getResources()
																						.getColor(arrColori[6])
																						: col <= (minMax[0] - minMax[1]) * 11.0 / 16 + minMax[1] ? getResources()
																								.getColor(arrColori[5])
																								: col <= (minMax[0] - minMax[1]) * 12.0 / 16 + minMax[1] ? getResources()
																										.getColor(arrColori[4])
																										: col <= (minMax[0] - minMax[1]) * 13.0 / 16 + minMax[1] ? getResources()
																												.getColor(arrColori[3])
																												: col <= (minMax[0] - minMax[1]) * 14.0 / 16 + minMax[1] ? getResources()
																														.getColor(arrColori[2])
																														: col <= (minMax[0] - minMax[1]) * 15.0 / 16 + minMax[1] ? getResources()
																																.getColor(arrColori[1])
																																: getResources()
																																		.getColor(arrColori[0]);
	}

	/**
	 * Gets maximum and minimum of the given field from the arraylist passed to it.
	 * 
	 * @param pendingPoints
	 * @param val
	 */
	private double[] getMinMax(ArrayList<double[]> pendingPoints, int val) {

		// Both ends start from row 0, so an empty list is not accepted; [0] ends as the maximum
		// and [1] as the minimum.
		double[] minMax = { pendingPoints.get(0)[val], pendingPoints.get(0)[val] };

		for (int i = 0; i < pendingPoints.size(); i++) {
			if (minMax[0] < (pendingPoints.get(i)[val])) {
				minMax[0] = pendingPoints.get(i)[val];
			}
			if (minMax[1] > (pendingPoints.get(i)[val])) {
				minMax[1] = pendingPoints.get(i)[val];
			}
		}

		return minMax;
	}

	private void getGoogleMapReference() {
		// retry a few times to get the map object
		int retryCounter = 0;
		final int retryLimit = 10;

		// getMap is called up to ten times in a row, with no wait between calls.
		while ((null == googleMapRef) && (retryCounter < retryLimit)) {
			retryCounter++;
			googleMapRef = this.getMap();
		}

		if (null != googleMapRef) {
			// Zoom buttons are turned off and the saved map type is applied each time a reference
			// is obtained.
			googleMapRef.getUiSettings().setZoomControlsEnabled(false);
			googleMapRef.setMapType(PrefUtils.getInt(getActivity(),
					R.string.map_type_visualization_key,
					GoogleMap.MAP_TYPE_NORMAL));
		}
		else {
			Log.e(TAG, "Impossibile recuperare un riferimento alla mappa!");
		}
	}
}
