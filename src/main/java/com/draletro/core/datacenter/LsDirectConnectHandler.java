/*
 * Handles a launch Bundle carrying a JSON "game_resource" string by parsing it with Gson and
 * copying the uid, device id and session ids into the shared LinkState and Session. It then
 * rebuilds the session's list of candidate addresses, with the main entry first and the spare
 * addresses after it in order. Next it stores the CPU count flag, report interval and launch mode,
 * and matches the device identity against the codec-render list from cloud config. Last it marks
 * the session as direct-connect. handle returns true only when the key exists and parsing yields
 * an object.
 */
package com.draletro.core.datacenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.draletro.core.cloudconfigcenter.entity.CloudJsonEntity;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.datacenter.entity.DeviceResourceInfo;
import com.draletro.core.datacenter.entity.DomainParseEntity;
import com.draletro.core.datacenter.entity.GameResource;
import com.draletro.core.datacenter.entity.SpareResourceAddress;
import com.draletro.core.datareport.appreport.AppReportCode;
import com.draletro.core.datareport.appreport.ReportEventQueue;
import com.draletro.core.datareport.appreport.ReportManager;
import com.draletro.play.deviceInfo.DeviceInfoEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
   @Description: LS直连处理。
 */
public class LsDirectConnectHandler {

    /**
     * Appends one entry to the session's address list, creating the list if the session has none.
     * The priority flag only decides whether to post reports: one when IPv4 priority is off, or
     * one when the entry's domain URL is empty. A null entity is logged and skipped.
     */
    private static void addIpEntity(DomainParseEntity domainParseEntity, boolean isPriority){
        if(domainParseEntity == null){
            VIULogger.water(9, "AVCConnHandle", "domainParseEntity is null when addIpEntity");
            return;
        }

        if(isPriority){
            if(!DataCenter.getInstance().getLinkState().ipv4PriorityEnabled){

                ReportEventQueue.getInstance().postEventWithoutMsg(AppReportCode.CODE_IPV4_NOT_OPEN_PRIORITY);
            }else if(TextUtils.isEmpty(domainParseEntity.getDomainUrl())){
                //ipv4和ipv6地址均为获取到
                ReportEventQueue.getInstance().postEventWithoutMsg(AppReportCode.CODE_IPV4_IPV6_NOT_EXIST);
            }
        }

        CopyOnWriteArrayList<DomainParseEntity> domainParseEntities = DataCenter.getInstance().getSession().getDomainParseEntities();
        if(null == domainParseEntities){
            domainParseEntities = new CopyOnWriteArrayList<>();
        }

        domainParseEntities.add(domainParseEntity);

        // Stored back so that a newly created list actually ends up in the session.
        DataCenter.getInstance().getSession().setDomainParseEntities(domainParseEntities);
    }

    /**
     * Releases any existing entries first, so a repeated launch does not stack new addresses on
     * old ones.
     */
    private static void applyGameResource(GameResource gameResource, String resourceIpv4Address){
        if(DataCenter.getInstance().getSession().getDomainParseEntities() != null && DataCenter.getInstance().getSession().getDomainParseEntities().size() > 0){
            DataCenter.getInstance().getSession().releaseDomainParseEntities();
        }

        // 使用APP传过来的ipv4地址
        if(!TextUtils.isEmpty(resourceIpv4Address)){
            VIULogger.water(9, "LsDirectConnect", "use outer resource ipv4 address:" + resourceIpv4Address);
            gameResource.setResourceIpv4Address(resourceIpv4Address);
        }

        DomainParseEntity mainIp = DomainParseEntity.parseFrom(gameResource);

        // The main entry is kept separately in the session and is also added first to the list,
        // with priority reporting.
        DataCenter.getInstance().getSession().setMainDomainParseEntity(mainIp);

        addIpEntity(mainIp, true);

        List<SpareResourceAddress> spareIps = gameResource.getSpareResourceAddress();
        if(spareIps == null || spareIps.size() == 0){

            VIULogger.water(9, "LsDirectConnect", "spareResourceAddress empty");
        }else{
            // Spare entries are appended in received order after the main one, without priority
            // reports.
            for(int i = 0; i < spareIps.size(); i++){
                DomainParseEntity spareIp = DomainParseEntity.parseFrom(spareIps.get(i));

                addIpEntity(spareIp, false);
            }
        }
    }

    public static boolean handle(Bundle bundle) {

        Log.d("LsDirectConnect", "LsDirectConnect handle: ");
        if (bundle.containsKey("game_resource")) {

            ReportManager.getInstance().setReportUrl("http://report.example:18097/v1/client/report");
            String gameResJson = bundle.getString("game_resource");
            Gson gson = new Gson();
            // Gson returns null for a null or empty string, which leads to the false return below.
            // Malformed JSON throws instead, and that is not caught here.
            DeviceResourceInfo deviceResourceInfo = gson.fromJson(gameResJson, DeviceResourceInfo.class);
            if (deviceResourceInfo != null) {
                deviceResourceInfo.getGameResource();
            }
            if (deviceResourceInfo == null) {
                return false;
            }

            Session session = DataCenter.getInstance().getSession();
            LinkState linkState = DataCenter.getInstance().getLinkState();

            linkState.uid = String.valueOf(deviceResourceInfo.getUid());
            // A narrowing cast to int, so a uid outside the int range does not keep its value.
            linkState.numericUid = (int) deviceResourceInfo.getUid();
            linkState.setDeviceId(deviceResourceInfo.getDeviceId());

            session.setUid(String.valueOf(deviceResourceInfo.getUid()));
            session.setSessionId(deviceResourceInfo.getSessionId());

            // Pending report events are flushed only after the uid and session id have been
            // stored.
            ReportEventQueue.getInstance().flushPendingEvents();

            // Without a game resource, the session ids and address list are left untouched, yet
            // handle still finishes and returns true.
            if (deviceResourceInfo.getGameResource() != null) {
                session.setAudioSessionId(deviceResourceInfo.getGameResource().getaSessionId());
                session.setVideoSessionId(deviceResourceInfo.getGameResource().getvSessionId());
                session.setCSessionId(deviceResourceInfo.getGameResource().getcSessionId());

                session.setCSessionId(deviceResourceInfo.getGameResource().getcSessionId());
                // 保存多手柄个数
                session.setVpadTotal((long) deviceResourceInfo.getGameResource().getVpadTotal());

                session.setResourceDomain(deviceResourceInfo.getGameResource().getResourceDomain());
                // Launch time is reset to 0 for each direct-connect launch.
                session.setLaunchTime(0);
                applyGameResource(deviceResourceInfo.getGameResource(), deviceResourceInfo.getResourceIpv4Address());
            }


            int cpuNum = com.draletro.core.utils.CpuUtils.getCpuNum();
            session.setSingleCpu(cpuNum == 1);

            DataCenter.getInstance().getLogState().setReportInterval(60);

            linkState.setLaunchMode(1);

            // 检查当前设备是否在编解码渲染设备名单中
            CloudJsonEntity cloudJsonEntity = com.draletro.core.cloudconfigcenter.CloudConfigCenter.getInstance().getCloudJsonEntity();
            DeviceInfoEntity deviceInfoEntity = com.draletro.play.deviceInfo.DeviceInfoManager.getInstance().getDeviceInfo();

            // Builds the key as brand-model-board-hardware, for example "b-m-bd-hw". It must equal
            // a cloud entry exactly, including case, to select codec rendering.
            String deviceInfo = deviceInfoEntity.brand + "-" + deviceInfoEntity.model + "-" + deviceInfoEntity.board + "-" + deviceInfoEntity.hardware;
            VIULogger.water(9, "LsDirectConnect", "deviceInfo:" + deviceInfo);
            if (cloudJsonEntity != null) {
                List<String> codecRenderDeviceInfo = cloudJsonEntity.getBody().getCodecRenderDeviceInfo();
                if (codecRenderDeviceInfo != null) {
                    // The loop does not stop at a match, so a duplicate entry just applies the
                    // same settings again.
                    for (int j = 0; j < codecRenderDeviceInfo.size(); j++) {

                        if (deviceInfo.equals(codecRenderDeviceInfo.get(j))) {
                            linkState.setCodecRenderType(1);
                            VIULogger.water(9, "LsDirectConnect", "deviceInfo is in cache,codec render");
                            DataCenter.getInstance().getSession().setCodecRender(true);
                        }
                    }
                }
            }
            // Game config is reset before the session is flagged as direct-connect.
            com.draletro.core.cloudconfigcenter.CloudConfigCenter.getInstance().resetGameConfig();
            DataCenter.getInstance().getSession().setDirectConnect(true);
            return true;
        }

        return false;
    }
}
