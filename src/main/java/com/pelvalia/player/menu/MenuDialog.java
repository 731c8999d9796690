/*
 * Shows the visible items of a menu as a list in a dialog window at the top right, and remembers
 * which row was tapped. The constructor copies the visible items. `onCreate` builds the list
 * through `MenuAdapter` and places the window. A tap stores the position and dismisses the dialog.
 * After that, `getSelectedItem` returns the tapped item, or null if the dialog closed without a
 * tap.
 */
package com.pelvalia.player.menu;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvalia.player.R;
import com.pelvalia.ui.menu.MenuContext;

public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {
  /**
   * A value of -1 means no row was tapped, and `getSelectedItem` returns null in that case.
   */
  int selectedIndex = -1;
  Menu menu;

  public MenuDialog(Context context, Menu menu) {
    super(context, R.style.CustomMenuDialog);
    this.menu = copyVisibleItems(menu);
  }

  /**
   * Only the group, id, order and title are copied, so list positions match the copy and
   * `selectedIndex` indexes it directly.
   */
  private Menu copyVisibleItems(Menu incoming) {
    final Menu result = new MenuContext(getContext());
    for (int i = 0; i < incoming.size(); i++) {
      final MenuItem item = incoming.getItem(i);
      if (item.isVisible()) {
        result.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
      }
    }
    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new MenuAdapter(this);
    ListView list = new ListView(getContext());
    list.setAdapter(adapter);
    list.setSelector(R.drawable.custom_menu_button);
    list.setOnItemClickListener(this);
    setContentView(list);

    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.TOP | Gravity.RIGHT;
    // The window is moved down by the bottom-bar height minus 8 dp, so with a 100 px bar at
    // density 2, y is 84.
    params.y = getContext().getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height) - dpToPx(8);
    params.width = dpToPx(220);
    getWindow().setAttributes(params);
  }

  int dpToPx(int dp) {
    float density = getContext().getResources().getDisplayMetrics().density;
    return (int) (density * dp);
  }

  private ListAdapter adapter;

  public void onItemClick(AdapterView parent, View view, int position, long id) {
    selectedIndex = position;
    dismiss();
  }

  public MenuItem getSelectedItem() {
    if (selectedIndex >= 0) {
      return menu.getItem(selectedIndex);
    } else {
      return null;
    }
  }
}
