/*
 * Handles re-entering a game: onStart stops the current stream, then, outside desktop mode, closes
 * the ACC channel and sends allocResource with a re-allocation flag, handing control back to
 * resource allocation. Its other lifecycle hooks do nothing.
 */
package com.draletro.core.gameFlow.status;

import com.draletro.core.common.log.VIULogger;
import com.draletro.core.gameFlow.GameFlowEvent;
import com.draletro.core.gameFlow.GameFlowStatus;
import com.draletro.core.network.NetworkManager;
import com.draletro.core.network.api.NetworkConstants.NetworkChannel;
import com.draletro.player.PlayerController;

import java.util.LinkedHashMap;

public class ReEnterGameStatus extends GameFlowStatus {

    @Override
    public void onInit() {

    }

    @Override
    public void onStart() {
        // The stream is stopped even in desktop mode, before reEnterGame's desktop check returns
        // early.
        PlayerController.getInstance().stopStream();
        reEnterGame();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onFrameRendered(long playerType) {

    }

    // Closes the ACC channel and asks the game flow to allocate the resource again.
    void reEnterGame(){
        VIULogger.water(9,"GameStatus_reEnterGame","start reEnterGame");
        if (com.draletro.core.datacenter.DataCenter.getInstance().getSession().isDesktopMode()) {
            VIULogger.water(9,"GameStatus_reEnterGame","desktop mode skip reEnterGame backend flow");
            return;
        }
        NetworkManager.getInstance().close(NetworkChannel.ACC);
        LinkedHashMap<String,Object> eventMap = new LinkedHashMap<>();
        // Flag passed with allocResource; its key is kept exactly as spelled.
        eventMap.put("IS_RALLOCETYPE",true);
        sendEvent(GameFlowEvent.allocResource,eventMap);
    }
}
