/*
 * Runs the whole example as one Robolectric test. It starts the host, follows it into the vision
 * screen and scans the picture. If a layer came back, it waits for the layer, tracks and draws for
 * 1500 ms, prints what was drawn and taps the first POI that has actions. Native graphics mode
 * lets Driver draw screens into PNGs.
 */
package com.pelvalia.example;

import android.app.Activity;

import com.pelvalia.render.PoiRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the host app launches the SDK, the camera sees the picture named by -Dpicture, and
 * the driver prints each screen. Run it with the README's command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The picture and the PNG folder come from system properties. With no pngs property, no
        // images are written.
        File picture = new File(System.getProperty("picture", "stubs/data/files/sneakers/front.jpg"));
        String pngs = System.getProperty("pngs");
        Driver driver = new Driver(System.out, pngs == null ? null : new File(pngs));
        System.out.println("picture: " + picture);

        Activity host = driver.startHost();
        Activity vision = driver.follow(host);
        driver.scan(vision, picture);
        // A null layerController after the scan stops the run there, since the later steps read
        // the layer.
        if (Driver.field(vision, "layerController") == null) {
            return;
        }
        driver.awaitLayer(vision);
        driver.trackAndDraw(vision, picture, 1500);
        driver.printDrawn(vision);
        PoiRenderer tapped = driver.tapFirstAugmentation(vision);
        // follow is only called after a tap, and it returns null if the tap started nothing.
        if (tapped != null) {
            driver.follow(vision);
        }
    }
}
