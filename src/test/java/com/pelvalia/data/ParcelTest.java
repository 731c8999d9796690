/*
 * Round-trips a parsed layer through an Intent extra and a vision POI through a Parcel, then
 * compares the fields read back. The layer goes through Intent.writeToParcel, the way the
 * screenshot screens pass it. The POI comes from a PoiResponse page built on that same layer. The
 * final position check shows the reader consumed exactly the bytes the writer produced.
 */
package com.pelvalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;
import com.pelvalia.request.PoiResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A layer and a POI cross activities as Parcelables. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void layerAndPoiSurviveTheParcel() throws Exception {
        // org.json's parser accepts single-quoted strings, which keeps these inline fixtures
        // readable.
        Layer20 layer = new LayerParser(new JSONObject("{'id':'l1','name':'sneakers','title':'Sneakers',"
                + "'hostedUrl':'http://dev.example/h','radius':1000,'autoRadius':true,'smallIcon':'#FF3366CC',"
                + "'iconSets':[{}],'referenceImages':[{'key':'front','featuresUrl':'http://dev.example/files/l1/front.jpg'}],"
                + "'actions':[{'uri':'http://dev.example/a','label':'A'}],"
                + "'filters':[{'type':'SEARCHBOX','value':'red'}]}")).parse();
        // The geo filter is added after parsing, so the parcel must also carry filters that did
        // not come from the JSON.
        layer.getFilters().add(Filter.FILTER_GEO);
        // as ScreenshotTask puts it and ScreenshotActivity reads it
        Intent intent = new Intent().putExtra("layer", layer);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The write leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        Layer20 copy = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("layer");
        assertEquals("sneakers", copy.getName());
        assertEquals("http://dev.example/h", copy.getHostedUrl());
        assertEquals(1000, copy.radius);
        assertTrue(copy.autoRadius);
        // The '#FF3366CC' string is stored as the int 0xFF3366CC.
        assertEquals(0xFF3366CC, copy.getSmallIcon());
        assertEquals(1, copy.getIconSets().length);
        assertEquals("http://dev.example/files/l1/front.jpg", copy.getReferenceImages()[0].featuresUrl);
        assertEquals("A", ((PoiAction) copy.getActions().get(0)).label);
        assertEquals("red", ((Filter) copy.getFilters().get(0)).params.getString("value"));
        assertEquals("geo", ((Filter) copy.getFilters().get(1)).type);

        PoiResponse page = new PoiResponse(layer, new JSONObject("{'errorCode':0,'hotspots':[{'id':'v1',"
                + "'anchor':{'referenceImage':'front'},'text':{'title':'Shoe'},'object':{'url':'http://dev.example/s.png',"
                + "'contentType':'image/png'},'transform':{'rotate':{'rel':true,'angle':30}},"
                + "'actions':[{'uri':'http://dev.example/a','showDialog':{'title':'T','description':'D',"
                + "'actions':[{'uri':'http://dev.example/b'}]}}]}]}"), "refresh");
        FTPoi poi = (FTPoi) page.pois.get(0);
        parcel = Parcel.obtain();
        poi.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FTPoi poiCopy = FTPoi.CREATOR.createFromParcel(parcel);
        assertEquals(4, poiCopy.poiType);
        assertEquals("v1", poiCopy.id);
        // The description holds the anchor's reference-image key.
        assertEquals("front", poiCopy.description);
        assertEquals("image/png", poiCopy.poiObject.contentType);
        // 'rel': true in the rotate transform is read back as followOrientation.
        assertTrue(poiCopy.transform.followOrientation);
        assertEquals(30f, poiCopy.transform.angle, 0f);
        assertEquals("http://dev.example/a", poiCopy.actions[0].uri);
        assertEquals("T", poiCopy.actions[0].dialog.title);
        assertEquals("http://dev.example/b", poiCopy.actions[0].dialog.actions[0].uri);
        // A field that is written but not read, or read but not written, would leave the position
        // away from the end of the data.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }
}
