/*
 * Receives a numeric id and an untyped parameter from a caller.
 */
package com.welvora.tool;

public interface ICallBack {

    public void callback(int id, Object param);
}
