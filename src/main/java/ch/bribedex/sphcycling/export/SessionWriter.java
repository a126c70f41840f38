/*
 * Defines a session exporter driven in a fixed order: prepare with a context and stream, header,
 * session start, each location, session end, footer, then close; getExtension supplies the
 * output's extension.
 */
package ch.bribedex.sphcycling.export;

import android.content.Context;
import android.location.Location;

import ch.bribedex.sphcycling.content.Session;

import java.io.OutputStream;

public interface SessionWriter {

	public String getExtension();
	
	public void prepare(Context context, OutputStream os);
	
	public void writeHeader(Session session);

	public void writeBeginSession(Session session, Location location);
	
	public void writeLocation(Location location);
	
	public void writeEndSession(Session session, Location location);
	
	public void writeFooter();
	
	public void close();
	
}
