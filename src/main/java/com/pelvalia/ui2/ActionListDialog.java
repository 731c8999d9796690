/*
 * Shows every action of a layer or POI as a list dialog that survives being re-created. The
 * constructor stores the layer, POI and actions in the fragment arguments, and onCreate reads them
 * back. The callback is kept as a field, and after re-creation it is taken from the activity
 * instead. onCreateDialog hands all of this to a PoiActionAdapter, with a filter that closes this
 * dialog when an item is chosen. Callers should open it through showWithBackStack so that Back
 * returns to the previous screen.
 */
package com.pelvalia.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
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

import java.util.Arrays;

public class ActionListDialog extends DialogFragment {

    private static final String TAG = ActionListDialog.class.getSimpleName();

    private ActionHandler callback;
    private PoiAction[] actions;
    private Layer20 layer;
    private POI poi;

    /**
     * Used when the framework creates the dialog again; its data is in the arguments and the
     * callback is the activity.
     */
    public ActionListDialog() {
    }

    /**
     * Only the callback stays outside the arguments, because it is not Parcelable. A copy that the
     * framework re-creates gets its callback in onCreate from the activity, so that activity must
     * implement ActionHandler or the cast fails.
     */
    public ActionListDialog(Layer20 layer, POI poi, PoiAction[] actions,
            ActionHandler callback) {
        Bundle args = new Bundle();
        args.putParcelable("layer", layer);
        args.putParcelable("poi", poi);
        args.putParcelableArray("actions", actions);
        setArguments(args);
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        layer = args.getParcelable("layer");
        poi = args.getParcelable("poi");
        // A restored array holds Parcelable, so it is copied into a PoiAction array.
        Parcelable[] restored = args.getParcelableArray("actions");
        // Arrays.copyOf with a target class throws ArrayStoreException if any element is not a
        // PoiAction. A missing array stays null rather than becoming empty.
        actions = restored == null ? null : Arrays.copyOf(restored, restored.length, PoiAction[].class);
        if (callback == null) {
            callback = (ActionHandler) getActivity();
        }
    }

    /**
     * Any dialog already showing under the same tag is removed in the same transaction, so at most
     * one copy is shown. Adding the transaction to the back stack lets Back undo the show.
     */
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

        // The builder gets no item listener of its own, so this filter is the only hook this class
        // gives for closing the list on a click. A null POI selects the layer title instead of the
        // spot title.
        adapter.setFilter(new ActionSelectListener(this));

        // Create the dialog
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true).setAdapter(adapter, null)
                .setTitle(poi == null ? R.string.layer_actions : R.string.spot_actions).create();
    }

}
