package com.pelvalia.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelvalia.data.SocialLink;
import com.pelvalia.player.R;

public class ShareDialog extends DialogFragment {

    private String TAG = ShareDialog.class.getSimpleName();

    private SocialLink source;

    public ShareDialog(SocialLink source) {
        this.source = source;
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

        ShareAdapter adapter = new ShareAdapter(getActivity());

        SocialLink facebook = SocialLink.copyWithService(source, "facebook");
        SocialLink twitter = SocialLink.copyWithService(source, "twitter");

        adapter.add(facebook);
        adapter.add(twitter);

        Dialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(true)
                .setAdapter(adapter, new ShareClickListener(this, adapter))
                .setTitle(R.string.share_dialog_title).create();

        return dialog;
    }

}
