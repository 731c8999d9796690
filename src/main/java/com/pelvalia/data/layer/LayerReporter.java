/*
 * Builds a send intent for an e-mail whose subject is the report-problem string plus the layer
 * title and whose body gives the layer's name, id and link, then lets the user pick the sending
 * app.
 */
package com.pelvalia.data.layer;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pelvalia.player.R;

/**
 * Lets the user report a problem with a layer: an e-mail naming the layer, sent through the
 * app the user picks.
 */
public class LayerReporter {

    public static void report(FragmentActivity activity, Layer20 layer) {
        String subject = activity.getString(R.string.layer_report_problem) + ": " + layer.getTitle();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, layer.getName() + " (" + layer.getId() + ")\n" + layer.getLink());
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
