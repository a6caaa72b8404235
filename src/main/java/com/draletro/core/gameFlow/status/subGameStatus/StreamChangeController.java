/*
 * Keeps stream session data in step with the ACC channel and asks the server to switch the stream
 * to type 3. As a NetworkListener it handles code 17 events. It copies the session ids and any
 * non-zero stream and render types from the status notification into DataCenter, records the
 * notification in GameStatusStore and tells the listener. requestDecodeInfo sends a protobuf
 * decode-info request whose reply reaches requestCallback. In desktop mode, switchToWebsocket
 * instead posts removeStream and then addStream as JSON over HTTPS on a network thread, applying
 * returned session ids after each reply. Both switch paths call onExchangeStarted on success.
 */
package com.draletro.core.gameFlow.status.subGameStatus;

import android.text.TextUtils;

import com.google.protobuf.nano.MessageNano;
import com.draletro.core.common.exception.SdkException;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datacenter.LinkState;
import com.draletro.core.datacenter.StreamSession;
import com.draletro.core.datacenter.entity.AddressUseStatus;
import com.draletro.core.datacenter.entity.DomainParseEntity;
import com.draletro.core.datareport.appreport.AppReportCode;
import com.draletro.core.datareport.appreport.ReportEventQueue;
import com.draletro.core.gameFlow.status.GameStatusStore;
import com.draletro.core.helper.RequestHelper;
import com.draletro.core.network.NetworkManager;
import com.draletro.core.network.callback.NetworkCallback;
import com.draletro.core.network.callback.NetworkListener;
import com.draletro.core.network.api.NetworkResponse;
import com.draletro.core.network.api.constants.NetworkChannel;
import com.draletro.core.utils.ViewportUtils;
import com.draletro.play.utils.AppExecutors;
import com.draletro.player.network.http.HttpClient;
import com.pb.nano.Cloudgame;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACC 通道流状态变化处理器。
 *
 * <p>在 ACC 通道收到 CGNtfGameStatus 时，更新 session / linkState 中的流相关信息，
 * 并记录到 {@link GameStatusStore}。
 *
 * <p>通过 {@link #requestDecodeInfo} 发送 ReqUpdateDecodeInfo（streamType=3）请求切流；
 * 桌面模式下改为通过 HTTP 的 removeStream / addStream 切到 WebSocket 流。
 */
public class StreamChangeController implements NetworkListener {
    private static String logTag = "GameStatus_changeStream";

    /** 流状态变化监听器。 */
    public interface StreamChangeListener {
        /** 流状态已更新 */
        void onStreamStateChanged();

        /** 流切换协商已成功发起。 */
        void onExchangeStarted();
    }

    /**
     * Single listener; setListener replaces any previous one. In desktop mode its methods are
     * called on the AppExecutors network thread.
     */
    private StreamChangeListener listener;

    /**
     * 注册监听器并向网络层注册 ACC 通道事件（桌面模式跳过注册）。
     */
    public void setListener(StreamChangeListener listener) {
        this.listener = listener;
        // In desktop mode the listener is kept but no ACC registration is made; unregisterListener
        // applies the same check before removing.
        if (DataCenter.getInstance().getSession().isDesktopMode()) {
            VIULogger.water(9, logTag, "desktop mode skip ACC notify listener");
            return;
        }
        NetworkManager.getInstance().addListener(NetworkChannel.ACC, this);
    }

    /**
     * 取消 ACC 通道事件的监听注册。
     */
    public void unregisterListener() {
        if (DataCenter.getInstance().getSession().isDesktopMode()) {
            return;
        }
        NetworkManager.getInstance().removeListener(NetworkChannel.ACC, this);
    }

    /**
     * 接收 ACC 通道上的网络事件，处理 GAME_STATUS_NTF。
     */
    @Override
    public void onNetworkEvent(NetworkChannel channel, int code, String msgTypeName, Object data) {
        // Only code 17 is handled, and within it only status values 1, 4 and 5 change state; any
        // other code or status is ignored.
        if (code == 17) {
            Cloudgame.CGNtfGameStatus gameResp = (Cloudgame.CGNtfGameStatus) data;
            switch (gameResp.gameStatus) {
                case 1:
                case 4:
                case 5:
                    // The four session ids are copied as received. Stream type and render type
                    // below are only overwritten when non-zero, so a notification carrying 0 keeps
                    // the previous values.
                    DataCenter.getInstance().getSession().setASessionId(gameResp.gameResource.aSessionId);
                    DataCenter.getInstance().getSession().setVSessionId(gameResp.gameResource.vSessionId);
                    DataCenter.getInstance().getSession().setCSessionId(gameResp.gameResource.cSessionId);
                    DataCenter.getInstance().getSession().setFlowSessionId(gameResp.gameResource.flowSessionId);
                    if (gameResp.decodeInfo != null) {
                        VIULogger.water(9, logTag, "gameResp.gameStatus: " + gameResp.gameStatus
                                + ", streamType:" + gameResp.decodeInfo.streamType);
                        if (gameResp.decodeInfo.streamType != 0) {
                            DataCenter.getInstance().getLinkState().setStreamType(gameResp.decodeInfo.streamType);
                        }
                        if (gameResp.decodeInfo.rtcRenderType != 0) {
                            DataCenter.getInstance().getLinkState().setRtcRenderType(gameResp.decodeInfo.rtcRenderType);
                        }
                    }
                    // The listener is notified only after DataCenter holds the new ids and types.
                    GameStatusStore.record(gameResp);
                    if (listener != null) {
                        listener.onStreamStateChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 发送 ReqUpdateDecodeInfo 请求切流，桌面模式下改走 {@link #switchToWebsocket}。
     * 结果在 {@link #requestCallback} 中处理：decodeExchange=1 表示切流协商接受。
     */
    public void requestDecodeInfo() {
        if (DataCenter.getInstance().getSession().isDesktopMode()) {
            switchToWebsocket();
            return;
        }
        String requestId = ViewportUtils.newRequestId();

        // 临时把 streamType 设为 3 以构建 StreamInfo，构建完成后恢复原值。
        LinkState linkState = DataCenter.getInstance().getLinkState();
        int oldType = linkState.getStreamType();
        linkState.setStreamType(3);
        String streamInfoJson = RequestHelper.buildStreamInfo(true);
        Cloudgame.CGMessage req = RequestHelper.buildDecodeInfoMessage(requestId, streamInfoJson);
        VIULogger.water(9, logTag, "send ReqUpdateDecodeInfo StreamInfo:" + streamInfoJson);
        // The old type is restored before sending. In this class the stored type only moves to the
        // new value when a later status notification carries it.
        linkState.setStreamType(oldType);

        // The same requestId goes into the message and into sendRequest, and the reply is handled
        // by requestCallback.
        NetworkManager.getInstance().sendRequest(
                requestId, req.cmdtype, MessageNano.toByteArray(req), requestCallback);
    }

    private String buildUrl(String path) throws IOException {
        try {
            return new URI(
                    "https",
                    null,
                    DataCenter.getInstance().getSession().getHost(),
                    DataCenter.getInstance().getSession().getPort(),
                    "/" + path,
                    null,
                    null
            ).toString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private void switchToWebsocket() {
        // 先移除原流，再以 WebSocket（type=3）重新添加；失败时恢复原 streamType。
        LinkState linkState = DataCenter.getInstance().getLinkState();
        int oldType = linkState.getStreamType();
        // The type is set to 3 before the background work starts and stays 3 only if both requests
        // succeed. Any exception leaves success false, and the finally block puts the old type
        // back.
        linkState.setStreamType(3);
        final AtomicBoolean success = new AtomicBoolean(false);
        AppExecutors.networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // addStream is only sent after removeStream returns without throwing; a
                    // failure in the first skips the second.
                    sendDesktopRequest("removeStream", buildRemoveStreamBody());
                    sendDesktopRequest("addStream", buildAddStreamBody());
                    success.set(true);
                    // The report and listener calls run on the network executor thread, not the
                    // caller's thread.
                    ReportEventQueue.getInstance().postEvent(AppReportCode.CODE_EXCHANGE_STREAM_START, "StreamType=3");
                    VIULogger.water(9, logTag, "desktop change stream to websocket success");
                    if (listener != null) {
                        listener.onExchangeStarted();
                        listener.onStreamStateChanged();
                    }
                } catch (Exception e) {
                    VIULogger.water(6, logTag, "desktop change stream to websocket failed: " + e);
                } finally {
                    if (!success.get()) {
                        linkState.setStreamType(oldType);
                    }
                }
            }
        });
    }

    private void sendDesktopRequest(String pathName, String jsonBody) throws SdkException, IOException {
        String url = buildUrl(pathName);
        // Logs the URL at level 8; the body and reply carry session ids and vpad certificates.
        VIULogger.water(8, logTag, "req desktop " + pathName + String.format(", url:%s", url));
        String responseJson = new HttpClient().post(url, jsonBody);
        VIULogger.water(8, logTag, "rsp desktop " + pathName);
        handleResponse(pathName, responseJson);
    }

    private void handleResponse(String pathName, String responseJson) throws IOException {

            // An empty reply is treated as success with nothing to apply.
            if (TextUtils.isEmpty(responseJson)) return;
        try {
            JSONObject response = new JSONObject(responseJson);
            int retCode = response.optInt("retCode", 0);
            // retCode defaults to 0 when absent, so a JSON reply without it counts as success and
            // still has its session ids applied.
            if (retCode == 0) {
                applySessionIds(response);
                return;
            }
            throw new IOException(pathName + " failed, retCode:" + retCode + ", codeDesc:" + response.optString("codeDesc"));
        } catch (IOException e) {
            // Rethrowing keeps a non-zero retCode fatal for switchToWebsocket. The next catch only
            // logs a reply that is not valid JSON and lets the switch continue.
            throw e;
    } catch (Exception e) {
            VIULogger.water(9, logTag, "desktop " + pathName + " rsp is not json: " + responseJson);
    }
    }


    private void applySessionIds(JSONObject response) {
        StreamSession session = DataCenter.getInstance().getSession();
        // optString yields an empty string for missing keys, so only non-empty ids overwrite the
        // session; vpadId is taken only when positive.
        String aSessionId = response.optString("aSessionId");
        String vSessionId = response.optString("vSessionId");
        String cSessionId = response.optString("cSessionId");
        if (!TextUtils.isEmpty(aSessionId)) {
            session.setASessionId(aSessionId);
        }
        if (!TextUtils.isEmpty(vSessionId)) {
            session.setVSessionId(vSessionId);
        }
        if (!TextUtils.isEmpty(cSessionId)) {
            session.setCSessionId(cSessionId);
        }

        int vpadId = response.optInt("vpadId", 0);
        if (vpadId > 0) {
            session.setVpadId((long) vpadId);
        }

    }

    private String buildAddStreamBody() throws JSONException {
        StreamSession session = DataCenter.getInstance().getSession();
        JSONObject body = buildBaseJson(session);

        // All three pad-count fields carry the same session max pad count, narrowed to int.
        body.put("ctrlMode", 0);
        body.put("vpadId", getVpadId(session));
        // Matches the stream type 3 set on LinkState in switchToWebsocket.
        body.put("type", 3);
        body.put("streamInfo", buildStreamInfo());
        body.put("beRequest", 0);
        body.put("maxPadCount", (int) session.getMaxPadCount());
        body.put("pcMaxPadCount", (int) session.getMaxPadCount());
        body.put("limitPadCount", (int) session.getMaxPadCount());

        return body.toString();
    }

    private String buildRemoveStreamBody() throws JSONException {
        StreamSession session = DataCenter.getInstance().getSession();
        JSONObject body = buildBaseJson(session);

        body.put("requestId", ViewportUtils.newRequestId());
        // sessionInfo is put as a JSON string rather than a nested object, and so is vpadInfo
        // inside it, so these fields are sent as escaped JSON text.
        body.put("sessionInfo", buildSessionInfo(session));

        return body.toString();
    }

    private String buildSessionInfo(StreamSession session) throws JSONException {
        JSONObject sessionInfo = new JSONObject();
        sessionInfo.put("aSessionId", session.getASessionId());
        sessionInfo.put("vSessionId", session.getVSessionId());
        sessionInfo.put("cSessionId", session.getCSessionId());
        sessionInfo.put("vpadInfo", buildVpadInfo(session));
        return sessionInfo.toString();
    }

    private String buildVpadInfo(StreamSession session) throws JSONException {
        JSONArray vpadInfo = new JSONArray();

        // Pad entries from the session are used when present, skipping null entries and sending an
        // empty cert when none is set. Otherwise a single entry is built from the session vpadId
        // with dpad_id 0. With no pads and vpadId 0 the result is an empty array "[]".
        if (session.getPadInfos() != null && session.getPadInfos().size() > 0) {
            for (Cloudgame.PadInfo info : session.getPadInfos()) {
                if (info == null) {
                    continue;
                }
                JSONObject pad = new JSONObject();
                pad.put("vpad_id", info.vpadId);
                pad.put("dpad_id", info.dpadId);
                pad.put("vpad_cert", TextUtils.isEmpty(info.vpadCert) ? "" : info.vpadCert);
                vpadInfo.put(pad);
            }
        } else if (session.getVpadId() > 0) {
            JSONObject pad = new JSONObject();
            pad.put("vpad_id", session.getVpadId());
            pad.put("dpad_id", 0);
            pad.put("vpad_cert", "");
            vpadInfo.put(pad);
        }

        return vpadInfo.toString();
    }

    private int getVpadId(StreamSession session) {
        long vpadId = session.getVpadId();
        // Non-positive ids become 0; positive ones are cast to int for the request body.
        return vpadId > 0 ? (int) vpadId : 0;
    }

    private String buildStreamInfo() throws JSONException {
        // Starts from the shared stream info JSON and then sets the session identity fields; put
        // replaces any key the base already had.
        JSONObject streamInfo = new JSONObject(RequestHelper.buildStreamInfo(false));
        StreamSession session = DataCenter.getInstance().getSession();

        streamInfo.put("flowId", session.getFlowId());
        streamInfo.put("clientId", DataCenter.getInstance().getLogState().getClientId());
        streamInfo.put("gid", session.getGid());
        streamInfo.put("userId", DataCenter.getInstance().getLinkState().userId);
        streamInfo.put("deviceId", DataCenter.getInstance().getLinkState().getDeviceId());
        streamInfo.put("aSessionId", session.getASessionId());
        streamInfo.put("vSessionId", session.getVSessionId());
        streamInfo.put("cSessionId", session.getCSessionId());
        streamInfo.put("startFlag", 1);
        putForwardInfo(streamInfo, session);

        return streamInfo.toString();
    }

    private void putForwardInfo(JSONObject streamInfo, StreamSession session) throws JSONException {
        DomainParseEntity entity = session.getDomainParseEntity();
        // Without a parsed domain entity or address list, no forward fields are added.
        if (entity == null || entity.mAddressUseStatuses == null) {
            return;
        }

        // IPv4 and IPv6 addresses are chosen separately, and each is added only if selectAddress
        // returns one.
        AddressUseStatus ipv4Address = session.selectAddress(entity.mAddressUseStatuses, AddressUseStatus.ConnectType.ipv4);
        AddressUseStatus ipv6Address = session.selectAddress(entity.mAddressUseStatuses, AddressUseStatus.ConnectType.ipv6);
        if (ipv4Address != null) {
            streamInfo.put("forwardIp", ipv4Address.getAddress());
        }
        if (ipv6Address != null) {
            streamInfo.put("forwardIpV6", ipv6Address.getAddress());
        }
        streamInfo.put("forwardPortType", entity.portType);
        // portType 0 sends the single session forward port for both address families; any other
        // value sends the entity's per-port map instead.
        if (entity.portType == 0) {
            streamInfo.put("forwardPort", session.getForwardPort());
            streamInfo.put("forwardPortV6", session.getForwardPort());
        } else {
            streamInfo.put("forwardPortMap", entity.getForwardPortJson());
        }
    }

    private JSONObject buildBaseJson(StreamSession session) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("deviceId", DataCenter.getInstance().getLinkState().getDeviceId());
        body.put("flowId", session.getFlowId());
        // uid is sent as a number; parseIntOrDefault supplies the fallback when it does not parse.
        body.put("uid", parseIntOrDefault(session.uid));
        body.put("uuid", DataCenter.getInstance().getLinkState().uuid);
        body.put("gid", session.getGid());
        return body;
    }

    /**
     * Any parse failure, including a null or non-numeric uid, falls back to the link state uuid
     * cast to int; e.g. "1024" gives 1024 and "abc" gives the uuid.
     */
    private int parseIntOrDefault(String value) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return (int) DataCenter.getInstance().getLinkState().uuid;
            }
        }

    /** ReqUpdateDecodeInfo 的异步响应回调 */
    private NetworkCallback requestCallback = new NetworkCallback() {
        @Override
        public void onResponse(int code, Object data, NetworkResponse response) {
            // Success needs errcode 0 and decodeExchange 1. gerrcode is only logged, and any other
            // combination does nothing.
            Cloudgame.CGRspUpdateDecodeInfo rsp = (Cloudgame.CGRspUpdateDecodeInfo) data;
            int gErrorCode = rsp.result.gerrcode;
            int errorCode = rsp.result.errcode;
            int decodeExchange = rsp.decodeExchange;
            VIULogger.water(5, logTag, "DecodeExchange gErrorCode=" + gErrorCode + ", decodeExchange=" + decodeExchange);
            if (errorCode == 0 && decodeExchange == 1) {
                // The reported stream type comes from the reply's decodeInfo, not from LinkState.
                ReportEventQueue.getInstance().postEvent(AppReportCode.CODE_EXCHANGE_STREAM_START, "StreamType=" + rsp.decodeInfo.streamType);
                if (listener != null) listener.onExchangeStarted();
            }

        }

        @Override
        public void onFailure(NetworkResponse response) {
        }
    };

}
