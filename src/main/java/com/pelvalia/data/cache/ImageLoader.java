/*
 * Shows images in ImageView widgets and decodes cached image files for ImageManager. The display
 * methods build a URL, clear the view and ask the repository's ImageManager to load it with an
 * ImageViewCallback. The resulting bitmap comes back through postBitmap and the main-looper
 * ImageHandler. decode turns a cached file stream into a Bitmap according to an ImageMode. Image
 * sizes, the density suffix and the decode options are static, so every instance shares them and
 * each constructor resets the sizes.
 */
package com.pelvalia.data.cache;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.BitmapUtils;
import com.pelvalia.util.LogTags;

import java.io.FileInputStream;

public class ImageLoader {
    private static final String TAG = LogTags.tagFor(ImageLoader.class);

    /**
     * Set from resources by each constructor.
     */
    private static int imageWidth;
    private static int imageHeight;
    private static int cornerRadius;
    
    /**
     * Inserted into server paths by buildPath; setDensitySuffix changes it for all instances.
     */
    private static String sizeSuffix = "_medium";
    /**
     * Shared by decode for GROUP_ICON and RESIZE; the constructor sets inDensity to the default
     * density and marks bitmaps purgeable.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    
    private AppEnvironment container;
    private Handler handler;
    
    /**
     * Maps screen density to a suffix: below 1.5 gives "_low", 1.5 up to below 2.0 gives
     * "_medium", 2.0 and above gives "_high"; e.g. 1.5 falls in "_medium".
     */
    public static void setDensitySuffix(float density) {
        if (density < 1.5f)
        {
            sizeSuffix = "_low";
        }
        else if (density < 2.0f)
        {
            sizeSuffix = "_medium";
        }
        else {
            sizeSuffix = "_high";
        }
    }
    
    @SuppressLint("HandlerLeak")
    public ImageLoader(AppEnvironment container) {
        this.container = container;
        
        Resources resources = container.getResources();
        
        imageWidth = resources.getDimensionPixelSize(R.dimen.poi_image_width);
        imageHeight = resources.getDimensionPixelSize(R.dimen.poi_image_height);
        cornerRadius = resources.getDimensionPixelSize(R.dimen.poi_image_rounds);
        
        // Treats source images as default density, so decoding may scale them to the display
        // density.
        decodeOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        decodeOptions.inPurgeable = true;

        // Bound to the main looper whatever thread builds the loader, so postBitmap can be called
        // from worker threads.
        handler = new ImageHandler(this, Looper.getMainLooper());
    }

    /**
     * Wraps the view, bitmap and optional progress bar in a BitmapPost and queues it as message
     * 0x01 for the main thread.
     */
    void postBitmap(ImageView view, Bitmap image, ProgressBar progressBar) {
        BitmapPost post = new BitmapPost(view, image, progressBar);        
        Message msg = handler.obtainMessage(0x01, post);
        
        handler.removeMessages(0x01, post);
        handler.sendMessage(msg);        
    }    
    
    public static String buildUrl(String path) {
        return "http://" + PlayerConfig.getInstance().getServerHost() + "/images/" + path;
    }
    
    /**
     * E.g. modelId "m1", imageId "i2" with needsFile false and suffix "_high" gives
     * "m1/i2_high.png"; needsFile true drops the suffix.
     */
    private static String buildPath(String modelId, String imageId, boolean needsFile) {
        return modelId+"/"+imageId + (needsFile ? "" : sizeSuffix) + ".png";
    }
    
    /**
     * An empty or null url shows the built-in placeholder at once on the calling thread;
     * applyIconMode leaves it unchanged under NONE.
     */
    public void display(String url, ImageView view, ProgressBar progressBar) {
        Bitmap icon = null;
        if (TextUtils.isEmpty(url)) {
            icon = BitmapFactory.decodeResource(container.getResources(), R.drawable.no_poi_image);
            icon = applyIconMode(icon, ImageMode.NONE);
            showBitmap(icon, view, progressBar);
        } else {
            load(ImageMode.NONE, url, view, progressBar);
        }
    }
    
    /**
     * Returns without touching the view if either id is empty. The path always carries the density
     * suffix and is loaded in RESIZE mode.
     */
    public void displayByName(String modelId, String imageId, ImageView view, ProgressBar progressBar) {
        if (TextUtils.isEmpty(modelId) || TextUtils.isEmpty(imageId)) {
            return;
        }
        String filename = buildPath(modelId, imageId, false);
        String url = buildUrl(filename);
        load(ImageMode.RESIZE, url, view, progressBar);
    }
    
    /**
     * An empty url leaves the view and progress bar untouched.
     */
    public void displayResized(String url, ImageView view, ProgressBar progressBar) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        load(ImageMode.RESIZE, url, view, progressBar);
    }
    
    /**
     * Must run on the UI thread since it changes views; the progress bar is optional.
     */
    public void showBitmap(Bitmap bitmap, ImageView view, ProgressBar progressBar) {
        view.setImageBitmap(bitmap);
        view.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the progress bar, then sets the view to applyIconMode(null, mode), which is null
     * unless the mode is GROUP_ICON, so the old image is gone while loading. The callback matches
     * results by url, the same string used as the cache key.
     */
    private void load(ImageMode mode, String url, ImageView view, ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        view.setImageBitmap(applyIconMode(null, mode));
        ImageManager imageManager = container.getRepository();
        ImageViewCallback callback = new ImageViewCallback(this, url, view, progressBar);
        imageManager.loadImage(url, callback, mode);
    }

    /**
     * Synchronized, so decodes on one loader run one at a time. A null mode is treated as NONE.
     * The stream is left open for the caller; LoadRequest closes it afterwards. The result may be
     * null if decoding fails.
     */
    public synchronized Bitmap decode(FileInputStream fis, ImageMode mode, String filePath) {
        if (mode == null) {
            mode = ImageMode.NONE;
        }
        
        Bitmap image = null;
        switch (mode)
        {
            case NONE:{
                image = BitmapFactory.decodeStream(fis);
            } break;
            
            case GROUP_ICON: {
                image = BitmapFactory.decodeStream(fis, null, decodeOptions);
                image = applyIconMode(image, mode);
            } break;
            
            case RESIZE:  {
                // Uses the shared options only; no resizing is done at this step.
                image = BitmapFactory.decodeStream(fis, null, decodeOptions);
            } break;
            
            case RESIZE_100: {
                // Sampled decode through BitmapUtils with 100 as the target size, using the file
                // path as well as the stream.
                image = BitmapUtils.decodeSampled(fis, filePath, 100);
            } break;
            
            case REF_IMAGE: {
                image = BitmapFactory.decodeStream(fis);
                Bitmap shadowedImage = BitmapUtils.addShadow(image, 50, container.getResources());
                // The shadowed copy replaces the source, which is recycled to release its pixels
                // at once. A source that could not be decoded stays null.
                if (image != null) {
                    image.recycle();
                }
                image = shadowedImage;

            } break;
        }
        return image;
    }

    /**
     * Only GROUP_ICON changes the bitmap, by framing it with the group mask; every other mode
     * returns the source as given, null included.
     */
    private Bitmap applyIconMode(Bitmap source, ImageMode mode) {
        switch (mode) {
            case GROUP_ICON:
                source = BitmapUtils.frameWithGroupMask(source, container.getResources()); 
        }
        return source;
    }

}
