/*
 * Runs the summary home-screen widget in Robolectric's widget host. Rides are stored as sessions,
 * the widget is created, its refresh, next and previous buttons are clicked through the host's
 * views, and the four texts it shows are compared. One test puts a ride on the portal through an
 * upload and then deletes the local sessions, so the portal alone holds it. Another test uses only
 * rides stored on the phone. The last test measures the layout at its declared minimum width.
 */
package ch.bribedex.sphcycling.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.SessionsColumns;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.service.data.Portal;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen's host shows the widget and sends its taps back to the provider. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = AppHost.app();
    private final TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(app);
    /**
     * The shadowed manager creates the widget and hands out its current views.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Set by createWidget in each test; shown and tap rely on it.
     */
    private int id;

    /**
     * A finished one-hour ride, 3600 s, starting now and not yet synced (sync time -1), with the
     * given distance in metres.
     */
    private void ride(int meters) {
        Session ride = new Session();
        ride.setExecuted(1);
        ride.setStartReal(System.currentTimeMillis() / 1000);
        ride.setDistanceTot(meters);
        ride.setTimeTot(3600);
        ride.setSyncTime(-1);
        db.insertSession(ride);
    }

    /** The period and its distance, time and session count, as the widget shows them. */
    private String shown() {
        // Reads the four fields in order and joins them with spaces; trim removes the trailing
        // one.
        View widget = host.getViewFor(id);
        StringBuilder texts = new StringBuilder();
        for (int field : new int[] {R.id.widget_periodShow, R.id.widget_distanceSummary, R.id.widget_timeSummary, R.id.widget_sessionsSummary}) {
            texts.append(((TextView) widget.findViewById(field)).getText()).append(" ");
        }
        return texts.toString().trim();
    }

    private void tap(int view) {
        // Clicks inside the widget's current views, then idles so the provider can handle the
        // click.
        host.getViewFor(id).findViewById(view).performClick();
        AppHost.idle();
    }

    @Test
    public void totalsForDayWeekMonthYearFromThePortal() {
        Portal.register(app);
        Portal.run(app, RequestFactory.authenticationRequest(true));
        // A ride of today that another phone of the rider has sent to the portal.
        ride(30000);
        PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true);
        Portal.run(app, RequestFactory.uploadAllSession());
        // Deleting every session leaves the ride only on the portal, so any total the widget shows
        // must come from there.
        app.getContentResolver().delete(SessionsColumns.CONTENT_URI, null, null);

        id = host.createWidget(WidgetProvider.class, R.layout.widget_summary);
        // Before a refresh, the three totals show "-".
        assertEquals("Today - - -", shown());
        tap(R.id.widget_refresh);
        Portal.drain(app);
        // 30000 m shows as 30.00 km and 3600 s as 01:00:00.
        assertEquals("Today 30.00 km 01:00:00 1", shown());
        tap(R.id.widget_next);
        // The periods form a ring: next from Today gives This week, prev twice from there passes
        // Today and wraps to This year, and next from This year comes back to Today.
        assertEquals("This week 30.00 km 01:00:00 1", shown());
        tap(R.id.widget_prev);
        tap(R.id.widget_prev);
        assertEquals("This year 30.00 km 01:00:00 1", shown());
        // A ride of this phone, not yet synced, counts on top of the portal's totals.
        ride(10000);
        tap(R.id.widget_next);
        // Without another refresh, the local 10 km ride is added: 30 + 10 = 40 km, two hours, two
        // sessions.
        assertEquals("Today 40.00 km 02:00:00 2", shown());
    }

    @Test
    public void withoutAnAccountTheWidgetSumsTheRidesOfThisPhone() {
        ride(12000);
        ride(8000);
        id = host.createWidget(WidgetProvider.class, R.layout.widget_summary);
        tap(R.id.widget_refresh);
        // Without a portal account only local rides count: 12 + 8 = 20 km over two one-hour rides.
        assertEquals("Today 20.00 km 02:00:00 2", shown());
    }

    @Test
    public void atItsMinimumSizeTheWidgetShowsThePeriodAndEveryRow() throws Exception {
        XmlResourceParser info = app.getResources().getXml(R.xml.widget_summary_info);
        // Skips ahead to the first start tag, the root element of the widget's provider info.
        while (info.next() != XmlResourceParser.START_TAG) { }
        // Reads minWidth and minHeight from that element; a missing attribute gives 0 below.
        TypedArray min = app.obtainStyledAttributes(Xml.asAttributeSet(info), new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
        id = host.createWidget(WidgetProvider.class, R.layout.widget_summary);
        View widget = host.getViewFor(id);
        // The width is fixed at minWidth and the height left unspecified, so the measured height
        // is what the content needs; it must stay below minHeight.
        widget.measure(MeasureSpec.makeMeasureSpec(min.getDimensionPixelSize(0, 0), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        assertTrue(widget.getMeasuredHeight() + " px", widget.getMeasuredHeight() < min.getDimensionPixelSize(1, 0));
    }
}
