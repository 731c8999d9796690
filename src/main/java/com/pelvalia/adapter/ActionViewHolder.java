/*
 * Caches one action row's title and icon views and the action it currently shows.
 */
package com.pelvalia.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.data.PoiAction;

class ActionViewHolder {
    TextView title;
    ImageView icon;
    PoiAction action;
}
