/*
 * Stand-in for the AIR runtime's FREContext (com.adobe.fre): AIR is a host program that no registry
 * serves. It holds the activity the host hands it and passes status events to the host's listener.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** What the host does with a status event (AIR hands it to ActionScript). */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener listener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        StatusEventListener l = listener;
        if (l != null) {
            l.onStatusEvent(code, level);
        }
    }

    /** Called by the host: the activity the extension runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Called by the host: where status events go. */
    public void setStatusEventListener(StatusEventListener listener) {
        this.listener = listener;
    }
}
