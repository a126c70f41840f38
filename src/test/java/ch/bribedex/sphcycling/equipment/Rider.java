/*
 * Static helpers that act on the equipment screens as a rider would: typing, checking boxes,
 * filling a new bike's form, opening a list row, and deleting a row through its long-press action
 * bar. Helpers that set off UI work idle through AppHost before returning, so the screen has
 * already reacted. Rows come from the list with id aSettingList_list.
 */
package ch.bribedex.sphcycling.equipment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;

/** What a rider does on the equipment screens, for the tests of this package. */
final class Rider {
    /**
     * Not meant to be instantiated; every member is static.
     */
    private Rider() {
    }

    /**
     * Casts to TextView, so EditText fields work as well.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Fills the form of a new bike; Save is left to the caller. */
    static void newBike(Activity detail, String name) {
        // Fills name, the second entries of the clothes and tool type spinners, weight 8.5 and
        // wheel diameter 622; the final idle lets work queued by these changes run before the
        // caller saves.
        type(detail, R.id.aEquipment_etxtEquipName, name);
        ((Spinner) detail.findViewById(R.id.aEquipment_spnrClothes)).setSelection(1);
        ((Spinner) detail.findViewById(R.id.aEquipment_spnrToolType)).setSelection(1);
        type(detail, R.id.aEquipment_txtToolWeight, "8.5");
        type(detail, R.id.aEquipment_txtWheelDiameter, "622");
        AppHost.idle();
    }

    static void check(Activity screen, int id, boolean checked) {
        ((CheckBox) screen.findViewById(id)).setChecked(checked);
    }

    static Activity row(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.aSettingList_list);
        // Builds the row view from the adapter, clicks it, and then returns the screen that the
        // click opened.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppHost.idle();
        return AppHost.follow(screen);
    }

    /** Long-presses a row and taps Delete in the action bar that opens. */
    static void deleteRow(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.aSettingList_list);
        // Calls the long-click listener directly, with a freshly built row view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        AppHost.idle();
        // The Delete item is found by a content description equal to the delete string, and it
        // must be shown.
        find(screen.getWindow().getDecorView(), screen.getString(R.string.various_delete)).performClick();
        AppHost.idle();
    }

    /**
     * Depth-first search that returns the first shown view with the given description, or null;
     * children of a hidden view are still visited but cannot match, because isShown also checks
     * ancestors.
     */
    private static View find(View view, String description) {
        if (view.isShown() && description.equals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
