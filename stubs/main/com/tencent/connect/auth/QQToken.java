package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's session token (sign-in service, not part of this project).
 */
public class QQToken {
}
