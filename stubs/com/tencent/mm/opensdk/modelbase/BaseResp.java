// Stand-in for WeChat's open SDK response base class: the result code and message of a request.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    /** 0 success, -1 error, -2 cancelled by the user. */
    public int errCode;
    public String errStr;

    public BaseResp(int errCode, String errStr) {
        this.errCode = errCode;
        this.errStr = errStr;
    }
}
