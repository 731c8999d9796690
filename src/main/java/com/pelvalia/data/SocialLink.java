/*
 * Describes a social sharing action, either read from an action URI's query parameters or copied
 * from another link with a different service. Both paths end in resolveService, which maps the
 * service name to a string resource label. For an unrecognised service, serviceLabel keeps its
 * default of 0.
 */
package com.pelvalia.data;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelvalia.player.R;
import com.pelvalia.util.LogTags;

/**
 * Represents a social sharing link with a title, description and icon
 * as well as a text to be posted if the action is executed and the link to be attached
 * to the post
 * 
 */
public class SocialLink extends DialogInfo {
  
  private static final String tag = LogTags.tagFor(SocialLink.class);
  public String type;
  
  public String service;
  public int serviceLabel;
  
  public String defaultText;
  public String link;

  public SocialLink(final Uri actionUri) {
    super(actionUri);
    type = actionUri.getQueryParameter("type");
    service = actionUri.getQueryParameter("service");
    defaultText = actionUri.getQueryParameter("defaultText");
    String linkValue = actionUri.getQueryParameter("link");
    // The link is kept only when URLUtil accepts it as a URL; otherwise it stays null.
    if(URLUtil.isValidUrl(linkValue)) {
      link = linkValue;
    }
    resolveService();
  }
  
  /**
   * Used only by copyWithService, which fills every field by hand.
   */
  private SocialLink(){
  }
  
  public boolean isMessage() {
    return TextUtils.equals(type, "message");
  }
  
  /**
   * Copies the shared fields and re-resolves serviceLabel, so the copy's label matches the new
   * service.
   */
  public static SocialLink copyWithService(SocialLink in , String service) {
    SocialLink out = new SocialLink();
    out.title = in.title;
    out.description = in.description;
    out.iconUrl = in.iconUrl;
    out.service = service;
    out.defaultText = in.defaultText;
    out.link = in.link;
    out.type = in.type;
    out.resolveService();
    return out;
  }

  @Override
  public String toString() {
    return service;
  }
  
  private void resolveService() {
    if ("facebook".equals(service)) {
      serviceLabel = R.string.facebook;
    } else if ("twitter".equals(service)) {
      serviceLabel = R.string.twitter;
    } else if ("developer".equals(service)) {
      serviceLabel = R.string.developer;
    } else if ("email".equals(service)) {
      serviceLabel = R.string.email;
    }
  }
}
