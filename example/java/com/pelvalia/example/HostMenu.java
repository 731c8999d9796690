/*
 * Adds the host's menu item to the SDK's options menu through the OptionsMenuHolder callbacks.
 */
package com.pelvalia.example;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvalia.sdk.OptionsMenuHolder;

/** Adds the host app's one item to the SDK's options menu and prints its selection. */
class HostMenu implements OptionsMenuHolder {

    static final int ITEM_ABOUT = 1;

    public boolean onCreateOptionsMenu(Context context, Menu menu) {
        menu.add(0, ITEM_ABOUT, 0, "About the host app");
        return true;
    }

    public boolean onPrepareOptionsMenu(Context context, Menu menu) {
        // Returning true keeps the menu shown, with nothing changed before showing.
        return true;
    }

    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        // Every selection is printed, but only the About item is reported as handled.
        System.out.println("host: menu item selected: " + item.getTitle());
        return item.getItemId() == ITEM_ABOUT;
    }
}
