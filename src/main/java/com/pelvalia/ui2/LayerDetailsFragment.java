/*
 * Shows the details of one layer, named by the "info:layername" argument. onStart starts a
 * LayerDetailRequest when the fragment holds no layer, or holds a different one, and shows a
 * cancelable progress dialog meanwhile. The answer reaches LayerLoadCallback, which closes that
 * dialog and calls bindLayer, or finishes the activity. The fragment is retained, so after a
 * configuration change the layer survives and the new views are filled from it without another
 * request. Cancelling the progress dialog also finishes the activity.
 */
package com.pelvalia.ui2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.data.cache.ImageLoader;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerReporter;
import com.pelvalia.device.ClipboardHelper;
import com.pelvalia.player.R;
import com.pelvalia.request.LayerDetailRequest;
import com.pelvalia.request.ResponseListener;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.WebViewUtils;

public class LayerDetailsFragment extends Fragment implements OnCancelListener,
        OnClickListener {

    private static final String TAG = LayerDetailsFragment.class.getSimpleName();

    protected Layer20 layer;

    private WebView descriptionView;
    private TextView urlView;
    private TextView titleView;
    private TextView publisherView;
    private ImageView iconView;
    private ImageView screenshotView;
    private ProgressBar throbber;
    private View rootView;
    
    /**
     * Created once for each fragment instance. It reads and clears loadingDialog and calls
     * bindLayer, so both must stay reachable from the same package.
     */
    private ResponseListener loadCallback = new LayerLoadCallback(this);

    /**
     * Non-null only while a detail request is outstanding. LayerLoadCallback dismisses it and sets
     * it back to null.
     */
    ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps layer across configuration changes. Both the rebinding in
        // onCreateView and the name check in onStart depend on this.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutId(), container, false);

        throbber = (ProgressBar) rootView.findViewById(R.id.throbber);
        publisherView = (TextView) rootView.findViewById(R.id.layer_list_publisher);
        titleView = (TextView) rootView.findViewById(R.id.layer_list_title);
        iconView = (ImageView) rootView.findViewById(R.id.layer_list_icon);
        screenshotView = (ImageView) rootView.findViewById(R.id.layer_screenshot);
        descriptionView = (WebView) rootView.findViewById(R.id.layer_description);

        // Colour 0 is fully transparent, so the layout's background shows through the description.
        descriptionView.setBackgroundColor(0);
        
        // Clicks on the copy button arrive in onClick, which tells them apart by view id.
        rootView.findViewById(R.id.copy_link_button).setOnClickListener(this);
        urlView = (TextView) rootView.findViewById(R.id.layer_url_text);

        // The fragment is retained, so views inflated again after a configuration change show
        // the layer it already holds.
        bindLayer(layer);

        return rootView;
    }

    protected int getLayoutId() {
        return R.layout.layar_fragment_layer_details;
    }

    @Override
    public void onStart() {
        super.onStart();

        String layerName = getArguments().getString("info:layername");

        // A retained fragment that is restarted for the same layer name skips the request. A
        // different name reloads, and the new layer replaces the shown one in bindLayer.
        if (layer == null || !layerName.equals(layer.getName())) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage(getResources().getText(R.string.progress_loading));
            loadingDialog.setIndeterminate(true);
            // Cancelling the progress dialog calls onCancel, which closes the whole activity.
            loadingDialog.setOnCancelListener(this);
            loadingDialog.show();

            // The result arrives at loadCallback, which closes loadingDialog before binding or
            // finishing.
            new LayerDetailRequest(layerName).executeAsync(loadCallback);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The description WebView is resumed and paused in step with the fragment.
        WebViewUtils.resume(descriptionView);
    }

    @Override
    public void onPause() {
        WebViewUtils.pause(descriptionView);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onPrepareOptionsMenu(menu);
        // No report item is added before a layer is loaded, so LayerReporter is only reached from
        // this menu with a layer set.
        if (layer == null) {
            return;
        }
        // Item id 4 is the one matched in onOptionsItemSelected; the two must change together.
        menu.add(Menu.NONE, 4, 0, R.string.layer_report_problem).setIcon(
                R.drawable.ic_menu_report_problem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case 4:
            LayerReporter.report(getActivity(), layer);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null layer is ignored, which lets onCreateView call this before any load has finished.
     * Storing the layer is what later onStart name checks and the menu rely on.
     */
    protected void bindLayer(Layer20 layer) {

        if (layer == null) {
            return;
        }

        this.layer = layer;

        titleView.setText(layer.getTitle());
        publisherView.setText(layer.getPublisher());

        // Show the hidden views.
        rootView.findViewById(R.id.linkBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layer_header).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.shadow).setVisibility(View.VISIBLE);

        final StringBuilder sb = new StringBuilder();
        // The description goes in unescaped as the body markup. For example, a description of
        // <b>Hi</b> becomes the page <html><body><b>Hi</b></body></html> after the XML
        // declaration.
        sb.append("<?xml version='1.0' encoding='utf-8'?><html><body>")
        .append(layer.getDescription())
        .append("</body></html>");

        // A fixed base URL is given so relative references inside the description have something
        // to resolve against. The null history URL is the last argument.
        descriptionView.loadDataWithBaseURL("http://base.example", sb.toString(), "text/html",
                "utf-8", null);

        // copyLinkToClipboard later reads this text, so the copy button only works once a layer is
        // bound.
        urlView.setText(this.layer.getUrl());

        ImageLoader dataManager = AppEnvironment.requireInstance().getDataManager();

        // Without a screenshot URL the view is removed from the layout instead of being left
        // empty.
        if (layer.screenshotUrl != null) {
            dataManager.display(layer.screenshotUrl, screenshotView, null);
        } else {
            screenshotView.setVisibility(View.GONE);
        }

        // The icon is looked up by layer name, and the throbber is handed along as its progress
        // view.
        dataManager.displayByName(layer.getName(), "icon", iconView, throbber);

    }

    public void onClick(View view) {
        if (view.getId() == R.id.copy_link_button) {
            copyLinkToClipboard();
        }
    }

    private void copyLinkToClipboard() {
        String clipboardText = urlView.getText().toString();

        // An empty URL, as before any layer is bound, gives the failure toast instead of copying.
        if (!TextUtils.isEmpty(clipboardText)) {
            ClipboardHelper.copyToClipboard(getActivity(), clipboardText);
            Toast.makeText(getActivity().getApplicationContext(), R.string.copy_message,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.copy_message_fail,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Cancelling the loading dialog leaves this screen with nothing to show, so the activity is
     * finished.
     */
    public void onCancel(DialogInterface dialog) {
        getActivity().finish();
    }

}
