/*
 * Holds account state as mutable static fields, so the whole process shares one unsynchronised
 * copy.
 */
package com.welvora.tool;

import java.util.Date;

public class UserInfo {
	public static String userName = "";
	public static String passWord = "";
	
	public static String bindnumber = "";
	public static float balance = 0;
	public static int acctype = 1;
	public static int status = 0;
	
	public static final int USER_NORMAL = 0;
	public static final int USER_SILVER = 1;
	public static final int USER_GOLDEN = 2;
	public static final int USER_DIALMOND = 3;
	
	public static int level = 0;
	public static int score = 0;
	/**
	 * Set once at class initialisation to the clock plus a fixed millisecond offset; the two dates
	 * read the clock separately.
	 */
	public static Date expiration_date = new Date(System.currentTimeMillis() + 1471228928);
	public static Date vip_date = new Date(System.currentTimeMillis() + 1471228928);
}
