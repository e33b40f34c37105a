/*
 * Stand-in for the AIR runtime's FREExtension (com.adobe.fre): the class AIR loads from the
 * extension descriptor, which creates the extension's context.
 */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
