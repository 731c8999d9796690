/*
 * Supplies the rows of the dialog's menu to a list, reading `dialog.menu` on each call so that the
 * count, the items and the ids always follow the menu the dialog holds.
 */
package com.pelvalia.player.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class MenuAdapter extends BaseAdapter {
  final MenuDialog dialog;

  MenuAdapter(MenuDialog dialog) {
    this.dialog = dialog;
  }

  public int getCount() {
    return dialog.menu.size();
  }

  public Object getItem(int position) {
    return dialog.menu.getItem(position);
  }

  public long getItemId(int position) {
    return dialog.menu.getItem(position).getItemId();
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    // The 12 dp padding goes through the dialog's density conversion, so at density 2 it becomes
    // 24 px on each side.
    int pad = dialog.dpToPx(12);
    TextView text = new TextView(dialog.getContext());
    text.setText(dialog.menu.getItem(position).getTitle());
    text.setTextSize(18);
    text.setPadding(pad, pad, pad, pad);
    return text;
  }
}
