/*
 * Holds the partner ID, seller account, merchant private key and the Alipay public key as string
 * constants for the alipay package.
 */
package com.welvora.alipay;

public final class Keys {
  // 合作者身份ID
  public static final String DEFAULT_PARTNER  = "YOUR_PARTNER_ID";
  // 商家的收款账号
  public static final String DEFAULT_SELLER   = "YOUR_SELLER_ID";
  // 商户的私钥
  public static final String PRIVATE = "YOUR_RSA_PRIVATE_KEY";



    // 支付宝公钥
    public static final String PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
}
