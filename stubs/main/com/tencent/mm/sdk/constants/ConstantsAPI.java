package com.tencent.mm.sdk.constants;

/**
 * Stand-in for the WeChat SDK's request type codes (share service, not part of this project).
 */
public final class ConstantsAPI {
	public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
	public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
}
