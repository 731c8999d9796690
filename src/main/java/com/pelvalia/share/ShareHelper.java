/*
 * Starts Android share activities for layers and social items, targeting Facebook and Twitter.
 * Text shares first look for an installed activity that accepts a plain-text ACTION_SEND and pin
 * the intent to it through IntentUtils.toComponentIntent. When none is found, they open the
 * service's web share page instead. Image shares do the same lookup with the image stream
 * attached, but fall back to a market intent for the app. The public methods only dispatch on a
 * service string; the private ones build and launch the intents.
 */
package com.pelvalia.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.pelvalia.data.SocialLink;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.util.IntentUtils;

public class ShareHelper
{
    /**
     * Empty package list passed to the Facebook text lookup.
     */
    private static final String[] noPackages = new String[0];
    /**
     * Package names tried for Twitter lookups; the image fallback opens the market entry for the
     * first one, so its order matters.
     */
    private static final String[] twitterPackages = new String[]
    {
        "com.twitter.android",
        "com.seesmic",
        "com.thedeck.android.app",
        "com.handmark.tweetcaster",
        "com.handmark.tweetcaster.premium",
        "com.twidroid",
        "com.levelup.touiteur",
        "com.twidroydlegacy",
    };

    public static void shareLayerDetails(Context c, Layer20 layer)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String subject = c.getString(R.string.layer_details_subject);
        // Each placeholder is replaced at every occurrence; String.replace throws
        // NullPointerException if the layer returns null for title, description, publisher or
        // link.
        subject = subject.replace("%title%", layer.getTitle());
        String body = c.getString(R.string.layer_details_body);
        body = body.replace("%android%", Build.MODEL);
        body = body.replace("%name%", layer.getTitle());
        body = body.replace("%description%", layer.getDescription());
        body = body.replace("%publisher%", layer.getPublisher());
        body = body.replace("%link%", layer.getLink());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);

        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // The intent is started as is, without wrapping it in Intent.createChooser.
        c.startActivity(intent);
    }

    public static void shareLayerToService(Context c, String service, Layer20 layer)
    {
        // Services other than "facebook" and "twitter", null included, do nothing; the Twitter
        // share carries title, description and a fixed hashtag.
        if ("facebook".equals(service))
        {
            shareViaFacebook(c, layer.getLink());
        }
        else if ("twitter".equals(service))
        {
            shareViaTwitter(c, layer.getLink(), layer.getTitle(), layer.getDescription(), "layar");
        }
        // TODO: support other external shares
    }

    /**
     * Shares a social network item.
     */
    public static void shareItem(Context c, SocialLink item) {
        // Any other service value, null included, falls through to the Facebook share.
        if ("facebook".equals(item.service)) {
            shareViaFacebook(c, item.link);
        } else if ("twitter".equals(item.service)) {
            shareViaTwitter(c, item.link, item.title, item.description, null);
        } else {
            // Share via facebook by default
            shareViaFacebook(c, item.link);
        }
    }

    public static void shareLayerImageToService(
            Context c,
            String service,
            Layer20 layer,
            Uri imagePath)
    {
        // Only "facebook" and "twitter" are handled; the service helpers attach the image URI as
        // EXTRA_STREAM.
        if ("facebook".equals(service))
        {
            shareImageViaFacebook(c, layer, imagePath);
        }
        else if ("twitter".equals(service))
        {
            shareImageViaTwitter(c, layer, imagePath);
        }
        // TODO: How do we share image to other services?
    }

    private static void shareViaFacebook(Context c, String link)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        shareIntent.setType("text/plain");

        // A null result means no matching activity was found, which sends the user to the mobile
        // web sharer instead.
        ResolveInfo riFb = IntentUtils.findResolveInfoAny(c, shareIntent, noPackages);

        if (riFb == null)
        {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            String mobileFacebookUrl = "http://m.facebook.com/";
            link = Uri.encode(link);
            String textUrl = mobileFacebookUrl + "sharer.php?u=" + link;
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            viewIntent.setData(Uri.parse(textUrl));
            c.startActivity(viewIntent);
        }
        else
        {
            Intent intent = IntentUtils.toComponentIntent(shareIntent, riFb);
            c.startActivity(intent);
        }
    }

    private static void shareViaTwitter(Context c, String link, String name, String text,
            String hashtag)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The lookup runs before any text is built, because the message body differs between the
        // app path and the web path.
        ResolveInfo twitter = IntentUtils.findResolveInfoAny(c, shareIntent, twitterPackages);
        StringBuilder bob = new StringBuilder();

        // Builds the common prefix "name: text"; with only text it is just the text, and with only
        // a name it ends in ": ".
        if (!TextUtils.isEmpty(name))
        {
            bob.append(name + ": ");
        }
        if (!TextUtils.isEmpty(text))
        {
            bob.append(text);
        }

        if (twitter == null)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = "https://twitter.com/intent/tweet";
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();

            if (!TextUtils.isEmpty(hashtag))
            {
                builder.appendQueryParameter("hashtags", hashtag);
            }

            if (!TextUtils.isEmpty(link))
            {
                builder.appendQueryParameter("url", link);
            }
            builder.appendQueryParameter("text", bob.toString());
            intent.setData(builder.build());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            c.startActivity(intent);
        }
        else
        {
            if (!TextUtils.isEmpty(hashtag))
            {
                bob.append(" #" + hashtag);
            }
            if (!TextUtils.isEmpty(link))
            {
                bob.append(" " + link);
            }
            Intent intent = IntentUtils.toComponentIntent(shareIntent, twitter);
            // The composed text is put only on the intent returned by toComponentIntent, not on
            // shareIntent.
            intent.putExtra(Intent.EXTRA_TEXT, bob.toString());
            c.startActivity(intent);
        }
    }

    private static void shareImageViaFacebook(Context c, Layer20 layer, Uri imagePath)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, layer.getLink());
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Only the Facebook app package is looked up for images, and the web sharer is not used as
        // a fallback here.
        ResolveInfo ri = IntentUtils.findResolveInfo(c, shareIntent, "com.facebook.katana");

        if (ri == null)
        {
            // Without a matching activity, opens the market intent for the Facebook app instead of
            // sharing.
            Intent intent = IntentUtils.createMarketIntent("com.facebook.katana");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            c.startActivity(intent);
        }
        else
        {
            Intent intent = IntentUtils.toComponentIntent(shareIntent, ri);
            c.startActivity(intent);
        }
    }

    private static void shareImageViaTwitter(Context c, Layer20 layer, Uri imagePath)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, layer.getLink());
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        ResolveInfo ri = IntentUtils.findResolveInfoAny(c, shareIntent, twitterPackages);
        if (ri == null)
        {
            // The market fallback always targets the first entry of twitterPackages, even though
            // the lookup accepts any of them.
            Intent intent = IntentUtils.createMarketIntent(twitterPackages[0]);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            c.startActivity(intent);
        }
        else
        {
            Intent intent = IntentUtils.toComponentIntent(shareIntent, ri);
            c.startActivity(intent);
        }
    }
}
