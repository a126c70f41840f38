/*
 * The login button trims and checks both fields, then executeLogin stores them and runs the
 * authentication request through SyncManager behind a progress dialog. The pending Request in
 * mRequest ties the lifecycle together: it is saved across recreation, reattached or answered from
 * the cache in onResume, and detached in onPause. Each of the four request callbacks dismisses the
 * dialog, records the outcome, clears mRequest and calls checkLogin. checkLogin then opens
 * MainActivity on success, or shows the error and erases the stored credentials.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.service.data.operation.ErrorCodes;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

/**
 * Login to an account registered before. The credentials are stored, then the authentication
 * request (AuthenticationOperation) reads them, checks them with the portal and on success stores
 * the profile and the account level it sends back.
 */
public class LoginActivity extends SherlockFragmentActivity
implements RequestManager.RequestListener {
	private static final String TAG = "SPH." + LoginActivity.class.getSimpleName();
	/**
	 * Bundle key under which a still pending request survives recreation, so onCreate can show the
	 * dialog again and onResume can reconnect to it.
	 */
	private static final String SAVED_STATE_REQUEST = "savedStateRequest";
	private Activity activity;

	private EditText txtUsername;
	private EditText txtPassword;
	private Button btnLogin;

	protected SyncManager mSyncManager;
	/**
	 * Set in executeLogin or restored in onCreate, and cleared by every callback; onResume and
	 * onPause do nothing while it is null.
	 */
	protected Request mRequest;
	/**
	 * Both are filled by the callbacks and read by checkLogin; errorCode starts as GENERIC_ERROR,
	 * the fallback for any missing result code.
	 */
	protected boolean loginSuccess;
	protected int errorCode;

	/**
	 * Guards each dismiss, so waitSpinner is dismissed once per show and never while it is null.
	 */
	private boolean isWaitSpinnerShown;
	private ProgressDialog waitSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		activity = this;
		loginSuccess = false;
		errorCode = ErrorCodes.GENERIC_ERROR;
		isWaitSpinnerShown = false;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtUsername = (EditText) findViewById(R.id.aLogin_eTxtUsername);
		txtPassword = (EditText) findViewById(R.id.aLogin_eTxtPassword);
		btnLogin = (Button) findViewById(R.id.aLogin_btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = txtUsername.getText().toString().trim();
				String password = txtPassword.getText().toString().trim();

				// The fields are trimmed first, so one holding only spaces counts as empty and no
				// request is sent.
				if (username.isEmpty() || password.isEmpty()) {
					Toast.makeText(activity, R.string.activity_account_create_not_all_fields, Toast.LENGTH_LONG).show();
				} else {
					executeLogin(username, password);
				}
			}
		});

		mSyncManager = SyncManager.from(this);

		// Recreated while a login was pending: onDestroy dismissed the old dialog, so a new one is
		// shown here, and onResume reattaches the listener.
		if (savedInstanceState != null) {
			mRequest = savedInstanceState.getParcelable(SAVED_STATE_REQUEST);
			if (mRequest != null) {
				isWaitSpinnerShown = true;
				waitSpinner = ProgressDialog.show(this, getString(R.string.login_dialog_title), getString(R.string.login_dialog_body));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVED_STATE_REQUEST, mRequest);
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog does not outlive the activity's window.
		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu is empty, so this is the up arrow; it leaves the same way Back does.
		backToSplash();
		return true;
	}

	@Override
	public void onBackPressed() {
		backToSplash();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mRequest != null) {
			if (mSyncManager.isRequestInProgress(mRequest)) {
				mSyncManager.addRequestListener(this, mRequest);
			} else {
				// The request ended while the screen was paused, so its result is handed over now
				// from SyncManager's cache.
				mSyncManager.callListenerWithCachedData(this, mRequest);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// If a RequestListener is currently set, we remove it to avoid calling it after the onPause.
		if (mRequest != null) {
			mSyncManager.removeRequestListener(this);
		}
	}

	/**
	 * The splash finished itself when it opened this screen, so going back starts it again.
	 */
	private void backToSplash() {
		Intent intent = new Intent(activity, SplashActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}

	private void executeLogin(String username, String password) {
		// Stored before the request is built, because the authentication operation reads the
		// credentials from the preferences.
		PrefUtils.setString(this, R.string.settings_profile_account_username_key, username);
		PrefUtils.setString(this, R.string.settings_profile_account_password_key, password);

		mRequest = RequestFactory.authenticationRequest(true);
		mSyncManager.execute(mRequest, this);

		// Only one dialog at a time, even if a login starts while one is already shown.
		if (!isWaitSpinnerShown) {
			isWaitSpinnerShown = true;
			waitSpinner = ProgressDialog.show(this, getString(R.string.login_dialog_title), getString(R.string.login_dialog_body));
		}
	}

	private void checkLogin() {
		if (loginSuccess) {
			// As from the splash with an account stored
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("FromActivity", SplashActivity.class.getSimpleName());
			activity.startActivity(intent);
			activity.finish();
			return;
		}

		Log.e(TAG, "Login FAILED! Error: " + errorCode);
		AccountDataActivity.showErrorToast(this, errorCode);

		// Wrong credentials are not kept: with no username stored the splash offers the login again.
		PrefUtils.setString(this, R.string.settings_profile_account_username_key, "");
		PrefUtils.setString(this, R.string.settings_profile_account_password_key, "");
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }

		// A bundle without these extras counts as a failed login with GENERIC_ERROR.
		loginSuccess = resultData.getBoolean(RequestFactory.BUNDLE_EXTRA_AUTHENTICATION_RESULT, false);
		errorCode    = resultData.getInt(RequestFactory.BUNDLE_EXTRA_ERRORCODE_RESULT, ErrorCodes.GENERIC_ERROR);

		Log.d(TAG, "Login result: " + loginSuccess);

		// Cleared before checkLogin, so a finished request is not saved, reattached or detached
		// later.
		mRequest = null;
		checkLogin();
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		Log.e(TAG, "Connection error");

		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }

		// statusCode is not used: every connection error reports GENERIC_ERROR, and loginSuccess
		// keeps its value, which is false unless a success was recorded before.
		errorCode = ErrorCodes.GENERIC_ERROR;
		mRequest = null;
		checkLogin();
	}

	@Override
	public void onRequestDataError(Request request) {
		Log.e(TAG, "Login data error");

		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }

		errorCode = ErrorCodes.GENERIC_ERROR;
		mRequest = null;
		checkLogin();
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		Log.e(TAG, "Login custom error");

		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }

		errorCode = ErrorCodes.GENERIC_ERROR;
		mRequest = null;
		checkLogin();
	}
}
