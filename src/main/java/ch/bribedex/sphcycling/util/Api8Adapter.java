package ch.bribedex.sphcycling.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.bribedex.sphcycling.ContextualActionModeCallback;
import ch.bribedex.sphcycling.service.sensor.BluetoothConnectionManager;

import java.io.IOException;
import java.util.List;

/**
 * Selected by ApiAdapterFactory below API level 9. Menus are rebuilt each time they open, there is
 * no action bar and only secure RFCOMM sockets exist.
 */
public class Api8Adapter implements ApiAdapter
{
	@Override
	public void enableStrictMode()
	{
		// StrictMode exists from API level 9.
	}

	@Override
	public boolean isGeoCoderPresent()
	{
		return true;
	}

	@Override
	public void invalidMenu(Activity activity)
	{
		// onPrepareOptionsMenu runs each time the menu opens.
	}

	@Override
	public boolean handleSearchMenuSelection(Activity activity)
	{
		activity.onSearchRequested();
		return true;
	}

	@Override
	public void configureSearchWidget(Activity activity, MenuItem item)
	{
		// No search widget before the action bar.
	}

	@Override
	public boolean handleSearchKey(MenuItem item)
	{
		return false;
	}

	@Override
	public void configureActionBarHomeAsUp(Activity activity)
	{
		// No action bar.
	}

	@Override
	public void hideTitle(Activity activity)
	{
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public <T> void addAllToArrayAdapter(ArrayAdapter<T> adapter, List<T> items)
	{
		for (T item : items)
		{
			adapter.add(item);
		}
	}

	@Override
	public void applyPreferenceChanges(SharedPreferences.Editor editor)
	{
		editor.commit();
	}

	@Override
	public void configureListViewContextualMenu(Activity activity, ListView listView,
			ContextualActionModeCallback contextualActionModeCallback)
	{
		activity.registerForContextMenu(listView);
	}

	@Override
	public byte[] copyByteArray(byte[] original, int start, int end)
	{
		byte[] copy = new byte[end - start];
		System.arraycopy(original, start, copy, 0, end - start);
		return copy;
	}

	@Override
	public BluetoothSocket getBluetoothSocket(BluetoothDevice device) throws IOException
	{
		return device.createRfcommSocketToServiceRecord(BluetoothConnectionManager.MY_TRACKS_UUID);
	}
}
