package com.draletro.play.utils;

/** HttpClient 的结果回调，在网络线程上调用 */
public interface HttpCallback {
    RequestConfig getRequestConfig();

    /** @param startTime 请求发出时刻（毫秒） */
    void onSuccess(String rsp, long startTime);

    /** @param retCode HTTP 状态码；连接失败为 -1 */
    void onFailure(int retCode, String msg);
}
