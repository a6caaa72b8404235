/*
 * Checks that starting the WeChat pay-entry activity right after launch, with command type 5,
 * forwards that extra to FluwxWXEntryActivity, finishes with result 0 and leaves MainActivity on
 * top.
 */
package com.lorbeto.fufuhub;

import static org.junit.Assert.assertTrue;

import com.lorbeto.fufuhub.host.HostTest;

import org.junit.Test;

public class WXPayEntryTest extends HostTest {

    @Test
    public void withNoPendingStreamMallPayTheIntentGoesToFluwx() {
        String out = step("start com.lorbeto.fufuhub.wxapi.WXPayEntryActivity _wxapi_command_type=5");
        assertHas(out, "started FluwxWXEntryActivity _wxapi_command_type=5");
        assertHas(out, "finished WXPayEntryActivity result=0");
        assertTrue(host.top() instanceof MainActivity);
    }
}
