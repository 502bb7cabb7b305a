/*
 * Mutable static connection settings: protocol, server hosts, port and context paths for two
 * servers, plus a CMWAP flag and proxy address; any code may reassign them.
 */
package com.bratevex.xmds.android.sft.common;

/**
 * 常量
 *
 */
public class APPConstants {
	
	/**
	 * 是否通过CMWAP接入
	 */
	public static boolean isCMWAP=false;
	public static String SERVER_PROTOCOL = "http://";
	public static String WAP_PROXY_IP = "";
	
	public static String SERVER_IP = "203.0.113.10";
	public static String NF_SERVER_IP = "203.0.113.11";
	public static String SERVER_PORT = "7001";
	public static String SERVER_NAME = "/TaxApplySystem";
	public static String NF_SERVER_NAME = "/NSFW_WW";
	
}
