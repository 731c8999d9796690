package com.pelvalia.player.vision;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.ActionHandlingActivity;
import com.pelvalia.ErrorDialogs;
import com.pelvalia.ScreenshotHandler;
import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.analytics.VisionTracker;
import com.pelvalia.camera.CameraController;
import com.pelvalia.data.IntentHandler;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.player.menu.MenuDialog;
import com.pelvalia.player.vision.render.VisionOverlay;
import com.pelvalia.player.vision.status.VisionState;
import com.pelvalia.player.vision.status.VisionStatusView;
import com.pelvalia.player.vision.target.NoOpPoiListener;
import com.pelvalia.player.vision.target.ReferenceImageLayer;
import com.pelvalia.poi.PoiDataListener;
import com.pelvalia.poi.PoiDataManager;
import com.pelvalia.request.BaseResponse;
import com.pelvalia.request.ImageSearchResponse;
import com.pelvalia.request.RequestTask;
import com.pelvalia.request.ResponseListener;
import com.pelvalia.screenshot.ScreenshotController;
import com.pelvalia.tracking.TargetListener;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.ui.AudioView;
import com.pelvalia.ui.menu.MenuContext;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.DeviceQuirks;
import com.pelvalia.util.FontHelper;
import com.pelvalia.util.IntentUtils;
import com.pelvalia.util.OrientationTracker;
import com.pelvalia.util.location.LocationService;

import java.util.Collections;
import java.util.List;

/**
 * This {@code Activity} shows the camera through an OpenGL overlay and lets the user scan targets.
 */
@SuppressWarnings ("deprecation")
public class VisionActivity extends ActionHandlingActivity implements View.OnClickListener, ResponseListener,
    PoiDataListener, ScreenshotHandler, TargetListener {

  // Log tag shared with QrPreviewCallback.
  static final String TAG = VisionActivity.class.getSimpleName();
  /** GLSurfaceView used for rendering Camera and the Tracker using OpenGL */
  private GLSurfaceView glView;
  /** Draws the Camera and Tracker Data to the GLSurfaceView. OpenGL Renderer used */
  VisionOverlay renderer;
  private LocationService locationSource;
  /** Controls the camera of the activity */
  CameraController scanner;
  /** Tracks the targets in the camera image */
  TrackingManager trackingManager;
  /** Controller of the layer currently shown */
  ReferenceImageLayer layerController;

  // UI state
  /** The brackets shown while waiting for a scan */
  View bracketsView;
  View scanTipView;
  View scanInProgressView;
  TextView scanStatusText;
  View scanNoResultsView;
  AudioView audioView;
  View watermarkView;

  @SuppressWarnings ("unused")
  View flashView;

  /** The screenshot bar shows the screenshot options */
  private View screenshotBar;
  /** The screenshotTask handles the info for the screenshot that was taken */
  private ScreenshotController screenshotTask = null;

  private boolean layerLoaded = false;

  /** Holds how many targets are being tracked */
  int trackedTargetCount = 0;

  private IntentHandler audioPlayerListener = new VisionAudioListener(this);
  private Runnable hideAudioRunnable = new AudioHideRunnable(this);
  private Runnable showAudioRunnable = new AudioShowRunnable(this);

  // Set when the last target is lost or a layer comes from the intent. Cleared by scan and
  // targetTracked. dataChanged and onTipCloseClicked replay targetLost(null) while it is set.
  protected boolean lostTargetPending = false;

  /** Runnable to retry a scan */
  private Runnable retryScanRunnable = new ScanStartTask(this);

  protected VisionStatusView statusView;

  /** The current state of the UI */
  ScanState uiState;

  /** Holds the ID of the current TargetId tracked in the scanner */
  String trackedTargetId = null;

  private Runnable trackedTargetRunnable = new ScanResultNotifier(this);

  boolean tipActive = false;
  private Runnable showTipRunnable = new TipShowTask(this);
  private Runnable clearTipRunnable = new TipCloseTask(this);

  /** The pending scan request, if any */
  RequestTask requestTask;

  /**
   * Workaround to handle the mechanics of QR codes
   */
  Runnable noTargetRunnable = new QrTrackingStopTask(this);

  /** Broadcast action asking to redraw the UI */
  public static final String INTENT_ACTION_REDRAW_UI = "com.pelvalia.redraw_ui";

  /** Handles broadcasts announcing redraw requests */
  private BroadcastReceiver redrawReceiver;

  /**
   * Writes the current preview frame to a grayscale JPEG and starts a scan request with it, unless the frame
   * mostly shows a QR code
   */
  Camera.PreviewCallback previewCallback = new QrPreviewCallback(this);
  private Menu optionsMenu;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The renderer must exist before setContentView and setTopBarHeight, which both use it.
    super.onCreate(savedInstanceState);

    keepScreenOn();

    // Initialize and set locationSource so the Vision Activity has the current location
    locationSource = AppEnvironment.requireInstance().getLocationService();

    // Get the TrackingManager and remove all previous targets. Then initialize the CameraController that will
    // control the preview frames for the camera
    trackingManager = TrackingManager.getInstance();
    // Drops targets left in the shared TrackingManager so only this activity's layer is tracked.
    trackingManager.removeAllTargets();
    scanner = new CameraController(trackingManager);
    scanner.setContinuousFocus(true);

    // Initialize the VisionOverlay that renders the camera image and the layer with OpenGL
    renderer = new VisionOverlay(this, scanner, createTracker());
    setContentView(R.layout.layar_activity_vision);

    // Initialize the GLSurfaceView for the activity that will show the VisionOverlay information
    glView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
    // An 8-bit alpha channel, together with the transparent holder format, gives the GL surface a
    // translucent buffer.
    glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    glView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    glView.setRenderer(renderer);
    glView.setOnTouchListener(new TipTouchListener(this));

    // Set the different views for the VisionActivity layout view
    bracketsView = findViewById(R.id.brackets);
    scanTipView = findViewById(R.id.scan_tip);
    scanInProgressView = findViewById(R.id.scan_in_progress);
    scanStatusText = (TextView)findViewById(R.id.scan_status);
    scanNoResultsView = findViewById(R.id.scan_no_results);
    watermarkView = findViewById(R.id.watermark);

    FontHelper.applyFont((TextView)findViewById(R.id.scan_button));
    FontHelper.applyFont((TextView)findViewById(R.id.scan_title));
    FontHelper.applyFont((TextView)findViewById(R.id.scan_point_title));
    FontHelper.applyFont((TextView)findViewById(R.id.scan_status));
    FontHelper.applyFont((TextView)findViewById(R.id.vision_nothing_found));
    FontHelper.applyFont((TextView)findViewById(R.id.vision_nothing_found_continue));

    statusView = new VisionStatusView(this);
    ((ViewGroup)findViewById(R.id.content_area)).addView(statusView,
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    audioView = (AudioView)findViewById(R.id.audioLayout);

    screenshotBar = findViewById(R.id.screenshot_take_bar);
    findViewById(R.id.screenshot_button_take).setOnClickListener(this);

    // Zero height hides the top bar; this also sets the renderer viewport, so it must follow
    // renderer creation.
    setTopBarHeight(0);
    // With no window background, nothing is drawn behind the full-screen content.
    getWindow().setBackgroundDrawable(null);

    // Only pre-Honeycomb devices get flashView and redrawReceiver. Elsewhere redrawReceiver stays
    // null, and onStart/onStop skip registration.
    if (DeviceQuirks.isPreHoneycomb()) {
      flashView = new View(this);
      flashView.setBackgroundResource(android.R.color.transparent);
      flashView.setVisibility(View.GONE);
      ((ViewGroup)findViewById(R.id.content_area)).addView(flashView);

      redrawReceiver = new FlashPulseReceiver(this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onStart() {
    super.onStart();
    // A layer passed in the intent opens directly with the point tip. The extra is removed so a
    // later onStart does not load it again.
    if (getIntent().hasExtra(EXTRA_LAYER)) {
      Layer20 layer = getIntent().getParcelableExtra(EXTRA_LAYER);
      loadLayers(Collections.singletonList(layer));
      tipActive = true;
      setUiState(ScanState.POINT_TIP);
      statusView.setState(VisionState.LOADING_CONTENT);
      lostTargetPending = true;
      getIntent().removeExtra(EXTRA_LAYER);
      updateUiState();
    } else {
      setUiState(ScanState.TAP_TO_SCAN);
    }
    // Registered in onStart and unregistered in onStop under the same null check, so the calls
    // stay paired.
    if (redrawReceiver != null) {
      IntentFilter filter = new IntentFilter(INTENT_ACTION_REDRAW_UI);
      registerReceiver(redrawReceiver, filter);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onStop() {
    if (redrawReceiver != null) {
      unregisterReceiver(redrawReceiver);
    }
    super.onStop();

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Added here and removed in onPause, so tracking callbacks arrive only while resumed.
    trackingManager.addTargetListener(this);

    // Resume the GLSurfaceView and the OpenGL renderer
    glView.onResume();
    renderer.onResume();

    // Start the CameraController so it can display a preview frame to the user
    scanner.startCamera(this);
    // Stopped again in onPause.
    locationSource.start();
    OrientationTracker.getInstance(this).start();

    // If currently scanning or nothing was found, cancel the scan
    if ((uiState == ScanState.SCANNING) || (uiState == ScanState.NOTHING_FOUND)) {
      // onPause cancelled any request, so these states would otherwise stay on screen with nothing
      // pending.
      cancel(scanNoResultsView);
    }

    // The layer's data is requested again with the intent URI's query parameters. The URI is then
    // cleared so the next resume does not reuse them.
    if (layerController != null) {
      layerController.setListener(this);
      layerController.setDirectExecute(isAutoTriggerDisabled());
      Uri uri = getIntent().getData();
      layerController.requestData(IntentUtils.parseQueryParams(uri));
      getIntent().setData(null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPause() {
    super.onPause();
    audioView.pause();

    // Cancelled and dropped before the camera is released.
    if (screenshotTask != null) {
      screenshotTask.cancel();
      screenshotTask = null;
    }

    trackingManager.removeTargetListener(this);

    // Pause the GLSurfaceView and the OpenGL renderer
    glView.onPause();
    renderer.onPause();

    // Release the camera and stop the location and orientation updates while the activity is not shown
    scanner.destroy(this);
    locationSource.stop();
    OrientationTracker.getInstance(this).stop();

    if (layerController != null) {
      layerController.cancelRequest();
      layerController.setListener(null);
    }
    if (requestTask != null) {
      requestTask.cancel(true);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    audioView.close();
  }

  /**
   * Keeps the screen on while this activity is shown.
   */
  protected void keepScreenOn() {
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Replaces the current layer controller: the old one is detached, the new one is attached and shown.
   * 
   * @param layerController the new controller, or null
   */
  public void setLayerController(ReferenceImageLayer layerController) {
    // The old controller is fully detached before the swap, so it delivers no more callbacks to
    // this activity.
    if (this.layerController != null) {
      this.layerController.cancelRequest();
      this.layerController.setActionListener(null);
      this.layerController.setListener(null);

      AnalyticsHelper.tagCloseLayer(this.layerController.getLayer());
    }

    this.layerController = layerController;

    // Passing null resets the renderer and marks no layer as loaded.
    if (this.layerController != null) {
      this.layerController.setDirectExecute(isAutoTriggerDisabled());
      this.layerController.refresh();
      this.layerController.setActionListener(this);
      this.layerController.setListener(this);
      renderer.showLayer(this.layerController);

      AnalyticsHelper.tagLaunchLayer(this.layerController.getLayer(), "Scan", null);
    } else {
      renderer.reset();
      layerLoaded = false;
    }

    // Playing audio is closed on every swap, including to null.
    if (audioView.hasMedia()) {
      audioView.close();
    }
    updateUiState();
  }

  /**
   * Handles the result of a scan request.
   * 
   * @param response the result of the scan request, an ImageSearchResponse
   */
  public void handleResponse(BaseResponse response) {
    ImageSearchResponse result = (ImageSearchResponse) response;
    // Cleared first so QrPreviewCallback accepts frames again. Frame processing and continuous
    // focus are restored for every outcome.
    requestTask = null;
    scanner.enableFrameProcessing();
    scanner.setContinuousFocus(true);

    if (!result.isSuccess()) {
      renderer.setDrawingEnabled(false);
      if (uiState == ScanState.SCANNING) {
        setUiState(ScanState.TAP_TO_SCAN);
      }
      // A response code of -1 is not reported to analytics.
      if (result.getErrorCode() != -1) {
        AnalyticsHelper.tagScanLayers(result.getErrorCode(), false, 0);
      }
      ErrorDialogs.handleResponseError(this, result, false, -1, false);
      statusView.setState(VisionState.FAILED);
    } else {
      boolean noLayers = result.layers.isEmpty();
      AnalyticsHelper.tagScanLayers(result.getErrorCode(), !noLayers, result.layers.size());
      // An empty result is tagged as a success with 0 layers but shown as "nothing found".
      if (noLayers) {
        renderer.setDrawingEnabled(false);
        showNothingFound();
      } else {
        scanStatusText.setText(R.string.progress_getting_content);
        statusView.setState(VisionState.LOADING_CONTENT);
        loadLayers(result.layers);
      }
    }
  }

  /**
   * Shows the first of the given layers.
   * 
   * @param layers
   */
  protected void loadLayers(List layers) {
    // Only the first layer is shown. An empty list changes nothing and keeps the current
    // controller.
    if (layers.size() > 0) {
      Layer20 layer = (Layer20)layers.get(0);
      ReferenceImageLayer controller = createLayerController(layer);

      setLayerController(controller);
    }
  }

  /**
   * Creates a controller for the given layer.
   */
  protected final ReferenceImageLayer createLayerController(Layer20 layer) {
    ReferenceImageLayer result = new ReferenceImageLayer(layer, trackingManager, locationSource);
    result.setSelection(new NoOpPoiListener());
    result.addDataListener(this);
    return result;
  }

  @Override
  protected PoiDataManager getPoiDataManager() {
    return layerController;
  }

  @Override
  protected ScreenshotHandler getScreenshotHandler() {
    return this;
  }

  /**
   * Sets the height of the top bar and the viewport of the renderer.
   * 
   * @param height New height of the top bar
   */
  protected void setTopBarHeight(int height) {
    findViewById(R.id.top_bar).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
    int bottomControlsHeight = getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height);
    renderer.setViewport(0, 0, height, bottomControlsHeight);
  }

  @Override
  public IntentHandler getAudioPlayer() {
    return audioPlayerListener;
  }

  /**
   * Shows that the scan found nothing.
   */
  protected void showNothingFound() {
    // Only a running scan switches to NOTHING_FOUND; the status view shows FAILED in every case.
    if (uiState == ScanState.SCANNING) {
      setUiState(ScanState.NOTHING_FOUND);
    }
    statusView.setState(VisionState.FAILED);
  }

  // Button actions
  /**
   * Starts a new scan: the current layer and state are reset, then the camera focuses and a preview frame is
   * taken for the scan request.
   * 
   * @param view The scan button
   */
  public void scan(View view) {
    // Order: enable QR tracking, drop the layer and pending callbacks, show SCANNING, then
    // autofocus. The frame is captured only in AutoFocusListener.
    AnalyticsHelper.tagScanClick();

    scanner.trackingManager.setQRCodeTrackingActive(true);
    setLayerController(null);
    trackedTargetId = null;
    layerLoaded = false;
    renderer.reset();
    scanTipView.removeCallbacks(showTipRunnable);
    scanTipView.removeCallbacks(clearTipRunnable);
    bracketsView.removeCallbacks(retryScanRunnable);
    bracketsView.removeCallbacks(trackedTargetRunnable);
    tipActive = true;
    lostTargetPending = false;
    scanStatusText.setText(R.string.progress_analyzing);
    statusView.setState(VisionState.ANALYZING);
    setUiState(ScanState.SCANNING);
    scanStatusText.setVisibility(View.VISIBLE);
    statusView.setVisibility(View.VISIBLE);
    renderer.setDrawingEnabled(true);
    scanner.requestAutoFocus(new AutoFocusListener(this));
  }

  /**
   * Cancels the current scan by cancelling {@code requestTask} and clearing the pending Runnable tasks
   * 
   * @param view The cancel button
   */
  public void cancel(View view) {
    // The screen returns to TAP_TO_SCAN only when no target is tracked, so tracked content stays
    // visible.
    if (requestTask != null) {
      requestTask.cancel(true);
      requestTask = null;
    }
    scanTipView.removeCallbacks(showTipRunnable);
    scanTipView.removeCallbacks(clearTipRunnable);
    bracketsView.removeCallbacks(retryScanRunnable);
    bracketsView.removeCallbacks(trackedTargetRunnable);
    if (trackedTargetCount == 0) {
      setUiState(ScanState.TAP_TO_SCAN);
    }
    statusView.setState(VisionState.NONE);
    statusView.setVisibility(View.VISIBLE);
    renderer.setDrawingEnabled(false);
    scanner.cancelAutoFocus();
    scanner.enableFrameProcessing();
    scanner.setContinuousFocus(true);
  }

  /**
   * Updates the UI when the data of the current layer has changed
   */
  @Override
  public void dataChanged(Layer20 layer, List added, List changed, List removed) {
    // Updates for any layer other than the current one are ignored.
    if ((layerController != null) && (layerController.getLayer().getId() == layer.getId())) {
      layerLoaded = true;
      // While the progress view is shown, the tip is shown after 500 ms and the scan screen is
      // closed.
      if (scanInProgressView.getVisibility() != View.GONE) {
        scanTipView.removeCallbacks(showTipRunnable);
        scanTipView.postDelayed(showTipRunnable, 500);
        renderer.setDrawingEnabled(false);
        setUiState(ScanState.NONE);
        statusView.setVisibility(View.GONE);
      }
      if (!TextUtils.isEmpty(trackedTargetId)) {
        bracketsView.post(trackedTargetRunnable);
      }
      if (lostTargetPending) {
        targetLost(null);
      }
      updateUiState();
    }
  }

  /**
   * Updates the UI to match the current layer and whether its data has been loaded.
   */
  protected void updateUiState() {
    // Three cases: no layer returns to tap-to-scan, layer not loaded keeps showing status, loaded
    // hides status.
    if (layerController == null) {
      statusView.setVisibility(View.VISIBLE);
      statusView.setState(VisionState.NONE);
      setUiState(ScanState.TAP_TO_SCAN);
      renderer.reset();
      return;
    }
    if (!layerLoaded) {
      statusView.setVisibility(View.VISIBLE);
      if (uiState == ScanState.SCANNING) {
        setUiState(ScanState.GETTING_CONTENT);
      }
      return;
    }
    renderer.setDrawingEnabled(false);
    statusView.setVisibility(View.GONE);
    statusView.setState(VisionState.NONE);
    if (lostTargetPending) {
      setUiState(ScanState.TAP_TO_SCAN);
    }
  }

  @Override
  public void scopeChanged(Layer20 layer, int newScope) {
  }

  /**
   * Returns the current layer.
   * 
   * @return null if layerController is null. otherwise returns the current layer
   */
  protected Layer20 getCurrentLayer() {
    if (layerController == null) {
      return null;
    } else {
      return layerController.getLayer();
    }
  }

  public void targetLoaded(String targetId) {
  }

  public void targetUnloaded(String targetId) {
  }

  // Resets the count so the next targetLost starts from zero.
  public void targetsCleared() {
    trackedTargetId = null;
    trackedTargetCount = 0;
  }

  // Each tracked target raises the count; targetLost lowers it again.
  public void targetTracked(String targetId) {
    trackedTargetCount++;
    renderer.setDrawingEnabled(false);
    lostTargetPending = false;
    tipActive = false;
    trackedTargetId = targetId;

    if (audioView.hasMedia()) {
      audioView.post(showAudioRunnable);
    }

    scanTipView.removeCallbacks(showTipRunnable);
    bracketsView.removeCallbacks(retryScanRunnable);
    bracketsView.removeCallbacks(noTargetRunnable);
    setUiState(ScanState.NONE);
  }

  /**
   * Called when a target is no longer tracked. Once no target is tracked any more, the audio view is hidden and,
   * if a layer was loaded or a QR code was lost, a new scan is scheduled.
   * 
   * @param targetId The Target Id of the lost target
   */
  public void targetLost(String targetId) {
    // Clamped because targetLost(null) is also replayed without a matching targetTracked, e.g. 0 -
    // 1 would give -1.
    trackedTargetCount--;
    if (trackedTargetCount < 0) {
      trackedTargetCount = 0;
    }
    if (trackedTargetCount == 0) {
      lostTargetPending = true;

      if (audioView.hasMedia()) {
        audioView.post(hideAudioRunnable);
      }

      // lostTargetPending is still set before these early returns, so dataChanged or
      // onTipCloseClicked can replay the loss.
      if ((layerController != null) && layerController.isTaskFinished()) {
        return;
      }
      if (uiState == ScanState.POINT_TIP) {
        return;
      }

      if (layerController == null) {
        // With no layer, noTargetRunnable runs after 4200 ms.
        bracketsView.postDelayed(noTargetRunnable, 4200);
      }

      // If a layer was loaded or QR codes are being used, automatically retry search
      if (layerLoaded || trackingManager.isQRCode(targetId)) {
        int retryDelay = 3000;
        // Removed first so only one retry is ever pending; it runs 3000 ms after the last loss.
        bracketsView.removeCallbacks(retryScanRunnable);
        bracketsView.postDelayed(retryScanRunnable, retryDelay);
      }
    }
  }

  /**
   * Overrides the default onBackPressed() method.
   * Closes the screenshot bar, the current scan, the tip or the current layer; otherwise leaves the activity.
   */
  @Override
  public void onBackPressed() {
    // Order matters: screenshot bar, running scan, tip, no-results screen, open layer, tracked
    // targets, and only then leaving the activity.
    if (screenshotBar.getVisibility() == View.VISIBLE) {
      screenshotBar.setVisibility(View.GONE);
    } else if (((requestTask != null) && (requestTask.getStatus() != AsyncTask.Status.FINISHED))
        || ((uiState == ScanState.SCANNING) && (layerController == null))) {
      cancel(null);
    } else if (uiState == ScanState.POINT_TIP) {
      onTipCloseClicked(null);
    } else if (uiState == ScanState.NOTHING_FOUND) {
      cancel(scanNoResultsView);
    } else if (layerController != null) {
      // Closing a layer also stops QR tracking and drops every target and QR code.
      trackingManager.setQRCodeTrackingActive(false);
      trackingManager.clearQRCodes();
      trackingManager.removeAllTargets();
      setLayerController(null);
      renderer.reset();
      renderer.setDrawingEnabled(false);
      scanInProgressView.setVisibility(View.GONE);
      // Don't open the closed layer again on the next start
      getIntent().removeExtra(EXTRA_LAYER);
    } else if (trackedTargetCount > 0) {
      trackingManager.setQRCodeTrackingActive(false);
      trackingManager.removeAllTargets();
      setUiState(ScanState.TAP_TO_SCAN);
    } else {
      trackingManager.setQRCodeTrackingActive(false);
      super.onBackPressed();
    }
  }

  /**
   * Closes the scan tip.
   * 
   * @param view
   */
  public void onTipCloseClicked(View view) {
    tipActive = false;
    scanTipView.removeCallbacks(showTipRunnable);
    scanTipView.removeCallbacks(clearTipRunnable);
    if (lostTargetPending) {
      targetLost(null);
    } else {
      setUiState(ScanState.NONE);
    }
  }

  public void createScreenshot(String filePath) {
    screenshotBar.setTag(filePath);
    screenshotBar.setVisibility(View.VISIBLE);
  }

  /**
   * Retake on the screenshot's preview (request 333) shows the screenshot bar again.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 333 && data != null && data.getBooleanExtra("action:retake", false)) {
      screenshotBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Takes a screenshot of the current layer when the screenshot button is clicked
   */
  public void onClick(View view) {
    if (view.getId() == R.id.screenshot_button_take) {
      String filePath = (String)screenshotBar.getTag();
      screenshotBar.setVisibility(View.GONE);
      screenshotTask = new ScreenshotTask(this, this, LocationService.getCurrentLocation(), filePath);
      screenshotTask.setRenderer(renderer);
      screenshotTask.start();
    }
  }

  /**
   * Sets up the top bar with the custom menu button.
   */
  protected void setupTopBar() {
    setTopBarHeight(getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height));

    FrameLayout topBar = (FrameLayout)findViewById(R.id.top_bar);
    getLayoutInflater().inflate(R.layout.layar_view_custom_menu_button, topBar);
  }

  // The menu is built once and prepared on every toggle. The dialog works on a visible-item copy,
  // and the selection comes back through MenuDismissListener.
  public void customMenuToggle(View view) {
    if (optionsMenu == null) {
      optionsMenu = new MenuContext(getBaseContext());
      onCreateOptionsMenu(optionsMenu);
    }
    onPrepareOptionsMenu(optionsMenu);

    final MenuDialog menuDialog = new MenuDialog(this, optionsMenu);
    menuDialog.setOnDismissListener(new MenuDismissListener(this, menuDialog));
    menuDialog.show();
  }

  // runOnUiThread runs at once on the UI thread and posts otherwise. From another thread, uiState
  // changes before the views do.
  public void setUiState(final ScanState newState) {
    Log.d(TAG, "setUiState(" + newState + ") (" + Thread.currentThread().getName() + ")");
    runOnUiThread(new UiStateRunnable(this, newState));
    uiState = newState;
  }

  // Factory called from onCreate while building the renderer, before the layout is set.
  protected VisionTracker createTracker() {
    return new VisionTracker();
  }

}
