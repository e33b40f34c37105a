/*
 * Checks the shared rules in CommonLogic under Robolectric: how HTTP status codes map to status
 * constants and whether a cached answer may be used, how error bodies become result codes, and how
 * request and response signatures are built. The expected signatures are computed here with
 * HmacSHA256 and the key "key", so each test spells out the exact string that must be signed. A
 * small subclass exposes the protected validation helpers.
 */
package com.rallalin.customorder.ane.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.rallalin.customorder.ane.common.exception.SDKException;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.example.AirHost;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the API functions rest on: status mapping, signing and the validation helpers. */
@RunWith(RobolectricTestRunner.class)
public class CommonLogicTest {

    private final Logic logic = new Logic();

    /**
     * Exposes the protected helpers: check returns the messages collected for one field, keyed by
     * the field's full path.
     */
    static class Logic extends CommonLogic {
        Map<String, String> check(String json, boolean object) throws Exception {
            Map<String, String> messages = new HashMap<String, String>();
            if (object) {
                // With no parent path the key is just "order".
                validationObject("order", new JSONObject(json), messages, null);
            } else {
                // With the parent "order" the key becomes "order.orderId".
                validationString("orderId", new JSONObject(json), messages, "order");
            }
            return messages;
        }
    }

    @Before
    public void startHost() throws Exception {
        // Each test first hands AirHost.start a Robolectric activity that has gone through its
        // setup lifecycle.
        AirHost.start(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void statusMapping() throws Exception {
        // The boundaries tried: -2 is a network error, -1 a failure, 400 to 429 a client error and
        // 500 to 511 a server error, while 399 and 600, outside those ranges, count as success.
        assertEquals(CommonLogic.STATUSCODE_ERROR_NETWORK, logic.getStatus(-2));
        assertEquals(CommonLogic.STATUSCODE_FAIL, logic.getStatus(-1));
        assertEquals(CommonLogic.STATUSCODE_SUCCESS, logic.getStatus(399));
        assertEquals(CommonLogic.STATUSCODE_ERROR_CLIENT, logic.getStatus(400));
        assertEquals(CommonLogic.STATUSCODE_ERROR_CLIENT, logic.getStatus(424));
        assertEquals(CommonLogic.STATUSCODE_ERROR_CLIENT, logic.getStatus(429));
        assertEquals(CommonLogic.STATUSCODE_ERROR_SERVER, logic.getStatus(500));
        assertEquals(CommonLogic.STATUSCODE_ERROR_SERVER, logic.getStatus(511));
        assertEquals(CommonLogic.STATUSCODE_SUCCESS, logic.getStatus(600));
        // A cached answer may stand in for network and server errors but not for client errors.
        assertTrue(logic.isUseCacheStatus(CommonLogic.STATUSCODE_ERROR_NETWORK));
        assertTrue(logic.isUseCacheStatus(CommonLogic.STATUSCODE_ERROR_SERVER));
        assertFalse(logic.isUseCacheStatus(CommonLogic.STATUSCODE_ERROR_CLIENT));
        // ERROR_CODE_05 gives result code 5; a null body gives 1 from both parse methods.
        assertEquals(5, logic.parseApiErrorResponse("{\"errorCode\":\"ERROR_CODE_05\",\"error\":{\"message\":\"m\"}}")
                .getInt("resultCode"));
        assertEquals(1, logic.parseApiErrorResponse(null).getInt("resultCode"));
        assertEquals(1, new JSONObject(logic.parseApiErrorResponseStr(null)).getInt("resultCode"));
    }

    @Test
    public void requestSignatureCoversTheFieldsInOrderAndDropsTheBodyOfGetAndDelete() throws Exception {
        String get = SDKSign.signRequest("GET", "h", "/p?q=1", "t", "application/json", "body", "id", "key");
        // For GET the content type line is empty and the last field is empty rather than a body
        // hash; the fields are method, host, path with query, content type, algorithm, version 1,
        // id and timestamp, each followed by a newline.
        assertEquals(hmac("GET\nh\n/p?q=1\n\nHmacSHA256\n1\nid\nt\n"), get);
        String post = SDKSign.signRequest("POST", "h", "/p", "t", "application/json", "body", "id", "key");
        // For POST the content type is kept and the string ends with the SHA-256 hex of the body.
        assertEquals(hmac("POST\nh\n/p\napplication/json\nHmacSHA256\n1\nid\nt\n" + DigestUtils.sha256Hex("body")), post);
        // A null body is signed the same as an empty one.
        assertEquals(SDKSign.signRequest("POST", "h", "/p", "t", "application/json", "", "id", "key"),
                SDKSign.signRequest("POST", "h", "/p", "t", "application/json", null, "id", "key"));
    }

    @Test
    public void responseSignatureCheckRejectsAnyAlteredHeader() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-JINSPAINT-Request-Id", "r");
        headers.put("X-JINSPAINT-Timestamp", "t");
        headers.put("Content-Hash", "c");
        // The response string is status, content type, request id, id, timestamp and content hash
        // joined by newlines, with no newline at the end.
        headers.put("X-JINSPAINT-Signature", hmac("200\napplication/json\nr\nid\nt\nc"));
        assertTrue(logic.checkResponseSignature("200", "", headers, "id", "key"));
        // A changed status, key or content hash each makes the check fail.
        assertFalse(logic.checkResponseSignature("404", "", headers, "id", "key"));
        assertFalse(logic.checkResponseSignature("200", "", headers, "id", "other"));
        headers.put("Content-Hash", "d");
        assertFalse(logic.checkResponseSignature("200", "", headers, "id", "key"));
    }

    @Test
    public void validationHelpers() throws Exception {
        // The message text is compared as the helper gives it; a missing value and a blank one
        // fail alike.
        assertEquals(" is may not be empty", logic.check("{}", false).get("order.orderId"));
        assertEquals(" is may not be empty", logic.check("{\"orderId\":\" \"}", false).get("order.orderId"));
        assertTrue(logic.check("{\"orderId\":\"o1\"}", false).isEmpty());
        // A number is accepted as a string value.
        assertTrue(logic.check("{\"orderId\":12}", false).isEmpty());
        try {
            // A JSON null does not add a message; it throws SDKException with result code 1.
            logic.check("{\"orderId\":null}", false);
            fail();
        } catch (SDKException e) {
            assertEquals(1, e.getResultCode());
        }
        // A missing value and a string where an object is needed both fail, but an empty object
        // passes.
        assertEquals(" is may not be empty", logic.check("{}", true).get("order"));
        assertEquals(" is may not be empty", logic.check("{\"order\":\"o\"}", true).get("order"));
        assertTrue(logic.check("{\"order\":{}}", true).isEmpty());
    }

    /**
     * Uses the same key that the signing calls above are given.
     */
    private static String hmac(String content) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "key").hmacHex(content);
    }
}
