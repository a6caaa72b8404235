/*
 * Parses a JSON string of streaming statistics into a snapshot that offers getters and a few
 * display helpers but no setters. fromJson reads each value with opt methods, so absent keys take
 * defaults: 0 for numbers, "0" for bitrate, "0KB/s" for download speed and "Unknown" for
 * resolutions and server IP.
 */
package com.telvatra.virtualtouch.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 串流参数数据模型
 * 表示设备的串流参数
 */
public class StreamParams {
    /**
     * 网络延迟
     */
    private int networkDelay;
    
    /**
     * 串流码率
     */
    private String streamBitrate;
    
    /**
     * 下载速度
     */
    private String downloadSpeed;
    
    /**
     * 接收帧率
     */
    private int recvFps;
    
    /**
     * 实际帧率
     */
    private int realFps;
    
    /**
     * 视频分辨率
     */
    private String videoResolution;
    
    /**
     * 丢包率
     */
    private int lossRate;
    
    /**
     * 响应延迟
     */
    private int responseDelay;
    
    /**
     * 解码延迟
     */
    private int decodeDelay;
    
    /**
     * 实际串流分辨率
     */
    private String actualStreamResolution;
    
    /**
     * 串流服务器IP
     */
    private String streamServerIp;

    /**
     * 从JSON字符串创建StreamParams实例
     * @param json JSON字符串
     * @return StreamParams实例
     */
    public static StreamParams fromJson(String json) {
        // The instance is created before parsing so that a value is returned even on failure:
        // invalid JSON makes the JSONObject constructor throw before any field is set, leaving int
        // fields at 0 and String fields at null rather than the defaults below.
        StreamParams streamParams = new StreamParams();
        try {
            JSONObject jsonObject = new JSONObject(json);
            streamParams.networkDelay = jsonObject.optInt("network_delay", 0);
            streamParams.streamBitrate = jsonObject.optString("stream_bitrate", "0");
            // Unlike the other keys, this one is read in camel case as downloadSpeed.
            streamParams.downloadSpeed = jsonObject.optString("downloadSpeed", "0KB/s");
            streamParams.recvFps = jsonObject.optInt("recv_fps", 0);
            streamParams.realFps = jsonObject.optInt("real_fps", 0);
            streamParams.videoResolution = jsonObject.optString("video_resolution", "Unknown");
            streamParams.lossRate = jsonObject.optInt("loss_rate", 0);
            streamParams.responseDelay = jsonObject.optInt("response_delay", 0);
            streamParams.decodeDelay = jsonObject.optInt("decode_delay", 0);
            streamParams.actualStreamResolution = jsonObject.optString("actual_stream_resolution", "Unknown");
            streamParams.streamServerIp = jsonObject.optString("stream_server_ip", "Unknown");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return streamParams;
    }

    /**
     * 获取网络延迟
     * @return 网络延迟
     */
    public int getNetworkDelay() {
        return networkDelay;
    }

    /**
     * 获取串流码率
     * @return 串流码率
     */
    public String getStreamBitrate() {
        return streamBitrate;
    }

    /**
     * 获取下载速度
     * @return 下载速度
     */
    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * 获取接收帧率
     * @return 接收帧率
     */
    public int getRecvFps() {
        return recvFps;
    }

    /**
     * 获取实际帧率
     * @return 实际帧率
     */
    public int getRealFps() {
        return realFps;
    }

    /**
     * 获取视频分辨率
     * @return 视频分辨率
     */
    public String getVideoResolution() {
        return videoResolution;
    }

    /**
     * 获取丢包率
     * @return 丢包率
     */
    public int getLossRate() {
        return lossRate;
    }

    /**
     * 获取响应延迟
     * @return 响应延迟
     */
    public int getResponseDelay() {
        return responseDelay;
    }

    /**
     * 获取解码延迟
     * @return 解码延迟
     */
    public int getDecodeDelay() {
        return decodeDelay;
    }

    /**
     * 获取实际串流分辨率
     * @return 实际串流分辨率
     */
    public String getActualStreamResolution() {
        return actualStreamResolution;
    }

    /**
     * 获取串流服务器IP
     * @return 串流服务器IP
     */
    public String getStreamServerIp() {
        return streamServerIp;
    }
    
    /**
     * 获取格式化的网络延迟
     * @return 格式化的网络延迟
     */
    public String getFormattedLatency() {
        // Appends a unit to the raw value, e.g. a network_delay of 35 gives "35 ms".
        return networkDelay + " ms";
    }
    
    /**
     * 获取格式化的帧率
     * @return 格式化的帧率
     */
    public String getFormattedFps() {
        // Uses recvFps, not realFps, so a received rate of 60 shows as "60 fps" whatever the real
        // rate is.
        return recvFps + " fps";
    }
    
    /**
     * 获取格式化的码率
     * @return 格式化的码率
     */
    public String getFormattedBitrate() {
        // The bitrate is kept as a String and shown as received; the default "0" gives "0 kbps".
        return streamBitrate + " kbps";
    }

    @Override
    public String toString() {
        // String fields are quoted as they are, so after a failed parse they print as 'null'.
        return "StreamParams{" +
                "networkDelay=" + networkDelay +
                ", streamBitrate='" + streamBitrate + '\'' +
                ", downloadSpeed='" + downloadSpeed + '\'' +
                ", recvFps=" + recvFps +
                ", realFps=" + realFps +
                ", videoResolution='" + videoResolution + '\'' +
                ", lossRate=" + lossRate +
                ", responseDelay=" + responseDelay +
                ", decodeDelay=" + decodeDelay +
                ", actualStreamResolution='" + actualStreamResolution + '\'' +
                ", streamServerIp='" + streamServerIp + '\'' +
                '}';
    }
}
