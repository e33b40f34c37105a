/*
 * Starts the extension through AirHost without ApiTestBase and checks initialize alone. A full
 * body answers exactly {"resultCode":0} and stores the app, which is read back through an
 * anonymous CommonLogic. A body without applicationVersion answers resultCode 1 with the system
 * error message.
 */
package com.rallalin.customorder.ane.function;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.example.AirHost;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeFunctionTest {

    @Test
    public void initializeStoresTheAppAndAnswersZeroOrTheSystemError() throws Exception {
        AirHost host = AirHost.start(Robolectric.buildActivity(Activity.class).setup().get());

        assertEquals("{\"resultCode\":0}", host.call("initialize",
                "{\"applicationId\":\"app1\",\"applicationKey\":\"0123456789abcdef0123456789abcdef\",\"applicationVersion\":\"2.0.2\"}", "cb"));
        AppConf conf = new CommonLogic() { }.getAppConf();
        assertEquals("app1", conf.getAppId());
        assertEquals("0123456789abcdef0123456789abcdef", conf.getAppKey());
        assertEquals("2.0.2", conf.getAppVersion());

        // Leaving out applicationVersion is a system error (1), not a validation error (2).
        JSONObject error = new JSONObject(host.call("initialize", "{\"applicationId\":\"app1\",\"applicationKey\":\"0123456789abcdef0123456789abcdef\"}", "cb"));
        assertEquals(1, error.getInt("resultCode"));
        assertEquals("システムエラーが発生しました。", error.getJSONObject("error").getString("message"));
    }
}
