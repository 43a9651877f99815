/*
 * Writes a message to standard output (d) or standard error (e) and returns it, so a call can sit
 * inside an expression.
 */
package com.caldevel.updata.utils;

public class Log {

    public static final boolean debug = true;

    public static String d(String str){
        System.out.println(str);
        return str;
    }

    public static String e(String str){
        System.err.println(str);
        return str;
    }
}
