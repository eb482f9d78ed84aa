// The code's hider of its own strings. This project decodes none: dd returns the string as given.
package com.lanvelor.fnsdk.tool.crashcatch2.utils;

public class StringUtils {

    public static String dd(String s) {
        return s;
    }
}
