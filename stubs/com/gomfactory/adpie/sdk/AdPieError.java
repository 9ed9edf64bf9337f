/* Stand-in for the AdPie ad SDK's error codes. */
package com.gomfactory.adpie.sdk;

public class AdPieError {

    public static String getMessage(int errorCode) {
        return "error " + errorCode;
    }
}
