/*
 * Keeps one shared set of request parameters (session id, version, country, local country,
 * language, login token) and writes them into URIs or form posts. initialize must run before
 * getInstance; it registers the instance for address callbacks and reads the country from
 * telephony, then onAddress refines the country fields as geocoded addresses arrive.
 * updateLanguage and buildParams call AppEnvironment.requireInstance, so an AppEnvironment
 * instance must already exist when initialize or any builder method runs.
 */
package com.pelvalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.location.AddressListener;
import com.pelvalia.util.location.LocationService;

public class RequestParamBuilder implements AddressListener {
  private static final String TAG = LogTags.tagFor(RequestParamBuilder.class);
  private final LocationService locationService;
  private final SharedPreferences preferences;
  private static RequestParamBuilder instance = null;
  /**
   * Stays "intl" until detectCountry replaces it.
   */
  public String countryCode = "intl";
  /**
   * Set when the SIM or a CDMA phone supplied the country; while true, onAddress leaves
   * countryCode unchanged.
   */
  public boolean simCountryFound = false;
  public String countryName = null;

  public String localCountryCode = null;
  public String languageCode = null;

  private RequestParamBuilder(Context context, LocationService locationService) {
    this.locationService = locationService;
    // Registering here means every address the locator resolves flows into onAddress.
    this.locationService.getLocator().addListener(this);
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Returns the RequestParamBuilder instance iff one was created previously.
   * Otherwise, throws an IllegalStateException.
   */
  public static RequestParamBuilder getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Please call " + RequestParamBuilder.class + ".initialize(context,locationService) before using "
          + "getInstance()");
    }
    return instance;
  }

  /**
   * Creates the instance on first use and detects the country from the
   * telephony settings of the given context.
   * 
   * @param context context used to read the preferences and telephony
   *          settings.
   */
  public static RequestParamBuilder initialize(Context context, LocationService locationService) {
    // A repeat call keeps the first instance and its LocationService but still reruns country
    // detection.
    if (instance == null) {
      instance = new RequestParamBuilder(context, locationService);
    }
    instance.detectCountry(context);
    return instance;
  }

  public void onAddress(Address address) {
    String countryCode = address.getCountryCode();
    // For example, with localCountryCode "DE" and an address in "FR", localCountryCode becomes
    // "FR", countryCode becomes "FR" only if no SIM country was found, and countryName is
    // replaced.
    if (localCountryCode == null || !localCountryCode.equals(countryCode)) {
      localCountryCode = countryCode;
      if (!simCountryFound) {
        this.countryCode = countryCode;
      }
      countryName = address.getCountryName();
    }
    // Fills the name even when the code did not change, e.g. when detectCountry set
    // localCountryCode from the network first.
    if (countryName == null) {
      countryName = address.getCountryName();
    }
  }

  public Uri buildAboutUri() {
    Uri.Builder aboutUriBuilder = new Uri.Builder().scheme("http").authority(PlayerConfig.getInstance().getServerHost())
        .path("/resources/documents/aboutlayar");
    appendParams(aboutUriBuilder);
    return aboutUriBuilder.build();
  }

  public void appendParams(Uri.Builder builder) {
    appendParams(builder, false);
  }

  /**
   * With fromStorage true, a country code saved in preferences takes precedence over the detected
   * one.
   */
  public void appendParams(Uri.Builder builder, boolean fromStorage) {
    for (NameValuePair param : buildParams(fromStorage)) {
      builder.appendQueryParameter(param.getName(), param.getValue());
    }
  }

  private ArrayList<NameValuePair> buildParams(boolean fromStorage) {
    ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
    // The lang entry comes from updateLanguage, so building parameters can itself trigger a
    // location refresh if the locale changed.
    list.add(new BasicNameValuePair("phoneId", getPhoneId()));
    list.add(new BasicNameValuePair("version", "7.1"));
    list.add(new BasicNameValuePair("countryCode", getCountryCode(fromStorage)));
    list.add(new BasicNameValuePair("lang", updateLanguage()));

    if (localCountryCode != null) {
      list.add(new BasicNameValuePair("localCountryCode", localCountryCode));
    }

    /**
     * Send the user's login token if there is one.
     */
    String token = AppEnvironment.requireInstance().getPreferences().getString("settings.user.logintoken", null);
    if (token != null) {
      list.add(new BasicNameValuePair("token", token));
    }
    return list;
  }

  public String getCountryCode(boolean fromStorage) {
    if (fromStorage) {
      String storedCode = preferences.getString("prefs.location.countrycode", null);
      return storedCode != null ? storedCode : countryCode;
    }
    return countryCode;
  }

  /**
   * Returns the identifier sent as the phoneId parameter.
   */
  public String getPhoneId() {
    return AnalyticsHelper.getSessionId();
  }

  public String buildUrl(String url, String jsiKeys) {
    Map<String, String> keyValues = parseJsonKeys(jsiKeys);
    Uri.Builder builder = new Uri.Builder();
    for (Map.Entry<String, String> entry : keyValues.entrySet()) {
      builder.appendQueryParameter(entry.getKey(), entry.getValue());
    }
    return appendQuery(url, builder);
  }

  /**
   * Unknown keys and keys without a value are skipped; on malformed JSON the exception is
   * swallowed and whatever was collected is returned.
   */
  public Map parseJsonKeys(String jsiKeys) {
    Map result = new HashMap();
    try {

      if (jsiKeys == null || "".equals(jsiKeys)) return result;
      JSONArray keys = new JSONArray(jsiKeys);
      int count = keys.length();
      if (count == 0) return result;

      for (int i = 0; i < count; ++i) {
        String key = keys.getString(i);
        if (key == null) continue;

        String value = getParamValue(key);
        if (value == null) continue;

        result.put(key, value);
      }
    } catch (JSONException e) {
    }
    return result;
  }

  /**
   * With no resolvable keys the request is returned unchanged; otherwise its entity is replaced by
   * a URL-encoded form body.
   */
  public HttpPost attachParams(HttpPost request, String jsiKeys) {
    try {
      Map<String, String> keyValues = parseJsonKeys(jsiKeys);
      if (keyValues.size() <= 0) return request;
      ArrayList nameValuePairs = new ArrayList();
      for (Map.Entry<String, String> entry : keyValues.entrySet()) {
        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
      }
      request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    } catch (UnsupportedEncodingException e) {
    }
    return request;
  }

  /**
   * The built query string starts with "?", which substring(1) drops before joining; an existing
   * trailing "?" or "&" is reused instead of adding "&".
   */
  private String appendQuery(String result, Uri.Builder builder) {
    String queryString = builder.build().toString();
    if (!"".equals(queryString)) {
      if (result.contains("?")) {
        char lastChar = result.charAt(result.length() - 1);
        if (lastChar == '?' || lastChar == '&') {
          result += queryString.substring(1);
        } else {
          result += '&' + queryString.substring(1);
        }
      } else {
        result += queryString;
      }
    }
    return result;
  }

  private String getParamValue(String key) {
    if (key == null) return null;
    // lat, lon and alt resolve only when a current location exists; otherwise they fall through to
    // null.
    if ("lat".equals(key) && LocationService.getCurrentLocation() != null) {
      return Double.toString(LocationService.getCurrentLocation().getLatitude());
    } else if ("lon".equals(key) && LocationService.getCurrentLocation() != null) {
      return Double.toString(LocationService.getCurrentLocation().getLongitude());
    } else if ("alt".equals(key) && LocationService.getCurrentLocation() != null) {
      return Double.toString(LocationService.getCurrentLocation().getAltitude());
    }
    // Returns the cached language without calling updateLanguage, unlike buildParams.
    if ("lang".equals(key)) return languageCode;
    if ("countryCode".equals(key)) return countryCode;
    if ("localCountryCode".equals(key)) return localCountryCode;
    if ("version".equals(key)) return "7.1";
    return null;
  }

  /**
   * CDMA phones are pinned to "US". Otherwise, the SIM ISO gives countryCode, falling back to the
   * default locale's country when it is empty, and the network ISO gives localCountryCode, or null
   * when empty. Without telephony, the locale alone decides.
   */
  private void detectCountry(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
        // We leave by default USA as the reference country.
        countryCode = "US";
        simCountryFound = true;
      } else {
        countryCode = tm.getSimCountryIso().toUpperCase();
        simCountryFound = !TextUtils.isEmpty(countryCode);
        if (simCountryFound == false) {
          countryCode = Locale.getDefault().getCountry().toUpperCase();
        }
        String newLocalCountryCode = tm.getNetworkCountryIso().toUpperCase();
        if (!TextUtils.isEmpty(newLocalCountryCode)) {
          localCountryCode = newLocalCountryCode;
        } else {
          localCountryCode = null;
        }
      }
    } else {
      countryCode = Locale.getDefault().getCountry().toUpperCase();
      simCountryFound = false;
      localCountryCode = null;
    }
    updateLanguage();
  }

  /**
   * Upper-cases the locale language; Chinese becomes "ZH-CN" for exactly Locale.SIMPLIFIED_CHINESE
   * and "ZH-TW" for any other Chinese locale. When the code differs from the cached one, including
   * the first call, AppEnvironment.refreshLocation requests an address lookup, which later reaches
   * onAddress.
   */
  private synchronized String updateLanguage() {
    Locale locale = Locale.getDefault();
    String newLanguageCode = locale.getLanguage().toUpperCase();
    if ("ZH".equals(newLanguageCode)) {
      if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
        newLanguageCode += "-CN";
      } else {
        newLanguageCode += "-TW";
      }
    }
    if (languageCode == null || !newLanguageCode.equals(languageCode)) {
      languageCode = newLanguageCode;
      AppEnvironment.requireInstance().refreshLocation(newLanguageCode);
    }
    return languageCode;
  }
}
