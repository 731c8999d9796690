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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        loader = AppEnvironment.requireInstance().getDataManager();
        host = "http://" + config.getServerHost();
    }

    @Test
    public void fetchedOnceThenFromCacheThenRevalidatedAfterExpiry() throws Exception {
        String url = host + "/files/image.png";
        String hash = ImageManager.hashKey(url);
        ImageView view = new ImageView(app);
        ProgressBar bar = new ProgressBar(app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("LAYAR_CACHE_DB").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);

        loader.display(url, view, bar);
        awaitDelivery(bar);
        assertTrue(bitmap(view) != null);
        File file = new File(app.getCacheDir(), hash);
        assertTrue(file.isFile());
        long expiry = expiry(db, hash);
        // Expires is an hour ahead, stored in seconds.
        assertTrue(expiry > System.currentTimeMillis() / 1000 + 3000);
        // Any later download rewrites the file and so changes this.
        assertTrue(file.setLastModified(1000000L));

        loader.display(url, view, bar);
        awaitDelivery(bar);
        assertTrue(bitmap(view) != null);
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
        loader.display("", view, null);
        Bitmap placeholder = BitmapFactory.decodeResource(app.getResources(), R.drawable.no_poi_image);
        assertTrue(bitmap(view).sameAs(placeholder));

        // A file the server does not have ends in onFailed: an empty view and no cache entry.
        String url = host + "/files/missing.png";
        ProgressBar bar = new ProgressBar(app);
        loader.display(url, view, bar);
        awaitDelivery(bar);
        assertNull(bitmap(view));
        assertTrue(!new File(app.getCacheDir(), ImageManager.hashKey(url)).exists());
    }

    /** The load runs on the cache's worker threads; its result comes back through the main looper. */
    private static void awaitDelivery(ProgressBar bar) throws InterruptedException {
        assertEquals(View.VISIBLE, bar.getVisibility());
        long end = System.currentTimeMillis() + 10000;
        while (bar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, bar.getVisibility());
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static long expiry(SQLiteDatabase db, String hash) {
        return DatabaseUtils.longForQuery(db, "SELECT date_expire FROM files WHERE file_hash=?", new String[] {hash});
    }
}
