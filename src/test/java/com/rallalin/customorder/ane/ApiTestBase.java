package com.rallalin.customorder.ane;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.rallalin.customorder.ane.example.AirHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;

/**
 * Starts the API stand-in on the port AppConf.plist names, loads the extension as AIR does,
 * initializes it and registers the device (which gets the data file's first UUID).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {

    protected static final String UUID = "6f1c2a3e-0b7d-11ef-9a3c-0242ac120002";

    protected ApiStandIn api;
    protected AirHost air;

    @Before
    public void startApiAndRegister() throws Exception {
        api = new ApiStandIn(18080, new File("src/test/resources/standin-data.json"));
        api.open();
        air = AirHost.start(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(0, answer("initialize",
                "{\"applicationId\":\"app1\",\"applicationKey\":\"0123456789abcdef0123456789abcdef\",\"applicationVersion\":\"2.0.2\"}").getInt("resultCode"));
        assertEquals(0, answer("getUuid", "{}").getInt("resultCode"));
    }

    @After
    public void stopApi() throws Exception {
        api.close();
    }

    /** Restarts the API stand-in on a data file of the test's own (its app only, no S3). */
    protected void restartApi(String documents) throws Exception {
        api.close();
        File data = File.createTempFile("standin", ".json");
        Files.write(data.toPath(), ("{\"apps\":[{\"applicationId\":\"app1\",\"applicationKey\":"
                + "\"0123456789abcdef0123456789abcdef\"}],\"documents\":" + documents + "}").getBytes(StandardCharsets.UTF_8));
        api = new ApiStandIn(18080, data);
        api.open();
    }

    /** The next n status events sent to the callback id of the function, by the value of a field of theirs. */
    protected Map<String, JSONObject> events(String function, int n, String object, String key) throws Exception {
        Map<String, JSONObject> events = new HashMap<String, JSONObject>();
        for (int i = 0; i < n; i++) {
            JSONObject event = new JSONObject(event("cb-" + function));
            JSONObject item = event.optJSONObject(object);
            events.put(item == null ? "" : item.getString(key), event);
        }
        return events;
    }

    protected JSONObject answer(String function, String json) throws Exception {
        return new JSONObject(air.call(function, json, "cb-" + function));
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static void assertValidationError(JSONObject answer, String property) throws Exception {
        assertEquals(2, answer.getInt("resultCode"));
        assertEquals(property, answer.getJSONObject("error").getJSONArray("validationMessage")
                .getJSONObject(0).getString("property"));
    }

    /** Calls a queued function, checks its answer at once and answers the event its job sends. */
    protected JSONObject queued(String function, String json, String eventCode) throws Exception {
        assertEquals(0, answer(function, json).getInt("resultCode"));
        return new JSONObject(event(eventCode == null ? "cb-" + function : eventCode));
    }

    /** Waits for the next status event sent under the given code, and answers its level. */
    protected String event(String code) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            String[] event = air.events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (event != null && event[0].equals(code)) {
                return event[1];
            }
        }
        throw new AssertionError("no event " + code);
    }
}
