package com.welvora.alipay;

/**
 * A payment result string as the payment page returned it.
 */
public class Result {
	private String m_result;

	public Result(String result) {
		m_result = result;
	}
}
