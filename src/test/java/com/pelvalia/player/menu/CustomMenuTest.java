/*
 * Checks that MenuDialog shows a filled MenuContext as a list. A holder fills the menu as an app
 * would, the dialog is shown, and the test reads the list's rows and taps one. It then shows a
 * second dialog and dismisses it without a tap.
 */
package com.pelvalia.player.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.sdk.OptionsMenuHolder;
import com.pelvalia.ui.menu.MenuContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J2: the custom menu lists the items an app's OptionsMenuHolder puts in the vision screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomMenuTest {

    /** The app's holder: three items out of order, one of them hidden. */
    static class Holder implements OptionsMenuHolder {
        /**
         * The order values 30, 10 and 20 differ from the insertion order, so the rows' order shows
         * whether items are sorted by order value.
         */
        public boolean onCreateOptionsMenu(Context context, Menu menu) {
            menu.add(0, 3, 30, "About");
            menu.add(0, 1, 10, "Help");
            menu.add(0, 2, 20, "Hidden").setVisible(false);
            return true;
        }

        public boolean onPrepareOptionsMenu(Context context, Menu menu) {
            return true;
        }

        public boolean onOptionsItemSelected(Context context, MenuItem item) {
            return true;
        }
    }

    @Test
    public void dialogListsVisibleItemsInOrderAndReportsTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuContext menu = new MenuContext(activity);
        new Holder().onCreateOptionsMenu(activity, menu);

        MenuDialog dialog = new MenuDialog(activity, menu);
        dialog.show();
        // Runs the main looper's pending work, so the shown dialog has its content view before the
        // list is looked up.
        ShadowLooper.idleMainLooper();
        // The dialog's content view holds the list as its first child.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Only the two visible items get rows, and Hidden (order 20) is left out. Help (10)
        // therefore comes before About (30).
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Help", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("About", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        // Row 1 is About, whose item id is 3. The tap must close the dialog and keep that item as
        // the selection.
        list.performItemClick(null, 1, 3);
        assertFalse(dialog.isShowing());
        assertEquals(3, dialog.getSelectedItem().getItemId());

        MenuDialog dismissed = new MenuDialog(activity, menu);
        dismissed.show();
        dismissed.dismiss();
        // Dismissing without a tap leaves no selected item.
        assertNull(dismissed.getSelectedItem());
    }
}
