package ch.bribedex.sphcycling.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ch.bribedex.sphcycling.R;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

/**
 * Tells the user that the ANT+ plug-ins are missing and offers to open their page in the app
 * store.
 */
public class AntSupportDialog
{
    /**
     * The activity is both the dialog's context and the one that starts the store intent and shows
     * the toast.
     */
    private final Activity mActivity;

    public AntSupportDialog(final Activity activity)
    {
        mActivity = activity;
    }

    public void show()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(R.string.ant_support_title);
        // The message resource takes the dependency's name as its format argument.
        alertDialogBuilder.setMessage(mActivity.getString(R.string.ant_support_message,
                AntPluginPcc.getMissingDependencyName()));

        alertDialogBuilder.setPositiveButton(R.string.ant_support_install, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                dialog.dismiss();
                // startActivity throws ActivityNotFoundException when no app store is installed.
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + AntPluginPcc.getMissingDependencyPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(mActivity, R.string.ant_support_no_store, Toast.LENGTH_SHORT).show();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.various_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }
}
