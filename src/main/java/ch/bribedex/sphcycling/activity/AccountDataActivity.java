/*
 * Collects an email and password for a new account, checks them on the device, stores them in
 * preferences and runs a registration request through SyncManager while a progress dialog is
 * shown. The pending Request lives in mRequest, is parceled across recreation and, on resume, is
 * either re-attached as a listener or replayed from cached data. Each of the four listener
 * callbacks dismisses the dialog, clears mRequest and hands the outcome to checkAccount.
 * checkAccount either wipes the stored credentials and shows an error toast, or shows the
 * activation alert that leads to MainActivity. Back and Up both route on the "SourceActivity"
 * extra.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.service.data.operation.ErrorCodes;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

public class AccountDataActivity extends SherlockFragmentActivity
implements RequestManager.RequestListener {
	private static final String TAG = "SPH." + AccountDataActivity.class.getSimpleName();
	/**
	 * Bundle key for the in-flight Request; written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SAVED_STATE_REQUEST = "savedStateRequest";
	/**
	 * Alias for this, used as the Context inside the anonymous listeners and preference calls.
	 */
	private Activity activity;
	private Button btnCreate;
	/**
	 * Value of the "SourceActivity" extra. Only "Main" and "Splash" lead anywhere from Back or Up;
	 * with any other value those two actions do nothing.
	 */
	private String from;
	
	private TextView txtUserName;
	
	protected SyncManager mSyncManager;
	/**
	 * Non-null only between executeCreateAccount (or a restore in onCreate) and the first listener
	 * callback, which sets it back to null.
	 */
	protected Request mRequest;
	/**
	 * Outcome of the last request, read by checkAccount; only onRequestFinished writes it after
	 * onCreate, and the error callbacks leave it as it is.
	 */
	protected boolean creationSuccess;
	protected int errorCode;

	/**
	 * Guards waitSpinner so that dismiss is called once, and only on a dialog that was actually
	 * shown.
	 */
	private boolean isWaitSpinnerShown;
	private ProgressDialog waitSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account_data);
		activity = this;
		creationSuccess = false;
		// Default so checkAccount has a code to show even when no result supplies one.
		errorCode = ErrorCodes.GENERIC_ERROR;
		isWaitSpinnerShown = false;

      	getSupportActionBar().setDisplayHomeAsUpEnabled(true);   
      	
      	// Each missing name part falls back to a single space, so a user with no names stored sees
      	// three spaces.
      	String nameSurname = PrefUtils.getString(AccountDataActivity.this.activity, R.string.settings_profile_user_firstname_key, " ") + " " +
				             PrefUtils.getString(AccountDataActivity.this.activity, R.string.settings_profile_user_lastname_key, " ");
		txtUserName = (TextView) findViewById(R.id.aAccountData_lblAccount);
		txtUserName.setText(nameSurname);
		
		from = getIntent().getExtras().getString("SourceActivity");		
		
      	btnCreate = (Button) findViewById(R.id.aAccountData_btnCreateAccount);
      	btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every field is trimmed, so a whitespace-only entry counts as empty and leading
				// or trailing spaces in the password are dropped before comparing and storing.
				String email = ((EditText)AccountDataActivity.this.findViewById(R.id.aAccountData_eTxtMail)).getText().toString().trim();
				String emailConfirm = ((EditText)AccountDataActivity.this.findViewById(R.id.aAccountData_eTxtMailConfirm)).getText().toString().trim();
				String password = ((EditText)AccountDataActivity.this.findViewById(R.id.aAccountData_eTxtPassword)).getText().toString().trim();
				String passwordConfirm = ((EditText)AccountDataActivity.this.findViewById(R.id.aAccountData_eTxtPasswordConfirm)).getText().toString().trim();

				// Check if both email and password are completed
				if (email.isEmpty() ||	emailConfirm.isEmpty() || password.isEmpty() || passwordConfirm.isEmpty()) {
					// The checks run in order and only the first failure is reported. For example,
					// a valid email with a wrong confirmation and a wrong password confirmation
					// shows only the email message.
					Toast.makeText(AccountDataActivity.this.activity, 
							       AccountDataActivity.this.activity.getString(R.string.activity_account_create_not_all_fields), 
							       Toast.LENGTH_LONG).show();
				}
				// Check if email is valid
				else if (!StringUtils.isEmailValid(email)) {
					Toast.makeText(AccountDataActivity.this.activity, 
						       AccountDataActivity.this.activity.getString(R.string.activity_account_create_email_not_valid), 
						       Toast.LENGTH_LONG).show();					
				}
				// Check if email has been confirmed
				else if (!email.equals(emailConfirm)) {
					Toast.makeText(AccountDataActivity.this.activity, 
							       AccountDataActivity.this.activity.getString(R.string.activity_account_create_email_not_confirmed), 
							       Toast.LENGTH_LONG).show();
				}
				// Check if password has been confirmed
				else if (!password.equals(passwordConfirm)) {
					Toast.makeText(AccountDataActivity.this.activity, 
							       AccountDataActivity.this.activity.getString(R.string.activity_account_create_password_not_confirmed),
							       Toast.LENGTH_LONG).show();
				}
				else {
					// Reached only when all four fields are filled, the email passes
					// StringUtils.isEmailValid and both pairs match exactly.
					executeCreateAccount(email, password);
				}
			}
      	});

		mSyncManager = SyncManager.from(this);

		// A restored non-null request means registration was still pending when the activity was
		// recreated, so the dialog is shown again; onResume then re-attaches or replays the
		// result.
		if (savedInstanceState != null) {
			mRequest = savedInstanceState.getParcelable(SAVED_STATE_REQUEST);
			if (mRequest != null) {
				isWaitSpinnerShown = true;
				waitSpinner = ProgressDialog.show(this, "Account creation", "Creating account on server...");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mRequest may be null here, and onCreate then skips the dialog.
		outState.putParcelable(SAVED_STATE_REQUEST, mRequest);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the window goes away, so a destroy during registration
		// leaves no dialog attached to this activity.
		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu is empty, so in practice only the Home/Up item reaches
		// onOptionsItemSelected.
		getSupportMenuInflater().inflate(R.menu.empty, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item navigates exactly like onBackPressed, routing on the source screen.
        if (from.equals("Main")) {
	        Intent intent = new Intent(AccountDataActivity.this.activity, MainActivity.class);
	        AccountDataActivity.this.activity.startActivity(intent);
	        AccountDataActivity.this.activity.finish();
        }
        else if (from.equals("Splash")) {
	        Intent intent = new Intent(AccountDataActivity.this.activity, AccountPhotoActivity.class);
			intent.putExtra("SourceActivity", from);
	        AccountDataActivity.this.activity.startActivity(intent);
	        AccountDataActivity.this.activity.finish();
        }

		return true;
  }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		doResumeSyncManager();
	}

	@Override
	public void onPause() {
		super.onPause();

		// If a RequestListener is currently set, we remove it to avoid calling it after the onPause.
		if (mRequest != null) {
			// A result that arrives while paused is not lost; doResumeSyncManager fetches it from
			// the cache on the next onResume.
			mSyncManager.removeRequestListener(this);
		}
	}

	/**
	 * Shows the toast that tells the portal's error code; the login screen shows its errors the
	 * same way.
	 */
	static void showErrorToast(Context context, int errorCode) {
		// Package-private and static so other screens can reuse it. Codes not listed fall to
		// default and show no toast at all.
		switch (errorCode) {
		//======================================================================
		// Login related error codes, server-generated (priority 1xx)
		//====================================================================== 
		case ErrorCodes.LOGIN_FAILED:
			Toast.makeText(context, R.string.error_msg_login_failed, Toast.LENGTH_LONG).show();
			break;
		case ErrorCodes.USER_BLOCKED:
			Toast.makeText(context, R.string.error_msg_user_blocked, Toast.LENGTH_LONG).show();
			break;
		case ErrorCodes.USER_NOT_ACTIVE:
			Toast.makeText(context, R.string.error_msg_user_not_active, Toast.LENGTH_LONG).show();
			break;		
		case ErrorCodes.USER_NOT_FOUND:
			Toast.makeText(context, R.string.error_msg_user_not_found, Toast.LENGTH_LONG).show();
			break;		
		case ErrorCodes.ERROR_BINDING_DATA:
			Toast.makeText(context, R.string.error_msg_error_binding_data, Toast.LENGTH_LONG).show();
			break;
		case ErrorCodes.ERROR_SAVING_DATA:
			Toast.makeText(context, R.string.error_msg_error_saving_data, Toast.LENGTH_LONG).show();
			break;	
		case ErrorCodes.MAIL_DELIVERY_FAILED:
			Toast.makeText(context, R.string.error_msg_mail_delivery_failed, Toast.LENGTH_LONG).show();
			break;
		case ErrorCodes.USER_REGISTERED_BLOCKED:
			Toast.makeText(context, R.string.error_msg_user_registered_blocked, Toast.LENGTH_LONG).show();
			break;
		case ErrorCodes.USER_REGISTERED_NOT_ACTIVE:
			Toast.makeText(context, R.string.error_msg_user_registered_not_active, Toast.LENGTH_LONG).show();
			break;					
		case ErrorCodes.USER_NOT_EXISTS:
			Toast.makeText(context, R.string.error_msg_user_not_exists, Toast.LENGTH_LONG).show();
			break;

		//======================================================================
		// Data error codes (data errors: priority 2xx)
		//====================================================================== 
		case ErrorCodes.PARAMS_WRONG_COUNT:
			Toast.makeText(context, R.string.error_msg_wrong_count, Toast.LENGTH_LONG).show();
			break;		
		case ErrorCodes.PARAMS_WRONG_INPUT:
			Toast.makeText(context, R.string.error_msg_wrong_input, Toast.LENGTH_LONG).show();
			break;

		//======================================================================
		// Database related error codes (DB errors: priority 3xx)
		//====================================================================== 
		case ErrorCodes.ERROR_INSERTING_DATA:
			Toast.makeText(context, R.string.error_msg_error_inserting_data, Toast.LENGTH_LONG).show();
			break;
		case ErrorCodes.ERROR_UPDATING_DATA:
			Toast.makeText(context, R.string.error_msg_error_updating_data, Toast.LENGTH_LONG).show();
			break;						
		case ErrorCodes.ERROR_DELETING_DATA:
			Toast.makeText(context, R.string.error_msg_error_deleting_data, Toast.LENGTH_LONG).show();
			break;
		
		//======================================================================
		// Generic error code
		//====================================================================== 
		case ErrorCodes.GENERIC_ERROR:
			Toast.makeText(context, R.string.error_msg_generic, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only on success.
	 */
	private boolean checkAccount() {
		boolean processed = false;
		
		// On failure, the three credential keys written by executeCreateAccount are overwritten
		// with empty strings, so a failed attempt leaves none stored.
		if (!creationSuccess) {
			Log.e(TAG, "Registration FAILED! Error: " + errorCode);

			showErrorToast(this, errorCode);
					
			// If we end up with an error, we should clear all the previous user data that has been stored in the app preferences
			PrefUtils.setString(this, R.string.settings_profile_account_username_key, "");
			PrefUtils.setString(this, R.string.settings_profile_account_email_key, "");
			PrefUtils.setString(this, R.string.settings_profile_account_password_key, "");
		}
		else {
			// Account level is set to 0 before the alert appears.
			PrefUtils.setInt(AccountDataActivity.this.activity, R.string.settings_profile_user_account_level_key, 0);
			
			showActivateAccountAlert(); // this processes the data and sends the user not back but to main activity
			processed = true;
		}

		return processed;
	}
	
	/**
	 * If the request is still running, the listener is attached again. If it finished while
	 * detached, callListenerWithCachedData delivers the stored result through the same callbacks
	 * below.
	 */
	private void doResumeSyncManager() {
		if (mRequest != null) {
			if (mSyncManager.isRequestInProgress(mRequest)) {
				mSyncManager.addRequestListener(this, mRequest);
			} else {
				mSyncManager.callListenerWithCachedData(this, mRequest);
			}
		}

	}
	
	private void executeCreateAccount(String email, String password) {
		// Credentials are written first because registrationRequest() receives no parameters;
		// checkAccount clears these keys again if registration fails.
		PrefUtils.setString(this, R.string.settings_profile_account_username_key, email);
		PrefUtils.setString(this, R.string.settings_profile_account_email_key, email);
		PrefUtils.setString(this, R.string.settings_profile_account_password_key, password);

		// Now we have all the data we need and we execute the registration request
		mRequest = RequestFactory.registrationRequest();
		mSyncManager.execute(mRequest, this);
		
		// Skips a second dialog when one is already showing, for example one reshown after a
		// restore.
		if (!isWaitSpinnerShown) {
			isWaitSpinnerShown = true;
			waitSpinner = ProgressDialog.show(this, "Account creation", "Creating account on server...");
		}
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }

		// Both extras have defaults, so a result without them is treated as a failure with
		// GENERIC_ERROR.
		creationSuccess = resultData.getBoolean("ch.bribedex.sphcycling.extra.registrationResult", false);
		errorCode       = resultData.getInt("ch.bribedex.sphcycling.extra.errorCodeResult", ErrorCodes.GENERIC_ERROR);

		Log.d(TAG, "Account creation result: " + creationSuccess);

		// Cleared before checkAccount, so onPause, onResume and onSaveInstanceState no longer see
		// a pending request.
		mRequest = null;
		checkAccount();
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// statusCode is not used; the error is reported as GENERIC_ERROR.
		Log.e(TAG, "Connection error");

		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }
		
		errorCode = ErrorCodes.GENERIC_ERROR;
		mRequest = null;
		checkAccount();
	}	
	

	@Override
	public void onRequestDataError(Request request) {
		Log.e(TAG, "Account creation data error");

		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }
		
		errorCode = ErrorCodes.GENERIC_ERROR;
		mRequest = null;
		checkAccount();
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		Log.e(TAG, "Account creation custom error");

		if (isWaitSpinnerShown) { isWaitSpinnerShown = false; waitSpinner.dismiss(); }
		
		errorCode = ErrorCodes.GENERIC_ERROR;
		mRequest = null;
		checkAccount();
	}

	@Override
	public void onBackPressed() {        
        // Same routing as onOptionsItemSelected. Because super.onBackPressed is never called, any
        // other source value leaves the user on this screen.
        if (from.equals("Main")) {
	        Intent intent = new Intent(AccountDataActivity.this.activity, MainActivity.class);
	        AccountDataActivity.this.activity.startActivity(intent);
	        AccountDataActivity.this.activity.finish();
        }
        else if (from.equals("Splash")) {
	        Intent intent = new Intent(AccountDataActivity.this.activity, AccountPhotoActivity.class);
			intent.putExtra("SourceActivity", from);
	        AccountDataActivity.this.activity.startActivity(intent);
	        AccountDataActivity.this.activity.finish();
        }

	}	

	/**
	 * The only button is OK. It starts MainActivity and finishes this activity; activity is the
	 * same instance as this, so both finish calls target it.
	 */
	public void showActivateAccountAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.activity_account_data_activate_account_title));
		builder.setMessage(getString(R.string.activity_account_data_activate_account_text));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {		
		        Intent intent = new Intent(AccountDataActivity.this, MainActivity.class);
		        AccountDataActivity.this.startActivity(intent);
		        AccountDataActivity.this.finish();				  
				dialog.dismiss();
		        AccountDataActivity.this.activity.finish();
			}
		});

		builder.show();
	}

}
