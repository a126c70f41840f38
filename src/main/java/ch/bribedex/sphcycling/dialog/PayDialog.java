/*
 * Builds and shows a one-off alert dialog that offers either a single account-creation row or a
 * pair of rows for opening a shop web page and requesting an email, chosen by the layout type
 * given to the constructor. show() inflates the layout, hides the rows that are not needed,
 * attaches click listeners and only then creates and stores the dialog. Each listener dismisses
 * that stored dialog before acting, so the listeners rely on show() having finished assigning it
 * before any click arrives.
 */
package ch.bribedex.sphcycling.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.AccountCreateActivity;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

public class PayDialog {

    /**
     * Layout type that shows only the account-creation row; any other value passed to the
     * constructor gets the web and email rows instead.
     */
    public static final int TO_CREATE_ACCOUNT = 0;
    public static final int TO_WEBSITE_MAIL = 1;

    private final Activity mActivity;
    private final int layoutType;

    /**
     * Assigned at the end of show() and read by every click listener to dismiss the dialog before
     * it navigates or requests anything.
     */
    private AlertDialog dialog;

    private RelativeLayout laySendMail;
    private RelativeLayout layWebsite;
    private RelativeLayout layCreateAccount;

    public PayDialog(Activity activity, int layoutType) {
        this.mActivity = activity;
        this.layoutType = layoutType;
    }

    @SuppressLint("InflateParams")
    public void show() {
        // Set the layout widget etc.
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // The root is null because the AlertDialog supplies the parent for its custom view, which
        // is why the lint warning is suppressed on this method.
        View dialogView = inflater.inflate(R.layout.dialog_pay, null);

        laySendMail = (RelativeLayout) dialogView.findViewById(R.id.dPay_layMail);
        layWebsite = (RelativeLayout) dialogView.findViewById(R.id.dPay_layWeb);
        layCreateAccount = (RelativeLayout) dialogView.findViewById(R.id.dPay_layAccount);


        if (layoutType == TO_CREATE_ACCOUNT) {
            laySendMail.setVisibility(View.GONE);
            layWebsite.setVisibility(View.GONE);
            layCreateAccount.setVisibility(View.VISIBLE);

            // The listener dismisses the dialog, starts account creation and then finishes the
            // calling activity, so back navigation does not return to the caller.
            layCreateAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Start account creation procedure
                    Intent createAccount = new Intent(mActivity, AccountCreateActivity.class);
                    createAccount.putExtra("SourceActivity", "Splash");
                    mActivity.startActivity(createAccount);
                    mActivity.finish();
                }
            });
        } else {
            layWebsite.setVisibility(View.VISIBLE);
            layCreateAccount.setVisibility(View.GONE);

            // Setup the laySendMail only if the user has added an email in his profile
            String emailAddress = PrefUtils.getString(mActivity, R.string.settings_profile_account_email_key, "");
            // The email row is visible only when the stored profile email passes
            // StringUtils.isEmailValid; when it is hidden, its click listener below is still
            // attached but cannot be reached.
            if (emailAddress == "" || !StringUtils.isEmailValid(emailAddress)) laySendMail.setVisibility(View.GONE);
            else laySendMail.setVisibility(View.VISIBLE);

            laySendMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Connectivity is checked first, so an offline tap only shows a toast and
                    // makes no sync request.
                    boolean isNetworkConnected = SystemUtils.isGenericNetworkConnected(mActivity);

                    if (isNetworkConnected) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.dialog_pay_website_email_requested), Toast.LENGTH_LONG).show();
                        // The toast above is shown before this call, so it confirms that the
                        // request was made, not that it completed.
                        TDTrainerProviderUtils.Factory.get(mActivity).websiteEmailSync(mActivity);
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.various_network_not_available), Toast.LENGTH_LONG).show();
                    }

                }
            });


            layWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // ACTION_VIEW for the URL; the exception is caught and reported with a toast
                    // so the activity does not crash.
                    try {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/sport/shop/"));
                        mActivity.startActivity(webIntent);

                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        Toast.makeText(mActivity, mActivity.getString(R.string.application_no_web_browser_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }


        // Build the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setView(dialogView)
                .setCancelable(true);

        // The dialog is stored before it is shown, so the listeners find a non-null dialog when a
        // row is clicked.
        dialog = builder.create();
        dialog.show();
    }
}
