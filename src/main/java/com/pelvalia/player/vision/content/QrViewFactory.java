/*
 * Builds the renderable shown on top of a QR code from its decoded data. create dispatches on the
 * content type. Most types render a 220 by 220 pixel card from a layout template with an icon, a
 * title and a short text taken from the data, wrapped in a ScaledTexture. Video uses a live
 * VideoRenderable where the platform allows it. 3D models start an asynchronous load and return
 * null, and ModelLoadCallback stores the model later. The extract helpers only parse strings.
 */
package com.pelvalia.player.vision.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.data.POI.POIObject;
import com.pelvalia.player.R;
import com.pelvalia.overlay.ImageRenderable;
import com.pelvalia.overlay.Renderable;
import com.pelvalia.overlay.ScaledTexture;
import com.pelvalia.overlay.VideoRenderable;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.DeviceQuirks;

/**
 * Creates renderables for qr codes.
 */
public class QrViewFactory {
	
	/**
	 * TAG
	 */
	static final String TAG = QrViewFactory.class.getSimpleName();
	
	/**
	 * Hidden to prevent instantiation
	 */
	private QrViewFactory() {
		// Hidden
	}
	
	/**
	 * Renderable view
	 * @param url url to create view
	 * @return renderable view or null if none could be created
	 */
	public static Renderable create(String url, QrCodeManager manager) {
		// QrCodeManager.openAction uses the same classification, so the card drawn matches what a
		// tap opens.
		ContentType type = ContentType.fromUri(url);
		
		switch (type) {
		case L3D:
			// Returns null at once; the model arrives later through ModelLoadCallback, which calls
			// putView on the manager.
			loadModel(url, manager);
			return null;
			
		case VIDEO:
			// VideoRenderable takes a POI, so a bare one is built that carries only the URL.
			POIObject poi = new POIObject();
			poi.url = url;
			
			Resources r = manager.getContext().getResources();
			// Platforms older than Ice Cream Sandwich, and one device flagged by DeviceQuirks, get
			// a static video card instead of playback.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || DeviceQuirks.isOrangeAz210a()) {
				return new ImageRenderable(renderTemplate(manager.getContext(), 
						R.drawable.qrcode_icon_video, R.string.qrcode_video, r.getString(R.string.qrcode_video_text)));
			} else {
				return new VideoRenderable(manager.getContext(), poi);
			}
			
		case AUDIO:
			return new ScaledTexture(renderTemplate(manager.getContext(), 
					R.drawable.qrcode_icon_audio, R.string.qrcode_audio, manager.getContext().getString(R.string.qrcode_audio_text)), 1.4f);
			
		case VCARD:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_vcard, R.string.qrcode_vcard, extractVCardName(url)), 1.4f);
		
		case GEO:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_geo, R.string.qrcode_geo, manager.getContext().getString(R.string.qrcode_geo_text)), 1.4f);
			
		case LAYAR:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_layar, R.string.qrcode_layer, extractLayerPath(url)), 1.4f);
			
		case LINK:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_web, R.string.qrcode_web, extractHost(url)), 1.4f);
			
		case EMAIL:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_email, R.string.qrcode_email, extractEmail(url)), 1.4f);
			
		case MARKET:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_googleplay, R.string.qrcode_googleplay, extractId(url)), 1.4f);
			
		case SMS:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_sms, R.string.qrcode_sms, extractPhone(url)), 1.4f);
			
		case TEL:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_tel, R.string.qrcode_tel, extractPhone(url)), 1.4f);
			
			
		// Plain text uses its own layout with no icon or title and shows the data itself.
		case TEXT:
			return new ScaledTexture(renderPlainText(manager.getContext(),
					url), 1.4f);
			
		case UNKNOWN:
			return new ScaledTexture(renderTemplate(manager.getContext(),
					R.drawable.qrcode_icon_unknown, R.string.qrcode_unknown, url), 1.4f);
		}
		
		// Reached for any type without a case above; QrCodeManager then shows its throbber.
		return null;
	}
	
	/**
	 * Extract id from Market url
	 * @param url url
	 * @return id or empty string
	 */
	private static String extractId(String url) {
		// Prefers the id query parameter over q, so a store link with id=app.pkg shows app.pkg;
		// with neither present the card text is empty.
		Uri uri = Uri.parse(url);
		String id = uri.getQueryParameter("id");
		String q = uri.getQueryParameter("q");
		
		if (id != null) {
			return id;
		} else if (q != null) {
			return q;
		}
		
		return "";
	}
	
	/**
	 * Extract path from layer url
	 * @param url layer url
	 * @return path
	 */
	private static String extractLayerPath(String url) {
		// Removes a known prefix and any query: a layar value with path mylayer and query x=1
		// gives mylayer. Data with neither prefix keeps its beginning, because prefix stays empty.
		String prefix = "";
		if (url.startsWith("layar://")) {
			prefix = "layar://";
		} else if (url.startsWith("http://www.example/open/")) {
			prefix = "http://www.example/open/";
		}
		
		int pos = url.indexOf("?");
		if (pos >= 0) {
			return url.substring(prefix.length(), pos);
		}
		return url.substring(prefix.length());
	}
	
	/**
	 * Extract host from a url
	 * @param url url
	 * @return host
	 */
	private static String extractHost(String url) {
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		Uri uri = Uri.parse(url);
		return uri.getHost();
	}
	
	/**
	 * Extract a vcard name
	 * @param url url
	 * @return name
	 */
	private static String extractVCardName(String url) {
		// Scans every line. An FN line always sets the name, even after an N line. An N line is
		// used only while no name has been found, and its first two semicolon fields are swapped,
		// so N:Doe;Jane gives Jane Doe.
		String fn = "";
		String lines[] = url.split("\n");
		for (String line : lines) {
			if (line.startsWith("FN:")) {
				fn = line.substring(3);
			}
			
			if ("".equals(fn) && line.startsWith("N:")) {
				String n[] = line.substring(2).split(";");
				if (n.length > 1) {
					fn = n[1] + " " + n[0];
				} else {
					fn = n[0];
				}
			}
		}
		return fn;
	}
	
	/**
	 * Extract e-mail from url
	 * @param url url
	 * @return email
	 */
	private static String extractEmail(String url) {
		// Drops everything up to the first colon and any query, so mailto:a@b?subject=x gives a@b.
		// Data without a colon is kept whole, because indexOf returns -1 and the cut then starts
		// at 0.
		url = url.substring(url.indexOf(":") + 1);
		if (url.indexOf("?") >= 0) {
			return url.substring(0, url.indexOf("?"));
		} else {
			return url;
		}
	}

	/**
	 * Extract phone number from a url
	 * @param url url
	 * @return phone number
	 */
	private static String extractPhone(String url) {
		// Returns the text between the first and second colon, so tel:555 gives 555; data without
		// a colon gives an empty string.
		String parts[] = url.split(":");
		if (parts.length > 1) {
			return parts[1];
		}
		return "";
	}
	
	/**
	 * Render template
	 */
	private static Bitmap renderTemplate(Context context, int iconResId, int titleResId, String text) {
		// The LinearLayout is only a parent for inflation so the template's layout params resolve;
		// the view is never attached to it.
		LinearLayout l = new LinearLayout(context);
		int w = 220;
		int h = 220;
		l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.layar_view_qrcode_template, l, false);
		// Set icon
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		// A zero resource id keeps the template's default icon; a zero title id or a null text
		// likewise keeps the template's own content.
		if (iconResId != 0) {
			icon.setImageResource(iconResId);
		}
		// Set title
		TextView title = (TextView) v.findViewById(R.id.title);
		if (titleResId != 0) {
			title.setText(titleResId);
		}
		// Set message text
		TextView message = (TextView) v.findViewById(R.id.text);
		if (text != null) {
			message.setText(text);
		}
		// Measure and layout are run by hand because the view is never attached to a window;
		// without them the draw would have no size.
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		// ARGB_8888 keeps an alpha channel, so transparent parts of the template stay transparent
		// in the bitmap.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
	
	/**
	 * Does the same offscreen render as renderTemplate, but with the plain text layout and only
	 * the message set.
	 */
	private static Bitmap renderPlainText(Context context, String text) {
		LinearLayout l = new LinearLayout(context);
		int w = 220;
		int h = 220;
		l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.layar_view_qrcode_plaintext, l, false);
			
		// Set message text
		TextView message = (TextView) v.findViewById(R.id.text);
		if (text != null) {
			message.setText(text);
		}
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
	
	/**
	 * Load 3D model
	 * @param url source url
	 */
	private static void loadModel(String url, QrCodeManager manager) {
		// The repository reports back through ModelLoadCallback, either with the loaded model or
		// with a failure message.
		AppEnvironment.requireInstance().getRepository().loadModel(url, new ModelLoadCallback(manager, url));
	}
}
