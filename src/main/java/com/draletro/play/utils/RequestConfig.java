package com.draletro.play.utils;

/** 单次请求的配置；HttpCallback.getRequestConfig 返回 null 时用客户端自己的设置 */
public class RequestConfig {
}
