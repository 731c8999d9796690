package com.pelvalia.sdk;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Holder for the options menu items that you can add to the SDK Activity.
 */
public interface OptionsMenuHolder {

    /**
     * Called to create the options menu of the SDK Activity.
     */
    boolean onCreateOptionsMenu(Context context, Menu menu);

    /**
     * Called before the menu is shown; its result is returned from the activity's
     * onPrepareOptionsMenu.
     */
    boolean onPrepareOptionsMenu(Context context, Menu menu);

    /**
     * Called when an options menu item has been selected.
     */
    boolean onOptionsItemSelected(Context context, MenuItem item);
}
