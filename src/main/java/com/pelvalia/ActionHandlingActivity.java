/*
 * Base activity that turns POI actions into app behaviour. executeAction picks a handler from the
 * action's media type: a web page, an audio or video screen, an external URI, directions, a share
 * flow, a screenshot, or an HTTP request run by ActionRequestTask. Subclasses supply the data
 * manager, the audio player and the screenshot handler. Two pieces of state are kept: one tracked
 * dialog and one request task. Showing a new dialog dismisses the old one, starting a new request
 * cancels the old one, and onStop clears both. Links that come back from a web page or a request
 * redirect return through handleUri.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.IntentHandler;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiDialog;
import com.pelvalia.data.SocialLink;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.poi.ActionHandler;
import com.pelvalia.poi.PoiDataListener;
import com.pelvalia.poi.PoiDataManager;
import com.pelvalia.poi.PoiMessageView;
import com.pelvalia.share.ShareHelper;
import com.pelvalia.ui2.PoiActionDialog;
import com.pelvalia.ui2.ShareDialog;
import com.pelvalia.util.IntentUtils;
import com.pelvalia.util.RequestParamBuilder;

import java.util.List;
import java.util.Map;

public abstract class ActionHandlingActivity extends AnalyticsActivity implements ActionHandler, PoiMessageView, PoiDataListener {

    private static final String TAG = ActionHandlingActivity.class.getSimpleName();
    /**
     * Evaluates to "ActionHandlingActivity:layer", because TAG is the simple class name.
     */
    public static final String EXTRA_LAYER = TAG + ":layer";
    /**
     * Request code that openWebPage passes to startActivityForResult; onActivityResult only reacts
     * to results carrying it.
     */
    public static final int VIEW_WEB_ACTION = 701;
    public static final int RESULT_LAYER_CHANGED = 11;

    /**
     * The single dialog this activity tracks; showDialog, dismissDialog and onStop all go through
     * this field.
     */
    private Dialog dialog = null;

    /**
     * Holds at most one running request; starting a request cancels the task held here before
     * replacing it.
     */
    private ActionRequestTask actionTask = null;

    protected abstract PoiDataManager getPoiDataManager();

    public abstract IntentHandler getAudioPlayer();

    public void scopeChanged(Layer20 layer, int scope) {
    }

    @Override
    protected void onStop() {
        // Cancelling means AsyncTask skips onPostExecute, so the task never touches a stopped
        // activity's dialogs.
        if (actionTask != null) {
            actionTask.cancel(true);
            actionTask = null;
        }
        // Closes the tracked dialog so it does not outlive the visible activity.
        dismissDialog();
        super.onStop();
    }

    @Override
    public void dataChanged(Layer20 layer, List added, List changed, List removed) {
    }

    /**
     * An attached dialog takes precedence and lists the action's sub-actions. Otherwise an
     * auto-trigger-only action runs only while poi.distance is at most autoTriggerRange. Unknown media
     * types do nothing.
     */
    @Override
    public void executeAction(Layer20 layer, POI poi, PoiAction action) {
        if (action.dialog != null) {
            showPoiActions(layer, poi, action.dialog);
            return;
        } else if (!action.autoTriggerOnly || poi.distance <= action.autoTriggerRange) {
            switch (action.mediaType) {
                case 3:
                    showPoiDialog(layer, poi);
                    return;
                case 4:
                    startHttpAction(layer, poi, action);
                    return;
                case 5:
                    openWebPage(layer, action.uri, action);
                    return;
                case 6:
                    openAudio(layer, poi, action);
                    return;
                case 7:
                    openVideo(layer, poi, action);
                    return;
                case 8: {
                    // Case 8 routes on the URI scheme: the two custom schemes stay inside the app,
                    // and any other scheme goes to an external chooser.
                    Uri actionUri = Uri.parse(action.uri);
                    String scheme = actionUri.getScheme();
                    if ("layar".equals(scheme)) {
                        handleUri(actionUri);
                        return;
                    } else if ("layarshare".equals(scheme)) {
                        handleShareUri(layer, actionUri);
                        return;
                    } else {
                        openExternalUri(action, actionUri);
                    }
                    return;
                }
                case 9:
                    startAction(layer, poi, action);
                    return;
                case 10:
                    openDirections(layer, poi, action);
                    return;
                case 101:
                    getScreenshotHandler().createScreenshot("ALL");
                    return;
                case 102:
                    // Cases 102 to 104 share the data manager's current layer, not the layer
                    // argument.
                    ShareHelper.shareLayerDetails(this, getPoiDataManager().getLayer());
                    return;
                case 103:
                    ShareHelper.shareLayerToService(this, "facebook",
                            getPoiDataManager().getLayer());
                    return;
                case 104:
                    ShareHelper.shareLayerToService(this, "twitter",
                            getPoiDataManager().getLayer());
                    return;
                default:
                    return;
            }
        }
    }

    private void openDirections(Layer20 layer20, POI poi, PoiAction poiAction) {
        // Only POIs of class code 3 can be cast to GeoPOI. A null POI or any other code does nothing.
        if (poi == null || poi.poiType != 3) {
            return;
        }
        GeoPOI geoPOI = (GeoPOI) poi;
        // The geo query holds the POI's relative height and relative offset, joined by a comma.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + geoPOI.getRelativeHeight() + ","
                        + geoPOI.getRelativeOffset()));
        startActivity(Intent.createChooser(intent, getText(R.string.poi_action_directions)));
        // With closeWebView set, the onActionCompleted hook fires right after launch; the web,
        // audio, video and request handlers below repeat this check.
        if (poiAction.closeWebView) {
            onActionCompleted();
        }
    }

    @Override
    public Dialog showAutoTriggerDialog(POI poi, PoiAction action) {
        // Without a data manager there is no layer title, so no dialog is shown and null is
        // returned.
        PoiDataManager session = getPoiDataManager();
        if (session == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.trigger_available)
                .setPositiveButton(R.string.trigger_do_launch_action, new ExecuteActionListener(this, session, poi, action))
                .setNegativeButton(R.string.trigger_dont_launch_action, new DismissDialogListener(this))
                .setTitle(session.getLayer().getTitle());

        AlertDialog dialog = builder.create();
        // Tracking the dialog through showDialog means a later dialog or onStop dismisses it.
        showDialog(dialog);
        return dialog;
    }

    @Override
    public void showLayerMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showActionsDialog(PoiDialog dialog) {
        PoiDataManager session = getPoiDataManager();
        if (session == null) {
            return;
        }
        // No POI is attached, so the actions dialog is shown for the current layer only.
        showPoiActions(session.getLayer(), null, dialog);
    }

    protected void handleUri(Uri uri) {
        if (uri == null) {
            return;
        }
        // The authority carries the layer name; for example, a link with authority mylayer and
        // query x=1 targets layer mylayer with parameter x=1.
        String layerName = uri.getAuthority();
        if (TextUtils.isEmpty(layerName)) {
            return;
        }

        Map<String, String> requestParams = IntentUtils.parseQueryParams(uri);

        PoiDataManager dataManager = getPoiDataManager();

        if (layerName.equals(dataManager.getLayer().getName())) {
            // Link points to the current layer: handle it in this session
            String scheme = uri.getScheme();
            if (scheme.equals("layarshare")) {
                handleShareUri(dataManager.getLayer(), uri);
            } else if ("layar".equals(scheme)) {
                // Re-requests the current layer's data with the link's query parameters.
                dataManager.forceRequest(requestParams);
            }

        } else if (isViewerAppInstalled()) {
            // Another layer: hand the link to the installed viewer app
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            // Finishing hands the user over to the other app instead of leaving this activity
            // behind it.
            finish();

        } else {
            // Neither this layer nor an installed viewer can open the link, so the user is offered
            // a download; Cancel only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.download_layar_title)
                    .setMessage(R.string.download_layar_description)
                    .setPositiveButton(R.string.download_layar_button,
                            new OpenDownloadPageListener(this))
                    .setNegativeButton(R.string.cancel, null).setCancelable(true).show();
        }
    }

    /**
     * The app counts as installed when the package manager knows "com.pelvalia".
     * NameNotFoundException means it is absent.
     */
    private boolean isViewerAppInstalled() {
        try {
            getPackageManager().getPackageInfo("com.pelvalia", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a web result that carries RESULT_LAYER_CHANGED and a data URI is routed back; other
        // results are ignored.
        if (requestCode == VIEW_WEB_ACTION &&
                resultCode == RESULT_LAYER_CHANGED && data.getData() != null) {
            handleUri(data.getData());
        }
    }

    void openWebPage(Layer20 layer, String uri, PoiAction poiAction) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("Title", layer.getTitle());
        intent.putExtra("Referer", "http://m.viewer.example/open/" + layer.getName());
        // For POST, the params parsed by parseJsonKeys are copied one entry at a time into a
        // Bundle sent as PostData with the Post flag set; the URL stays the uri argument.
        if ("POST".equals(poiAction.httpMethod)) {
            Map<String, String> params = RequestParamBuilder.getInstance().parseJsonKeys(poiAction.params);
            Bundle bundle = new Bundle(params.size());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            intent.putExtra("Post", true);
            intent.putExtra("PostData", bundle);
        } else {
            // For any other method, the URL opened is built by buildUrl from the action's own uri
            // and params.
            uri = RequestParamBuilder.getInstance().buildUrl(poiAction.uri, poiAction.params);
        }
        intent.putExtra("UrlToOpen", uri);
        // Started for a result so that a layer change reported by the page reaches
        // onActivityResult.
        startActivityForResult(intent, VIEW_WEB_ACTION);
        if (poiAction.closeWebView) {
            onActionCompleted();
        }
    }

    void openAudio(Layer20 layer20, POI poi, PoiAction poiAction) {
        Uri uri = Uri.parse(poiAction.uri);
        Intent intent = new Intent(this, AudioActivity.class);
        intent.setData(uri);
        // When the subclass provides a player, that player handles the intent in place; otherwise
        // AudioActivity is launched.
        if (getAudioPlayer() != null) {
            getAudioPlayer().handleIntent(intent);
        } else {
            startActivity(intent);
        }
        if (poiAction.closeWebView) {
            onActionCompleted();
        }
    }

    void openVideo(Layer20 layer20, POI poi, PoiAction poiAction) {
        Uri uri = Uri.parse(poiAction.uri);
        Intent intent = new Intent(this, VideoActivity.class);
        intent.setData(uri);
        startActivity(intent);
        if (poiAction.closeWebView) {
            onActionCompleted();
        }
    }

    private void startHttpAction(Layer20 layer, POI poi, PoiAction poiAction) {
        if (actionTask != null) {
            actionTask.cancel(true);
        }

        actionTask = new ActionRequestTask(this, layer, poiAction);
        actionTask.execute();

        // The completion hook fires as soon as the task starts, not when its response arrives.
        if (poiAction.closeWebView) {
            onActionCompleted();
        }
    }

    /**
     * Same steps as startHttpAction: cancel the running task, start a new ActionRequestTask, then
     * fire the completion hook if closeWebView is set.
     */
    private void startAction(Layer20 layer, POI poi, PoiAction poiAction) {
        if (actionTask != null) {
            actionTask.cancel(true);
        }

        actionTask = new ActionRequestTask(this, layer, poiAction);
        actionTask.execute();

        if (poiAction.closeWebView) {
            onActionCompleted();
        }
    }

    private void openExternalUri(PoiAction action, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (action.uri.startsWith("sms://")) {
            String tel = action.uri.replace("sms://", "");
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", tel);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getText(R.string.action_chooser_title)));
    }

    private void handleShareUri(Layer20 layer, Uri uri) {
        // A message link opens a share flow; any other link asks for a screenshot for the link's
        // service, and is skipped when there is no screenshot handler.
        SocialLink socialLink = new SocialLink(uri);
        if (socialLink.isMessage()) {
            handleShareAction(layer, socialLink);
        } else if (getScreenshotHandler() != null) {
            getScreenshotHandler().createScreenshot(socialLink.service);
        }
    }

    protected abstract ScreenshotHandler getScreenshotHandler();

    private void showPoiActions(Layer20 layer, POI poi, PoiDialog dialog) {
        new PoiActionDialog(layer, poi, dialog, this).showWithBackStack(getSupportFragmentManager());
    }

    private void handleShareAction(Layer20 layer, SocialLink socialLink) {
        // An empty service lets the user pick through ShareDialog, "developer" opens
        // ShareSocialActivity, and any other service goes straight to ShareHelper.
        if (TextUtils.isEmpty(socialLink.service)) {
            new ShareDialog(socialLink).showWithBackStack(getSupportFragmentManager());
        } else if ("developer".equals(socialLink.service)) {
            Bundle args = new Bundle();
            args.putString("layer:name", layer.getName());
            // The caption falls back to the layer title when the link has no default text.
            String caption = TextUtils.isEmpty(socialLink.defaultText) ?
                    layer.getTitle() : socialLink.defaultText;
            args.putString("layer:title", caption);
            args.putInt("screen:titleId", R.string.share_status);
            args.putString("share:title", socialLink.title);
            args.putString("share:description", socialLink.description);
            args.putString("share:imageURL", socialLink.iconUrl);
            args.putString("share:link", socialLink.link);
            args.putString("share:type", "action");
            Intent intent = new Intent(this, ShareSocialActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        } else {
            ShareHelper.shareItem(this, socialLink);
        }
    }

    private void showPoiDialog(Layer20 layer, POI poi) {
        // Reads the POI's own dialog, so poi must be non-null here.
        new PoiActionDialog(layer, poi, poi.dialog, this).showWithBackStack(getSupportFragmentManager());
    }

    ProgressDialog createProgressDialog(PoiAction poiAction) {
        // Returns null when the action wants no progress indicator; showDialog then only closes
        // the current dialog.
        if (!poiAction.showActivity) {
            return null;
        }

        // A null or empty activityMessage falls back to the generic processing text.
        String message = TextUtils.isEmpty(poiAction.activityMessage) ? getString(R.string.progress_processing) : poiAction.activityMessage;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        return dialog;
    }

    void showDialog(Dialog dialog) {
        // Dismissing first keeps at most one tracked dialog open at a time.
        dismissDialog();
        this.dialog = dialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Empty hook, called after a launched action whose closeWebView flag is set.
     */
    protected void onActionCompleted() {
    }

    protected boolean isAutoTriggerDisabled() {
        // Returns true while the auto-trigger preference is off; with no stored value, the default
        // false makes it return true.
        return !PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("prefs.autotriggers", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PoiDataManager dataManager = getPoiDataManager();
        if (dataManager != null) {
            // Resets the data manager when the activity is destroyed, if one is available.
            dataManager.reset();
        }
    }

}
