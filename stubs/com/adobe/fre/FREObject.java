/*
 * Stand-in for the AIR runtime's FREObject (com.adobe.fre), holding only the string values that the
 * extension passes to and from ActionScript.
 */
package com.adobe.fre;

public class FREObject {

    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return value;
    }
}
