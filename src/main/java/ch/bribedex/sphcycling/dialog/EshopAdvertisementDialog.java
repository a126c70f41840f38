package ch.bribedex.sphcycling.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.SystemUtils;

/** 
 * Dialog class which shows the EShop advertisement to the user, offering to
 * open the EShop in the browser.
 *
 */
public class EshopAdvertisementDialog
{
    /**
     * Both buttons record the answer, so the dialog is meant to be shown once per install.
     */
    private final Activity mActivity;
    

    /**
     * Constructor method 
     * 
     * @param activity
     */
    public EshopAdvertisementDialog(final Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Builds and shows the advertisement dialog.
     */
    @SuppressLint("InflateParams")
    public void show()
    {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Inflated with no parent, so the root's layout params are ignored; this is why
        // InflateParams is suppressed.
        View layout = inflater.inflate(R.layout.dialog_eshop_advertisement, null);
        
        //Creates a new AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                
        //----------------------------------------------------------------------------------------
        // Set Title to the eShop advertisement question
        //----------------------------------------------------------------------------------------
        alertDialogBuilder.setTitle(R.string.eshop_welcome_title);
 
        //----------------------------------------------------------------------------------------
        // Configure the dialog so that it can't be cancelled: the user has to choose one of
        // the buttons, after which the eshop advertisement dialog won't be shown anymore
        //----------------------------------------------------------------------------------------
        alertDialogBuilder.setCancelable(false);
        
        //----------------------------------------------------------------------------------------
        // Add positive and negative buttons
        //----------------------------------------------------------------------------------------
        
        // Yes, let's go to the EShop website in the internet 
        alertDialogBuilder.setPositiveButton(R.string.various_goto, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // The browser is opened first, then the preference is written either way.
                SystemUtils.openEshopInBrowser(mActivity);
                
                // Don't show the advertisement again
                markAsRead();
                dialog.dismiss();
            }
        });
 
        // No, not interested, skipping more advertisements
        alertDialogBuilder.setNegativeButton(R.string.various_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // Declining also marks the advertisement as answered, exactly like going to the
                // shop.
                markAsRead();
                dialog.dismiss();
            }
        });

        // The custom view sits between the title and the buttons.
        alertDialogBuilder.setView(layout);

        // Next step: though create is what happens on creating the object,
        // alertDialog isn't actually shown until .show() is called
        alertDialogBuilder.create();
        
        // Actually show the dialog
        alertDialogBuilder.show();        
    }
    
    /**
     * Stores in the preferences that the advertisement has been answered.
     */
    private void markAsRead()
    {
        // Get instance for defaultPreferences
        SharedPreferences defaultSharedPrefs =
            PreferenceManager.getDefaultSharedPreferences(mActivity);
        
        // Stores the sharedPreferences in a SharedPreferences.Editor to allow them
        // to be updated from the screen
        SharedPreferences.Editor editor = defaultSharedPrefs.edit();

        // Specify value
        editor.putBoolean("eshop_advertisement_accepted_key", true);

        // Update value into Preferences
        editor.commit();
    }   
}
