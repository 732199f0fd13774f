/*
 * Tests MRGSJson parsing into MRGSMap and MRGSList: number widths, nested containers, JSON null,
 * round trips through both serialisers, null results on bad input, and saving and reopening an
 * MRGSList file.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MRGSJsonTest {
    @Test
    public void mapsRoundTripWithNestedValuesAndTypes() {
        // 12345678901 exceeds the int range, so it must come back as a Long while 7 stays an
        // Integer.
        MRGSMap map = MRGSJson.mapWithString(
                "{\"id\":7,\"big\":12345678901,\"price\":0.5,\"on\":true,\"name\":\"x\",\"none\":null,"
                        + "\"list\":[1,\"a\",{\"deep\":false}],\"inner\":{\"n\":2}}");

        // The literal 7 boxes to Integer, so this passes only if the value was parsed as an
        // Integer.
        assertEquals(7, map.get("id"));
        assertEquals(12345678901L, map.get("big"));
        assertEquals(true, map.get("on"));
        assertTrue(map.get("list") instanceof MRGSList);
        assertEquals(false, ((MRGSMap) ((MRGSList) map.get("list")).get(2)).get("deep"));
        assertEquals(2, map.get("inner", new MRGSMap()).get("n"));
        // A JSON null counts as absent, so the default is returned.
        assertEquals("fallback", map.get("none", "fallback"));
        assertEquals(map, MRGSJson.mapWithString(MRGSJson.stringWithMap(map)));
        assertEquals(map, MRGSJson.mapWithString(map.asJsonString()));
    }

    @Test
    public void badJsonGivesNull() {
        assertNull(MRGSJson.mapWithString("{\"id\":"));
        // A top-level array is not a map, so the result is null.
        assertNull(MRGSJson.mapWithString("[1,2]"));
        assertNull(MRGSJson.mapWithString(null));
    }

    @Test
    public void listIsSavedToAFileAndOpened() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.buf").getPath();
        // The file does not exist yet, so opening gives null.
        assertNull(MRGSList.open(path));
        MRGSList list = new MRGSList();
        list.add(new MRGSMap("id", 1));
        list.add("two");
        list.save(path);
        assertEquals(list, MRGSList.open(path));
    }
}
