/*
 * Streams a recorded session out as a KML document, one piece per call. prepare wraps the stream.
 * The header then declares three shared styles, and the session start adds a departure marker and
 * opens a timed track. Each location appends one point to that track, and the session end closes
 * it and adds an arrival marker before the footer ends the document. Calls must follow that order
 * because elements stay open between them, and every write does nothing while the writer is
 * unprepared or closed.
 */
package ch.bribedex.sphcycling.export;

import android.content.Context;
import android.location.Location;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.util.StringUtils;

import java.io.OutputStream;
import java.io.PrintWriter;

public class KmlSessionWriter implements SessionWriter {

	/**
	 * Style ids are defined in writeHeader and referenced as "#" plus the id by the placemarks and
	 * the track, so renaming one changes both sides.
	 */
	private static final String TRACK_STYLE = "track";
	private static final String START_STYLE = "start";
	private static final String END_STYLE = "end";
	
	private static final String TRACK_ICON = "http://earth.google.com/images/kml-icons/track-directional/track-0.png";
	private static final String START_ICON = "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png";
	private static final String END_ICON = "http://maps.google.com/mapfiles/kml/paddle/red-circle.png";
	
	/**
	 * Pixel hotSpot coordinates shared by all three icon styles.
	 */
	private static final int ICON_X_POS = 32;
	private static final int ICON_Y_POS = 1;
	
	private Context context;
	/**
	 * Null until prepare and again after close; every write method checks it and silently does
	 * nothing while it is null.
	 */
	private PrintWriter out = null;

	public KmlSessionWriter() {
   }

	
	@Override
	public String getExtension() {
		return "kml";
	}
	
	@Override
	public void prepare(Context context, OutputStream os) {
		// The stream is only wrapped here: close flushes this writer but never closes the stream,
		// so the caller keeps ownership of it.
		out = new PrintWriter(os);
		this.context = context;
	}
	
	@Override
	public void writeHeader(Session session) {
		if (out != null) {
			out.println("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
			out.println("<n0:kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:n0=\"http://www.opengis.net/kml/2.2\">");
			out.println("\t<Document>");
			out.println("\t\t<description>SportPlusHealth</description>");
			out.println("\t\t<name>" + StringUtils.formatCData(session.getSessionName()) + "</name>");
			out.println("\t\t<Style id=\"" + TRACK_STYLE + "\">");
			out.println("\t\t\t<LineStyle><color>FFF09614</color><width>7</width></LineStyle>");
			out.println("\t\t\t<IconStyle>");
			out.println("\t\t\t\t<scale>1.3</scale>");			
			out.println("\t\t\t\t<Icon><href>" + TRACK_ICON + "</href></Icon>");
			out.println("\t\t\t\t<hotSpot x=\"" + ICON_X_POS + "\" y=\"" + ICON_Y_POS + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
			out.println("\t\t\t</IconStyle>");
			out.println("\t\t</Style>");
			out.println("\t\t<Style id=\"" + START_STYLE + "\"><IconStyle>");
			out.println("\t\t\t<scale>1.3</scale>");
			out.println("\t\t\t<Icon><href>" + START_ICON + "</href></Icon>");
			out.println("\t\t\t<hotSpot x=\"" + ICON_X_POS + "\" y=\"" + ICON_Y_POS + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
			out.println("\t\t</IconStyle></Style>");
			out.println("\t\t<Style id=\"" + END_STYLE + "\"><IconStyle>");
			out.println("\t\t\t<scale>1.3</scale>");
			out.println("\t\t\t<Icon><href>" + END_ICON + "</href></Icon>");
			out.println("\t\t\t<hotSpot x=\"" + ICON_X_POS + "\" y=\"" + ICON_Y_POS + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
			out.println("\t\t</IconStyle></Style>");
		}
	}

	@Override
	public void writeBeginSession(Session session, Location location) {
		if (out != null) {
			// The localized departure label is upper-cased with the device configuration's locale,
			// so case rules follow the user's language.
			String themeBegin = context.getString(R.string.various_departure).toUpperCase(context.getResources().getConfiguration().locale) ;
			out.println("\t\t<Placemark>");
			out.println("\t\t\t<name>" + StringUtils.formatCData(themeBegin) + "</name>");
			out.println("\t\t\t<TimeStamp><when>" + StringUtils.formatDateTimeIso8601(location.getTime() * 1000) + "</when></TimeStamp>");
			out.println("\t\t\t<styleUrl>#" + START_STYLE + "</styleUrl>");
			out.println("\t\t\t<Point>");
			out.println("\t\t\t\t<coordinates>" + formatLocation(location, ",") + "</coordinates>");
			out.println("\t\t\t</Point>");
			out.println("\t\t</Placemark>");

			// Opens the track placemark, its gx:MultiTrack and gx:Track without closing them;
			// writeLocation fills the track and writeEndSession closes all three.
			out.println("\t\t<Placemark id=\"tour\">");
			out.println("\t\t\t<description><![CDATA[]]></description>");		
			out.println("\t\t\t<gx:MultiTrack>");
			out.println("\t\t\t\t<altitudeMode>clampToGround</altitudeMode>");
			out.println("\t\t\t\t<styleUrl>#" + TRACK_STYLE + "</styleUrl>");
			out.println("\t\t\t\t<gx:Track>");
		}
	}

	@Override
	public void writeLocation(Location location) {
		if (out != null) {
			// gx:coord takes space-separated values while Point coordinates take commas, hence the
			// two delimiters passed to formatLocation.
			out.println("\t\t\t\t\t<gx:coord>" + formatLocation(location, " ") + "</gx:coord>");
			out.println("\t\t\t\t\t<when>" + StringUtils.formatDateTimeIso8601(location.getTime() * 1000) + "</when>");
		}
	}

	@Override
	public void writeEndSession(Session session, Location location) {
		if (out != null) {
			// Closes the elements left open by writeBeginSession, so calling this without that
			// earlier call yields malformed KML.
			out.println("\t\t\t\t</gx:Track>");
			out.println("\t\t\t\t<interpolate>0</interpolate>");
			out.println("\t\t\t</gx:MultiTrack>");
			out.println("\t\t\t<name></name>");
			out.println("\t\t\t<gx:balloonVisibility>0</gx:balloonVisibility>");
			out.println("\t\t\t<visibility>1</visibility>");
			out.println("\t\t</Placemark>");
			String themeEnd = context.getString(R.string.various_arrival).toUpperCase(context.getResources().getConfiguration().locale);
			out.println("\t\t<Placemark>");
			out.println("\t\t\t<name>" + StringUtils.formatCData(themeEnd) + "</name>");
			out.println("\t\t\t<TimeStamp><when>" + StringUtils.formatDateTimeIso8601(location.getTime() * 1000) + "</when></TimeStamp>");
			out.println("\t\t\t<styleUrl>#" + END_STYLE + "</styleUrl>");
			out.println("\t\t\t<Point>");
			out.println("\t\t\t\t<coordinates>" + formatLocation(location, ",") + "</coordinates>");
			out.println("\t\t\t</Point>");
			out.println("\t\t</Placemark>");
		}
	}

	@Override
	public void writeFooter() {
		if (out != null) {
			out.println("\t</Document>");
			out.println("</n0:kml>");
		}
	}
	
	@Override
	public void close() {
		if (out != null) {
			// Flushes buffered text to the stream and drops the writer so later writes become
			// no-ops; the stream itself stays open.
			out.flush();
			out = null;
		}
	}

	// Private Methods
	
	private String formatLocation(Location location, String delimiter) {
		// Builds longitude, then latitude, then altitude only when the fix has one: for 8.5, 47.3
		// and altitude 410 with "," this gives "8.5,47.3,410.0", and without altitude "8.5,47.3".
		StringBuffer sb = new StringBuffer();
		sb.append(location.getLongitude());
		sb.append(delimiter);
		sb.append(location.getLatitude());
		if (location.hasAltitude()) {
			sb.append(delimiter);
			sb.append(location.getAltitude());
		}
		return sb.toString();
	}	
	
}
