/*
 * Tracks one launch-stream connection attempt through PlayerController and turns stalls into
 * recovery steps. start resets state, installs a PlayerCallback and calls connect. That callback
 * updates the flags as launch, connect and first-frame events arrive, and arms or cancels
 * TimeoutManager timers. A connect timeout sends a message with what 2 to the Handler.Callback
 * given to start. A first-frame timeout first asks tryReEnterGame to send a re-enter message and
 * otherwise falls back to a reconnect. stop clears the callback, detaches from PlayerController,
 * disconnects and cancels both timers.
 */
package com.draletro.core.gameFlow.status.subGameStatus;

import android.os.Handler;
import android.os.Message;

import com.draletro.core.api.ApiDefaults;
import com.draletro.core.cloudconfigcenter.CloudConfigCenter;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.common.timeout.TimeoutCallback;
import com.draletro.core.common.timeout.TimeoutKeys;
import com.draletro.core.common.timeout.TimeoutManager;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datareport.appreport.AppReportCode;
import com.draletro.core.datareport.appreport.ReportEventQueue;
import com.draletro.core.gameFlow.FlowEvent;
import com.draletro.core.gameFlow.FlowState;
import com.draletro.core.gameFlow.GameFlowManager;
import com.draletro.play.utils.NetWorkUtils;
import com.draletro.play.utils.PerfLogger;
import com.draletro.player.PlayerController;
import com.draletro.player.network.callback.PlayerCallback;

/**
 * LS（LaunchStream）流状态监测器。
 *
 * <p>绑定 {@link PlayerController} 回调，维护连接与首帧状态，
 * 处理连接超时、首帧超时以及重连 / 重新进入游戏。
 */
public class LaunchStatusMonitor {

    private static String logTag = "GameStatus_startLS";

    private boolean launchSucceeded = false;
    private boolean firstFrameReceived = false;
    /**
     * Set by onConnected and cleared by onReconnecting or start. onDisconnected only clears the
     * session flag, so this field can stay true after a disconnect.
     */
    private boolean connected = false;
    private boolean wsConnected = false;  // onConnected 后为 true，重连时置回 false
    private boolean relaunching = false;

    private Handler.Callback callback;
    private long startTime;
    private long connectStartTime;
    private boolean started = false;
    /**
     * Set on the first connect timeout and never cleared in this class. The what 2 message
     * therefore reaches the callback at most once per instance, even across restart.
     */
    private boolean timeoutFired = false;

    private void logStage(String stage) {
    }
    /**
     * 启动 LS 流监测：绑定 PlayerController 回调并开始连接。
     */
    public void start(Handler.Callback callback) {
        startTime = System.currentTimeMillis();
        this.callback = callback;
        relaunching = false;
        launchSucceeded = false;
        firstFrameReceived = false;
        wsConnected = false;
        DataCenter.getInstance().getSession().setConnected(false);
        connected = false;

        PlayerController.getInstance().setCallback(new PlayerCallback() {
            @Override
            public void onLaunchSuccess(long timeoutMs) {
                PerfLogger.getInstance().log("onLaunchSuccess:" + (System.currentTimeMillis() - connectStartTime));
                VIULogger.water(9, logTag, "API-> onLaunchSuccess,time:" + timeoutMs);
                // 服务端启动超时
                if (timeoutMs > 0) {
                    // The server value is multiplied by 1000, so 30 arms the LAUNCH timer for
                    // 30000 ms. Zero or negative values arm nothing, and no callback is given for
                    // this timer.
                    TimeoutManager.getInstance().schedule(TimeoutKeys.LAUNCH, timeoutMs * 1000L);
                }

                // The connect timeout defaults to DEFAULT_CONNECT_AVC. It is replaced by the cloud
                // config's exchangeStreamExpire times 1000 when that is non-zero, e.g. 20 gives
                // 20000 ms.
                long timeout = TimeoutKeys.DEFAULT_CONNECT_AVC;
                if (CloudConfigCenter.getInstance().getConfig() != null && CloudConfigCenter.getInstance().getConfig()
                        .getBody().getExchangeStreamExpire() != 0) {
                    timeout = CloudConfigCenter.getInstance().getConfig().getBody().getExchangeStreamExpire() * 1000L;
                }
                VIULogger.water(9, logTag, "set connect avc timeout: " + timeout + "ms");
                TimeoutManager.getInstance().schedule(TimeoutKeys.CONNECT_AVC, timeout, new TimeoutCallback() {
                    @Override
                    public void onTimeout(String key, long elapsedTime) {
                        // Cancels its own key first, then sends the what 2 message unless one was
                        // already sent or stop has cleared the callback.
                        TimeoutManager.getInstance().cancel(TimeoutKeys.CONNECT_AVC);
                        if (!timeoutFired && LaunchStatusMonitor.this.callback != null) {
                            LaunchStatusMonitor.this.callback.handleMessage(Message.obtain(null, 2));
                        }
                        timeoutFired = true;
                    }
                });
                logStage("onLaunchSuccess");
            }

            @Override
            public void onLaunchSucceeded() {
                launchSucceeded = true;
            }

            /**
             * 收到首帧：取消首帧超时。
             */
            @Override
            public void onFirstFrame() {
                // tryReEnterGame checks this flag, so once a frame has arrived no re-enter message
                // is sent.
                firstFrameReceived = true;
                VIULogger.water(9, logTag, "onRecFrameSucceeded");
                // relaunching is only set after a first-frame timeout led to a successful
                // reconnect, so this report marks that the recovery reached a rendered frame.
                if (relaunching) {
                    ReportEventQueue.getInstance().reportEvent(AppReportCode.CODE_START_STREAM_RELAUNCH_RENDERED);
                }
                TimeoutManager.getInstance().cancel(TimeoutKeys.FIRST_FRAME);
            }

            /**
             * 连接建立：取消连接超时，未收到首帧时启动首帧超时计时器。
             */
            @Override
            public void onConnected() {
                // Cancels the connect timer so it cannot fire after the link is up.
                TimeoutManager.getInstance().cancel(TimeoutKeys.CONNECT_AVC);
                PerfLogger.getInstance().log("onConnected:" + (System.currentTimeMillis() - connectStartTime));
                wsConnected = true;
                DataCenter.getInstance().getSession().setConnected(true);
                connected = true;
                // The first-frame wait defaults to ApiDefaults.getFirstFrameTimeout() and uses
                // exchangeResourceTime times 1000 when the config sets it non-zero.
                long timeout = ApiDefaults.getFirstFrameTimeout();
                if (CloudConfigCenter.getInstance().getConfig() != null && CloudConfigCenter.getInstance().getConfig()
                        .getBody().getExchangeResourceTime() != 0) {
                    timeout = CloudConfigCenter.getInstance().getConfig().getBody().getExchangeResourceTime() * 1000;
                }
                VIULogger.water(9, logTag, "time for first frame :" + timeout + " ms");
                // Arms the first-frame timer only while no frame has arrived and the link's
                // exchange state is 0.
                if (!firstFrameReceived && DataCenter.getInstance().getLinkState()
                        .getExchangeState() == 0) {
                    VIULogger.water(9, logTag, "set exchange resource avc timeout: " + timeout + " ms");
                    TimeoutManager.getInstance().schedule(TimeoutKeys.FIRST_FRAME, timeout, new TimeoutCallback() {
                        @Override
                        public void onTimeout(String key, long elapsedTime) {
                            ReportEventQueue.getInstance().reportEvent(AppReportCode.CODE_IPUT_FIRST_FRAME_SHORT_TIMEOUT);
                            // Re-entry is tried first, and a reconnect only when tryReEnterGame
                            // declines. A successful reconnect marks the attempt as relaunching
                            // and clears wsConnected and the session's connected flag until
                            // onConnected runs again.
                            if (!tryReEnterGame()) {
                                if (PlayerController.getInstance().reconnect(false)) {
                                    VIULogger.water(9, logTag,
                                            "not received first frame, try reconnect success");
                                    relaunching = true;
                                    wsConnected = false;
                                    DataCenter.getInstance().getSession().setConnected(false);
                                } else {
                                    VIULogger.water(9, logTag,
                                            "not received first frame, try reconnect fail");
                                }
                            } else {
                                VIULogger.water(9, logTag,
                                        "not received first frame, try reEnterGame success");
                            }
                        }
                    });
                }
            }

            @Override
            public void onDisconnected() {
                DataCenter.getInstance().getSession().setConnected(false);
            }

            @Override
            public void onReconnecting() {
                DataCenter.getInstance().getSession().setConnected(false);
                connected = false;
                // The return value is ignored; when re-entry is not possible nothing else is done
                // on this path.
                tryReEnterGame();
            }
        });
        // Taken after the callback is installed, so the perf logs in onLaunchSuccess and
        // onConnected measure from the connect call.
        connectStartTime = System.currentTimeMillis();
        PlayerController.getInstance().connect();
        PerfLogger.getInstance().log("GameStatus_startLS start:" + (System.currentTimeMillis() - startTime));
    }


    /**
     * 是否已收到首帧。
     */
    public boolean isFirstFrameReceived() {
        return firstFrameReceived;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isWsConnected() {
        return wsConnected;
    }

    public boolean isLaunchSucceeded() {
        return launchSucceeded;
    }

    /**
     * 使用当前回调重新启动 LS 流监测。
     */
    public void restart() {
        // Reuses the callback saved by the last start. After stop that callback is null, so a
        // restart then runs with no receiver for timeout or re-enter messages.
        start(this.callback);
    }

    public void stop() {
        // Clearing the callback first means a timer callback that still runs sends nothing, since
        // both message paths check it for null.
        callback = null;
        launchSucceeded = false;
        PlayerController.getInstance().setCallback(null);
        PlayerController.getInstance().disconnect();
        TimeoutManager.getInstance().cancel(TimeoutKeys.FIRST_FRAME);
        TimeoutManager.getInstance().cancel(TimeoutKeys.CONNECT_AVC);
        PerfLogger.getInstance().log("GameStatus_startLS fullTime:" + (System.currentTimeMillis() - startTime), true);
    }

    /**
     * 尝试重新进入游戏：条件满足时向回调发送重新进入游戏消息。
     *
     * @return 是否成功触发
     */
    boolean tryReEnterGame() {
        // Returns true only when a message was actually handed to the callback. Each of these
        // gives false: desktop mode, a reEnterGame event already recorded in the flow state, a
        // received first frame, a non-zero exchange state, an unavailable cloud or network, or a
        // missing callback.
        if (DataCenter.getInstance().getSession().isDesktopMode()) {
            VIULogger.water(9, logTag, "desktop mode skip reEnterGame");
            return false;
        }
        FlowState flowState = GameFlowManager.getFlowState();
        if (!flowState.hasOccurred(FlowEvent.reEnterGame)) {
            if (!firstFrameReceived
                    && DataCenter.getInstance().getLinkState().getExchangeState() == 0
                    && DataCenter.getInstance().getCloudState().isAvailable()
                    && NetWorkUtils.isNetworkAvailable()) {
                if (callback != null) {
                    callback.handleMessage(Message.obtain(null, 1, FlowEvent.reEnterGame));
                    return true;
                }
            }
        }
        return false;
    }

}
