// Stand-in for the SDK's main class: only the version that InvokeYDLogManager reads by reflection.
package com.lanvelor.fnsdk.core;

public class SsjjFNSDK {

    public static String VERSION = "stand-in";
}
