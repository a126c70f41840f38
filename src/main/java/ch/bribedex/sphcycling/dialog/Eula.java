package ch.bribedex.sphcycling.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

/**
 * Display a dialog with the EULA (EndUser Licence Agreement)
 */
@SuppressLint("InflateParams")
public class Eula
{
    private static final String TAG = "SPH." + Eula.class.getSimpleName();

    // Attributes
    private TextView tvText;
    private TextView tvTextCheck;
    private ScrollView scroll;
    /**
     * Gates the Accept button; set once the end marker scrolls into view or after a forced scroll
     * to the bottom.
     */
    private boolean isAllRead = false;
    private final Activity mActivity;
    private View view;

    
    /**
     * 
     * @param activity The parent activity {@link MainActivity} in general.
     */
    public Eula(final Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Show the Eula, al the way from creating the dialog, to interacting from
     * the user through its buttons (touch).
     */
    public void show()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        
        //--------------------------------------------------------------------
        // Instantiate view to be inflated
        //--------------------------------------------------------------------
        view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_eula, null);

        tvText = (TextView) view.findViewById(R.id.dEula_lblText);
        tvTextCheck = (TextView) view.findViewById(R.id.dEula_lblTextCheck);
        scroll = (ScrollView) view.findViewById(R.id.dEula_scroll);

        // Apply HTML text to EULA
        String message = mActivity.getString(R.string.application_terms_of_use);
        tvText.setText(Html.fromHtml(message));

        //---------------------------------------------------------------------
        // Define a ScrollChangesListener to check when all the message has been read
        //---------------------------------------------------------------------
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = 
                new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // If all read, don't need to check us anymore
                if (isAllRead)
                {
                    return;
                }

                Rect scrollBounds = new Rect();
                scroll.getHitRect(scrollBounds);
                // The check label counts as reached as soon as any part of it is visible inside
                // the scroll view's bounds.
                if (tvTextCheck.getLocalVisibleRect(scrollBounds))
                {
                    isAllRead = true;
                }
            }
        };

        // The scroll listener is only registered on touch, so text never scrolled by hand cannot
        // mark itself read.
        scroll.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // Touch has been detected, SUBSCRIBE the scroll changed event
                // to the listener in order to detect when it's finished
                // (all text read)
                ViewTreeObserver vto = scroll.getViewTreeObserver();
                vto.addOnScrollChangedListener(onScrollChangedListener);
                // Returning false lets the ScrollView still handle the touch and actually scroll.
                return false;
            }
         });


        //---------------------------------------------------------------------
        // Configure ok/declined buttons to be used
        //---------------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
          
            .setView(view)
            .setPositiveButton(R.string.various_accept, null)
            .setNegativeButton(R.string.various_decline, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // Declining closes the whole activity; the app cannot be used without
                    // acceptance.
                    mActivity.finish();
                }
            })
            .setCancelable(false);

        final AlertDialog dialog = builder.create();
        
        //---------------------------------------------------------------------
        // Use case of buttons
        //---------------------------------------------------------------------
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialogInterface)
            {
                // Replacing the View click listener bypasses AlertDialog's automatic dismiss.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // All documentation has been read, ok pressed, go ahead!
                        if (isAllRead)
                        {
                            //
                            // Eula agreed, fire Initializerer Syncro the first time
                            // for initiating download of basic data for recognition
                            //
                            String username =
                                PrefUtils.getString(mActivity, R.string.settings_profile_account_username_key, "");

                            int accountLevel =
                                    PrefUtils.getInt(mActivity, R.string.settings_profile_user_account_level_key, -1);
                            
                            // Only for accounts, then launch initializer syncro
                            if (!username.isEmpty() && (accountLevel >= 0))
                            {
                                Log.e(TAG, "---> Initializer syncro launched (just for active accounts)...");
                                
                                TDTrainerProviderUtils tdtrainerProviderUtils =
                                    TDTrainerProviderUtils.Factory.get(mActivity);
                                
                                tdtrainerProviderUtils.serverSync(mActivity);
                            }

                            // Calling context
                            SharedPreferences.Editor editor = prefs.edit();
                            // Other code reads this exact key; commit is synchronous, so it is
                            // stored before dismissing.
                            editor.putBoolean("eula_accepted_key", true);
                            editor.commit();
                            
                            // Now show helper if needed
                            ((MainActivity)mActivity).showHelpToastIfNeeded(mActivity, 0);
                            
                            dialog.dismiss();
                        }
                        else
                        {
                            // On colloque the scroll to the end doing it
                            // asynchronously
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                                    isAllRead = true;
                                }
                            });
                        }
                    }
                });
            }
        });
        
        dialog.show();
    }
}
