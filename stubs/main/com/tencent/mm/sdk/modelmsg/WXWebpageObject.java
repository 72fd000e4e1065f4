package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's web page content (share service, not part of this project).
 */
public class WXWebpageObject {
	public String webpageUrl;
}
