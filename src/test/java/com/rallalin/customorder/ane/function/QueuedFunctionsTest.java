/*
 * Checks the functions that queue a job. queued() asserts that the immediate answer is resultCode
 * 0, then waits for the job's event under the function's callback id, or under SUCCESS or FAIL
 * when one is passed. Tests rely on the device and data that ApiTestBase registered; several save
 * something first and read it back. One test closes the API to check which queries fall back to
 * the cache, and the first test serializes jobs directly instead of calling the extension.
 */
package com.rallalin.customorder.ane.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.path.android.jobqueue.persistentQueue.sqlite.SqliteJobQueue;
import com.rallalin.customorder.ane.ApiTestBase;
import com.rallalin.customorder.ane.job.get.GetStampsJob;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The functions that queue a job calling the API; each waits for the event its job sends. */
public class QueuedFunctionsTest extends ApiTestBase {

    /**
     * Event codes that some jobs (saveUser, deleteMyDesigns, deletePurchases) send instead of
     * their callback id.
     */
    private static final String SUCCESS = "runJob.ane.success";
    private static final String FAIL = "runJob.ane.fail";

    /**
     * Joins one field of every element with commas, in order; for example, pattern ids pa1 and pa3
     * give "pa1,pa3", so one assert checks both the ids and their order, and an empty array gives
     * "".
     */
    private static String ids(JSONArray items, String field) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            sb.append(i == 0 ? "" : ",").append(items.getJSONObject(i).getString(field));
        }
        return sb.toString();
    }

    /**
     * Saves an order for P1 and returns the id from the job's event, because later calls need an
     * id that only exists once the order is saved.
     */
    private String saveOrder() throws Exception {
        JSONObject saved = queued("saveOrders", "{\"order\":{\"sku\":\"P1\",\"price\":{\"total\":12000}}}", null);
        assertEquals(0, saved.getInt("resultCode"));
        return saved.getJSONObject("order").getString("orderId");
    }

    @Test
    public void aPersistedJobHoldsNeitherTheKeyNorARepeatableCiphertext() throws Exception {
        String key = "0123456789abcdef0123456789abcdef";
        SqliteJobQueue.JavaSerializer queue = new SqliteJobQueue.JavaSerializer();
        byte[] one = queue.serialize(new GetStampsJob("{\"stampIds\":[\"st2\"]}", "cb", key));
        byte[] two = queue.serialize(new GetStampsJob("{\"stampIds\":[\"st2\"]}", "cb", key));
        // The bytes are read as ISO-8859-1, so each byte maps to one char and the search for the
        // key's first 16 characters covers the raw serialized form.
        assertFalse(new String(one, StandardCharsets.ISO_8859_1).contains(key.substring(0, 16)));
        // Two serializations of identical jobs must differ byte for byte.
        assertFalse(Arrays.equals(one, two));
    }

    @Test
    public void aFailedCallFallsBackOnlyToTheCacheOfTheSameQuery() throws Exception {
        String price = "{\"order\":{\"orderId\":\"o1\",\"totalPrice\":\"11000\",\"totalTax\":\"1000\","
                + "\"postage\":\"0\",\"commission\":\"0\",\"totalPriceIncludingTax\":\"12000\",\"payment\":\"01\"}}";
        // Columns: function, a query asked before the close, a query never asked, and the field
        // its event carries on success.
        String[][] calls = {
            {"getPrice", price, price.replace("o1", "o2"), "price"},
            {"getProductsStock", "{\"product\":{\"sku\":\"P1\"}}", "{\"product\":{\"sku\":\"P2\"}}", "stock"},
            {"getSunglassesProductsStock", "{\"sunglass\":{\"sku\":\"S1\"}}", "{\"sunglass\":{\"sku\":\"S2\"}}", "stock"},
            {"getPatterns", "{\"patternIds\":[\"pa1\"]}", "{\"patternIds\":[\"pa2\"]}", "patterns"},
            {"getSunglassesPatterns", "{\"patternIds\":[\"spa1\"]}", "{\"patternIds\":[\"spa2\"]}", "patterns"},
            {"getStamps", "{\"stampIds\":[\"st1\"]}", "{\"stampIds\":[\"st2\"]}", "stamps"},
            {"getSunglassesStamps", "{\"stampIds\":[\"sst1\"]}", "{\"stampIds\":[\"sst2\"]}", "stamps"},
        };
        for (String[] call : calls) {
            assertTrue(call[0], queued(call[0], call[1], null).has(call[3]));
        }
        api.close();
        for (String[] call : calls) {
            // After the close, the earlier query still gets its field from the cache, but the new
            // query gets none.
            assertTrue(call[0], queued(call[0], call[1], null).has(call[3]));
            assertFalse(call[0], queued(call[0], call[2], null).has(call[3]));
        }
    }

    @Test
    public void saveUserThenGetUser() throws Exception {
        assertEquals("たろう", queued("saveUser", "{\"user\":{\"nickname\":\"たろう\"}}", SUCCESS)
                .getJSONObject("user").getString("nickname"));
        assertEquals("たろう", answer("getUser", "{}").getJSONObject("user").getString("nickname"));
        // A user given as a string fails validation on user, and this comes in the immediate
        // answer.
        assertValidationError(answer("saveUser", "{\"user\":\"x\"}"), "user");
    }

    @Test
    public void deleteMyDesignsThenAgainFails() throws Exception {
        queued("deleteMyDesigns", "{\"myDesign\":{\"myDesignId\":\"d1\"}}", SUCCESS);
        // d1 is already gone, so the job reports under FAIL with resultCode 5.
        assertEquals(5, queued("deleteMyDesigns", "{\"myDesign\":{\"myDesignId\":\"d1\"}}", FAIL).getInt("resultCode"));
        // This validation error comes in the immediate answer, before any job is queued.
        assertValidationError(answer("deleteMyDesigns", "{\"myDesign\":{}}"), "myDesign.myDesignId");
    }

    @Test
    public void deletePurchases() throws Exception {
        queued("deletePurchases", "{\"purchase\":{\"purchaseId\":\"p1\"}}", SUCCESS);
        // After the delete job succeeds, the purchase detail answers 5.
        assertEquals(5, answer("getPurchasesDetail", "{\"purchase\":{\"purchaseId\":\"p1\"}}").getInt("resultCode"));
        assertValidationError(answer("deletePurchases", "{\"purchase\":{\"purchaseId\":\"\"}}"), "purchase.purchaseId");
    }

    @Test
    public void saveMyFavoriteGallery() throws Exception {
        assertEquals("g1", queued("saveMyFavoriteGallery", "{\"gallery\":{\"galleryId\":\"g1\"}}", null)
                .getJSONObject("gallery").getString("galleryId"));
        // Unlike deleteMyDesigns, the validation error here arrives in the job's event after an
        // immediate answer of 0.
        assertValidationError(queued("saveMyFavoriteGallery", "{\"gallery\":{\"galleryId\":\"\"}}", null),
                "gallery.galleryId");
    }

    @Test
    public void deleteMyFavoriteGalleryRemovesTheSavedLike() throws Exception {
        queued("saveMyFavoriteGallery", "{\"gallery\":{\"galleryId\":\"g1\"}}", null);
        assertEquals(0, queued("deleteMyFavoriteGallery", "{\"gallery\":{\"galleryId\":\"g1\"}}", null).getInt("resultCode"));
        // The like was removed by the first delete, so the second answers 5.
        assertEquals(5, queued("deleteMyFavoriteGallery", "{\"gallery\":{\"galleryId\":\"g1\"}}", null).getInt("resultCode"));
        assertValidationError(queued("deleteMyFavoriteGallery", "{\"gallery\":{}}", null), "gallery.galleryId");
    }

    @Test
    public void saveOrdersThenGetOrdersAndDeleteOrders() throws Exception {
        String orderId = saveOrder();
        assertEquals("P1", answer("getOrders", "{\"order\":{\"orderId\":\"" + orderId + "\"}}")
                .getJSONObject("order").getString("sku"));
        assertEquals(0, answer("deleteOrders", "{\"order\":{\"orderId\":\"" + orderId + "\"}}").getInt("resultCode"));
        // The order is gone after the first delete, so deleting it again answers 5.
        assertEquals(5, answer("deleteOrders", "{\"order\":{\"orderId\":\"" + orderId + "\"}}").getInt("resultCode"));
    }

    @Test
    public void updateOrdersThenGetOrders() throws Exception {
        String orderId = saveOrder();
        JSONObject updated = queued("updateOrders", "{\"order\":{\"orderId\":\"" + orderId + "\",\"sku\":\"P2\"}}", null);
        assertEquals(0, updated.getInt("resultCode"));
        assertEquals("P2", answer("getOrders", "{\"order\":{\"orderId\":\"" + orderId + "\"}}")
                .getJSONObject("order").getString("sku"));
        // For updateOrders the orderId validation error also arrives in the event.
        assertValidationError(queued("updateOrders", "{\"order\":{\"orderId\":\" \"}}", null), "order.orderId");
    }

    @Test
    public void getPriceOfASavedOrder() throws Exception {
        String orderId = saveOrder();
        String order = "{\"order\":{\"orderId\":\"" + orderId + "\",\"totalPrice\":\"11000\",\"totalTax\":\"1000\","
                + "\"postage\":\"0\",\"commission\":\"0\",\"totalPriceIncludingTax\":\"12000\",\"payment\":\"01\"}}";
        // The total comes from the job's price object, 12000 for this order.
        assertEquals(12000, queued("getPrice", order, null).getJSONObject("price").getInt("total"));
        // An empty payment is rejected at once, so getPrice validates before it queues.
        assertValidationError(answer("getPrice", order.replace("\"01\"", "\"\"")), "order.payment");
    }

    @Test
    public void getPsGroups() throws Exception {
        // Only psGroup g1 is expected for contentType pattern.
        assertEquals("g1", ids(queued("getPsGroups", "{\"contentType\":\"pattern\"}", null).getJSONArray("psGroups"), "psGroupId"));
    }

    @Test
    public void getPatternsKeepsTheListedIds() throws Exception {
        assertEquals("pa1,pa3", ids(queued("getPatterns", "{\"patternIds\":[\"pa1\",\"pa3\"]}", null)
                .getJSONArray("patterns"), "patternId"));
    }

    @Test
    public void getStampsKeepsTheListedIds() throws Exception {
        assertEquals("st2", ids(queued("getStamps", "{\"stampIds\":[\"st2\"]}", null).getJSONArray("stamps"), "stampId"));
    }

    @Test
    public void getPatternStampValidations() throws Exception {
        assertEquals("st1", ids(queued("getPatternStampValidations", "{}", null).getJSONArray("psValidations"), "stampId"));
    }

    @Test
    public void getProductsStock() throws Exception {
        // Stock for P1 is expected to be 3.
        assertEquals(3, queued("getProductsStock", "{\"product\":{\"sku\":\"P1\"}}", null).getJSONObject("stock").getInt("count"));
    }

    @Test
    public void getLensOptions() throws Exception {
        assertEquals("l1", ids(queued("getLensOptions", "{}", null).getJSONArray("lensOptions"), "lensOptionId"));
    }

    @Test
    public void getSunglassesPsGroups() throws Exception {
        assertEquals("sg1", ids(queued("getSunglassesPsGroups", "{}", null).getJSONArray("psGroups"), "psGroupId"));
    }

    @Test
    public void getSunglassesPatternsKeepsTheListedIds() throws Exception {
        assertEquals("spa2", ids(queued("getSunglassesPatterns", "{\"patternIds\":[\"spa2\"]}", null)
                .getJSONArray("patterns"), "patternId"));
    }

    @Test
    public void getSunglassesPatternStampValidations() throws Exception {
        assertEquals("spa1", ids(queued("getSunglassesPatternStampValidations", "{}", null)
                .getJSONArray("psValidations"), "patternId"));
    }

    @Test
    public void getSunglassesProductsStock() throws Exception {
        // A sku with no stock still answers a stock object whose count is 0.
        assertEquals(0, queued("getSunglassesProductsStock", "{\"sunglass\":{\"sku\":\"S1\"}}", null)
                .getJSONObject("stock").getInt("count"));
    }

    @Test
    public void getSunglassesStampsKeepsTheListedIds() throws Exception {
        assertEquals("sst1", ids(queued("getSunglassesStamps", "{\"stampIds\":[\"sst1\"]}", null)
                .getJSONArray("stamps"), "stampId"));
    }
}
