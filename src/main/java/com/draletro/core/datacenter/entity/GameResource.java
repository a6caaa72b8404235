/*
 * Gson-bound model of one game resource as given by the snake_case keys, usually built by
 * DeviceResourceInfo.getGameResource from its raw JSON string.
 * DomainParseEntity.parseFrom(GameResource) reads only resourceIpv4Address and
 * resourceIpv4Portseg. Each SpareResourceAddress in the spare list can be passed to that class's
 * matching overload to get a fallback candidate. Keys missing from the JSON leave strings and the
 * list null and ints 0.
 */
package com.draletro.core.datacenter.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameResource {
    @SerializedName("a_session_id")
    private String aSessionId;
    @SerializedName("c_session_id")
    private String cSessionId;
    @SerializedName("control_info_url")
    private String controlInfoUrl;
    @SerializedName("direct_ipv4_address")
    private String directIpv4Address;
    /**
     * Taken as a port number directly, unlike the portseg fields, which DomainParseEntity
     * multiplies by 100.
     */
    @SerializedName("direct_ipv4_port")
    private int directIpv4Port;
    @SerializedName("resource_domain")
    private String resourceDomain;
    @SerializedName("resource_ipv4_address")
    private String resourceIpv4Address;
    /**
     * Port segment, not a port: parseFrom turns 45 into base port 4500.
     */
    @SerializedName("resource_ipv4_portseg")
    private int resourceIpv4Portseg;
    /**
     * Not read by DomainParseEntity.parseFrom(GameResource), which passes neither an IPv6 address
     * nor this segment.
     */
    @SerializedName("resource_ipv6_portseg")
    private int resourceIpv6Portseg;
    @SerializedName("resource_type")
    private int resourceType;
    /**
     * Null when the key is absent. Callers iterating it must check for that before looping.
     */
    @SerializedName("spare_resource_address")
    private List<SpareResourceAddress> spareResourceAddress;
    @SerializedName("v_session_id")
    private String vSessionId;
    @SerializedName("vmid")
    private int vmId;
    @SerializedName("vpad_total")
    private int vpadTotal;

    /**
     * No-argument constructor used by Gson when it builds the object.
     */
    public GameResource() {
    }

    public String getControlInfoUrl() {
        return this.controlInfoUrl;
    }

    public String getDirectIpv4Address() {
        return this.directIpv4Address;
    }

    public int getDirectIpv4Port() {
        return this.directIpv4Port;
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

    public int getResourceIpv6Portseg() {
        return this.resourceIpv6Portseg;
    }

    public int getResourceType() {
        return this.resourceType;
    }

    public List<SpareResourceAddress> getSpareResourceAddress() {
        return this.spareResourceAddress;
    }

    public int getVmId() {
        return this.vmId;
    }

    public int getVpadTotal() {
        return this.vpadTotal;
    }

    /**
     * The getter and setter names for the a, c and v session ids keep the field's lowercase first
     * letter, as in getaSessionId.
     */
    public String getaSessionId() {
        return this.aSessionId;
    }

    public String getcSessionId() {
        return this.cSessionId;
    }

    public String getvSessionId() {
        return this.vSessionId;
    }

    public void setControlInfoUrl(String controlInfoUrl) {
        this.controlInfoUrl = controlInfoUrl;
    }

    public void setDirectIpv4Address(String directIpv4Address) {
        this.directIpv4Address = directIpv4Address;
    }

    public void setDirectIpv4Port(int directIpv4Port) {
        this.directIpv4Port = directIpv4Port;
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

    public void setResourceIpv6Portseg(int resourceIpv6Portseg) {
        this.resourceIpv6Portseg = resourceIpv6Portseg;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public void setSpareResourceAddress(List<SpareResourceAddress> spareResourceAddress) {
        this.spareResourceAddress = spareResourceAddress;
    }

    public void setVmId(int vmId) {
        this.vmId = vmId;
    }

    public void setVpadTotal(int vpadTotal) {
        this.vpadTotal = vpadTotal;
    }

    public void setaSessionId(String aSessionId) {
        this.aSessionId = aSessionId;
    }

    public void setcSessionId(String cSessionId) {
        this.cSessionId = cSessionId;
    }

    public void setvSessionId(String vSessionId) {
        this.vSessionId = vSessionId;
    }
}
