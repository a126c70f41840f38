/*
 * Shows one help text, chosen by an integer message type, in an AlertDialog whose only button is
 * OK; the text comes from HTML string resources. Callers set the type with passData before the
 * fragment builds its dialog. When the fragment is recreated, onSaveInstanceState and
 * onCreateDialog carry the type through the "messageType" bundle key, so the same text reappears.
 * The switch maps types 0 to 38 to distinct resources; any other value leaves the label as the
 * inflated layout provides it.
 */
package ch.bribedex.sphcycling.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;

/**
 * Dialog showing the help text matching the given message type.
 */
public class HelperDialog extends DialogFragment
{
    /**
     * Selects the case in onCreateDialog's switch; unlike the activity field, it is saved and
     * restored with the fragment state.
     */
    private int messageType;
    /**
     * Set through passData with the calling activity.
     */
    private Activity activity;
    /**
     * Looked up again from a fresh layout on every onCreateDialog call, so it always belongs to
     * the current dialog.
     */
    private TextView lblHelp;

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recreated fragment starts with default field values, so the saved type is read back;
        // the current value is the fallback if the key is absent.
        if (savedInstanceState != null)
        {
            messageType = savedInstanceState.getInt("messageType", messageType);
        }
        
        // Inflate and set the layout for the dialog
        View layout = inflater.inflate(R.layout.dialog_helper, null);
        // Found before the switch because every case writes its text into this label.
        lblHelp = (TextView) layout.findViewById(R.id.dHelper_lblHelpContent);
        
        // Built from getActivity(), the fragment's current host, not from the activity field set
        // by passData.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.various_help);

        // Set the corresponding basic help to be shown with the user selected
        // setting
        switch (messageType)
        {
            // Each case renders an HTML string resource through Html.fromHtml, so tags in the
            // resource show as styled text rather than literally.
            case 0:
                
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_main)));
                break;

            case 1:

                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_history)));
                break;

            case 2:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_main_history)));
                break;
                
            case 3:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_path)));
                break;
                
            case 4:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test)));
                break;
                
            case 5:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_session_model)));
                break;
                
            case 6:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_subsession_model)));
                break;
                
            case 7:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_calendar)));
                break;
        
            case 8:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_session_summary_weather)));
                break;

            case 9:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_session_summary_ground)));
                break;
        
            case 10:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_session_summary_effort)));
                break;

            case 11:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment)));
                break;
        
            case 12:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test_typology)));
                break;
        
            case 13:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test_type)));
                break;
        
            case 14:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test_equipment)));
                break;

            case 15:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test_data)));
                break;
                
            case 16:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test_pause)));
                break;

            case 17:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test_execute)));
                break;

            case 18:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_test_readonly)));
                break;

            case 19:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_path_share)));
                break;
                
            case 20:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_submodel_name)));
                break;

            case 21:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_submodel_descr)));
                break;

            case 22:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_submodel_type)));
                break;

            case 23:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_submodel_details)));
                break;

            case 24:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_sessmodel_name)));
                break;

            case 25:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_sessmodel_subslist)));
                break;
                
            case 26:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_name)));
                break;
                
            case 27:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_testindoor)));
                break;
                
            case 28:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_clothes)));
                break;

            case 29:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_tooltype)));
                break;
                
            case 30:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_toolweight)));
                break;

            case 31:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_wheeldiameter)));
                break;
                
            case 32:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_activation)));
                break;
                
            case 33:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_equipment_default)));
                break;
                
            case 34:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_scheduler_date)));
                break;

            case 35:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_scheduler_path)));
                break;

            case 36:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_nearby_user)));
                break;
                
            case 37:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_session_share)));
                break;

            // Highest mapped type; a negative value or anything above 38 matches no case and sets
            // no text.
            case 38:
                lblHelp.setText(Html.fromHtml(this.getString(R.string.helper_elite_simulator)));
                break;
                
        }

        // The single OK button only closes the dialog; no other action or result is passed back.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
               dialog.dismiss(); 
            }
        });
        
        // Use after positive,negative buttons
        builder.setView(layout);

        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreateDialog, or a recreated dialog would lose the
        // chosen type.
        outState.putInt("messageType", messageType);
    }

    /**
     * Sets the data needed to build the dialog.
     * 
     * @param activity The calling activity
     * @param messageType The help message to be shown
     */
    public void passData(final Activity activity, final int messageType)
    {
        this.activity = activity;
        // Must be set before the dialog is first built, since onCreateDialog reads the type only
        // while creating the text, and later changes don't affect a dialog already shown.
        this.messageType = messageType;
    }
}
