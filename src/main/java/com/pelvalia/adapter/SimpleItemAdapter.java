/*
 * Shows SimpleItem entries from a caller-supplied list as single-line text rows. Each row displays
 * the entry's label resource, and the adapter reports the entry's itemId as the row id.
 */
package com.pelvalia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept by reference, so later changes to the caller's list appear on the next getCount; each
     * element is cast to SimpleItem on read.
     */
    private ArrayList items;
    
    public SimpleItemAdapter(Context context, ArrayList items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * A recycled view is reused as it is and is expected to be the TextView from
     * simple_list_item_1.
     */
    public View getView(int index, View view, ViewGroup group) {
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_list_item_1, group, false);
        
        TextView text = (TextView)view;
        // label is a string resource id, so setText(int) resolves it to text.
        text.setText(getEntry(index).label);
        
        return view;
    }

    public int getCount() {
        return items.size();
    }
    
    public SimpleItem getEntry(int position) {
        return (SimpleItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        SimpleItem item = getEntry(position);
        return item.itemId;
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }
}
