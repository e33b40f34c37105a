package com.rallalin.customorder.ane.example;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.rallalin.customorder.ane.JINSCustomOrderContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays AIR's part under Robolectric. It loads the extension class, creates the
 * context, hands it an activity, calls the functions of a calls file (one call a line: function
 * name, JSON object, callback id; # starts a comment) as AIR would, prints each answer and each
 * status event as it arrives, and waits for queued jobs after each call.
 * Run: mvn -q process-test-classes exec:exec@example -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

    static final String EXTENSION_CLASS = "com.rallalin.customorder.ane.CustomOrderExtension";
    static final long QUIET_MILLIS = 1000;

    private FREContext context;
    private long lastEvent = System.currentTimeMillis();
    /** Status events as they arrive: {code, level}. */
    public final BlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();
    public boolean print;

    /** Loads the extension as AIR does and hands its context the activity. */
    public static AirHost start(Activity activity) throws Exception {
        FREExtension extension = (FREExtension) Class.forName(EXTENSION_CLASS).getDeclaredConstructor().newInstance();
        extension.initialize();
        final AirHost host = new AirHost();
        host.context = extension.createContext(null);
        host.context.setActivity(activity);
        host.context.setStatusEventListener(new FREContext.StatusEventListener() {
            @Override
            public void onStatusEvent(String code, String level) {
                if (host.print) {
                    System.out.println("event " + code + " " + level);
                }
                host.lastEvent = System.currentTimeMillis();
                host.events.add(new String[] {code, level});
            }
        });
        return host;
    }

    /** Calls a function by name with (JSON, callback id) and answers what it returns. */
    public String call(String name, String json, String callbackId) {
        FREFunction function = context.getFunctions().get(name);
        if (function == null) {
            return null;
        }
        FREObject answer = function.call(context, new FREObject[] {FREObject.newObject(json), FREObject.newObject(callbackId)});
        return answer == null ? null : answer.getAsString();
    }

    /** Waits until no job is queued and no event has come for a while. */
    public void awaitJobs() throws InterruptedException {
        long end = System.currentTimeMillis() + 600000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            if (JINSCustomOrderContext.getJobManager().count() > 0 || now - lastEvent < QUIET_MILLIS) {
                quietSince = now;
            } else if (now - quietSince >= QUIET_MILLIS) {
                return;
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        AirHost host = start(Robolectric.buildActivity(Activity.class).setup().get());
        host.print = true;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int open = line.indexOf('{');
            int close = line.lastIndexOf('}');
            String name = (open < 0 ? line : line.substring(0, open)).trim();
            String json = open < 0 ? "{}" : line.substring(open, close + 1);
            String callbackId = open < 0 ? "" : line.substring(close + 1).trim();
            System.out.println("call " + name + " " + json + " " + callbackId);
            System.out.println("answer " + name + " " + host.call(name, json, callbackId));
            host.awaitJobs();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AirHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
