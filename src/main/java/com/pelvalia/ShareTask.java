/*
 * Uploads the share prepared in ShareSocialActivity on a background thread while an indeterminate
 * progress dialog is shown. It then reports the outcome in a dialog whose OK button closes the
 * activity. onPreExecute shows the progress dialog, doInBackground calls share, and onPostExecute
 * calls showResult. share reads the activity's fields and calls ShareUploader.uploadShare.
 * Cancelling the progress dialog cancels the task and finishes the activity.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvalia.player.R;
import com.pelvalia.share.ShareParams;
import com.pelvalia.share.ShareResult;
import com.pelvalia.share.ShareUploader;

import java.util.ArrayList;
import java.util.List;

public class ShareTask
extends AsyncTask<Void, Void, Void>
implements DialogInterface.OnCancelListener {

    final ShareSocialActivity activity;
    final Context context;

    /**
     * Set in the background step and read in showResult on the UI thread after it.
     */
    String resultMessage;
    ProgressDialog progressDialog;

    public ShareTask(ShareSocialActivity activity, Context context) {
        super();
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(activity.getResources().getText(R.string.progress_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(this);
        progressDialog.show();
    }

    public void onCancel(DialogInterface dialog) {
        // cancel(true) also interrupts the background thread, and a cancelled task never reaches
        // onPostExecute.
        cancel(true);
        activity.finish();
    }

    protected Void share(Void ... params) {
        List<String> socialTypes = new ArrayList<String>();
        socialTypes.add("developer");

        StringBuilder shareSocialTypes = new StringBuilder();
        for (int i = 0; i < socialTypes.size(); i++){
            shareSocialTypes.append(socialTypes.get(i) + ",");
        }
        // Drops the trailing comma: the single entry developer becomes developer, and the comma
        // then goes, giving developer.
        shareSocialTypes.deleteCharAt(shareSocialTypes.length() - 1);

        ShareParams shareParams = new ShareParams();
        shareParams.shareId = activity.layerName;
        shareParams.cookieUrl = activity.getIntent().getStringExtra("layer:authPath");
        String message = activity.messageText.getText().toString();
        // An empty message is left out rather than sent as an empty string.
        if(!TextUtils.isEmpty(message)) shareParams.message = message;
        shareParams.screenshotPath = activity.imagePath;
        shareParams.title = activity.title;
        shareParams.description = activity.description;
        shareParams.icon = activity.imageUrl;
        shareParams.link = activity.link;

        ShareResult result = ShareUploader.uploadShare(activity.socialType, shareSocialTypes.toString(), shareParams);
        // The outcome text prefers success, then the result's error text, then the generic failure
        // string, which is also used when the result is null.
        if(result != null && result.isSuccess()) {
            resultMessage = activity.getString(R.string.share_success_message);
        } else if(result != null && !TextUtils.isEmpty(result.getErrorString())) {
            resultMessage = result.getErrorString();
        } else {
            resultMessage = activity.getString(R.string.share_fail);
        }
        return null;
    }

    protected void showResult(Void result) {
        super.onPostExecute(result);
        // The progress dialog is dismissed first; if the activity is already closing, no result
        // dialog is shown.
        progressDialog.dismiss();
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
            .setMessage(resultMessage)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, new FinishOnClickListener(this))
            .show();
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        return share(params);
    }
    
    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }
}
