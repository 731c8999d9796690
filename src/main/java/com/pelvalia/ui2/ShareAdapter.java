/*
 * List adapter for the share dialog. Each row is the platform's single-line list item, showing the
 * service label of a SocialLink. Row views are reused through a ViewHolder kept as the view's tag.
 */
package com.pelvalia.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvalia.data.SocialLink;

class ShareAdapter extends ArrayAdapter<SocialLink> {

    LayoutInflater inflater;

    public ShareAdapter(Context context) {
        // getView inflates its own rows, so the zero resource ids are never used for list rows.
        // The adapter starts empty and is filled with add.
        super(context, 0, 0);
        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled view that has no holder is treated like a missing one and inflated fresh, so
        // the cast in the else branch only ever sees a ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SocialLink item = getItem(position);

        // Rows show only serviceLabel; the other link fields are used when the row is shared.
        holder.label.setText(item.serviceLabel);
        return convertView;
    }
}
