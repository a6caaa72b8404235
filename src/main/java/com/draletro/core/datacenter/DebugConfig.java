/*
 * Collects debug switches and diagnostic state, mostly as public fields or plain setters, several
 * of which log the new value. It keeps a bounded flow log whose add and read methods are
 * synchronized on the instance. enableLsLog posts the session's flowId and a set of debug option
 * flags over HTTPS to the session's LS host. When enabling, it shows a toast with the outcome on
 * the main thread. reset clears only some of the fields.
 */
package com.draletro.core.datacenter;

import android.util.Log;
import android.widget.Toast;

import com.draletro.core.common.log.VIULogger;
import com.draletro.core.dns.HttpDnsResolver;
import com.draletro.play.utils.AppExecutors;
import com.draletro.play.utils.HttpCallback;
import com.draletro.play.utils.HttpClient;
import com.draletro.play.utils.RequestConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugConfig {
    public boolean lsLogEnabled = false;
    public int requestCount = 0;

    public int debugLevel;

    public boolean debugEnabled = false;

    public int testConfig = 0;

    public List<String> flowLogs = new ArrayList<>();
    public boolean debugPanelShown = false;
    public boolean lsLogRequested = false;

    public long lastUpdateTime = 0;
    public long startTime = 0;
    /**
     * Caps flowLogs; addFlowLog trims the list back to this size.
     */
    private int maxFlowLogs = 20;
    public boolean verboseLogEnabled = false;

    public boolean mouseDebugEnabled;
    public boolean touchDebugEnabled;

    /**
     * Initial value of -1 until setRenderType runs, and the same holds for pacingMode, videoTag,
     * pendingCount, debugVPadNum and debugDecode.
     */
    private int renderType = -1;
    private int pacingMode = -1;

    private boolean decodeDebugEnabled;

    private int videoTag = -1;

    public boolean latencyDebugEnabled;

    public boolean frameDebugEnabled;

    private boolean dumpVideoEnabled;

    private boolean dumpAudioEnabled;

    @Deprecated
    private boolean av1Support = false;

    public boolean controlLogEnable;

    public boolean inputLogEnable;
    private HashSet<Integer> sessionIds;

    private int pendingCount = -1;
    private int debugVPadNum = -1;
    private int debugDecode = -1;
    /**
     * Restores only these seven fields. Flow logs, render type, pacing mode, dump flags, session
     * ids and the other values survive DataCenter.releaseState.
     */
    public void reset(){
        lsLogEnabled    = false;
        requestCount    = 0;
        debugEnabled    = false;
        testConfig      = 0;
        lsLogRequested  = false;
        latencyDebugEnabled = false;
        frameDebugEnabled   = false;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * Synchronized with getFlowLog so appending and trimming happen as one step. Adding a 21st
     * entry removes index 0, so the list holds at most the 20 newest entries.
     */
    public synchronized void addFlowLog(String flowLog) {
        flowLogs.add(flowLog);
        if (flowLogs.size() > maxFlowLogs){
            flowLogs.remove(0);
        }
    }

    public void setSessionIds(HashSet<Integer> sessionIds) {
        this.sessionIds = sessionIds;
    }

    /**
     * 开关LS日志。
     */
    public void enableLsLog(boolean enable) {
        // A new client is built on every call, retrying up to 3 times and resolving the host
        // through HttpDnsResolver.
        HttpClient client = new HttpClient.Builder().retryCount(3).dns(new HttpDnsResolver()).build();
        JSONObject jsonObject = new JSONObject();
        try {
            // The current session's flowId tells the LS host which flow the options apply to.
            jsonObject.put("flowId", DataCenter.getInstance().getSession().flowId);
            JSONObject options = new JSONObject();

            // Every option gets 1 when enabling and 0 when disabling, so one call turns the whole
            // set on or off together.
            options.put("debugMouseButton", enable? 1:0);
            options.put("debugMouseCursorInfo", enable? 1:0);
            options.put("debugMouseMoveSmooth", enable? 1:0);
            options.put("debugTouchEvnet", enable? 1:0);

            options.put("debugControlInput", enable? 1:0);
            jsonObject.put("options", options);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Build the address URL
            String urlStr = buildLsUrl(DataCenter.getInstance().getSession().getLsHost(),
                DataCenter.getInstance().getSession().getLsPort());
            VIULogger.water(9, "DebugData", "address:" + urlStr + ",content:" + jsonObject.toString());
            client.post(urlStr , jsonObject.toString(), new HttpCallback() {
                @Override
                public RequestConfig getRequestConfig() {

                    return null;
                }

                @Override
                public void onSuccess(String rsp, long startTime) {
                    VIULogger.water(9, "DebugData", "onSuccess: rsp" + rsp);
                    // When disabling, the response is only logged and no toast is shown.
                    if (!enable) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(rsp);
                        // optInt yields 0 when "code" is absent, so a JSON response without a code
                        // is treated as success.
                        int ret = jsonObject.optInt("code");
                        if(ret == 0){
                            // Posted to the main thread executor so the Toast is created on the UI
                            // thread, whichever thread delivers the callback.
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ContextHolder.getContext(),"开启LS日志成功", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ContextHolder.getContext(),"开启LS日志失败,code" + ret, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A response that is not JSON is logged above but produces no toast.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int retCode, String msg) {
                    // Failures while disabling stay silent apart from the client's own behaviour.
                    if (!enable) {
                        return;
                    }
                    AppExecutors.mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ContextHolder.getContext(),"开启LS日志失败,retCode" + retCode + ",msg:" + msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String buildLsUrl(String ipAddress, int port) throws IOException {
        try {
            URI uri = new URI(
                    "https",
                    null,
                    ipAddress,
                    port,
                    "/lsSetoptions",
                    null,
                    null
            );
            return uri.toString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public int getPendingCount() {
        return pendingCount;
    }

    @Deprecated
    public void setAv1Support(boolean av1Support) {
        VIULogger.water(9, "DataCenter", "API-> setAv1Support=" +av1Support);
        this.av1Support = av1Support;
    }

    public void setDebugDecode(int debugDecode) {
        VIULogger.water(Log.DEBUG, "DebugData", "API-> setDebugDecode=" + debugDecode);
        this.debugDecode = debugDecode;
    }

    public int getDebugDecode() {
        return debugDecode;
    }

    public void setControlLogEnable(boolean controlLogEnable) {
        VIULogger.water(9, "DataCenter", "API-> setControlLogEnable=" + controlLogEnable);
        this.controlLogEnable = controlLogEnable;
    }

    public void setDebugVPadNum(int debugVPadNum) {
        VIULogger.water(Log.DEBUG, "DebugData", "API-> setDebugVPadNum=" + debugVPadNum);
        this.debugVPadNum = debugVPadNum;
    }

    public HashSet<Integer> getSessionIds() {
        return sessionIds;
    }

    public void setVideoTag(int videoTag) {
        this.videoTag = videoTag;
    }

    public void setDumpVideoEnabled(boolean dumpVideoEnabled) {
        this.dumpVideoEnabled = dumpVideoEnabled;
    }

    public int getDebugVPadNum() {
        return debugVPadNum;
    }

    public void setPacingMode(int pacingMode) {
        VIULogger.water(9, "DataCenter", "API-> setPacingMode=" + pacingMode);
        this.pacingMode = pacingMode;
    }

    public void setDecodeDebugEnabled(boolean decodeDebugEnabled) {
        this.decodeDebugEnabled = decodeDebugEnabled;
    }

    public int getVideoTag() {
        return videoTag;
    }

    public void setRenderType(int renderType) {
        VIULogger.water(9, "DataCenter", "API-> setRenderType=" + renderType);
        this.renderType = renderType;
    }

    public void setInputLogEnable(boolean inputLogEnable) {
        VIULogger.water(9, "DataCenter", "API-> setInputLogEnable=" + inputLogEnable);
        this.inputLogEnable = inputLogEnable;
    }

    public void setTestConfig(int testConfig) {
        VIULogger.water(9, "DataCenter", "API-> setTestConfig=" + testConfig);
        this.testConfig = testConfig;
    }

    public void setDumpAudioEnabled(boolean dumpAudioEnabled) {
        this.dumpAudioEnabled = dumpAudioEnabled;
    }

    public boolean isDecodeDebugEnabled() {
        return decodeDebugEnabled;
    }

    /**
     * Prefixes every entry with a newline, so entries a and b give "\na\nb" and an empty list
     * gives "".
     */
    public synchronized String getFlowLog() {
        String allFlowLog = "";
        for (int i = 0; i < flowLogs.size(); i++) {
            allFlowLog = allFlowLog + "\n" + flowLogs.get(i);
        }
        return allFlowLog;
    }

    public int getRenderType() {
        return renderType;
    }

    @Deprecated
    public boolean getAv1Support() {
        return av1Support;
    }

    public boolean isDumpVideoEnabled() {
        return dumpVideoEnabled;
    }

    public boolean isDumpAudioEnabled() {
        return dumpAudioEnabled;
    }
}
