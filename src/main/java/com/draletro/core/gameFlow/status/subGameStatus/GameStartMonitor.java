/*
 * Watches control-stream callbacks during game start and turns them into report events and session
 * flags. start resets the per-run flags, subscribes this object to network-change and
 * websocket-opened events and attaches the control-stream listener. stop detaches those same three
 * registrations and drops the network callback. The listener passes end-of-stream and the first
 * render-ready signal on to notifyEndStream and notifyRenderReady. The second render-ready signal
 * only marks the session as render-ready.
 */
package com.draletro.core.gameFlow.status.subGameStatus;

import com.draletro.core.common.log.LogHelper;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.controlstreamer.ControlStreamListener;
import com.draletro.core.controlstreamer.ControlStreamer;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datareport.appreport.AppReportCode;
import com.draletro.core.datareport.appreport.ReportEventQueue;
import com.draletro.core.eventsystem.EventBus;
import com.draletro.core.eventsystem.NetworkChangeEvent;
import com.draletro.core.eventsystem.WebsocketOpenedEvent;
import com.draletro.core.network.callback.NetworkCallback;
import com.draletro.core.network.api.constants.NetworkState;

import org.greenrobot.eventbus.Subscribe;

/**
 * 游戏启动状态监测器。
 *
 * <p>监听控制流通知（结束流 / 渲染就绪）与网络变化事件，并上报相应的统计事件。
 */
public class GameStartMonitor {

    private static String logTag = "GameStatus_startGSM";
    NetworkCallback networkCallback;
    boolean networkChanged = false;
    boolean controlReady = false;
    boolean renderNotified = false;

    /**
     * Not read by the monitor itself. start resets it to false, so a value set before start is
     * lost and callers must call setEnabled after start.
     */
    boolean enabled = false;


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void clearCallback() {
        networkCallback = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private ControlStreamListener controlStreamListener = new ControlStreamListener() {
        @Override
        public void onEndStream() {
            VIULogger.water(8, logTag, "notify LS ControlStream endstream");
            ReportEventQueue.getInstance().reportEvent(AppReportCode.CODE_GSM_NOTIFY_CONTROL_END_STREAM);
            notifyEndStream();
        }

        @Override
        public void onRenderReady() {
            VIULogger.water(8, logTag, "notify LS ControlStream ready render");
            // Reports the render code only while the queue says it has not been reported yet.
            if (!ReportEventQueue.getInstance().isReported(AppReportCode.CODE_GSM_NOTIFY_CONTROL_RENDER)) {
                ReportEventQueue.getInstance().reportEvent(AppReportCode.CODE_GSM_NOTIFY_CONTROL_RENDER);
            }
            notifyRenderReady();
        }

        @Override
        public void onRenderReady2() {
            VIULogger.water(8, logTag, "notify LS ControlStream ready render2");
            // Skips the report when either the control-stream or the timer variant of the second
            // render code is already recorded, so only the first source to arrive is reported. The
            // session render-ready flag is set either way.
            if (!ReportEventQueue.getInstance().isReported(AppReportCode.CODE_GSM_NOTIFY_CONTROL_RENDER_2)
                    && !ReportEventQueue.getInstance().isReported(AppReportCode.CODE_GSM_NOTIFY_TIMER_RENDER_2)) {
                ReportEventQueue.getInstance().reportEvent(AppReportCode.CODE_GSM_NOTIFY_CONTROL_RENDER_2);
            }
            DataCenter.getInstance().getSession().setRenderReady(true);
        }
    };

    /**
     * The listener always sends the plain end-stream report first. This method then adds one of
     * two codes, chosen by whether the session had already rendered when the stream ended.
     */
    void notifyEndStream() {
        if (DataCenter.getInstance().getSession().isRendered()) {
            ReportEventQueue.getInstance().reportEvent(AppReportCode.CODE_STREAM_END_STREAM_AFTER_RENDER);
        } else {
            ReportEventQueue.getInstance().reportEvent(AppReportCode.CODE_GSM_NOTIFY_END_STREAM_NO_RENDER);
        }
    }

    void notifyRenderReady() {
        // renderNotified makes LogHelper.reportRenderReady run once per start; start clears it so
        // the next run reports again.
        if (renderNotified) return;
        renderNotified = true;
        LogHelper.reportRenderReady();
    }

    public void start() {
        // Clears per-run state before registering, so flags from a previous run do not suppress
        // reports in the new run.
        renderNotified = false;
        networkChanged = false;
        controlReady = false;
        enabled = false;
        EventBus.getInstance().register(NetworkChangeEvent.class, this);
        EventBus.getInstance().register(WebsocketOpenedEvent.class, this);
        ControlStreamer.getInstance().addListener(controlStreamListener);
    }

    public void stop() {
        VIULogger.water(9, logTag, "GameStatus_startGSM stop");
        // stop leaves the flags as they are; only the next start resets them.
        clearCallback();
        EventBus.getInstance().unregister(WebsocketOpenedEvent.class, this);
        EventBus.getInstance().unregister(NetworkChangeEvent.class, this);
        ControlStreamer.getInstance().removeListener(controlStreamListener);
    }

    @Subscribe
    public void onEvent(NetworkChangeEvent event) {
        // Events reporting NETWORK_NONE are ignored; any other state is logged and clears
        // networkChanged.
        if (event.networkState != NetworkState.NETWORK_NONE) {
            VIULogger.water(9, logTag, "CB-> onNetworkChanged(),state:" + event.networkState);
            networkChanged = false;
        }
    }

    @Subscribe
    public void onEvent(WebsocketOpenedEvent event) {
        VIULogger.water(9, logTag, "on onWebsocketOpened event");
    }

}
