/*
 * Builds a connection record from a JSON object: zone_name and duration are required and make
 * fromJson throw JSONException when absent, while the other fields fall back to defaults. The
 * fields are public and set only by fromJson within this class.
 */
package com.telvatra.virtualtouch.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接信息数据模型
 * 表示当前连接的设备信息
 */
public class ConnectInfo {
    /**
     * 分区名称
     */
    public String zone_name;
    
    /**
     * 本次使用时长
     */
    public long duration;
    
    /**
     * 剩余时长
     * 可选字段，缺省为0
     */
    public long remain_time;
    
    /**
     * 到期时间
     * 可选字段，缺省为空字符串
     */
    public String expire_time;
    
    /**
     * 调试信息
     * 可选字段
     */
    public JSONObject debugInfo;

    /**
     * 从JSON对象创建ConnectInfo实例
     * @param json JSON对象
     * @return ConnectInfo实例
     * @throws JSONException 如果解析失败
     */
    public static ConnectInfo fromJson(JSONObject json) throws JSONException {
        ConnectInfo connectInfo = new ConnectInfo();
        connectInfo.zone_name = json.getString("zone_name");
        connectInfo.duration = json.getLong("duration");
        connectInfo.remain_time = json.optLong("remain_time", 0L);
        connectInfo.expire_time = json.optString("expire_time", "");
        // optJSONObject yields null when debugInfo is absent or is not an object, so readers must
        // null-check it.
        connectInfo.debugInfo = json.optJSONObject("debugInfo");
        return connectInfo;
    }
}
