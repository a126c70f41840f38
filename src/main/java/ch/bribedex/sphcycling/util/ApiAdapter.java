/*
 * Groups the platform-dependent operations behind one interface, so callers can ask
 * ApiAdapterFactory for an instance instead of checking the platform level themselves. Each
 * implementation targets one level, and later ones can extend earlier ones.
 */
package ch.bribedex.sphcycling.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.bribedex.sphcycling.ContextualActionModeCallback;

import java.io.IOException;
import java.util.List;

public interface ApiAdapter
{
	void enableStrictMode();
	boolean isGeoCoderPresent();
	void invalidMenu(Activity activity);
	boolean handleSearchMenuSelection(Activity activity);
	void configureSearchWidget(Activity activity, MenuItem item);
	boolean handleSearchKey(MenuItem item);
	void configureActionBarHomeAsUp(Activity activity);
	void hideTitle(Activity activity);
	<T> void addAllToArrayAdapter(ArrayAdapter<T> adapter, List<T> items);
	void applyPreferenceChanges(SharedPreferences.Editor editor);
	void configureListViewContextualMenu(Activity activity, ListView listView, ContextualActionModeCallback
			contextualActionModeCallback);
	byte[] copyByteArray(byte[] original, int start, int end);
    /**
     * Api10Adapter first tries an insecure RFCOMM socket to the service UUID and falls back to a
     * secure one, which needs a bonded device; if the fallback also fails, its IOException reaches
     * the caller.
     */
    public BluetoothSocket getBluetoothSocket(BluetoothDevice device) throws IOException;
}
