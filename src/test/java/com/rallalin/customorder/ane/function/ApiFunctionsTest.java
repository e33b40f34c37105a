/*
 * Checks the functions that answer at once, each called through the AirHost that ApiTestBase has
 * already initialized and registered. Each test reads resultCode and the payload from the returned
 * JSON: 0 on success, 2 with a validationMessage naming the bad property, and 5 when the API finds
 * nothing. Several tests call twice, so the second answer shows the server state the first call
 * changed. The last test closes the API to show which answers come back from the cache.
 */
package com.rallalin.customorder.ane.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallalin.customorder.ane.ApiTestBase;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.logic.common.CommonLogic;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The functions that answer from the API at once, each through the extension as AIR calls it. */
public class ApiFunctionsTest extends ApiTestBase {

    @Test
    public void getUuidRegistersOnceAndStoresTheDevice() throws Exception {
        // The anonymous subclass reaches CommonLogic's getUuid directly; it must equal the data
        // file's first UUID, which the base setup registered.
        assertEquals(UUID, new CommonLogic() { }.getUuid());
        api.close();
        // a second call answers from the stored UUID, without a request
        assertEquals(0, answer("getUuid", "{}").getInt("resultCode"));
    }

    @Test
    public void getAplicationVersion() throws Exception {
        // The version expected here, 2.1.0, differs from the 2.0.2 passed to initialize, so the
        // answer must come from the API data and not from the stored AppConf.
        assertEquals("2.1.0", answer("getAplicationVersion", "{}").getString("aplicationVersion"));
    }

    @Test
    public void getValidationRules() throws Exception {
        assertEquals("user.name", answer("getValidationRules", "{}").getJSONArray("validations")
                .getJSONObject(0).getString("property"));
    }

    @Test
    public void getProductsKeepsOnlyThoseInTheirPublicationWindow() throws Exception {
        // Only P1 must survive the publication-window filter, so the list has exactly one entry.
        JSONArray products = answer("getProducts", "{}").getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("P1", products.getJSONObject(0).getString("sku"));
    }

    @Test
    public void getUser() throws Exception {
        assertEquals("めがね", answer("getUser", "{}").getJSONObject("user").getString("nickname"));
    }

    @Test
    public void getAddressFoundAndNotFound() throws Exception {
        JSONObject found = answer("getAddress", "{\"zipCode1\":\"100\",\"zipCode2\":\"0001\"}");
        assertEquals("千代田区", found.getJSONArray("addresses").getJSONObject(0).getString("city"));
        // Zip code 999-0001 has no address, which the function answers with resultCode 5 and not
        // an empty list.
        assertEquals(5, answer("getAddress", "{\"zipCode1\":\"999\",\"zipCode2\":\"0001\"}").getInt("resultCode"));
    }

    @Test
    public void getSettlementsUrlForAnOnlinePayment() throws Exception {
        JSONObject answer = answer("getSettlementsUrl", "{\"order\":{\"orderId\":\"o1\",\"payment\":\"01\"}}");
        assertEquals(0, answer.getInt("resultCode"));
        assertEquals("http://localhost:18080/payment/o1", answer.getString("settlementsUrl"));
        // A payment of a single space fails validation on order.payment, so a value that is only
        // whitespace counts as missing.
        assertValidationError(answer("getSettlementsUrl", "{\"order\":{\"orderId\":\"o1\",\"payment\":\" \"}}"),
                "order.payment");
    }

    @Test
    public void getMyDesignsListsTheUsersDesigns() throws Exception {
        assertEquals("d1", answer("getMyDesigns", "{}").getJSONArray("myDesigns").getJSONObject(0).getString("myDesignId"));
    }

    @Test
    public void getGalleries() throws Exception {
        assertEquals("g1", answer("getGalleries", "{}").getJSONArray("galleries").getJSONObject(0).getString("galleryId"));
    }

    @Test
    public void deleteGalleriesRemovesTheGallery() throws Exception {
        assertEquals(0, answer("deleteGalleries", "{\"gallery\":{\"galleryId\":\"g1\"}}").getInt("resultCode"));
        // The first delete removed g1, so the same call now answers 5 (not found).
        assertEquals(5, answer("deleteGalleries", "{\"gallery\":{\"galleryId\":\"g1\"}}").getInt("resultCode"));
        assertValidationError(answer("deleteGalleries", "{\"gallery\":{\"galleryId\":\"\"}}"), "gallery.galleryId");
    }

    @Test
    public void getOrders() throws Exception {
        assertEquals("P1", answer("getOrders", "{\"order\":{\"orderId\":\"o1\"}}").getJSONObject("order").getString("sku"));
        assertValidationError(answer("getOrders", "{\"order\":{\"orderId\":\"\"}}"), "order.orderId");
    }

    @Test
    public void deleteOrdersRemovesTheOrder() throws Exception {
        assertEquals(0, answer("deleteOrders", "{\"order\":{\"orderId\":\"o1\"}}").getInt("resultCode"));
        assertEquals(5, answer("deleteOrders", "{\"order\":{\"orderId\":\"o1\"}}").getInt("resultCode"));
        // A missing orderId key fails validation on order.orderId, just as an empty one does in
        // getOrders.
        assertValidationError(answer("deleteOrders", "{\"order\":{}}"), "order.orderId");
    }

    @Test
    public void aSuccessfulAnswerWithoutABodyKeepsItsStatus() throws Exception {
        // Skips the extension: a local server on a free port answers 204 with no body (length -1),
        // so SDKHttpClient is checked on its own.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            SDKHttpClient client = new SDKHttpClient();
            client.setSReqMethod("DELETE");
            client.setSUrl("http://localhost:" + server.getAddress().getPort() + "/orders/o1");
            // procCallOut returns the HTTP status, and a response with no body reads back as the
            // empty string.
            assertEquals(204, client.procCallOut());
            assertEquals("", client.getSResBody());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void getPurchases() throws Exception {
        assertEquals("p1", answer("getPurchases", "{}").getJSONArray("purchases").getJSONObject(0).getString("purchaseId"));
    }

    @Test
    public void getPurchasesDetail() throws Exception {
        assertEquals("o1", answer("getPurchasesDetail", "{\"purchase\":{\"purchaseId\":\"p1\"}}")
                .getJSONObject("purchase").getString("orderId"));
        // Purchase p9 is not in the data, so the answer is 5.
        assertEquals(5, answer("getPurchasesDetail", "{\"purchase\":{\"purchaseId\":\"p9\"}}").getInt("resultCode"));
        assertValidationError(answer("getPurchasesDetail", "{\"purchase\":{\"purchaseId\":\"\"}}"), "purchase.purchaseId");
    }

    @Test
    public void cachedAnswersComeBackWhenTheApiIsDown() throws Exception {
        // These three answers are taken while the API is up, so each query has a cached copy
        // before the close.
        JSONObject products = answer("getProducts", "{}");
        JSONObject version = answer("getAplicationVersion", "{}");
        JSONObject order = answer("getOrders", "{\"order\":{\"orderId\":\"o1\"}}");
        api.close();
        assertEquals(products.toString(), answer("getProducts", "{}").toString());
        assertEquals(version.toString(), answer("getAplicationVersion", "{}").toString());
        assertEquals(order.toString(), answer("getOrders", "{\"order\":{\"orderId\":\"o1\"}}").toString());
        // Order o2 was never asked for before the close, so nothing is cached for it and the
        // answer has no order.
        assertFalse(answer("getOrders", "{\"order\":{\"orderId\":\"o2\"}}").has("order"));
        // getGalleries was not called before the close, so it answers a nonzero resultCode.
        assertTrue(answer("getGalleries", "{}").getInt("resultCode") != 0);
    }
}
