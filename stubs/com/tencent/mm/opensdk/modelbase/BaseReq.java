// Stand-in for WeChat's open SDK request base class (the SDK is not served by a registry here).
package com.tencent.mm.opensdk.modelbase;

public class BaseReq {
}
