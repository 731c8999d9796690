/*
 * Keeps one renderable per tracked QR code id and draws it on the GL thread, creating it from the
 * code's decoded data on its first draw. renderCode and hideCode toggle visibility and report each
 * change to a visibility tracker. handleTouch casts a ray through the touch point; on a hit it
 * shrinks the view while pressed and opens the code's action on release. openAction chooses an
 * activity or intent from the content type of the data. The scale field is shared between touch
 * handling and drawing, so a press becomes visible on the next frame.
 */
package com.pelvalia.player.vision.content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.pelvalia.ActionHandlingActivity;
import com.pelvalia.AudioActivity;
import com.pelvalia.VideoActivity;
import com.pelvalia.WebActivity;
import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.analytics.VisibilityTracker;
import com.pelvalia.player.R;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.Renderable;
import com.pelvalia.overlay.VideoOverlay;
import com.pelvalia.tracking.QRCodeListener;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.util.GlMatrixUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Manages QrCode views and interactions.
 */
public class QrCodeManager implements QRCodeListener {

	/**
	 * Renderables for active qr codes
	 */
	private Map renderedViews = new HashMap();
	
	/**
	 * Activity that started the manager
	 */
	private Context context;
	
	/**
	 * Tracking manager
	 */
	private TrackingManager tracking;
	
	/**
	 * Fallback content manager
	 */
	private ContentManager fallbackView;
	
	/**
	 * Model matrix used for drawing
	 */
	private ModelMatrix modelMatrix = new ModelMatrix();
	
	/**
	 * TAG
	 */
	private static final String TAG = QrCodeManager.class.getSimpleName();
	
	/**
	 * Normal scale (outer scale for scaling effect)
	 */
	private float scale = 1;
	
	/**
	 * Tracks shown codes
	 */
	private VisibilityTracker interactionState = new VisibilityTracker(); 
	
	/**
	 * Constructor
	 * @param context application content
	 */
	public QrCodeManager(Context context, TrackingManager tracking, ContentManager defaultView) {
		this.context = context;
		this.fallbackView = defaultView;
		this.tracking = tracking;
		// From construction on, the tracking manager holds this instance and reports found codes
		// to onQRCodeFound.
		tracking.addQRCodeListener(this);
	}
	
	/**
	 * Deactivate all renderables in the scheduler
	 */
	public void deactivateAll() {
		// Hides and resets each renderable but keeps it in the map, so the next renderCode reuses
		// it instead of building a new one.
		for (Iterator it = renderedViews.values().iterator(); it.hasNext(); ) {
			Renderable r = (Renderable) it.next();
			r.setVisible(false);
			r.reset();
		}
	}

	public Context getContext() {
		return context;
	}
	
	public void putView(String qrcode, Renderable view) {
		// Converts the decoded data into the key form used by the map before storing.
		String key = tracking.getQRCodeKey(qrcode);

		Renderable oldView = (Renderable) renderedViews.get(key);
		renderedViews.put(key, view);
		// The old renderable is released only after the new one is in place; a null entry means
		// nothing was stored yet.
		if (oldView != null) {
			oldView.release();
		}
	}

	/**
	 * Draws a code. <strong>Gl thread only</strong>
	 * @param gl GL10
	 * @param id id
	 */
	public void renderCode(GL10 gl, String id) {
		// Reset before every draw, so no state from the previous frame carries over.
		modelMatrix.reset();
		
		Renderable view = (Renderable) renderedViews.get(id);
		// First draw of this id builds a renderable from the code's data. For 3D models the
		// factory starts an asynchronous load and returns null, so the throbber is drawn instead.
		if (view == null) {
			String url = tracking.getQRCodeData(id);
			view = QrViewFactory.create(url, this);
			if (view == null) {
				view = fallbackView.getThrobber();
			} else if (view instanceof VideoOverlay) {
				((VideoOverlay) view).onRendererAttached(new QrVideoListener(this, id, url));
			}
			// Caching the result means the factory and any model load run once per id, not once
			// per frame.
			renderedViews.put(id, view);
		}
		view.setVisible(true);
		// scale is 0.5 while a touch is held on this code and 1 otherwise, which gives the
		// press-down shrink.
		view.draw(gl, modelMatrix, 1f, scale, false, 0);

		// Reported on every frame the code is drawn; hideCode reports the matching hidden event.
		interactionState.shown(id, view);
	}
	
	/**
	 * Hide renderable
	 */
	public void hideCode(String id) {
		// A code hidden before its first draw has no renderable, so only the tracker is told.
		Renderable view = (Renderable) renderedViews.get(id);
		if (view != null) {
			view.setVisible(false);
		}

		interactionState.hidden(id);
	}
	
	/**
	 * Handle user interactions
	 * @return true if action consumed
	 */
	public boolean handleTouch(MotionEvent event, String id, float[] proj, float[] mv, int[] viewport) {
		// A code that was never drawn has no renderable and cannot be hit, so the touch is not
		// consumed.
		Renderable view = (Renderable) renderedViews.get(id);
		if (view == null) {
			return false;
		}
		
		// Be nice, copy matrices
		float mvCopy[] = new float[16];
		float projCopy[] = new float[16];
		float x = event.getX();
		float y = event.getY();
		System.arraycopy(mv, 0, mvCopy, 0, 16);
		System.arraycopy(proj, 0, projCopy, 0, 16);
		
		// Find near point on ray		
		float near[] = new float[3];
		// Screen y grows downward and GL window y grows upward, hence viewport[3] - y; with a
		// viewport 800 high, a touch at y 100 is unprojected at window y 700. Depth 0 gives the
		// point on the near plane.
		GlMatrixUtils.unproject(x, viewport[3] - y, 0, mvCopy, 0, projCopy, 0, viewport, 0, near, 0);
		
		// Find far point on ray
		float far[] = new float[3];
		// Depth 1 gives the far-plane point; together with the near point it defines the pick ray
		// in the code's model coordinates.
		GlMatrixUtils.unproject(x, viewport[3] - y, 1, mvCopy, 0, projCopy, 0, viewport, 0, far, 0);
		
		ModelMatrix model = new ModelMatrix();
		// A negative result means the ray misses; the scale is reset so a finger that slides off
		// brings back full size.
		if (view.rayIntersect(near, far, model) < 0) {
			scale = 1;
			return false;
		}
		
		// Check for full screen propagation first
		if (view.isFullscreen() && view.onTouch(event, proj, mv, viewport)) {
			return true;
		}
		
		// Only down and up are handled; moves and other actions fall through and return false
		// without changing scale.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Halves the drawn size until release; renderCode picks this up on the next frame.
			scale = 0.5f;
			return true;
		case MotionEvent.ACTION_UP:
			scale = 1;
			String landingPage = tracking.getQRCodeData(id);
			
			// Analytics are tagged only when an action was actually launched.
			boolean actionTaken = openAction(landingPage);
			
			if (actionTaken) {
				AnalyticsHelper.tagQrInteraction(id, landingPage);
			}
			
			return actionTaken;
		}
		
		return false;
	}
	
	/**
	 * Chooses what to launch from the content type of the decoded data and returns whether
	 * something was started. L3D and TEXT are shown in place and return false.
	 */
	private boolean openAction(String landingPage) {
		Intent intent = null;
		ContentType type = ContentType.fromUri(landingPage);
		switch (type) {
		case AUDIO:
			intent = new Intent(context, AudioActivity.class);
			intent.setData(Uri.parse(landingPage));
			// An activity that handles actions plays the audio through its own player instead of
			// starting AudioActivity.
			if (context instanceof ActionHandlingActivity) {
				((ActionHandlingActivity) context).getAudioPlayer().handleIntent(intent);
			} else {
				context.startActivity(intent);
			}
			
			return true;
			
		case L3D:
			return false;
			
		case VCARD:
			try {
				// The vCard text is written to a temp file in the app's external files directory
				// so a viewer app can open it by file URI. An IO error or no viewer found is
				// logged and gives false.
				File file = File.createTempFile("qrcode", "vcard", context.getExternalFilesDir(null));
				FileOutputStream fstream = new FileOutputStream(file);
				try {
					fstream.write(landingPage.getBytes());
				} finally {
					fstream.close();
				}
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "text/x-vcard");
				context.startActivity(intent);

				return true;
			} catch (IOException e) {
				Log.e(TAG, "Could not write vcard to temp file", e);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Could not launch vcard import", e);
			}
			return false;
		
		case VIDEO:
			intent = new Intent(context, VideoActivity.class);
			intent.setData(Uri.parse(landingPage));
			context.startActivity(intent);

			return true;
		
		case EMAIL:
		case TEL:
		case GEO:
		case LAYAR:
			// Web links of the layer-open form are rewritten to the layar scheme; the 24
			// characters cut off equal the length of the checked prefix.
			if (landingPage.startsWith("http://www.example/open/")) {
				landingPage = "layar://" + landingPage.substring(24);
			}
			// Lower-cases only the scheme and keeps the rest as is, so TEL:123 becomes tel:123.
			String action = landingPage.substring(0, landingPage.indexOf(":")).toLowerCase(Locale.ENGLISH);
			landingPage = action + landingPage.substring(landingPage.indexOf(":"));
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(landingPage));
			context.startActivity(intent);

			return true;
		case SMS:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");
		    // Splits on colons: for SMSTO:555:hello, part 1 is the address and part 2 the message
		    // body.
		    String[] sms = landingPage.split(":");
	        if (sms.length > 1) {
	            intent.putExtra("address", sms[1]);
	        }
	        if (sms.length > 2) {
	            intent.putExtra("sms_body", sms[2]);
	        }
	        
	        context.startActivity(intent);

		    return true;
		case MARKET:
		case UNKNOWN:
			// Store links and unknown data are passed to any app that can view the URI, with a
			// short toast if there is none. Either way false is returned, so no interaction is
			// tagged.
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(landingPage));
				context.startActivity(intent);
			} catch (android.content.ActivityNotFoundException anfe) {
				Toast.makeText(
						context,
						R.string.qrcode_unsuported_action,
						Toast.LENGTH_SHORT).show();
			}
			
			return false;
			
		case TEXT:
			// Handled within QrViewFactory
			return false;
			
		case LINK:
			if (!landingPage.startsWith("http")) {
				landingPage = "http://" + landingPage;
			}
			intent = new Intent(context, WebActivity.class);
			intent.putExtra("UrlToOpen", landingPage);
			context.startActivity(intent);
			
			return true;
			
		default:
			// Not supported
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelvalia.tracking.QRCodeListener#onQRCodeFound(java.lang.String, java.lang.String)
	 */
	@Override
	public void onQRCodeFound(String trackingId, String qrCode) {
		// Only reports the match to analytics; drawing is driven separately through renderCode.
		AnalyticsHelper.tagQrMatch(trackingId, qrCode);
	}
}
