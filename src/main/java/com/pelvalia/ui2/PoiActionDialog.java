/*
 * Shows a POI's dialog content: a title, a description, an optional icon, and up to three action
 * buttons. The constructor flattens the PoiDialog into the fragment arguments, and onCreate
 * rebuilds it, so a copy re-created by the framework looks the same. Button presses go to
 * ActionClickListener. When there are more than three actions, the third button becomes an
 * ellipsis that calls openActionList, which swaps this dialog for an ActionListDialog holding all
 * actions.
 */
package com.pelvalia.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiDialog;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.poi.ActionHandler;
import com.pelvalia.util.AppEnvironment;

import java.util.Arrays;

public class PoiActionDialog extends DialogFragment {

    private static final String TAG = PoiActionDialog.class.getSimpleName();

    /**
     * Package-private so ActionClickListener can pass it to the callback.
     */
    Layer20 layer;
    POI poi;
    /**
     * May be null only until onCreate, which falls back to the activity.
     */
    ActionHandler callback;
    private PoiDialog content;

    /**
     * Used when the framework creates the dialog again; its data is in the arguments and the
     * callback is the activity.
     */
    public PoiActionDialog() {
    }

    /**
     * The PoiDialog is stored field by field because it is not put into the arguments whole. The
     * callback is not stored; a re-created copy uses the activity, which must then implement
     * ActionHandler.
     */
    public PoiActionDialog(Layer20 layer, POI poi, PoiDialog content, ActionHandler callback) {
        Bundle args = new Bundle();
        args.putParcelable("layer", layer);
        args.putParcelable("poi", poi);
        args.putString("title", content.title);
        args.putString("description", content.description);
        args.putString("icon", content.iconUrl);
        args.putParcelableArray("actions", content.actions);
        setArguments(args);
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        Bundle args = getArguments();
        layer = args.getParcelable("layer");
        poi = args.getParcelable("poi");
        // The rebuilt content is a new object, so later changes to the PoiDialog given to the
        // constructor do not reach it.
        content = new PoiDialog();
        content.title = args.getString("title");
        content.description = args.getString("description");
        content.iconUrl = args.getString("icon");
        // A restored array holds Parcelable, so it is copied into a PoiAction array.
        Parcelable[] actions = args.getParcelableArray("actions");
        // Arrays.copyOf with a target class throws ArrayStoreException if any element is not a
        // PoiAction. A missing array stays null, and onCreateDialog counts that as zero actions.
        content.actions = actions == null ? null : Arrays.copyOf(actions, actions.length, PoiAction[].class);
        // Kept when the constructor supplied a callback; otherwise the activity is used, for
        // example after re-creation.
        if (callback == null) {
            callback = (ActionHandler) getActivity();
        }
    }

    /**
     * Any dialog already showing under this tag is removed in the same transaction, and the show
     * is put on the back stack so Back undoes it.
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
        PoiAction[] actions = content.actions;

        final int actionCount = actions == null ? 0 : actions.length;

        final int MAX_ACTIONS = 3;

        // With 5 actions, numActionsToShow is 3 and needsMoreButton is true. With 3 actions it is
        // 3 and false. With 0 or a null array no buttons are added, so only cancelling closes the
        // dialog.
        final int numActionsToShow = Math.min(actionCount, MAX_ACTIONS);
        final boolean needsMoreButton = actionCount > MAX_ACTIONS;

        // Create the dialog body
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View layout = inflater.inflate(R.layout.layar_dialog_message_with_icon, null);

        // Iconified text
        View imageBox = layout.findViewById(R.id.imageBox);

        // Text
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText(content.description);

        ImageView messageIcon = (ImageView) imageBox.findViewById(R.id.messageIcon);
        ProgressBar messageIconProgress = (ProgressBar) imageBox
                .findViewById(R.id.messageIconProgress);

        // An empty or null icon URL hides the whole image box, progress bar included.
        if (!TextUtils.isEmpty(content.iconUrl)) {
            imageBox.setVisibility(View.VISIBLE);
            AppEnvironment.requireInstance().getDataManager()
                    .displayResized(content.iconUrl, messageIcon,
                            messageIconProgress);

        } else {
            imageBox.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity()).setTitle(content.title)
                .setView(layout);

        // At most three buttons are added because AlertDialog offers only negative, neutral and
        // positive slots.
        for (int i = 0; i < numActionsToShow; i++) {

            // Only the last shown button becomes the overflow. With 5 actions, buttons 0 and 1 run
            // actions[0] and actions[1], and button 2 shows the ellipsis and opens the list of all
            // 5.
            final boolean overflow = needsMoreButton && (i == numActionsToShow - 1);

            // the title of the button
            PoiAction action = actions[i];
            // An explicit label wins; otherwise the action's title resource is used, so every
            // action needs one of the two.
            CharSequence label = overflow ? getText(R.string.ellipsis) : (action.label != null ? action.label : getText(action.titleResId));
            ActionClickListener listener = new ActionClickListener(this, overflow, action);

            switch (i) {
                case 0:
                    // Positive and negative are swapped by platform level so the first action
                    // stays on the same side across the button order change that came with
                    // Honeycomb. The neutral slot stays in the middle either way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        builder.setNegativeButton(label, listener);
                    } else {
                        builder.setPositiveButton(label, listener);
                    }
                    break;
                case 1:
                    builder.setNeutralButton(label,listener);
                    break;
                case 2:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        builder.setPositiveButton(label, listener);
                    } else {
                        builder.setNegativeButton(label, listener);
                    }
                    break;
            }

        }
        return builder.create();
    }

    /**
     * Open up the complete action list dialog.
     */
    final void openActionList() {
        // ActionClickListener has already dismissed this dialog before calling here, so this is a
        // second dismiss. The list receives all actions, not only the ones past the third.
        dismiss();
        // The list shares this dialog's callback instead of waiting for its own onCreate fallback.
        ActionListDialog dialog = new ActionListDialog(layer, poi, content.actions, callback);
        dialog.showWithBackStack(getFragmentManager());
    }


}
