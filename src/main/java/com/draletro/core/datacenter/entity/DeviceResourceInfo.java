/*
 * Holds one device allocation record that Gson fills from the snake_case keys in the
 * @SerializedName annotations. The nested resource arrives as a raw JSON string under
 * "game_resource"; getGameResource parses it into a GameResource on first use and caches the
 * result, which DomainParseEntity.parseFrom(GameResource) can then turn into connection
 * candidates.
 */
package com.draletro.core.datacenter.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class DeviceResourceInfo {
    @SerializedName("device_id")
    private String deviceId;
    /**
     * Parsed cache of gameResourceJson with no annotation of its own, so Gson binds it only from a
     * "gameResource" key. Once non-null, later changes to gameResourceJson are not re-read unless
     * this is reset through setGameResource(null).
     */
    private GameResource gameResource;
    @SerializedName("game_resource")
    private String gameResourceJson;
    @SerializedName("mac_address")
    private String macAddress;
    @SerializedName("port_group")
    private String portGroup;
    @SerializedName("resource_domain")
    private String resourceDomain;
    @SerializedName("resource_ipv4_address")
    private String resourceIpv4Address;
    @SerializedName("resource_ipv4_portseg")
    private int resourceIpv4Portseg;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("spec_id")
    private int specId;
    @SerializedName("uid")
    private long uid;
    @SerializedName("zone_id")
    private int zoneId;

    public DeviceResourceInfo() {
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Returns the cached object if set. Otherwise it parses the JSON string when one exists, and
     * returns null when there is no string or the parse throws.
     */
    public GameResource getGameResource() {
        // Lazily parsed from the raw "game_resource" JSON string
        if (this.gameResource == null && this.gameResourceJson != null) {
            try {
                // A failed parse leaves gameResource null, so the next call retries the parse
                // instead of caching the failure.
                this.gameResource = new Gson().fromJson(this.gameResourceJson, GameResource.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.gameResource;
    }

    public String getGameResourceJson() {
        return this.gameResourceJson;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getPortGroup() {
        return this.portGroup;
    }

    public String getResourceDomain() {
        return this.resourceDomain;
    }

    public String getResourceIpv4Address() {
        return this.resourceIpv4Address;
    }

    public int getResourceIpv4Portseg() {
        return this.resourceIpv4Portseg;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public int getSpecId() {
        return this.specId;
    }

    public long getUid() {
        return this.uid;
    }

    public int getZoneId() {
        return this.zoneId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGameResource(GameResource gameResource) {
        this.gameResource = gameResource;
    }

    public void setGameResourceJson(String gameResourceJson) {
        this.gameResourceJson = gameResourceJson;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setPortGroup(String portGroup) {
        this.portGroup = portGroup;
    }

    public void setResourceDomain(String resourceDomain) {
        this.resourceDomain = resourceDomain;
    }

    public void setResourceIpv4Address(String resourceIpv4Address) {
        this.resourceIpv4Address = resourceIpv4Address;
    }

    public void setResourceIpv4Portseg(int resourceIpv4Portseg) {
        this.resourceIpv4Portseg = resourceIpv4Portseg;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSpecId(int specId) {
        this.specId = specId;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }
}
