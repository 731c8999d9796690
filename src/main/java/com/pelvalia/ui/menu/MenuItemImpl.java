/*
 * A plain MenuItem that stores an id, an order, a title and condensed title, an icon and flags for
 * enabled, visible, checkable and checked, plus an optional submenu. Each getter returns what its
 * setter stored, or a fixed default. The shortcut, intent, click-listener, action-view and
 * action-provider calls keep nothing: setters return this and getters return null, 0 or false. The
 * MenuContext is used only to turn a title or icon resource id into a string or a drawable.
 */
package com.pelvalia.ui.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem {

	/**
	 * Used to resolve title strings and icon drawables from resource ids.
	 */
	private MenuContext menuContext;
	private final int itemId;
	private final int order;
	/**
	 * Zero means no icon resource, since getIcon tests this against 0.
	 */
	private int iconResId = 0;
	private CharSequence title;
	private CharSequence titleCondensed;
	private boolean enabled = true;
	private boolean visible = true;
	private boolean checkable = false;
	private boolean checked = false;
	private SubMenu subMenu;
	private Drawable icon;

	public MenuItemImpl(MenuContext menuContext, int itemId, int order, CharSequence title) {
		this.menuContext = menuContext;
		this.itemId = itemId;
		this.order = order;
		this.title = title;
	}

	@Override
	public int getItemId() {
		return itemId;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int titleRes) {
		// The resource is read once, at this call, and stored as plain text, so the item keeps no
		// resource id for the title.
		return setTitle(menuContext.getContext().getString(titleRes));
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		this.titleCondensed = title;
		return this;
	}

	@Override
	public CharSequence getTitleCondensed() {
		// Falls back to the full title while no condensed title is set, so setTitleCondensed(null)
		// restores that fallback.
		return titleCondensed != null ? titleCondensed : title;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		// The two icon forms exclude each other: setting a drawable clears the resource id here,
		// and setting an id clears the drawable, so getIcon reflects whichever setter ran last.
		this.iconResId = 0;
		this.icon = icon;
		return this;
	}

	@Override
	public MenuItem setIcon(int iconResId) {
		this.icon = null;
		this.iconResId = iconResId;
		return this;
	}

	@Override
	public Drawable getIcon() {
		// A stored drawable wins; otherwise a nonzero resource id is looked up through the
		// context's resources on each call.
		if (icon != null) return icon;
		if (iconResId != 0)
			return menuContext.getResources().getDrawable(iconResId);
		else
			return null;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int getGroupId() {
		// Every item reports group 0, because no group id is stored.
		return 0;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		// The intent is ignored, so getIntent returns null even after this call.
		return this;
	}

	@Override
	public Intent getIntent() {
		return null;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		return this;
	}

	@Override
	public char getNumericShortcut() {
		return 0;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return this;
	}

	@Override
	public char getAlphabeticShortcut() {
		return 0;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	@Override
	public boolean isCheckable() {
		return checkable;
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean hasSubMenu() {
		// Derived only from the submenu field, which is set through setSubMenu.
		return subMenu != null;
	}

	@Override
	public SubMenu getSubMenu() {
		return subMenu;
	}

	/**
	 * Package-private, so only code in this package can attach a submenu.
	 */
	void setSubMenu(SubMenu subMenu) {
		this.subMenu = subMenu;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		// The listener is not kept, so clicks are not reported through it.
		return this;
	}

	@Override
	public ContextMenuInfo getMenuInfo() {
		return null;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
	}

	@Override
	public MenuItem setActionView(View view) {
		return this;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return this;
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return this;
	}
    
    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
    	return this;
    }
    
    @Override
    public ActionProvider getActionProvider() {
    	return null;
    }

	@Override
	public boolean expandActionView() {
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}
	
	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}
}
