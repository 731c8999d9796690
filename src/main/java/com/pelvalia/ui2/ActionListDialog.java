package com.pelvalia.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelvalia.adapter.PoiActionAdapter;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.poi.ActionHandler;

public class ActionListDialog extends DialogFragment {

    private static final String TAG = ActionListDialog.class.getSimpleName();

    private final ActionHandler callback;
    private final PoiAction[] actions;
    private final Layer20 layer;
    private final POI poi;

    public ActionListDialog(Layer20 layer, POI poi, PoiAction[] actions,
            ActionHandler callback) {
        this.layer = layer;
        this.poi = poi;
        this.actions = actions;
        this.callback = callback;
    }

    public void showWithBackStack(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        show(ft, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        PoiActionAdapter adapter = new PoiActionAdapter(getActivity(), layer, poi,
                actions, callback);

        adapter.setFilter(new ActionSelectListener(this));

        // Create the dialog
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true).setAdapter(adapter, null)
                .setTitle(poi == null ? R.string.layer_actions : R.string.spot_actions).create();

        return dialog;
    }

}
