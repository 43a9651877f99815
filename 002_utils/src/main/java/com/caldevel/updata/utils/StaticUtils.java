package com.caldevel.updata.utils;

public class StaticUtils {
	public static final String userDir = System.getProperty("user.dir");// 用户当前工作目录
	public static final String classPath = System.getProperty("java.class.path");
	public static final String libraryPath = System.getProperty("java.library.path");// 获得依赖库路径
	public static final String jarPath = StaticUtils.class.getProtectionDomain().getCodeSource().getLocation().getFile()
			.substring(1);// 获得jar路径，去掉开头的"/"
	public static final String separator = System.getProperty("file.separator");// 系统的文件分隔符
	/**
	 * If the working directory does not contain separator + ".minecraft", the path is left
	 * unchanged and .minecraft is appended below it.
	 */
	public static final String minecraftUpper = userDir.replace(separator+".minecraft", "");// minecraft上一级目录
	public static final String minecraftDirs = minecraftUpper + separator + ".minecraft";// minecraft所在目录
	public static final String minecraftAssets = minecraftDirs + separator + "assets";// minecraft资源文件夹
	public static final String clibraryPath = minecraftDirs + "\\native\\1.12.2-forge1.12.2-14.23.5.2811";// 库文件路径
	/**
	 * True only when the native folder path appears verbatim in java.library.path.
	 */
	public static final boolean librearyPathP = libraryPath.contains(clibraryPath);// 依赖库路径中是否包含库文件路径
	public static final String indexFile = "client.json"; // 客户端文件资源索引文件
	public static final String URL = "https://raw.githubusercontent.com/example-user/minecraftClient/master/"; // 基础url
	/**
	 * Treats both null and "" as empty.
	 */
	public static final boolean isEmpty(String str){
		return str == null || str.length() == 0;
	}
}
