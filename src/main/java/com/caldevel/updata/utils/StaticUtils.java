/*
 * Derives fixed paths from system properties at class load: the game's ".minecraft" directory, its
 * assets and native folders, and the update server address, which the "updata.url" property can
 * override.
 */
package com.caldevel.updata.utils;

public class StaticUtils {

    public static final String userDir = System.getProperty("user.dir");
    public static final String classPath = System.getProperty("java.class.path");
    public static final String libraryPath = System.getProperty("java.library.path");
    /**
     * Drops the first character of the code source's URL path, turning "/C:/x/app.jar" into
     * "C:/x/app.jar".
     */
    public static final String jarPath = StaticUtils.class.getProtectionDomain().getCodeSource().getLocation().getFile().substring(1);
    public static final String separator = System.getProperty("file.separator");
    /**
     * Removes the ".minecraft" segment from the working directory, so "C:\game\.minecraft" and
     * "C:\game" both yield "C:\game"; minecraftDirs then appends it back.
     */
    public static final String minecraftUpper = userDir.replace(separator+".minecraft","");
    public static final String minecraftDirs = minecraftUpper+separator+".minecraft";
    public static final String minecraftAssets = minecraftDirs+separator+"assets";
    public static final String clibraryPath = minecraftDirs + "\\native\\1.12.2-forge1.12.2-14.23.5.2811";
    /**
     * True when the JVM's native library path already contains that native folder.
     */
    public static final boolean isLibraryPathSet = libraryPath.contains(clibraryPath);

    //Servers
    public static final String indexFile = "client.json";
    public static final String URL = System.getProperty("updata.url", "https://raw.githubusercontent.com/example-user/minecraftClient/master/");


    public static final boolean isEmpty(String str){
        return str == null || str.length() == 0;
    }
}
