/*
 * Builds one ApiAdapter on first request and returns that same instance on every later call.
 */
package ch.bribedex.sphcycling.util;

public class ApiAdapterFactory
{
	private static ApiAdapter apiAdapter = null;

	public static ApiAdapter getApiAdapter()
	{
		if (apiAdapter == null)
		{
			// Checks run from the newest level to the oldest, so the first match wins; a level-10
			// device fails the first two checks and gets Api10Adapter.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				apiAdapter = new Api14Adapter();
			}
			else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                apiAdapter = new Api11Adapter();
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				apiAdapter = new Api10Adapter();
			}
			else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
			{
				apiAdapter = new Api9Adapter();
			}
			else
			{
				apiAdapter = new Api8Adapter();
			}
		}

		return apiAdapter;
	}
}
