/*
 * Holds process-wide player configuration in one eagerly created instance. The caller sets the
 * OAuth key and secret, and optionally the server environment, then calls initialize with a
 * Context. initialize reads the package name, app label and version, and derives the user agent
 * and request headers from them. Getters for those derived values throw until initialize succeeds.
 * getPlatform picks SDK or LAYAR from the package name, which changes both the user agent and the
 * headers.
 */
package com.pelvalia.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pelvalia.util.AppEnvironment;

import java.util.HashMap;
import java.util.Map;

public final class PlayerConfig
{
    // Logging tag.
    private static final String TAG = PlayerConfig.class.getSimpleName();

    private static final PlayerConfig INSTANCE = new PlayerConfig();

    /**
     * Defaults to PRODUCTION; the server and analytics host getters read it without requiring
     * initialize, so setEnvironment may be called before or after it.
     */
    private ServerEnvironment environment = ServerEnvironment.PRODUCTION;

    /**
     * Becomes true only at the end of a successful initialize; a NameNotFoundException leaves it
     * false.
     */
    private boolean initialized;

    private String packageName;
    private String appName;
    private String versionName;
    private String userAgent;
    /**
     * Raw map of header name to value, built once by buildHeaders and returned as the same
     * instance by getHeaders.
     */
    private Map headers;
    private String oauthKey;
    private String oauthSecret;

    public static PlayerConfig getInstance()
    {
        return INSTANCE;
    }

    public String getOauthKey()
    {
        return oauthKey;
    }

    public void setOauthKey(String oauthKey)
    {
        this.oauthKey = oauthKey;
    }

    public String getOauthSecret()
    {
        return oauthSecret;
    }

    public void setOauthSecret(String oauthSecret)
    {
        this.oauthSecret = oauthSecret;
    }

    public void setEnvironment(ServerEnvironment env)
    {
        this.environment = env;
    }

    public final String getAppName()
    {
        checkInitialized();
        return appName;
    }

    public final String getVersionName()
    {
        checkInitialized();
        return versionName;
    }

    /**
     * Unlike the other app-info getters this does not check initialization: it is null before
     * initialize, and it stays set even if the package lookup then fails.
     */
    public String getPackageName()
    {
        return packageName;
    }

    public final String getUserAgent()
    {
        checkInitialized();
        return userAgent;
    }

    public final Map getHeaders()
    {
        checkInitialized();
        return headers;
    }

    public String getServerHost()
    {
        return environment.host;
    }

    public String getAnalyticsHost()
    {
        return environment.analyticsHost;
    }

    public final boolean isInitialized()
    {
        return initialized;
    }

    private void checkInitialized()
    {
        if (!initialized)
        {
            throw new IllegalStateException("PlayerConfig not initialized");
        }
    }

    public final void initialize(Context context)
    {
        // Credentials are checked before anything else, so a failed check leaves every field
        // unchanged.
        if (oauthKey == null || oauthSecret == null)
        {
            throw new IllegalStateException("Cannot initialize Layar Player without " +
                    "setting the OAuth key and secret first");
        }

        // Look up package and app name information
        packageName = context.getPackageName();
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            // Uses the manifest label when it is a literal string; when it is null, PackageManager
            // resolves the label instead, for example from a string resource.
            CharSequence nameLabel = info.applicationInfo.nonLocalizedLabel;
            if (nameLabel == null)
            {
                nameLabel = context.getPackageManager().getApplicationLabel(info.applicationInfo);
            }
            appName = nameLabel.toString();
            versionName = info.versionName;
            // Initialize derived information based on package/app name
            userAgent = buildUserAgent();
            headers = buildHeaders();

            // Initialize the AppEnvironment
            AppEnvironment.getInstance(context);

            initialized = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Could not find package information", e);
        }

    }

    private String buildUserAgent()
    {
        StringBuilder ret = new StringBuilder();
        switch (getPlatform())
        {
            case SDK:
                // For an SDK app with label Demo and version 1.0 this starts "Demo/1.0" followed
                // by the fixed player token.
                ret.append(appName + "/" + versionName);
                ret.append(" LayarPlayer/7.2.3");
                break;
            case LAYAR:
                ret.append("Layar/" + versionName);
                break;
        }
        // Both platforms end with the OS release and device, e.g. release 13, brand acme, model X1
        // gives " Android/13 (acme X1)".
        ret.append(" Android/" + Build.VERSION.RELEASE);
        ret.append(" (" + Build.BRAND + " " + Build.MODEL + ")");
        return ret.toString();
    }

    private Map buildHeaders()
    {
        Map headers = new HashMap();
        // The two OS headers are sent on every platform; the switch adds only the
        // platform-specific ones.
        headers.put("X-Layar-OS", "Android");
        headers.put("X-Layar-OS-Version", Build.VERSION.RELEASE);
        switch (getPlatform())
        {
            case SDK:
                // SDK builds identify themselves by a fixed player version plus the host app's
                // package name; LAYAR sends only its own app version.
                headers.put("X-Layar-Player-Version", "7.2.3");
                headers.put("X-Layar-Player-AppID", packageName);
                break;
            case LAYAR:
                headers.put("X-Layar-Version", versionName);
                break;
        }
        return headers;
    }

    public Platform getPlatform()
    {
        // LAYAR only for the exact package "com.pelvalia". A null packageName gives SDK.
        return "com.pelvalia".equals(packageName) ? Platform.LAYAR : Platform.SDK;
    }

}
