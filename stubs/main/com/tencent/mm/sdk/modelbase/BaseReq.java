package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base (share service, not part of this project).
 */
public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
