package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's error value (sign-in and share service, not part of this project).
 */
public class UiError {
}
