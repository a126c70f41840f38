package ch.bribedex.sphcycling.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Selected by ApiAdapterFactory on API levels 11 to 13: the action bar holds the menu, so it must
 * be invalidated when its items change, and the title stays in the action bar.
 */
@TargetApi(11)
public class Api11Adapter extends Api10Adapter
{
	@Override
	public void invalidMenu(Activity activity)
	{
		activity.invalidateOptionsMenu();
	}

	@Override
	public void configureActionBarHomeAsUp(Activity activity)
	{
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void hideTitle(Activity activity)
	{
		// The title belongs to the action bar.
	}

	@Override
	public <T> void addAllToArrayAdapter(ArrayAdapter<T> adapter, List<T> items)
	{
		adapter.addAll(items);
	}
}
