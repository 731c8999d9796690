/*
 * Exercises image loading against the stub server. display shows the progress bar and loads on
 * worker threads. The file is cached under the URL's hash in the cache directory, with an expiry
 * row in LAYAR_CACHE_DB. The bitmap is then delivered on the main looper and the bar is hidden.
 * The first test tracks downloads by the file's modification time and the expiry column, and ages
 * a row directly to force revalidation. The other tests cover the empty-URL placeholder, a failed
 * download, a direct FileDownloadTask run, stream delivery and FileRecord ordering.
 */
package com.pelvalia.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.SdkReset;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** J15: ImageLoader.display through ImageManager, FileCache, DiskCache and HttpCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private Application app;
    private ImageLoader loader;
    private String host;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        PlayerConfig config = PlayerConfig.getInstance();
        config.setOauthKey("example-key");
        config.setOauthSecret("example-secret");
        config.initialize(app);
        // The data manager is the ImageLoader that every test here drives.
        loader = AppEnvironment.requireInstance().getDataManager();
        // The host comes from the config so that every URL reaches the stub server.
        host = "http://" + config.getServerHost();
    }

    @Test
    public void fetchedOnceThenFromCacheThenRevalidatedAfterExpiry() throws Exception {
        String url = host + "/files/image.png";
        String hash = ImageManager.hashKey(url);
        ImageView view = new ImageView(app);
        ProgressBar bar = new ProgressBar(app);
        // The cache database is opened read-write so the test can read the expiry and later move
        // it into the past.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("LAYAR_CACHE_DB").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);

        loader.display(url, view, bar);
        awaitDelivery(bar);
        assertTrue(bitmap(view) != null);
        File file = new File(app.getCacheDir(), hash);
        assertTrue(file.isFile());
        // The expiry is in seconds, which is why the comparisons below divide currentTimeMillis by
        // 1000.
        long expiry = expiry(db, hash);
        // Expires is an hour ahead, stored in seconds.
        assertTrue(expiry > System.currentTimeMillis() / 1000 + 3000);
        // Any later download rewrites the file and so changes this.
        assertTrue(file.setLastModified(1000000L));

        loader.display(url, view, bar);
        awaitDelivery(bar);
        assertTrue(bitmap(view) != null);
        // An unchanged file and expiry mean the second display was served from the cache without a
        // download.
        assertEquals(1000000L, file.lastModified());
        assertEquals(expiry, expiry(db, hash));

        // Expired ten seconds ago.
        db.execSQL("UPDATE files SET date_expire=? WHERE file_hash=?", new Object[] {System.currentTimeMillis() / 1000 - 10, hash});
        loader.display(url, view, bar);
        awaitDelivery(bar);
        assertTrue(bitmap(view) != null);
        // A 304 keeps the file and renews the expiry.
        assertEquals(1000000L, file.lastModified());
        assertTrue(expiry(db, hash) > System.currentTimeMillis() / 1000 + 3000);
        db.close();
    }

    @Test
    public void missingImages() throws Exception {
        ImageView view = new ImageView(app);
        // An empty URL sets the placeholder at once and starts no load, so no bar is given and
        // there is nothing to wait for.
        loader.display("", view, null);
        Bitmap placeholder = BitmapFactory.decodeResource(app.getResources(), R.drawable.no_poi_image);
        assertTrue(bitmap(view).sameAs(placeholder));

        // A file the server does not have ends in onFailed: an empty view and no cache entry.
        String url = host + "/files/missing.png";
        ProgressBar bar = new ProgressBar(app);
        loader.display(url, view, bar);
        awaitDelivery(bar);
        // After a failure the view holds a BitmapDrawable with no bitmap, and no file is kept in
        // the cache.
        assertNull(bitmap(view));
        assertTrue(!new File(app.getCacheDir(), ImageManager.hashKey(url)).exists());
    }

    @Test
    public void aPlainExecuteDownloadsTheFile() throws Exception {
        // The task is run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileDownloadTask task = new FileDownloadTask(null, host + "/files/image.png", "image.png", app.getCacheDir().getPath());
        // execute() with no arguments hands the background an empty Object array.
        assertEquals(0, task.doInBackground());
        assertTrue(new File(app.getCacheDir(), "image.png").length() > 0);
    }

    @Test
    public void cachedFilesAsTheirRequestsTakeThem() throws Exception {
        File text = new File(app.getCacheDir(), "text");
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        // As on a device, data that is no picture decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(loader.decode(new FileInputStream(text), ImageMode.REF_IMAGE, text.getPath()));

        LastResult stream = new LastResult();
        // An INPUT_STREAM request hands back the stream itself rather than a decoded image.
        // Delivery is posted to the main looper, hence the idle before reading.
        new LoadRequest(stream, ResourceType.INPUT_STREAM).onFileLoaded("text", new FileInputStream(text), text.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        // 'n' is the first byte of "not a picture", so the stream is delivered unread.
        assertEquals('n', ((InputStream) stream.result).read());

        // 30 days apart, more than an int holds in milliseconds
        File newer = new File(app.getCacheDir(), "newer");
        // 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647). A
        // difference narrowed to int would wrap negative and flip the order.
        assertTrue(newer.createNewFile() && text.setLastModified(1000L) && newer.setLastModified(30L * 24 * 3600 * 1000));
        // The file with the older modification time sorts first.
        assertTrue(new FileRecord(text).compareTo(new FileRecord(newer)) < 0);
    }

    /** Keeps the last result delivered. */
    static final class LastResult implements ResultCallback {
        /**
         * Set from onLoaded, which runs when the main looper is idled.
         */
        Object result;

        public void onLoaded(String name, Object result) {
            this.result = result;
        }

        public void onFailed(String name) {
        }
    }

    /** The load runs on the cache's worker threads; its result comes back through the main looper. */
    private static void awaitDelivery(ProgressBar bar) throws InterruptedException {
        // The bar must be visible right after display, which shows the load has started and will
        // finish asynchronously.
        assertEquals(View.VISIBLE, bar.getVisibility());
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, draining the main looper each pass so the delivered result
        // can hide the bar.
        while (bar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The bar ends GONE both after a successful load and after onFailed.
        assertEquals(View.GONE, bar.getVisibility());
    }

    private static Bitmap bitmap(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable would throw
        // ClassCastException here.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static long expiry(SQLiteDatabase db, String hash) {
        // longForQuery throws if the hash has no row, so a missing cache entry fails the test at
        // this call.
        return DatabaseUtils.longForQuery(db, "SELECT date_expire FROM files WHERE file_hash=?", new String[] {hash});
    }
}
