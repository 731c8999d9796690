/*
 * Feeds hand-written POI pages to PoiResponse and checks the vision and geo POIs it builds. The
 * fixture strings are joined into pages. layer() sets hasDirections, so every POI gets an extra
 * directions action at the end. One test shows a hotspot missing its text being dropped while the
 * rest of the page survives. The other shows that an unknown anchor kind fails the whole page with
 * JSONException.
 */
package com.pelvalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;
import com.pelvalia.request.PoiResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3/J4: a POI page as PoiResponse and PoiParser read it. */
@RunWith(RobolectricTestRunner.class)
public class PoiPageTest {

    /**
     * A vision hotspot anchored on a reference image, with a translate that has no z, three
     * actions of different kinds, and two onCreate animations of which the parser keeps only one.
     */
    private static final String VISION = "{'id':'v1','type':2,'anchor':{'referenceImage':'front'},"
            + "'text':{'title':'Shoe'},'transform':{'translate':{'x':1,'y':2}},"
            + "'object':{'url':'http://dev.example/files/shoe.png','contentType':'image/png','size':0.5,"
            + "'previewImage':'http://dev.example/files/p.png','viewport':{'width':320,'height':200,'scrollable':true}},"
            + "'actions':[{'uri':'http://dev.example/shop','contentType':'text/html','label':'Shop','autoTrigger':true},"
            + "{'uri':'audio://dev.example/files/a.mp3'},{'uri':'http://dev.example/v.mp4','contentType':'video/mp4'}],"
            + "'animations':{'onCreate':[{'type':'rotate','length':1000,'to':90},{'type':'fade','length':500}]}}";
    /**
     * A geo hotspot whose only action has autoTriggerRange but no autoTrigger flag.
     */
    private static final String GEO = "{'id':'g1','anchor':{'geolocation':{'lat':52.37,'lon':4.89}},"
            + "'text':{'title':'Shop'},'actions':[{'uri':'http://dev.example/near','autoTriggerRange':50}]}";
    /**
     * Page-level animations that fill in any animation state a hotspot leaves empty.
     */
    private static final String PAGE_ANIMATIONS = "'animations':{'onClick':[{'type':'scale','length':500,'to':2}]}";

    private static Layer20 layer() throws JSONException {
        // hasDirections makes the parser append a directions action to each POI; it shows up as
        // the fourth action below.
        return new LayerParser(new JSONObject("{'id':'l1','name':'sneakers','hasDirections':true}")).parse();
    }

    @Test
    public void pageGivesVisionAndGeoPois() throws Exception {
        // A hotspot without its text fails the common fields and is left out of the page.
        JSONObject json = new JSONObject("{'errorCode':0," + PAGE_ANIMATIONS + ",'hotspots':[" + VISION + "," + GEO
                + ",{'id':'broken','anchor':{'referenceImage':'back'}}]}");
        PoiResponse page = new PoiResponse(layer(), json, "refresh");

        // Three hotspots are sent and the broken one is left out, giving 2.
        assertEquals(2, page.pois.size());
        FTPoi vision = (FTPoi) page.pois.get(0);
        assertEquals(4, vision.poiType);
        assertEquals(2, vision.type);
        assertEquals("front", vision.description);
        assertEquals("http://dev.example/files/shoe.png", vision.poiObject.url);
        assertEquals("image/png", vision.poiObject.contentType);
        // The object's 'size' is read into scale.
        assertEquals(0.5f, vision.poiObject.scale, 0f);
        assertEquals("http://dev.example/files/p.png", vision.poiObject.previewImage);
        assertEquals(320, vision.poiObject.viewport.width);
        assertTrue(vision.poiObject.viewport.scrollBarsEnabled);
        assertEquals(2, vision.objectType);
        // a missing z moves by 0
        assertEquals(1f, vision.transform.matrix[12], 0f);
        assertEquals(0f, vision.transform.matrix[14], 0f);
        // web page, audio, video, then the layer's directions action
        assertEquals(4, vision.actions.length);
        assertEquals(5, vision.actions[0].mediaType);
        assertTrue(vision.actions[0].autoTrigger);
        assertEquals(6, vision.actions[1].mediaType);
        assertEquals("http://dev.example/files/a.mp3", vision.actions[1].uri);
        assertEquals(7, vision.actions[2].mediaType);
        assertEquals(10, vision.actions[3].mediaType);
        // its own onCreate without the unknown type, and the page's onClick for the state it left empty
        assertEquals(1, vision.animations.getAnimations(0).size());
        // Index 0 holds the hotspot's own onCreate list, and index 4 holds the onClick list taken
        // from the page.
        assertEquals(1, vision.animations.getAnimations(4).size());

        GeoPOI geo = (GeoPOI) page.pois.get(1);
        assertEquals(3, geo.poiType);
        assertEquals(52.37f, geo.northing, 0.0001f);
        // A given autoTriggerRange turns autoTrigger on even though the JSON never sets the flag.
        assertTrue(geo.actions[0].autoTrigger);
        assertEquals(50, geo.actions[0].autoTriggerRange);
    }

    @Test
    public void unknownAnchorFailsThePage() throws Exception {
        JSONObject json = new JSONObject("{'errorCode':0,'hotspots':[" + GEO
                + ",{'id':'x','anchor':{'point':{}},'text':{'title':'X'}}]}");
        // A single hotspot with an unknown anchor fails the whole page, even though a valid geo
        // hotspot comes before it; a missing text only drops that one hotspot.
        try {
            new PoiResponse(layer(), json, "refresh");
            fail("page parsed");
        } catch (JSONException e) {
            // LayerPoiRequest answers this page with PoiResponse(-3).
        }
    }
}
