package com.pelvalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pelvalia.data.cache.ImageLoader;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.location.LocationService;

/**
 * Process-wide holder of shared services, created lazily by getInstance and reused afterwards.
 */
@Deprecated
public class AppEnvironment {
  private static final String TAG = AppEnvironment.class.getSimpleName();
  public float density;
  private ImageManager repository;

  public Resources getResources() {
    return resources;
  }

  private SharedPreferences preferences;
  private ImageLoader dataManager;
  private PackageManager packageManager;
  private boolean initialized = false;

  private LocationService locationService;
  private ConnectivityManager connectivityManager;
  private OrientationTracker orientationTracker;
  private static AppEnvironment instance = null;
  private Resources resources;

  /**
   * Order matters: locationService must be set before RequestParamBuilder.initialize, which can call
   * back into refreshLocation on this instance. The initialized flag is set last, so an exception
   * part-way leaves it false.
   */
  private void initialize(Context context) {
    density = context.getResources().getDisplayMetrics().density;
    repository = new ImageManager(context);
    packageManager = context.getPackageManager();
    CookieHelper.initialize(context);
    orientationTracker = OrientationTracker.getInstance(context);
    locationService = new LocationService(context);
    RequestParamBuilder.initialize(context, locationService);
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    resources = context.getResources();
    // ImageLoader receives this instance, so it is built after the fields it may read.
    dataManager = new ImageLoader(this);
    ImageLoader.setDensitySuffix(density);
    initialized = true;
  }

  /**
   * A missing or half-initialized instance is replaced. The instance is assigned before initialize
   * runs, so requireInstance works during the callbacks made from initialize.
   */
  public static AppEnvironment getInstance(Context context) {
    if (instance == null || !instance.initialized) {
      instance = new AppEnvironment();
      instance.initialize(context);
    }
    return instance;
  }

  /**
   * Returns the AppEnvironment instance iff one was created previously.
   * Otherwise, throws an IllegalStateException.
   */
  public static AppEnvironment requireInstance() {
    // Does not check the initialized flag, so it may return an instance whose initialize is still
    // running.
    if (instance == null) {
      throw new IllegalStateException("Please call " + AppEnvironment.class + ".initialize(context) "
          + "before using getInstance()");
    }
    return instance;
  }

  public synchronized ConnectivityManager getConnectivityManager() {
    return connectivityManager;
  }

  /**
   * If the network is connected, this method will return true. Otherwise it
   * will return false.
   */
  public boolean isNetworkConnected() {
    if (connectivityManager == null) {
      return false;
    }
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    if (info == null) {
      return false;
    }
    return info.isConnected();
  }

  public ImageLoader getDataManager() {
    return dataManager;
  }

  public ImageManager getRepository() {
    return repository;
  }

  public LocationService getLocationService() {
    return locationService;
  }

  public PackageManager getPackageManager() {
    return packageManager;
  }

  /**
   * If the language passed is not null, requests a fresh address lookup for
   * the current location.
   * 
   * @param language the newly detected language code
   */
  public void refreshLocation(String language) {
    // The language value is only checked for null; the lookup always uses the current location.
    if (language == null) {
      return;
    }
    locationService.getLocator().requestAddress(LocationService.getCurrentLocation());
  }

  public SharedPreferences getPreferences() {
    return preferences;
  }
}
