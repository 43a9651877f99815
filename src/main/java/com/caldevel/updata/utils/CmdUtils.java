/*
 * Starts external processes through Runtime.exec; every overload prints the stack trace and
 * returns null when starting fails, so callers must check for null.
 */
package com.caldevel.updata.utils;

import java.io.File;
import java.io.IOException;

/**
 * 执行CMD指令的工具类
 * */

public class CmdUtils {


    /**
     * 执行CMD指令
     * @param exe 指令
     * */
    public static Process exec(final String exe){
        // A null directory makes the process inherit this program's working directory.
        return exec(exe,null);
    }

    /**
     * 执行CMD指令, 参数逐个给出, 不经命令行拆分
     * @param exe 指令及其参数
     * */
    public static Process exec(final String[] exe){
        try {
            return Runtime.getRuntime().exec(exe);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**执行CMD指令,不接受返回数据*/
    public static Process exec(final String exe, File directory) {
        try {
            // The single string is split on whitespace, so an argument containing spaces needs the
            // array overload.
            return Runtime.getRuntime().exec(exe,null,directory);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
