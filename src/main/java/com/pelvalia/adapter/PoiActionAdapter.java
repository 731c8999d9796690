/*
 * Shows a POI's actions as list rows and runs the one the user taps. Only actions the brief-info
 * helper reports as viewable for the POI go into the list. getView inflates each row, stores an
 * ActionViewHolder as its tag and registers the adapter itself as the row's click listener.
 * onClick reads the holder's action back from the tag, offers it to the optional filter, and
 * otherwise hands it to the ActionHandler with the stored layer and POI.
 */
package com.pelvalia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.data.ActionIcon;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.player.geo.ui.biw.BriefInfoViewActionsMenu.BriefInfoViewActionMenuHelper;
import com.pelvalia.poi.ActionHandler;

import java.util.ArrayList;

public class PoiActionAdapter extends ArrayAdapter implements OnClickListener {
    private final LayoutInflater inflater;
    private final ActionHandler executor;
    private final POI poi;
    private final Layer20 layer;
    private ActionFilter filter;
    /**
     * -1 leaves inflated rows with the layout's own background; any other value is applied only
     * when a row is first inflated.
     */
    private int backgroundResId = -1;

    public PoiActionAdapter(Context context, Layer20 layer, POI poi, PoiAction[] actions, ActionHandler executor) {
        // Starts from an empty list so that only the filtered actions added below are shown; the
        // resource id is 0 because getView inflates its own layout.
        super(context, 0, new ArrayList<PoiAction>());
        this.executor = executor;
        this.inflater = LayoutInflater.from(context);
        this.layer = layer;
        this.poi = poi;
        
        // The actions array must not be null, since iterating a null array throws
        // NullPointerException.
        for (PoiAction action : actions) {
            if (BriefInfoViewActionMenuHelper.isActionViewable(poi, action)) {
                add(action);
            }
        }
    }

    public void setFilter(ActionFilter filter) {
        this.filter = filter;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup group) {
        final ActionViewHolder holder;
        // A recycled view without a tag is inflated again, because the holder can only be found
        // through the tag.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.layar_view_poi_action_item, null);
            
            holder = new ActionViewHolder();
            holder.title = (TextView)view.findViewById(R.id.title);
            holder.icon = (ImageView)view.findViewById(R.id.icon);

            if (backgroundResId != -1) {
                view.setBackgroundResource(backgroundResId);
            }
            // One listener serves every row; the tapped row is identified through its tag holder,
            // not its position.
            view.setOnClickListener(this);
            
            view.setTag(holder);
        } else {
            holder = (ActionViewHolder)view.getTag();
        }

        PoiAction action = (PoiAction)getItem(position);
        if (action != null) {
            // A non-null label takes precedence; titleResId is used only when label is null.
            if (action.label == null) {
                holder.title.setText(action.titleResId);
            } else {
                holder.title.setText(action.label);
            }

            holder.icon.setImageResource(ActionIcon.getIcon(action.activityType));
            
            // Stored on the holder so onClick can tell which action the row shows; on a recycled
            // row this replaces the previous action.
            holder.action = action;
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Views without a holder tag are ignored.
        if (v.getTag() ==  null) return;
        
        ActionViewHolder holder = (ActionViewHolder)v.getTag();
        if (holder == null) {
            return;
        }

        // A filter that returns true takes over the action and nothing else runs; with no filter,
        // or one that returns false, the handler runs it if one was given.
        if (filter == null || !filter.intercept(holder.action)) {
            if (executor != null) {
                executor.executeAction(layer, poi, holder.action);
            }
        }
    
    }
}
