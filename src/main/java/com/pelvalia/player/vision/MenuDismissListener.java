/*
 * When the custom menu dialog closes, passes the item that was tapped to the activity's
 * `onOptionsItemSelected`. A dialog dismissed without a tap passes nothing on.
 */
package com.pelvalia.player.vision;

import android.content.DialogInterface;
import android.view.MenuItem;

import com.pelvalia.player.menu.MenuDialog;

class MenuDismissListener implements DialogInterface.OnDismissListener {
  final MenuDialog menuDialog;
  final VisionActivity activity;

  MenuDismissListener(VisionActivity activity, MenuDialog menuDialog) {
    this.activity = activity;
    this.menuDialog = menuDialog;
  }

  public void onDismiss(DialogInterface dialog) {
    final MenuItem item = menuDialog.getSelectedItem();
    if (item != null) {
      activity.onOptionsItemSelected(item);
    }
  }
}
