/*
 * Requests spare resource addresses from the backend through NetworkManager with a 3 second
 * timeout and merges them into the session's address list. requestSpareAddresses sends only while
 * the session allows spare addresses. It calls onSpareAddressRequested whenever a session exists,
 * even when nothing was sent. One static callback reads the result code: one code logs a failure,
 * another turns spare requests off, and the success code prepends the returned addresses and then
 * notifies the session.
 */
package com.draletro.core.datacenter;

import com.google.protobuf.nano.MessageNano;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.datacenter.entity.DomainParseEntity;
import com.draletro.core.helper.MessageFactory;
import com.draletro.core.network.NetworkManager;
import com.draletro.core.network.RequestCallbacks;
import com.draletro.core.network.api.ApiConfig;
import com.draletro.core.network.api.NetworkRequest;
import com.draletro.core.utils.ViewportUtils;
import com.pb.nano.Cloudgame;

import java.util.concurrent.CopyOnWriteArrayList;

public class SpareAddressRequester {

    /**
     * Shared by every request, so it keeps no per-request state and reads the session at response
     * time.
     */
    private static RequestCallbacks.ResponseListener callback = new RequestCallbacks.ResponseListener() {

        public void onResponse(int type, Object response, NetworkRequest request) {

            if (response != null) {
                Cloudgame.CGRspAllocSpareAddress rsp = (Cloudgame.CGRspAllocSpareAddress) response;
                if (rsp.result != null) {
                    VIULogger.water(9, "LsLaunch", ViewportUtils.toLogString(rsp.toString()));
                    int gErrorCode = rsp.result.gerrcode;

                    // This code is logged and ends handling with no change to the session.
                    if (gErrorCode == 5700301) {
                        VIULogger.water(9, "LsLaunch", "get spare address form backend failed! gErrorCode : " + gErrorCode);
                        return;
                        // 达最大重试次数
                    } else if (gErrorCode == 5700302) {
                        Session session = DataCenter.getInstance().getSession();
                        if (session != null) {
                            // With the flag cleared, later requestSpareAddresses calls skip
                            // sending. Execution then falls through to the success check below,
                            // which does not match.
                            session.setSpareAddressEnabled(false);
                        }
                        VIULogger.water(9, "LsLaunch", "get spare address form backend reach maxCount !");
                    }
                    if (gErrorCode == 5700300) {
                        // An empty address list returns early, without notifying the session.
                        if (rsp.resourceAddresses == null || rsp.resourceAddresses.length <= 0) {
                            return;
                        }
                        VIULogger.water(9, "LsLaunch", "get spare address form backend suc !");
                        Session session = DataCenter.getInstance().getSession();
                        if (session != null) {
                            CopyOnWriteArrayList<DomainParseEntity> domainParseEntities = session.getDomainParseEntities();
                            if (domainParseEntities == null) {
                                domainParseEntities = new CopyOnWriteArrayList<>();
                            }
                            for (int i = 0; i < rsp.resourceAddresses.length; i++) {
                                // Each address is inserted at index 0, which reverses the returned
                                // order and puts the new addresses ahead of existing ones.
                                // Returned [A, B] added to [M] gives [B, A, M].
                                domainParseEntities.add(0, DomainParseEntity.parseFrom(rsp.resourceAddresses[i]));
                            }
                            // Stored back because the list may have been newly created above.
                            session.setDomainParseEntities(domainParseEntities);
                            session.onSpareAddressUpdated();
                        }
                    }
                }
            }
        }

        @Override
        public void onTimeout(NetworkRequest request) {
            // A timeout is only logged. The enabled flag stays set, so a later call can try again.
            VIULogger.water(9, "LsLaunch", "get spare address form backend timeout !");
        }
    };

    public static void requestSpareAddresses() {
        Session session = DataCenter.getInstance().getSession();
        if (session != null) {
            if (session.isSpareAddressEnabled()) {
                VIULogger.water(9, "LsLaunch", "to start get spare address form backend");
                String url = ApiConfig.getServerUrl();
                // The same server URL is both the send target and an input to the request message.
                Cloudgame.CGMessage cgMsg = MessageFactory.createAllocSpareAddressMessage(url);
                NetworkManager.getInstance().send(
                    url,
                        cgMsg.cmdtype,
                        MessageNano.toByteArray(cgMsg),
                    callback,
                        3 * 1000);// 3s超时
            }
            // Runs after the send has been handed to NetworkManager, and also when spare addresses
            // are disabled.
            session.onSpareAddressRequested();
        }
    }
}
