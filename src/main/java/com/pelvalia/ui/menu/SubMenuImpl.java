/*
 * Uses the inherited MenuContext item list for its own entries and keeps the MenuItemImpl that
 * opens it; icon calls go to that item, and getItem returns it. Header calls return this, so
 * chained calls still work.
 */
package com.pelvalia.ui.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A submenu of a MenuContext: its own list of items under the item that opens it. Nothing shows a
 * header, so the header setters keep nothing.
 */
class SubMenuImpl extends MenuContext implements SubMenu {

	private final MenuItemImpl item;

	SubMenuImpl(Context context, MenuItemImpl item) {
		super(context);
		this.item = item;
	}

	@Override
	public SubMenu setHeaderTitle(int titleRes) {
		return this;
	}

	@Override
	public SubMenu setHeaderTitle(CharSequence title) {
		return this;
	}

	@Override
	public SubMenu setHeaderIcon(int iconRes) {
		return this;
	}

	@Override
	public SubMenu setHeaderIcon(Drawable icon) {
		return this;
	}

	@Override
	public SubMenu setHeaderView(View view) {
		return this;
	}

	@Override
	public void clearHeader() {
	}

	@Override
	public SubMenu setIcon(int iconRes) {
		// The icon belongs to the opening item, so it shows on that entry in the parent menu.
		item.setIcon(iconRes);
		return this;
	}

	@Override
	public SubMenu setIcon(Drawable icon) {
		item.setIcon(icon);
		return this;
	}

	@Override
	public MenuItem getItem() {
		return item;
	}
}
