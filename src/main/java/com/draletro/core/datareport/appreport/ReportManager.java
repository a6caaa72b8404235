/*
 * Builds JSON report payloads from session state held in DataCenter and sends them by HTTP POST to
 * a report URL through a single background retry loop. sendReport numbers the description, fills
 * the common fields, wraps the JSON in a request body and hands it to enqueueRequest, which caps
 * the queue and makes sure a sender thread is running. The thread from startReportThread polls
 * pendingRequests; flushPending posts each body through sendRequest and removes it on success, and
 * each failure lengthens the sleep. init resets the numbering and restarts the loop, and the URL
 * comes from setReportUrl or loadReportUrl, with prepareClient also falling back to the configured
 * URL when none is set. sendRawReport posts straight away without queueing or retry.
 */
package com.draletro.core.datareport.appreport;

import android.os.Build;
import android.text.TextUtils;

import com.draletro.adapter.contract.ContractHelper;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datareport.qualityReport.QualityReportManager;
import com.draletro.core.utils.ViewportUtils;
import com.draletro.play.config.NetApiConfig;
import com.draletro.play.utils.HttpClientFactory;
import com.draletro.play.utils.NetWorkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据上报管理类
 */
public class ReportManager {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static String reportWaterTag = "ReportWater";
    private static ReportManager instance;
    private static String TAG = "LogReportManager";
    /**
     * Generation counter: each loop captures its id and stops once a newer startReportThread bumps
     * this.
     */
    private static int threadSeq = 0;
    private static String osVersion;
    /**
     * Bodies still waiting to be sent, keyed by requestIndex; an entry stays until a send of it
     * succeeds.
     */
    ConcurrentHashMap<Integer, RequestBody> pendingRequests;
    /**
     * Maps a loop's generation id to its thread; enqueueRequest reads the size to decide whether
     * to start or restart a loop.
     */
    ConcurrentHashMap<Integer, Thread> reportThreads;
    private String reportUrl;
    private boolean urlMissing;
    /**
     * Numbers descriptions as "0)", "1)" and so on; shared by sendReport and buildFullReportData
     * and reset by init.
     */
    private int eventSeq = 0;
    private OkHttpClient httpClient = null;
    private static final String BASE_DESCRIPTOR = "";
    /**
     * Never reset, so queue keys keep rising across sessions.
     */
    int requestIndex = 0;

    //------------------------------------------单例-------------------------------------------

    public static ReportManager getInstance() {
        // Lazily creates the shared instance, with a second check under the class lock.
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    //------------------------------------------初始化 start-------------------------------------------

    public void init() {
        // Numbering restarts at 0 for each init.
        eventSeq = 0;
        VIULogger.water(4, TAG, "report init");
        if (pendingRequests == null) {
            pendingRequests = new ConcurrentHashMap<>();
        } else if (pendingRequests.size() > 0) {
            VIULogger.water(5, TAG, "last request list left:" + pendingRequests.size());
            // Up to 20 leftover requests are kept for the new loop; more than 20 are all
            // discarded.
            if (pendingRequests.size() > 20) {
                pendingRequests.clear();
            }
        }

        // Also interrupts and forgets any loop that is already running.
        startReportThread();
    }

    public void loadReportUrl() {
        setReportUrl(NetApiConfig.getInstance().getWaterUrl());
    }

    //------------------------------------------初始化 end-------------------------------------------

    //------------------------------------------发送队列 start-------------------------------------------

    private void refreshClient() {
        // The client is rebuilt on every URL change; an empty URL leaves it null, so prepareClient
        // tries again later.
        httpClient = null;
        urlMissing = TextUtils.isEmpty(reportUrl);
        if (!urlMissing) {
            httpClient = HttpClientFactory.createClient(reportUrl);
        }
    }

    private String formatTimeFormat(long dataLong) {
        Date date = new Date(dataLong);
        // A new formatter per call, since SimpleDateFormat instances are not safe to share between
        // threads.
        return new SimpleDateFormat(BASE_DESCRIPTOR, Locale.getDefault()).format(date);
    }

    void startReportThread() {
        if (reportThreads == null) {
            reportThreads = new ConcurrentHashMap<>();
        } else {
            clearThreads();
        }
        // Bumping the generation before start makes any older loop fail its while check on its
        // next pass, even if its interrupt was missed.
        final int threadId = ++threadSeq;
        VIULogger.water(4, TAG, "report thread start,id:" + threadId);
        //启动循环线程，持续发送积压的请求；发送失败时等待时间从1s起逐步增加，最多5s。
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //设置当前线程的线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // Sleep in milliseconds; it stays at 100 while sends succeed or the queue is
                // empty.
                int delay = 100;
                try {
                    //只有最新启动的线程继续循环
                    while (threadId == threadSeq) {
                        if (pendingRequests.size() > 0) {
                            //若之前的请求失败了，缓存在pendingRequests，在这里进行发送
                            if (flushPending()) {
                                delay = 100;
                            } else {
                                //发送依旧失败，延长等待时间
                                if (delay < 1000) {
                                    delay = 1000;
                                } else if (delay < 5000) {
                                    delay += 100;
                                }
                            }
                        }
                        // Clamps the delay to the 100 to 5000 range before sleeping.
                        delay = Math.max(100, Math.min(delay, 5000));
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    VIULogger.water(4, TAG, "report thread be interrupted,id:" + threadId);
                } catch (Exception e) {
                    VIULogger.water(6, TAG, "report thread exception:" + e.toString());
                } finally {
                    // Removing its own entry on exit lets enqueueRequest see no running loop and
                    // start a new one.
                    reportThreads.remove(threadId);
                }
            }
        }, "logReport");
        thread.start();
        reportThreads.put(threadId, thread);
    }

    //------------------------------------------发送队列 end-------------------------------------------

    //------------------------------------------参数获取 start-------------------------------------------

    int getNetSupportIpv6() {
        // 1 means supported and 2 means not; the backend and engine flags below use the reverse, 2
        // for true.
        return DataCenter.getInstance().getSession().isNetSupportIpv6() ? 1 : 2;
    }

    int getPriorUseIpv6() {
        return DataCenter.getInstance().getLinkState().priorUseIpv6 ? 1 : 2;
    }

    //------------------------------------------参数获取 end-------------------------------------------

    //------------------------------------------发送日志 start-------------------------------------------

    /**
     * 如果之前的请求出错了，这里发送之前积压的请求队列
     */
    boolean flushPending() {
        // Stops at the first failure and keeps the rest; the order follows ConcurrentHashMap
        // iteration, which is not tied to insertion order.
        for (ConcurrentHashMap.Entry<Integer, RequestBody> entry : pendingRequests.entrySet()) {
            if (sendRequest(entry.getKey(), entry.getValue())) {
                pendingRequests.remove(entry.getKey());
            } else {
                return false;
            }
        }
        return true;
    }

    public String buildReportData(int event, String desc, int appCode, String eventParams) {
        // A zero timestamp and null ids mean only the common fields are written.
        return buildFullReportData(event, desc, appCode, eventParams, 0, null, null, null);
    }

    /**
     * 创建返回字符串
     *
     * @param event       事件
     * @param desc        日志描述
     * @param appCode     内部错误码
     * @param eventParams 事件参数
     * @param timestamp   毫秒级时间戳
     * @param flowId      业务流程id
     * @param userId      userId
     * @param uuid        uuid
     */
    public String buildFullReportData(int event, String desc, int appCode, String eventParams,
                                      long timestamp, String flowId, String userId, String uuid) {
        // Non-positive event ids give null and do not use up a sequence number.
        if (event <= 0) {
            return null;
        }
        // With eventSeq at 3 and desc "start", descStr is "3)start" and the counter moves to 4.
        String descStr = "" + eventSeq + ")" + desc;
        //报告日志进行序列化，顺序：0) xxx 1) yyy 2) zzz
        eventSeq++;
        JSONObject jsonObject = new JSONObject();
        try {
            //添加基础参数
            fillCommonFields(jsonObject, event, descStr, appCode, eventParams);
            // put replaces a key, so a flow id, timestamp, user id or uuid that is given overrides
            // the value fillCommonFields wrote.
            if (!TextUtils.isEmpty(flowId)) {
                jsonObject.put("flow_id", flowId);
            }
            if (timestamp > 0) {
                jsonObject.put("timestamp", timestamp);
                jsonObject.put("date", formatTimeFormat(timestamp));
            }
            if (!TextUtils.isEmpty(userId)) {
                jsonObject.put("user_id", userId);
            }
            if (!TextUtils.isEmpty(uuid)) {
                jsonObject.put("uuid", uuid);
            }
            String ret = jsonObject.toString();
            VIULogger.water(3, TAG, appCode, "buildReportData water:" + ret);
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
        refreshClient();
    }

    /**
     * 添加请求到请求队列
     *
     * @param body 请求体
     */
    void enqueueRequest(RequestBody body) {
        if (pendingRequests == null) {
            pendingRequests = new ConcurrentHashMap<>();
        }
        //把请求体放入队列，失败时重试
        pendingRequests.put(requestIndex++, body);
        // Over 100 entries, one key is dropped, the first the key iterator returns, not
        // necessarily the oldest, so the size settles back at 100.
        if (pendingRequests.size() > 100) {
            Iterator<Integer> iter = pendingRequests.keySet().iterator();
            if (iter.hasNext()) {
                int srcKey = iter.next();
                pendingRequests.remove(srcKey);
            }
        }
        // Starts a loop if none is registered; two or more registered loops are torn down so a
        // single one remains.
        if (reportThreads == null || reportThreads.size() == 0) {
            startReportThread();
        } else {
            if (reportThreads.size() >= 2) {
                VIULogger.water(6, TAG, "thread count is " + reportThreads.size());
                clearThreads();
                startReportThread();
            }
        }
    }

    /**
     * 业务流程及服务端调度相关上报参数
     */
    public void fillCommonFields(JSONObject jsonObject, int event, String desc,
                                 int appCode, String eventParams) throws JSONException {
        jsonObject.put("event", event);

        //日志描述
        if (desc != null) {
            jsonObject.put("desc", desc);
        }
        // With org.json, putting a null value removes the key, so a null eventParams (as
        // postEventWithExParams leaves it) yields no event_param field.
        jsonObject.put("event_param", eventParams);
        jsonObject.put("flow_id", getFlowId());
        jsonObject.put("sdk_flow_id", DataCenter.getInstance().getSession().sdkFlowId);
        jsonObject.put("user_id", getUserId());
        jsonObject.put("game_id", getGameId());
        jsonObject.put("uuid", getUuid());
        jsonObject.put("ugid", getUgid());
        jsonObject.put("vmid", getVmId());
        jsonObject.put("sdk_type", "Android");
        jsonObject.put("sdk_version", getSdkVersion());
        jsonObject.put("sdk_build_no", getSdkBuildNo());
        jsonObject.put("os_version", getOsVersion());
        jsonObject.put("appid", getAppId());
        jsonObject.put("bizid", getBizId());
        jsonObject.put("appcode", appCode);
        long ts = now();
        jsonObject.put("timestamp", ts);
        jsonObject.put("date", formatTimeFormat(ts));
        jsonObject.put("area_type", getAreaType());
        jsonObject.put("client_self_address", getClientSelfAddress());
        jsonObject.put("area_access_address", getAreaAccessAddress());
        jsonObject.put("area_access_port", getAreaAccessPort());
        jsonObject.put("join_method", DataCenter.getInstance().getLinkState().getJoinMethod());
        jsonObject.put("dev_id", DataCenter.getInstance().getMediaState().getDevId());
        jsonObject.put("target_uuid", DataCenter.getInstance().getLinkState().getTargetUuid());
        jsonObject.put("net_support_ipv6", getNetSupportIpv6());
        jsonObject.put("prior_use_ipv6", getPriorUseIpv6());
        jsonObject.put("backend_use_ipv6", getBackendUseIpv6());
        jsonObject.put("engine_use_ipv6", getEngineUseIpv6());
        jsonObject.put("roomid", getRoomId());
        jsonObject.put("session_id", DataCenter.getInstance().getLinkState().sessionId);
        jsonObject.put("user_ip", getUserIp());
        jsonObject.put("mac", getMac());
        // put returns the same object, so the chain keeps adding to jsonObject.
        jsonObject.put("model",DataCenter.getInstance().getLinkState().model)
                .put("resolution", DataCenter.getInstance().getLogState().resolutionWidth + "" + DataCenter.getInstance().getLogState().resolutionHeight)
                .put("ls_version",DataCenter.getInstance().getMediaState().lsVersion)
                .put("brand", Build.BRAND)
                .put("net_type", NetWorkUtils.getNetWorkTypeName(DataCenter.getInstance().getLinkState().context))
                .put("streamType",ContractHelper.getConnectionMode() == 2 ? 1 : 2)
                .put("", DataCenter.getInstance().getLinkState().reportExtra)
                .put("realResolution", DataCenter.getInstance().getLogState().realResolutionWidth + "" + DataCenter.getInstance().getLogState().realResolutionHeight);
        jsonObject.put("gameType", DataCenter.getInstance().getLinkState().getGameType());
        jsonObject.put("in_beta", DataCenter.getInstance().getDebugConfig().inBeta ? 1 : 0);
        jsonObject.put("connectionType",ContractHelper.getConnectionMode() == 2 ? 0 : 1);
        jsonObject.put("sdk_lite_version",DataCenter.getInstance().getMediaState().sdkLiteVersion);
        jsonObject.put("device_mark", DataCenter.getInstance().getMediaState().deviceMark);
        jsonObject.put("random_delay", QualityReportManager.getInstance().getRandomDelay());
    }

    boolean sendRequest(final int index, final RequestBody body) {
        // The call is synchronous, so it blocks the report loop or the sendRawReport caller until
        // the server answers or the call throws.
        try {
            if (!prepareClient()) {
                return false;
            }
            Request request = new Request.Builder()
                    .url(reportUrl)
                    .post(body)
                    .build();
            Response response = httpClient.newCall(request).execute();
            // Only a 2xx response counts as sent; the response is closed on both paths, and
            // exceptions are logged and return false.
            if (response != null && response.isSuccessful()) {
                VIULogger.water(3, TAG, "send water success,reportUrl:" + reportUrl + "index:" + index);
                response.close();
                return true;
            }
            VIULogger.water(6, TAG, "send water fail,reportUrl:" + reportUrl + "index:" + index);
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            VIULogger.water(3, TAG, "send water error:" + e.toString() + ",reportUrl:" + reportUrl + "index:" + index);
        }
        return false;
    }

    private boolean prepareClient() {
        // Falls back to the configured URL when none was set or the earlier one was empty.
        if (TextUtils.isEmpty(reportUrl)) {
            reportUrl = NetApiConfig.getInstance().getWaterUrl();
        }
        if (TextUtils.isEmpty(reportUrl)) {
            urlMissing = true;
            httpClient = null;
            return false;
        }
        urlMissing = false;
        // The client is built once and reused until refreshClient replaces it.
        if (httpClient == null || urlMissing) {
            httpClient = HttpClientFactory.createClient(reportUrl);
        }
        // If the factory yields no client the send fails, and the loop retries on its next pass.
        if (httpClient == null) {
            return false;
        }
        return true;
    }

    /**
     * 发送日志请求
     *
     * @param event       事件id
     * @param desc        日志描述
     * @param appCode     内部服务端错误码
     * @param eventParams 上报参数
     */
    public void sendReport(int event, String desc, int appCode, String eventParams) {
        // Ignored without consuming a sequence number, as in buildFullReportData.
        if (event <= 0) {
            return;
        }
        String descStr = "" + eventSeq + ")" + desc;
        //报告日志进行序列化，顺序：0) xxx 1) yyy 2) zzz
        eventSeq++;
        JSONObject jsonObject = new JSONObject();
        try {
            //设置请求参数
            fillCommonFields(jsonObject, event, descStr, appCode, eventParams);
            String ret = jsonObject.toString();
            VIULogger.water(3, TAG, appCode, "ready send water:" + ret);
            //用RequestBody封装body
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
            //放入请求队列
            enqueueRequest(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报原始信息
     *
     * @param rawStr json字符串
     */
    public boolean sendRawReport(String rawStr) {
        // Index 0 only labels the log lines; the body is never queued, so a failure is returned to
        // the caller and not retried.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, rawStr);
        return sendRequest(0, body);
    }

    //------------------------------------------发送日志 end-------------------------------------------
    //------------------------------------------获取参数 start-------------------------------------------

    int getBackendUseIpv6() {
        return DataCenter.getInstance().getSession().isBackendUseIpv6() ? 2 : 1;
    }

    void clearThreads() {
        // Each interrupt wakes its loop out of sleep into the InterruptedException handler, ending
        // it; the map is then emptied.
        if (reportThreads != null && reportThreads.size() > 0) {
            VIULogger.water(4, TAG, "report thread clear");
            try {
                for (ConcurrentHashMap.Entry<Integer, Thread> entry : reportThreads.entrySet()) {
                    entry.getValue().interrupt();
                }
            } catch (Exception e) {
                VIULogger.water(6, TAG, "clear thread exception:" + e.toString());
            }
            reportThreads.clear();
        }
    }

    int getEngineUseIpv6() {
        return DataCenter.getInstance().getSession().isEngineUseIpv6() ? 2 : 1;
    }

    int getUgid() {
        return DataCenter.getInstance().getSession().getUgid();
    }

    String getAppId() {
        return DataCenter.getInstance().getLinkState().appId;
    }

    int getGameId() {
        return DataCenter.getInstance().getSession().getGameId();
    }

    int getAreaType() {
        return DataCenter.getInstance().getSession().areaType;
    }

    int getAreaAccessPort() {
        return DataCenter.getInstance().getMediaState().areaAccessPort;
    }

    String getAreaAccessAddress() {
        return DataCenter.getInstance().getSession().getAreaAccessAddress();
    }

    String getBizId() {
        return DataCenter.getInstance().getLinkState().bizId;
    }

    String getClientSelfAddress() {
        return DataCenter.getInstance().getMediaState().clientSelfAddress;
    }

    String getFlowId() {
        return DataCenter.getInstance().getSession().getFlowId();
    }

    String getMac() {
        return DataCenter.getInstance().getMediaState().mac;
    }

    int getRoomId() {
        return DataCenter.getInstance().getSession().roomId;
    }

    String getUserId() {
        return DataCenter.getInstance().getSession().userId;
    }

    String getUserIp() {
        return DataCenter.getInstance().getMediaState().userIp;
    }

    long getUuid() {
        long uuid = 0;
        try {
            // A missing or non-numeric uuid leaves 0.
            uuid = Long.parseLong(DataCenter.getInstance().getLinkState().uuid);
        } catch (Exception ignore) {
        }
        return uuid;
    }

    String getSdkVersion() {
        return DataCenter.getInstance().getMediaState().sdkVersion;
    }

    long getVmId() {
        return DataCenter.getInstance().getSession().vmId;
    }

    private static String getOsVersion() {
        // Built once and cached for the life of the process.
        if (osVersion == null) {
            osVersion = "Android-" + ViewportUtils.getSystemVersion();
        }
        return osVersion;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private int getSdkBuildNo() {
        return DataCenter.getInstance().getMediaState().sdkBuildNo;
    }
    //------------------------------------------获取参数 end-------------------------------------------

}
