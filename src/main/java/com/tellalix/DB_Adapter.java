/*
 * One static field shares the awaited package name with the install receiver.
 */
package com.tellalix;

/**
 * 保存正在下载更新的应用包名，安装完成后用来打开它。
 */
public class DB_Adapter {

	public static String appPackageName;

}
