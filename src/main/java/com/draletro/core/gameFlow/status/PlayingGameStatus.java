/*
 * Runs the live-stream phase of the game flow. onInit subscribes to ACC-channel messages (outside
 * desktop mode) and to two EventBus event types. onStart turns on rendering, monitoring, quality
 * reporting, rotation, sharpening and a virtual pad. onStop removes those listeners again. Most
 * reports go through ReportEventQueue and are guarded by isReported checks, so first-frame and
 * render2 reports fire once. In desktop mode, an AVC connection listener drives a 20-second
 * recovery timer: a disconnect or failed connect starts it, and a connect or onStop cancels it.
 * State is shared through DataCenter session, link and cloud flags.
 */
package com.draletro.core.gameFlow.status;

import android.os.Handler;

import com.google.protobuf.nano.MessageNano;
import com.draletro.core.cloudconfigcenter.CloudConfigCenter;
import com.draletro.core.common.log.SdkLog;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.controlstreamer.ControlStreamListener;
import com.draletro.core.controlstreamer.ControlStreamer;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datacenter.state.LaunchResult;
import com.draletro.core.datareport.appreport.AppReportCode;
import com.draletro.core.datareport.appreport.ReportEventQueue;
import com.draletro.core.datareport.qualityReport.QualityReporter;
import com.draletro.core.eventsystem.EventBus;
import com.draletro.core.eventsystem.StatusEvent;
import com.draletro.core.eventsystem.WebSocketResumeEvent;
import com.draletro.core.gameFlow.GameFlowStatus;
import com.draletro.core.helper.GameStatusHelper;
import com.draletro.core.helper.LayoutHelper;
import com.draletro.core.helper.MessageHelper;
import com.draletro.core.helper.RotationHelper;
import com.draletro.core.network.NetworkCallbacks.NetworkListener;
import com.draletro.core.network.NetworkManager;
import com.draletro.core.network.api.NetworkConstants.NetworkChannel;
import com.draletro.core.network.api.RequestIdGenerator;
import com.draletro.core.utils.ViewportUtils;
import com.draletro.play.api.PlayStreamFitType;
import com.draletro.play.areaping_socket.AreaPingClient;
import com.draletro.play.binding.monitor.MonitorManager;
import com.draletro.play.binding.video.VideoRenderManager;
import com.draletro.play.utils.AppExecutors;
import com.draletro.play.utils.TimeLogger;
import com.draletro.player.PlayerController;
import com.pb.nano.Cloudgame;

import io.welvilio.VRtcContext;

import org.greenrobot.eventbus.Subscribe;

public class PlayingGameStatus extends GameFlowStatus implements NetworkListener{
    /**
     * Installed on PlayerController only in desktop mode during onStart, and cleared in onStop;
     * its callbacks set the session's avcConnected flag and start or stop the recovery timer.
     */
    private com.draletro.player.network.listener.AvcConnectionListener avcListener;
    private ControlStreamer controlStreamer;
    private boolean streamActive;
    private ControlStreamListener controlStreamListener;

    /**
     * Static key so every instance addresses the same TimeoutManager entry; the contains() check
     * in startAvcRecoveryTimer relies on this to keep one timer running.
     */
    private static final String RECOVERY_TIMER_KEY = com.draletro.core.common.timeout.TimeoutKeys.createKey("GameStatus_playing_desktop_avc_recovery");

    public PlayingGameStatus() {
        avcListener = new com.draletro.player.network.listener.AvcConnectionListener() {
            @Override
            public void onConnected() {
                DataCenter.getInstance().getSession().setAvcConnected(true);
                // Cancels a pending recovery timer; onTimeout also re-reads isAvcConnected, so a
                // late-firing timer after reconnect is ignored.
                stopAvcRecoveryTimer("avc connected");
            }

            @Override
            public void onTimeUpdate(long timeMs) {

            }
            @Override
            public void onDisconnected() {
                // startAvcRecoveryTimer does nothing outside desktop mode and does not restart a
                // running timer, so repeated disconnects keep the first 20-second deadline.
                startAvcRecoveryTimer("avc disconnected");
            }

            @Override
            public void onConnectFailed() {
                startAvcRecoveryTimer("avc connect failed");
            }

            @Override
            public void onReconnecting() {

            }

            @Override
            public void onClosed() {

            }

        };
        controlStreamListener = new ControlStreamListener() {
            @Override
            public void onReadyRender2() {
                VIULogger.water(8,"GameStatus_playing","notify LS ControlStream ready render2");
                // Render2 is reported at most once, and not at all if the timer-based render2 code
                // was already reported, so whichever source arrives first wins.
                if (ReportEventQueue.getInstance().isReported(AppReportCode.CODE_GSM_NOTIFY_CONTROL_RENDER_2)) {
                    return;
                }
                if (ReportEventQueue.getInstance().isReported(AppReportCode.CODE_GSM_NOTIFY_TIMER_RENDER_2)){
                    return;
                }
                ReportEventQueue.getInstance().report(AppReportCode.CODE_GSM_NOTIFY_CONTROL_RENDER_2);
                // The session flag is set only on the path that actually reports.
                DataCenter.getInstance().getSession().setRender2Notified(true);
            }
            @Override
            public void onEndStream() {
                VIULogger.water(8,"GameStatus_playing","notify LS ControlStream endstream");
                // Unlike onReadyRender2 there is no isReported guard here, so both codes are
                // queued on every end-stream callback; the second code is also reported from the
                // ACC end-stream path in onMessage.
                DataCenter.getInstance().getSession().setControlEndStream(true);
                ReportEventQueue.getInstance().report(AppReportCode.CODE_GSM_NOTIFY_CONTROL_END_STREAM);
                ReportEventQueue.getInstance().report(AppReportCode.CODE_STREAM_END_STREAM_AFTER_RENDER);
            }

        };
    }

    // In desktop mode, reports a termination if the AVC connection is not back within 20 seconds.
    private void startAvcRecoveryTimer(String reason) {
        if (!DataCenter.getInstance().getSession().isDesktopMode()) {
            return;
        }
        // Clears the connected flag before the duplicate-timer check, so the flag is false even
        // when a timer already runs; onTimeout reads it to decide whether to report.
        DataCenter.getInstance().getSession().setAvcConnected(false);
        com.draletro.core.common.timeout.TimeoutManager timeoutManager = com.draletro.core.common.timeout.TimeoutManager.getInstance();
        // An existing timer is left as is, so the deadline counts from the first loss, not the
        // latest one.
        if (timeoutManager.contains(RECOVERY_TIMER_KEY)) {
            VIULogger.water(9, "GameStatus_playing", "desktop avc recovery timer already exists, reason:" + reason);
            return;
        }
        VIULogger.water(9, "GameStatus_playing", "start desktop avc recovery timer, reason:" + reason);
        com.draletro.core.common.timeout.TimeoutManager.getInstance().start(RECOVERY_TIMER_KEY, 20000L, new com.draletro.core.common.timeout.TimeoutCallback() {
            @Override
            public void onTimeout(String timerId, long timeoutMillis) {
                // Cancels its own key before deciding anything, so that entry is cancelled
                // whichever branch below is taken.
                com.draletro.core.common.timeout.TimeoutManager.getInstance().cancel(RECOVERY_TIMER_KEY);
                // Conditions are re-checked at fire time because they may have changed during the
                // wait; e.g. a reconnect at 15 s sets avcConnected true and this timeout returns
                // without reporting.
                if (!DataCenter.getInstance().getSession().isDesktopMode() || DataCenter.getInstance().getSession().isAvcConnected()) {
                    VIULogger.water(9, "GameStatus_playing", "ignore desktop avc recovery timeout");
                    return;
                }
                VIULogger.water(6, "GameStatus_playing", "desktop avc recovery timeout");
                ReportEventQueue.getInstance().reportWithMessage(AppReportCode.CODE_STREAM_TERMINATE_OTHER_CASES,
                        "desktop avc recovery timeout after 20 seconds");
            }
        });
    }

    /**
     * Cancels regardless of desktop mode; called on AVC connect and from onStop.
     */
    private void stopAvcRecoveryTimer(String reason) {
        com.draletro.core.common.timeout.TimeoutManager.getInstance().cancel(RECOVERY_TIMER_KEY);
        VIULogger.water(9, "GameStatus_playing", "stop desktop avc recovery timer, reason:" + reason);
    }

    @Override
    public void onMessage(NetworkChannel networkChannel, int msgId, String extra, Object response) {
        // 17: ACC game status notification, game status 7: end of stream
        if(networkChannel == NetworkChannel.ACC && msgId == 17){
            // The cast assumes ACC message 17 always carries a CGNtfGameStatus.
            Cloudgame.CGNtfGameStatus cgNtfGameStatus = (Cloudgame.CGNtfGameStatus) response;
            if(cgNtfGameStatus.gameStatus == 7){
                VIULogger.water(5,getStatusName(),  "notify acc endstream");
                DataCenter.getInstance().getSession().setAccEndStream(true);
                // Uses the same code as the control-stream end-stream path, with the formatted
                // notification attached as the message.
                ReportEventQueue.getInstance().reportWithMessage(AppReportCode.CODE_STREAM_END_STREAM_AFTER_RENDER, ViewportUtils.format(cgNtfGameStatus.toString()));
            }
        }
    }

    @Override
    public void onFrameRendered(long playerType) {
        // Frames rendered while the session is not playing are ignored entirely.
        if(DataCenter.getInstance().getSession().isPlaying()){
            // This guard makes the whole first-frame block run once; every later frame returns
            // here.
            if (ReportEventQueue.getInstance().isReported(AppReportCode.CODE_GAME_FRAME_DISPLAY)) {
                return;
            }
            ReportEventQueue.getInstance().report(AppReportCode.CODE_GAME_FRAME_DISPLAY);
            GameStatusHelper.getInstance().onFirstFrame("GameStatus_playing");
            PlayerController.getInstance().onFirstFrame();
            // Launch success needs both checks: the cloud state must not already be marked
            // succeeded, and the code must not be reported yet; the state is set only when
            // reporting.
            if(!DataCenter.getInstance().getCloudState().launchSucceeded) {
                if (!ReportEventQueue.getInstance().isReported(AppReportCode.CODE_APP_LAUNCH_SUCCRSS)) {
                    ReportEventQueue.getInstance().report(AppReportCode.CODE_APP_LAUNCH_SUCCRSS);
                    DataCenter.getInstance().getCloudState().setLaunchSuccess(true);
                }
            }
            // The show-view code is reported only if the control window was already ready; because
            // this block runs once, a window-ready report arriving after the first frame does not
            // trigger it here.
            if (ReportEventQueue.getInstance().isReported(AppReportCode.CODE_CONTROL_WINDOW_READY_RENDER)){

                if (!ReportEventQueue.getInstance().isReported(AppReportCode.CODE_APP_LAUNCH_SUCCESS_SHOW_VIEW)) {
                    ReportEventQueue.getInstance().report(AppReportCode.CODE_APP_LAUNCH_SUCCESS_SHOW_VIEW);
                }
            }
            TimeLogger.getInstance().setFirstFrameTime(System.currentTimeMillis());
        }
    }

    @Override
    public void onInit() {
        // The same desktop-mode condition is used in onStop, so the ACC listener add and remove
        // stay paired.
        if (!DataCenter.getInstance().getSession().isDesktopMode()) {
            NetworkManager.getInstance().addListener(NetworkChannel.ACC, this);
        }
        EventBus.getInstance().register(WebSocketResumeEvent.class, this);
        EventBus.getInstance().register(StatusEvent.class, this);
    }

    @Override
    public void onStart() {
        // Start time of this callback, used for the duration logged near the end of onStart.
        long startCallbackMs = System.currentTimeMillis();
        VideoRenderManager.getInstance().setGameShown(true);
        SdkLog.print("SDK: show game:" + AppReportCode.CODE_FRAME_DISPLAY.reportCode());
        SdkLog.flush();
        SdkLog.upload();
        // Kept in a field so onStop can remove the listener; onStop null-checks it in case onStart
        // never ran.
        controlStreamer = ControlStreamer.getInstance();
        controlStreamer.addListener(controlStreamListener);
        // The game-success message is sent only for a nonzero meeting mode or a stream change;
        // sendGameSuccessMessage itself also skips desktop mode.
        if(DataCenter.getInstance().getLinkState().getMeetingMode() != 0 || DataCenter.getInstance().getLinkState().isChangeStream()) {
            VIULogger.water(9,"GameStatus_playing", "send join meeting or change stream suc");
            sendGameSuccessMessage();
        }
        CloudConfigCenter.getInstance().getUuidConfig().getUuidRules();
        DataCenter.getInstance().getLogState().setLaunchResult(LaunchResult.success);
        RotationHelper.getInstance().setActive(true);
        if (DataCenter.getInstance().getLinkState().isRenderOptimizeEnabled()){
            VideoRenderManager.getInstance().setRenderOptimize(true);
        }

        MonitorManager.getInstance().start();
        QualityReporter.getInstance().start();
        AreaPingClient.getInstance().stop();
        if(DataCenter.getInstance().getSession().isDesktopMode()){
            PlayerController.getInstance().setAvcListener(avcListener);
        }
        // SDK-side rotation needs all three: a present SDK config, its rotate flag, and the
        // Rotate_activity fit type; otherwise only a log line is written.
        if (CloudConfigCenter.getInstance().getSdkConfig() != null && CloudConfigCenter.getInstance().getSdkConfig().isNeedSdkRotate() && DataCenter.getInstance().getLinkState().getStreamFitType() == PlayStreamFitType.Rotate_activity){
            // Rotation runs only when the logged target orientation differs from the link's
            // current one.
            if (DataCenter.getInstance().getLogState().targetOrientation != DataCenter.getInstance().getLinkState().currentOrientation){
                // The orientation enum is passed as its ordinal int.
                RotationHelper.getInstance().setTargetOrientation(DataCenter.getInstance().getLogState().targetOrientation.ordinal());
                Object activity = com.draletro.core.reflect.ActivityReflector.getInstance().getActivity();
                // Without an activity the reflective rotateActivity call is skipped, but the
                // layout refresh below is still posted.
                if (activity != null) {
                    com.draletro.core.reflect.ActivityReflector.MethodCall activityTask = new com.draletro.core.reflect.ActivityReflector.MethodCall(activity,"rotateActivity");
                    com.draletro.core.reflect.ActivityReflector.getInstance().invoke(activityTask);
                }
                // Layout is refreshed on the main thread 500 ms later, after the rotate request.
                AppExecutors.mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        LayoutHelper.refreshLayout();
                    }
                },500);

            }else {
                VIULogger.water(9,"GameStatus_playing", "mOrientation same no need to rotate");
            }

        }else {
            VIULogger.water(9,"GameStatus_playing", "sdk no need to handle rotate");
        }

        // -1 means no cached orientation; otherwise it is applied 200 ms later.
        if (DataCenter.getInstance().getSession().getCachedOrientation() != -1){
            // new Handler() binds to the calling thread's Looper, so onStart must run on a Looper
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VIULogger.water(9,"GameStatus_playing", "handle cache value,start rotate ");
                    RotationHelper.getInstance().rotate(DataCenter.getInstance().getSession().getCachedOrientation());
                }
            },200);
        }
        TimeLogger.getInstance().record("GameStatus_playing onStart:" + (System.currentTimeMillis()-startCallbackMs), true);
        // When sharpening is enabled the session ratio is reported and applied; otherwise 0 is
        // both reported and set, so the native side never keeps an earlier ratio.
        if (DataCenter.getInstance().getLinkState().isSharpenEnabled()){
            int ratio = DataCenter.getInstance().getSession().getSharpRatio();
            ReportEventQueue.getInstance().reportWithMessage(AppReportCode.CODE_SHARPEN_OPEN," sharpRatio: "+ ratio);
            VRtcContext.setSharpRatio(ratio);
        }else {
            ReportEventQueue.getInstance().reportWithMessage(AppReportCode.CODE_SHARPEN_CLOSE," sharpRatio: "+ 0);
            VRtcContext.setSharpRatio(0);
        }

        if(DataCenter.getInstance().getSession().isDesktopMode()){
            ReportEventQueue.getInstance().reportWithMessage(AppReportCode.CODE_REQ_LAUNCH_GAME_SUCC, "deviceInfo:" + ViewportUtils.format(DataCenter.getInstance().getLinkState().deviceInfo));
        }
        if(DataCenter.getInstance().getSession().isRenderConfigShot()) {
            ReportEventQueue.getInstance().report(AppReportCode.CODE_CODEC_RENDER_CONFIG_SHOT);
        }
        // A virtual pad is requested on each onStart; only on success is its id stored in the
        // session.
        PlayerController.getInstance().addVirtualPad("virtual gamePad", 0, new com.draletro.play.api.VirtualPadCallback() {
                @Override
                public void onSuccess(com.draletro.player.network.bean.VirtualPadInfo result) {
                    VIULogger.water(9, "GameStatus_playing", "addVpad success," + result.toString());
                    DataCenter.getInstance().getSession().setVirtualPadId(result.getId());
                }

                @Override
                public void onFailed(String error) {

                }
            });
    }

    @Override
    public void onStop() {
        if (!DataCenter.getInstance().getSession().isDesktopMode()) {
            // Mirrors onInit's registration, including the desktop-mode condition.
            NetworkManager.getInstance().removeListener(NetworkChannel.ACC, this);
        }
        EventBus.getInstance().unregister(WebSocketResumeEvent.class, this);
        EventBus.getInstance().unregister(StatusEvent.class, this);
        if (controlStreamer != null) {
            controlStreamer.removeListener(controlStreamListener);
        }
        // Clearing the AVC listener and cancelling the timer keeps a desktop recovery timeout from
        // reporting after playing ends.
        if(DataCenter.getInstance().getSession().isDesktopMode()){
            PlayerController.getInstance().setAvcListener((com.draletro.player.network.listener.AvcConnectionListener) null);
            stopAvcRecoveryTimer("playing stop");
        }
        MonitorManager.getInstance().stop();
        streamActive = false;
        // startTime comes from GameFlowStatus; this logs the total time spent in this status.
        TimeLogger.getInstance().record(getStatusName() + " fullTime:" + (System.currentTimeMillis() - startTime), true);
    }

    public void sendGameSuccessMessage() {
        if (DataCenter.getInstance().getSession().isDesktopMode()) {
            VIULogger.water(9, "GameStatus_playing", "desktop mode skip send game success msg");
            return;
        }
        // One request id is used both inside the message and as the send key, so the reply is
        // matched to this request.
        String id = RequestIdGenerator.next();
        Cloudgame.CGMessage cgMessage = MessageHelper.buildGameSuccessMessage(id, true);
        NetworkManager.getInstance().send(id, 37, MessageNano.toByteArray(cgMessage), new com.draletro.core.network.NetworkCallbacks.SendCallback() {
            @Override
            public void onSuccess(int msgID, Object cgMsg, com.draletro.core.network.api.RequestInfo params) {
                Cloudgame.CGCCfmStreamStatus cfmStreamStatus = (Cloudgame.CGCCfmStreamStatus) cgMsg;
                // The reply is cast to CGCCfmStreamStatus; only an errcode of 0 is logged, and
                // other results are dropped silently.
                if (cfmStreamStatus.result.errcode == 0) {
                    VIULogger.water(9, "GameStatus_playing","receive send game success msg " + ViewportUtils.format(cfmStreamStatus.toString()));
                }
            }

            @Override
            public void onFailure(com.draletro.core.network.api.RequestInfo params) {
            }
        });
    }


    @Subscribe
    public void onEvent(WebSocketResumeEvent event) {
        // Reported on every resume event, with no isReported guard.
        ReportEventQueue.getInstance().report(AppReportCode.CODE_WEBSOCKET_CLOSE_RESUME_TOKENVALID);

    }

    @Subscribe
    public void onEvent(StatusEvent event) {
    }


}
