package ch.bribedex.sphcycling.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.MenuItem;

/**
 * Selected by ApiAdapterFactory from API level 14: the home icon must be enabled by hand and a
 * menu item can expand its action view.
 */
@TargetApi(14)
public class Api14Adapter extends Api11Adapter
{
	@Override
	public void configureActionBarHomeAsUp(Activity activity)
	{
		activity.getActionBar().setHomeButtonEnabled(true);
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean handleSearchKey(MenuItem item)
	{
		item.expandActionView();
		return true;
	}
}
