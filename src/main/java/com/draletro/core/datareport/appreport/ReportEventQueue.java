/*
 * Turns report events into outgoing reports and listener callbacks, and keeps a record of which
 * events were posted. Callers go through postEvent, postEventWithoutMsg, postEventWithParams or
 * postEventWithExParams. These overwrite the event's payload fields and then call postReport.
 * postReport may swap the event for a network-related code, lets the game flow veto exit events,
 * hands the send to a thread-pool task that calls ReportManager.sendReport, and dispatches
 * listeners. Each posted event is appended to postedEvents, which hasReported, removeEvent and
 * clear work on by report code, while events queued with addPendingEvent wait until
 * flushPendingEvents posts them in order and empties the list.
 */
package com.draletro.core.datareport.appreport;

import android.text.TextUtils;

import com.draletro.core.common.log.VIULogger;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.gameFlow.GameFlowManager;
import com.draletro.core.helper.APPListenerHelper;
import com.draletro.play.utils.NetWorkUtils;
import com.draletro.play.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 事件类单例
 */
public class ReportEventQueue {
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile ReportEventQueue instance;
    /**
     * Kept unique by report code in addPendingEvent; drained and emptied by flushPendingEvents.
     */
    private List<AppReportCode> pendingEvents = new ArrayList<>(); //待上报事件
    /**
     * Holds every event posted since the last clear; postEventWithParams appends without checking,
     * so the same code can appear more than once.
     */
    private final List<AppReportCode> postedEvents = Collections.synchronizedList(new ArrayList<>());

    public static ReportEventQueue getInstance() {
        // The second null check inside the lock stops two racing threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (ReportEventQueue.class) {
                if (instance == null) {
                    instance = new ReportEventQueue();
                }
            }
        }

        return instance;
    }

    /**
     * 使用debugMsg上报
     *
     * @param appReportCode 事件实体
     * @param debugMsg      日志描述
     */
    private void postReport(final AppReportCode appReportCode, final String debugMsg) {
        if (appReportCode == null) {
            return;
        }

        String stateLog = "";
        // A substitute from replaceWithNetworkEvent takes precedence; its log line uses
        // reportCodeMsg() without debugMsg, since the substitute already carries the old event's
        // message.
        AppReportCode report = replaceWithNetworkEvent(appReportCode);
        if (report != null) {
            stateLog = "post report[new]:" + report.reportCodeMsg();
        } else {
            stateLog = "post report:" + appReportCode.reportCodeMsg(debugMsg);
            report = appReportCode;
        }

        VIULogger.water(9, ReportManager.reportWaterTag, report.errCode(), stateLog);

        //退出事件需经游戏流程确认后才上报
        if (report.bExitApp()) {
            // A false answer drops the report entirely: nothing is sent and no listener is called.
            boolean notCanceled = GameFlowManager.getInstance().isReportAllowed(report);
            if (!notCanceled) {
                VIULogger.water(6, ReportManager.reportWaterTag, report.errCode(), "[CANCEL] " + stateLog);
                return;
            }
        }

        // Copied into finals for the anonymous Runnable; the message and params strings are read
        // now, on the caller's thread, so the task sends the values as they stood at post time.
        final AppReportCode report1 = report;
        final String reportMsg = report.reportCodeMsg(debugMsg);
        final String reportParams = report.mReportCodeParams;
        // The send runs on a pool thread; sendReport only builds the body and queues it for the
        // report loop.
        ThreadPoolUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ReportManager.getInstance().sendReport(report1.reportCode(), reportMsg, report1.errCode(), reportParams);
            }
        });
        // Listeners fire only for non-exit events with a nonzero errCode, so from here
        // dispatchListeners never reaches its exit-app branch.
        if (!report.bExitApp() && report.errCode() != 0) {
            dispatchListeners(APPListenerHelper.getInstance(), report);
        }
    }

    /**
     * 根据枚举事件获取 网络相关的枚举事件
     *
     * @param event 枚举事件码
     * @return :网络相关的枚举事件
     */
    private AppReportCode replaceWithNetworkEvent(AppReportCode event) {
        // Stays null when no substitution applies, which postReport reads as keep the original.
        AppReportCode report = null;
        // Offline, only exit events are replaced; a non-exit event returns null and is reported as
        // is.
        if (!NetWorkUtils.isNetworkAvailable()) {
            if (event.bExitApp()) {
                report = AppReportCode.CODE_STREAM_END_NO_NETWORK;
                // Records the replaced event's message so the substitute report still shows what
                // actually happened.
                report.mReportCodeDebugMsg = "oldEvent:" + event.reportCodeMsg();
            }
        } else if (DataCenter.getInstance().getMediaState().isAppStopped() && event.bExitApp() && event.isInError()) {
            report = AppReportCode.CODE_APP_STATUS_ON_STOP_ERROR;
            report.mReportCodeDebugMsg = "oldEvent:" + event.reportCodeMsg();
        }

        return report;
    }

    /**
     * 清楚所有发送过的事件记录
     */
    public void clear() {
        // Only the posted record is cleared; pendingEvents is left as it is.
        postedEvents.clear();
        VIULogger.water(3, ReportManager.reportWaterTag, "clear");
    }

    /**
     * 缓存这次上报的事件
     *
     * @param reportCode 编码上报事件实体类
     */
    public void addPendingEvent(AppReportCode reportCode) {
        // Recreated lazily so a null list never blocks queueing.
        if (pendingEvents == null) {
            pendingEvents = new ArrayList<>();
        }
        boolean replaced = false;
        // The loop does not break: every entry with the same code takes the new debug message and
        // keeps its place. Adding A("x"), then B, then A("y") leaves [A, B] with A carrying "y".
        for (int i = 0; i < pendingEvents.size(); i++) {
            AppReportCode replace = pendingEvents.get(i);
            if (replace.reportCode() == reportCode.reportCode()) {
                replace.setCodeDebugMsg(reportCode.mReportCodeDebugMsg);
                replaced = true;
            }
        }

        if (!replaced) {
            pendingEvents.add(reportCode);
        }
    }

    /**
     * 上报事件方法
     *
     * @param appReportCode 上报事件触发所需的参数
     * @param debugMsg      事件描述
     */
    public void postEvent(AppReportCode appReportCode, String debugMsg) {
        // Values and start time become zero and params empty, so anything set on the event earlier
        // is overwritten.
        postEventWithParams(appReportCode, debugMsg, 0, 0, "", 0);
    }

    /**
     * 上报事件
     * 1. 检测事件是否有效，无效会打印日志
     * 2. 对事件进行赋值操作
     * 3. 将事件加入已上报列表
     *
     * @param appReportCode 上报事件模型类
     * @param mReportCodeDebugMsg 错误发生的原因 code debug msg
     * @param mAppValue1 上报数据参数1
     * @param mAppValue2 上报数据参数2
     * @param mReportCodeParams 上报数据参数
     * @param mStartTimeMS 开始时间
     */
    public void postEventWithParams(AppReportCode appReportCode, String mReportCodeDebugMsg, int mAppValue1, int mAppValue2, String mReportCodeParams, long mStartTimeMS) {
        // A code of 0 is treated as invalid: it is logged, not sent and not recorded.
        if (appReportCode == null || appReportCode.reportCode() == 0) {
            VIULogger.water(6, ReportManager.reportWaterTag, "post report:code is null or reportcode is 0," + "debugMsg:" + mReportCodeDebugMsg);
        } else {
            // Clearing ex params stops a value left by postEventWithExParams from steering
            // dispatchListeners into the string-status branch.
            appReportCode.mAppExParams = null;
            appReportCode.mAppValue1 = mAppValue1;
            appReportCode.mAppValue2 = mAppValue2;
            appReportCode.mReportCodeDebugMsg = mReportCodeDebugMsg;
            appReportCode.mReportCodeParams = mReportCodeParams;
            appReportCode.mStartTimeMS = mStartTimeMS;
            // The original event is recorded even when postReport substituted it or the exit veto
            // cancelled it.
            postReport(appReportCode, mReportCodeDebugMsg);
            postedEvents.add(appReportCode);
        }
    }

    /**
     * 带扩展参数上报事件
     *
     * @param appReportCode 上报事件
     * @param mReportCodeDebugMsg 错误发生的原因 code debug msg
     * @param mAppExParams 上报数据参数
     */
    public void postEventWithExParams(AppReportCode appReportCode, String mReportCodeDebugMsg, String mAppExParams) {
        if (appReportCode == null || appReportCode.reportCode() == 0) {
            VIULogger.water(6, ReportManager.reportWaterTag, "post report:code is null or reportcode is 0," + "debugMsg:" + mReportCodeDebugMsg);
        } else {
            // mStartTimeMS is not reset here and keeps whatever the last post set.
            appReportCode.mAppExParams = mAppExParams;
            appReportCode.mAppValue1 = 0;
            appReportCode.mAppValue2 = 0;
            appReportCode.mReportCodeParams = null;
            appReportCode.mReportCodeDebugMsg = mReportCodeDebugMsg;
            postReport(appReportCode, mReportCodeDebugMsg);
            postedEvents.add(appReportCode);
        }
    }

    /**
     * 分发事件响应监听
     *
     * @param helper
     *            :监听管理类
     * @param event
     *            :上报事件
     */
    public void dispatchListeners(APPListenerHelper helper, AppReportCode event) {
        // A zero errCode means no callback of any kind.
        if (event != null && event.errCode() != 0) {
            if (helper != null) {
                // Error takes precedence; an event that is in error never gets the status
                // callback.
                if (event.isInError()) {
                    helper.dispatchOnPlayErrorListener(event.errCode(), event.reportCode(), event.errCodeMsg());
                } else if (event.isInStatus()) {
                    // A non-empty ex-params string picks the string overload; otherwise the two
                    // numeric values are passed.
                    if (!TextUtils.isEmpty(event.mAppExParams)) {
                        helper.dispatchOnPlayStatusListener(event.errCode(), event.reportCode(), event.mAppExParams);
                    } else {
                        helper.dispatchOnPlayStatusListener(event.errCode(), event.mAppValue1, event.mAppValue2, event.reportCode(), event.errCodeMsg());
                    }
                }

                // The release callback is independent of the error/status branch and can follow
                // either one.
                if (event.bExitApp()) {
                    helper.dispatchOnPlayReleasedListener(event.errCode(), event.reportCode(), event.isInError(), event.errCodeMsg());
                }
            }

        }
    }

    /**
     * 检查任务中是否已经存在 参数事件，
     *
     * @param event 要检查的事件对象
     * @return true：事件已经在任务列表里，false：事件不在任务列表里
     */
    public boolean hasReported(AppReportCode event) {
        if (postedEvents.size() != 0 && event != null) {
            // The index loop rechecks size() each pass; an exception during the scan, such as the
            // list shrinking between size() and get(), is printed and the method falls through to
            // false.
            try {
                for (int i = 0; i < postedEvents.size(); ++i) {
                    if (postedEvents.get(i).reportCode() == event.reportCode()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * 刷新缓存队列
     */
    public void flushPendingEvents() {
        if (pendingEvents != null && pendingEvents.size() != 0) {
            // postEvent resets values and params to zero or empty, so only the queued debug
            // message survives from the cached event.
            for (int i = 0; i < pendingEvents.size(); i++) {
                AppReportCode appReportCode = pendingEvents.get(i);
                if (appReportCode != null) {
                    postEvent(appReportCode, appReportCode.mReportCodeDebugMsg);
                }
            }

            // Emptied after the loop, so each cached event is posted once per flush.
            pendingEvents.clear();
        }
    }

    /**
     * 不带描述上报事件
     */
    public void postEventWithoutMsg(AppReportCode event) {
        postEventWithParams(event, "", 0, 0, "", 0);
    }

    /**
     * 根据GSM和BE回调，上报渲染回调状态，和推流结束状态
     */
    public void postStreamStateEvents() {
        boolean isGSMReady = DataCenter.getInstance().getSession().isGsmReady();
        boolean isBEReady = DataCenter.getInstance().getSession().isBeReady();

        // Two flags map to four codes: both ready gives GSM_BE, only GSM gives GSM, only BE gives
        // BE, and neither gives NONE.
        this.postEventWithoutMsg(isGSMReady && isBEReady ? AppReportCode.CODE_READY_RENDER_GSM_BE :
                isGSMReady && !isBEReady ? AppReportCode.CODE_READY_RENDER_GSM :
                        !isGSMReady && isBEReady ? AppReportCode.CODE_READY_RENDER_BE : AppReportCode.CODE_READY_RENDER_NONE);

        boolean isEndStreamGSM = DataCenter.getInstance().getSession().isGsmStreamEnded();
        boolean isEndStreamBE = DataCenter.getInstance().getSession().isBeStreamEnded();

        // The same four-way mapping as above, applied to the stream-ended flags.
        this.postEventWithoutMsg(isEndStreamGSM && isEndStreamBE ?
                AppReportCode.CODE_END_STREAM_GSM_BE : isEndStreamGSM && !isEndStreamBE ?
                AppReportCode.CODE_END_STREAM_GSM : !isEndStreamGSM && isEndStreamBE ?
                AppReportCode.CODE_END_STREAM_BE : AppReportCode.CODE_END_STREAM_NONE);
    }


    /**
     * Removes only the first entry whose report code matches; further duplicates stay recorded.
     */
    public void removeEvent(AppReportCode appReportCode) {
        if (postedEvents.size() != 0 && appReportCode != null) {
            Iterator<AppReportCode> iter = this.postedEvents.iterator();

            do {
                if (!iter.hasNext()) {
                    return;
                }

                AppReportCode event = iter.next();
                if (event.reportCode() == appReportCode.reportCode()) {
                    iter.remove();
                    break;
                }
            } while (true);
        }
    }
}
