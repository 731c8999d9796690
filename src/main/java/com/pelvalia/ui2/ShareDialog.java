/*
 * Offers to share one SocialLink on two services. The constructor saves the link's string fields
 * as arguments, and onCreate rebuilds the link from them by packing each non-null argument into a
 * URI query, so a copy re-created by the framework gets the same link. onCreateDialog makes one
 * copy of the link for each service and lists them, and ShareClickListener shares the copy that
 * was tapped.
 */
package com.pelvalia.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelvalia.data.SocialLink;
import com.pelvalia.player.R;

public class ShareDialog extends DialogFragment {

    /**
     * This tag is the key showWithBackStack uses to find and replace an earlier copy of this
     * dialog.
     */
    private String TAG = ShareDialog.class.getSimpleName();

    /**
     * Rebuilt in every onCreate, including after re-creation, from the arguments alone.
     */
    private SocialLink source;

    /**
     * Used when the framework creates the dialog again; the link is in the arguments.
     */
    public ShareDialog() {
    }

    /**
     * The link's fields go into the arguments under their link query names, so onCreate builds
     * the same link with SocialLink's own constructor.
     */
    public ShareDialog(SocialLink source) {
        Bundle args = new Bundle();
        args.putString("title", source.title);
        args.putString("description", source.description);
        args.putString("icon", source.iconUrl);
        args.putString("type", source.type);
        args.putString("defaultText", source.defaultText);
        args.putString("link", source.link);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri.Builder link = new Uri.Builder();
        // Only string arguments that are not null become query parameters. A link without an icon,
        // for example, has no "icon" parameter, which SocialLink then sees as absent.
        for (String key : getArguments().keySet()) {
            if (getArguments().getString(key) != null) {
                link.appendQueryParameter(key, getArguments().getString(key));
            }
        }
        source = new SocialLink(link.build());
    }

    /**
     * Any dialog already showing under this tag is removed in the same transaction, and the show
     * goes on the back stack so Back undoes it.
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

        ShareAdapter adapter = new ShareAdapter(getActivity());

        // The order of the adds fixes the rows: row 0 shares to facebook and row 1 to twitter, and
        // ShareClickListener maps the tapped position back through the same adapter.
        SocialLink facebook = SocialLink.copyWithService(source, "facebook");
        SocialLink twitter = SocialLink.copyWithService(source, "twitter");

        adapter.add(facebook);
        adapter.add(twitter);

        // The click listener shares the item but does not dismiss the dialog itself.
        return new AlertDialog.Builder(getActivity()).setCancelable(true)
                .setAdapter(adapter, new ShareClickListener(this, adapter))
                .setTitle(R.string.share_dialog_title).create();
    }

}
