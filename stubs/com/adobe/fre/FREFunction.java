/*
 * Stand-in for the AIR runtime's FREFunction (com.adobe.fre): a function ActionScript calls by name.
 */
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
