/*
 * Drives the three download functions and reads the status events that their jobs send to one
 * callback id. events() keys each event by its item's id, and keys the count event, which carries
 * no item, by the empty string; n events therefore means one count plus one per item. Objects are
 * written under target/s3/customorder-contents. An includeFiles entry with an updatedAt names a
 * copy the caller already holds: FUTURE makes the item answer 5 without a download, and PAST makes
 * it download again.
 */
package com.rallalin.customorder.ane.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallalin.customorder.ane.ApiTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * getModels, getSunglasses and getSunglassesModels: the count job asks the API, then each item's
 * job downloads its file from bucket.contents, or answers resultCode 5, to the same callback id.
 */
public class DownloadFunctionsTest extends ApiTestBase {

    /**
     * PAST and FUTURE lie on either side of any test run, so they work as updatedAt values and as
     * publication-window bounds.
     */
    private static final String PAST = "2000-01-01T00:00:00Z";
    private static final String FUTURE = "2099-01-01T00:00:00Z";

    /**
     * Writes text as an object in the contents folder, creating parent folders and overwriting any
     * earlier object with that key.
     */
    private static void putObject(String key, String text) throws Exception {
        File object = new File("target/s3/customorder-contents", key);
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a fragment that begins with a comma, so it can follow another field; for example,
     * ("kataCd","K1",FUTURE) gives
     * ,"includeFiles":[{"kataCd":"K1","updatedAt":"2099-01-01T00:00:00Z"}]. Callers with no other
     * field drop the comma with substring(1).
     */
    private static String includeFile(String field, String id, String updatedAt) {
        return ",\"includeFiles\":[{\"" + field + "\":\"" + id + "\",\"updatedAt\":\"" + updatedAt + "\"}]";
    }

    @Test
    public void getModelsDownloadsEachModelAndAnswersTheOthers() throws Exception {
        putObject("models/K1.zip", "model K1");
        putObject("models/K2.zip", "model K2");
        assertEquals(0, answer("getModels", "{\"kataCds\":[\"K1\",\"K2\",\"K9\"]}").getInt("resultCode"));
        // Three kataCds give four events: the count, then one each for K1, K2 and K9.
        Map<String, JSONObject> events = events("getModels", 4, "model", "kataCd");
        // The count is 3 and includes K9, which has no object and answers 5 below.
        assertEquals(3, events.get("").getInt("downloads"));
        assertEquals("model K1", read(new File(events.get("K1").getJSONObject("model").getString("3dmodelDataPath"))));
        assertEquals("model K2", read(new File(events.get("K2").getJSONObject("model").getString("3dmodelDataPath"))));
        assertEquals(5, events.get("K9").getInt("resultCode"));

        // The object changes to v2, but the FUTURE updatedAt claims a newer copy, so K1 answers 5
        // and nothing is downloaded.
        putObject("models/K1.zip", "model K1 v2");
        String includeK1 = "{\"kataCds\":[\"K1\"]" + includeFile("kataCd", "K1", FUTURE) + "}";
        assertEquals(0, answer("getModels", includeK1).getInt("resultCode"));
        assertEquals(5, events("getModels", 2, "model", "kataCd").get("K1").getInt("resultCode"));
        // With PAST the held copy is older, so K1 is downloaded again and the file holds v2.
        assertEquals(0, answer("getModels", includeK1.replace(FUTURE, PAST)).getInt("resultCode"));
        assertEquals("model K1 v2", read(new File(events("getModels", 2, "model", "kataCd").get("K1")
                .getJSONObject("model").getString("3dmodelDataPath"))));
    }

    @Test
    public void getSunglassesDownloadsTheTexturesOfThoseInTheirWindow() throws Exception {
        putObject("sunglasses/S1.png", "texture S1");
        putObject("sunglasses/S2.png", "texture S2");
        assertEquals(0, answer("getSunglasses", "{}").getInt("resultCode"));
        // getSunglasses takes no ids; the count of 2 means S1 and S2 are the sunglasses in their
        // window.
        Map<String, JSONObject> events = events("getSunglasses", 3, "sunglass", "sku");
        assertEquals(2, events.get("").getInt("downloads"));
        assertEquals("texture S1", read(new File(events.get("S1").getJSONObject("sunglass").getString("textureImagePath"))));
        assertEquals("texture S2", read(new File(events.get("S2").getJSONObject("sunglass").getString("textureImagePath"))));

        assertEquals(0, answer("getSunglasses", "{" + includeFile("sku", "S1", FUTURE).substring(1) + "}").getInt("resultCode"));
        events = events("getSunglasses", 3, "sunglass", "sku");
        // S1, held with a FUTURE updatedAt, answers 5, while S2 still answers 0.
        assertEquals(5, events.get("S1").getInt("resultCode"));
        assertEquals(0, events.get("S2").getInt("resultCode"));

        // a texture deleted here is downloaded again once the object changes
        File texture = new File(events.get("S2").getJSONObject("sunglass").getString("textureImagePath"));
        assertTrue(texture.delete());
        new File("target/s3/customorder-contents/sunglasses/S2.png").setLastModified(System.currentTimeMillis() + 60000);
        // The answer is not checked; only the three events that follow matter.
        answer("getSunglasses", "{}");
        assertEquals("texture S2", read(new File(events("getSunglasses", 3, "sunglass", "sku").get("S2")
                .getJSONObject("sunglass").getString("textureImagePath"))));
    }

    @Test
    public void getSunglassesModelsDownloadsEachModelAndAnswersTheOthers() throws Exception {
        putObject("sunglasses/models/SK1.zip", "model SK1");
        putObject("sunglasses/models/SK2.zip", "model SK2");
        assertEquals(0, answer("getSunglassesModels", "{\"kataCds\":[\"SK1\",\"SK2\",\"SK9\"]}").getInt("resultCode"));
        Map<String, JSONObject> events = events("getSunglassesModels", 4, "sunglassesModel", "kataCd");
        assertEquals(3, events.get("").getInt("downloads"));
        assertEquals("model SK2", read(new File(events.get("SK2").getJSONObject("sunglassesModel").getString("3dmodelDataPath"))));
        assertEquals(5, events.get("SK9").getInt("resultCode"));

        String includeSk1 = "{\"kataCds\":[\"SK1\"]" + includeFile("kataCd", "SK1", FUTURE) + "}";
        assertEquals(0, answer("getSunglassesModels", includeSk1).getInt("resultCode"));
        // As with getModels, a FUTURE updatedAt for SK1 makes it answer 5 without a download.
        assertEquals(5, events("getSunglassesModels", 2, "sunglassesModel", "kataCd").get("SK1").getInt("resultCode"));
    }

    @Test
    public void anEmptyListStillEndsInTheCountAndNotDownloadEvents() throws Exception {
        restartApi("{\"/models\":{\"models\":[]},\"/sunglasses\":{\"sunglasses\":[]},"
                + "\"/sunglasses/models\":{\"sunglassesModels\":[]}}");
        // With empty lists the count still follows the requested kataCds (1), and K8 answers 5.
        answer("getModels", "{\"kataCds\":[\"K8\"]}");
        Map<String, JSONObject> events = events("getModels", 2, "model", "kataCd");
        assertEquals(1, events.get("").getInt("downloads"));
        assertEquals(5, events.get("K8").getInt("resultCode"));
        answer("getSunglassesModels", "{\"kataCds\":[\"SK8\"]}");
        assertEquals(5, events("getSunglassesModels", 2, "sunglassesModel", "kataCd").get("SK8").getInt("resultCode"));
        answer("getSunglasses", "{}");
        // Sunglasses take no ids, so an empty list sends only the count event; it is compared as
        // an exact string, so the field order of that JSON is checked too.
        assertEquals("{\"downloads\":0,\"resultCode\":0}", event("cb-getSunglasses"));
    }

    @Test
    public void anItemWithoutAFileUrlIsAnsweredWithoutADownload() throws Exception {
        restartApi("{\"/models\":{\"models\":[{\"kataCd\":\"K1\"}]},\"/sunglasses\":{\"sunglasses\":[{\"sku\":\"S1\","
                + "\"kataCd\":\"SK1\",\"iroCd1\":\"01\",\"shinPublicStaDate\":\"" + PAST + "\",\"shinPublicEndDate\":\""
                + FUTURE + "\"}]},\"/sunglasses/models\":{\"sunglassesModels\":[{\"kataCd\":\"SK1\"}]}}");
        answer("getModels", "{\"kataCds\":[\"K1\"]}");
        JSONObject model = events("getModels", 2, "model", "kataCd").get("K1");
        assertEquals(0, model.getInt("resultCode"));
        // A model with no file URL answers 0 and has no 3dmodelDataPath.
        assertFalse(model.getJSONObject("model").has("3dmodelDataPath"));
        answer("getSunglasses", "{}");
        assertEquals(0, events("getSunglasses", 2, "sunglass", "sku").get("S1").getInt("resultCode"));
        answer("getSunglassesModels", "{\"kataCds\":[\"SK1\"]}");
        assertEquals(0, events("getSunglassesModels", 2, "sunglassesModel", "kataCd").get("SK1").getInt("resultCode"));
    }

    @Test
    public void anErrorAnswerReachesTheCallback() throws Exception {
        restartApi("{\"/models\":{\"models\":\"none\"},\"/sunglasses\":{\"sunglasses\":[{\"sku\":\"S1\"}]},"
                + "\"/sunglasses/models\":{\"sunglassesModels\":\"none\"}}");
        // The same kataCds body goes to all three functions; each sends one event with resultCode
        // 1.
        for (String function : new String[] {"getModels", "getSunglasses", "getSunglassesModels"}) {
            answer(function, "{\"kataCds\":[\"K1\"]}");
            assertEquals(1, new JSONObject(event("cb-" + function)).getInt("resultCode"));
        }
    }
}
