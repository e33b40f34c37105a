package com.rallalin.customorder.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class AIR loads from the extension descriptor: it hands AIR the context every class uses.
 */
public class CustomOrderExtension implements FREExtension {

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        return JINSCustomOrderContext.getInstance();
    }

    @Override
    public void dispose() {
    }
}
