/*
 * Drives the login screen under Robolectric: a helper types a username and password, taps Login
 * and then hands the activity a made-up request result, so each test decides the outcome itself.
 * The two tests check what the activity does with a refused answer and with an accepted one.
 */
package ch.bribedex.sphcycling.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Returns the activity after a simulated login; success and errorCode go into the result
     * bundle under the keys that RequestFactory defines.
     */
    private LoginActivity logIn(boolean success, int errorCode) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.aLogin_eTxtUsername)).setText("rider@example.org");
        ((TextView) login.findViewById(R.id.aLogin_eTxtPassword)).setText("secret");
        login.findViewById(R.id.aLogin_btnLogin).performClick();
        Bundle result = new Bundle();
        result.putBoolean(RequestFactory.BUNDLE_EXTRA_AUTHENTICATION_RESULT, success);
        result.putInt(RequestFactory.BUNDLE_EXTRA_ERRORCODE_RESULT, errorCode);
        // The request argument is null, so the outcome is carried by the bundle alone.
        login.onRequestFinished(null, result);
        return login;
    }

    @Test
    public void aRefusedLoginForgetsTheCredentials() {
        LoginActivity login = logIn(false, 101);
        // The default "x" gives the check its meaning: getting "" rather than "x" shows the
        // username key is present and holds an empty string.
        assertEquals("", PrefUtils.getString(login, R.string.settings_profile_account_username_key, "x"));
        // A refused login opens no other screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anAcceptedLoginOpensTheRecordingScreenAsFromTheSplash() {
        Intent next = shadowOf(logIn(true, 0)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The test expects the FromActivity extra to be set to "SplashActivity".
        assertEquals("SplashActivity", next.getStringExtra("FromActivity"));
    }
}
