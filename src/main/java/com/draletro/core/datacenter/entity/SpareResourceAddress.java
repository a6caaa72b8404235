package com.draletro.core.datacenter.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One spare address in GameResource's "spare_resource_address" list.
 */
public class SpareResourceAddress {
    @SerializedName("resource_ipv4_address")
    private String resourceIpv4Address;
    @SerializedName("resource_ipv4_portseg")
    private int resourceIpv4Portseg;

    public String getResourceIpv4Address() {
        return this.resourceIpv4Address;
    }

    public int getResourceIpv4Portseg() {
        return this.resourceIpv4Portseg;
    }
}
