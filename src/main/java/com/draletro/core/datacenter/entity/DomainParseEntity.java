/*
 * Builds the set of connection candidates for one game server from six resource shapes: two ARL
 * entity types, two Gson entities and two protobuf-nano Cloudgame messages. Each typed parseFrom
 * returns null for null input and otherwise calls the five-argument parseFrom. That method creates
 * a domain, IPv6 and IPv4 AddressUseStatus, derives the base port, and keeps the named port map
 * and address type. isEnable then checks that port map against the current StreamType, and
 * getForwardPortJson exports the map as JSON. The reported, spare and parse-failed flags are only
 * stored here and are set by callers.
 */
package com.draletro.core.datacenter.entity;

import android.text.TextUtils;

import com.draletro.adapter.contract.StreamType;
import com.draletro.core.datacenter.DataCenter;
import com.pb.nano.Cloudgame;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainParseEntity {
    private String domainUrl;
    /**
     * Base port, set by parseFrom to the IPv4 port segment times 100.
     */
    private int port = 0;
    private boolean isReported;
    private boolean isSpare;
    public boolean isParseFailed;
    /**
     * Copy-on-write, so code iterating the candidates sees a snapshot and is not disturbed by
     * concurrent adds or removals.
     */
    public CopyOnWriteArrayList<AddressUseStatus> mAddressUseStatuses;

    /**
     * Address type from the source. The value 1 makes isEnable require specific keys in portMap.
     */
    public int portType = 0;
    /**
     * Port names mapped to port numbers. This is null for the Gson-based sources, and parseFrom
     * stores the caller's map by reference.
     */
    public Map<String, Integer> portMap;

    public DomainParseEntity() {
    }

    public static DomainParseEntity parseFrom(ARLEntity.Game_resource info) {
        if (info == null) {
            return null;
        }
        return parseFrom(info.getResource_ipv4_address(), info.getResource_ipv6_address(), info.getResource_ipv4_portseg(), info.getPort_map(), info.getAddress_type());
    }

    public static DomainParseEntity parseFrom(ARLEntity.Spare_resource_address info) {
        if (info == null) {
            return null;
        }
        return parseFrom(info.getResource_ipv4_address(), info.getResource_ipv6_address(), info.getResource_ipv4_portseg(), info.getPort_map(), info.getAddress_type());
    }

    public static DomainParseEntity parseFrom(GameResource info) {
        if (info == null) {
            return null;
        }
        // The Gson entity has no IPv6 address or port map, so it passes an empty IPv6 string, a
        // null map and type 0, which makes isEnable return true.
        return parseFrom(info.getResourceIpv4Address(), "", info.getResourceIpv4Portseg(), null, 0);
    }

    public static DomainParseEntity parseFrom(SpareResourceAddress info) {
        if (info == null) {
            return null;
        }
        return parseFrom(info.getResourceIpv4Address(), "", info.getResourceIpv4Portseg(), null, 0);
    }

    public static DomainParseEntity parseFrom(Cloudgame.GameResource info) {
        if (info == null) {
            return null;
        }
        return parseFrom(info.resourceIpv4Address, info.resourceIpv6Address, info.resourceIpv4Portseg, info.resourcePortMap, info.addressType);
    }

    public static DomainParseEntity parseFrom(Cloudgame.ResourceAddress info) {
        if (info == null) {
            return null;
        }
        return parseFrom(info.resourceIpv4Address, info.resourceIpv6Address, info.resourceIpv4Portseg, info.resourcePortMap, info.addressType);
    }

    public static DomainParseEntity parseFrom(String ipv4Address, String ipv6Address, int ipv4PortSeg, Map<String, Integer> portMap, int addressType) {
        DomainParseEntity entity = new DomainParseEntity();
        CopyOnWriteArrayList<AddressUseStatus> statusList = new CopyOnWriteArrayList<>();
        // The domain candidate is created with a connect type but no address.
        AddressUseStatus statusUseDomain = new AddressUseStatus();
        statusUseDomain.setConnectType(AddressUseStatus.ConnectType.domain);
        AddressUseStatus statusUseIpv6 = new AddressUseStatus();
        statusUseIpv6.setConnectType(AddressUseStatus.ConnectType.ipv6);
        AddressUseStatus statusUseIpv4 = new AddressUseStatus();
        statusUseIpv4.setConnectType(AddressUseStatus.ConnectType.ipv4);
        // An empty or null IPv4 address leaves that candidate without an address, but it is still
        // added to the list.
        if (!TextUtils.isEmpty(ipv4Address)) {
            statusUseIpv4.setAddress(ipv4Address);
        }
        if (!TextUtils.isEmpty(ipv6Address)) {
            statusUseIpv6.setAddress(ipv6Address);
            // An IPv6 candidate is disabled only when it has an address and the shared link state
            // reports IPv6 as off.
            if (!DataCenter.getInstance().getLinkState().ipv6Enabled) {
                statusUseIpv6.setDisable(true);
            }
        }
        // The list always holds exactly three entries in the order domain, IPv6, IPv4, whichever
        // addresses were present.
        statusList.add(statusUseDomain);
        statusList.add(statusUseIpv6);
        statusList.add(statusUseIpv4);
        entity.setAddressUseStatuses(statusList);
        // For example, a port segment of 45 gives port 4500. Segments above about 21 million
        // overflow int and wrap.
        entity.setPort(ipv4PortSeg * 100);
        entity.portMap = portMap;
        entity.portType = addressType;
        return entity;
    }

    public CopyOnWriteArrayList<AddressUseStatus> getAddressUseStatuses() {
        return this.mAddressUseStatuses;
    }

    public String getDomainUrl() {
        return this.domainUrl;
    }

    /**
     * A null map gives an empty object, and null keys are skipped. A JSONException is swallowed,
     * which leaves the object holding only the keys added before it.
     */
    public JSONObject getForwardPortJson() {
        JSONObject resultJObj = new JSONObject();
        if (this.portMap != null) {
            Set<String> set = this.portMap.keySet();
            if (set != null) {
                try {
                    for (String key : set) {
                        if (key != null) {
                            resultJObj.put(key, this.portMap.get(key));
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return resultJObj;
    }

    public int getPort() {
        return this.port;
    }

    public boolean getReported() {
        return this.isReported;
    }

    /**
     * Any portType other than 1 counts as enabled. With type 1, the map must contain "gsmHttp2"
     * plus the keys for the stream type: type 2 needs commonCControl, commonCVideo and
     * commonCAudio, type 3 needs wsAVC, and any other type needs rtcSignal.
     */
    public boolean isEnable() {
        boolean isEnable = true;
        if (this.portType == 1) {
            isEnable = false;
            if (this.portMap != null && this.portMap.containsKey("gsmHttp2")) {
                // Listing default first does not change matching: 2 and 3 still reach their own
                // cases. For example, type 1 with a map of {gsmHttp2, rtcSignal} under stream type
                // 3 returns false.
                switch (StreamType.getStreamType()) {
                    default:
                        isEnable = this.portMap.containsKey("rtcSignal");
                        break;
                    case 2:
                        if (this.portMap.containsKey("commonCControl") && this.portMap.containsKey("commonCVideo")) {
                            isEnable = this.portMap.containsKey("commonCAudio");
                            break;
                        }
                        isEnable = false;
                        break;
                    case 3:
                        isEnable = this.portMap.containsKey("wsAVC");
                        break;
                }
            }
        }
        return isEnable;
    }

    public boolean isParseFailed() {
        return this.isParseFailed;
    }

    public void setAddressUseStatuses(CopyOnWriteArrayList<AddressUseStatus> addressUseStatuses) {
        this.mAddressUseStatuses = addressUseStatuses;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public void setIsSpare(boolean isSpare) {
        this.isSpare = isSpare;
    }

    public void setParseFailed(boolean parseFailed) {
        this.isParseFailed = parseFailed;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setReported(boolean reported) {
        this.isReported = reported;
    }

    @Override
    public String toString() {
        // Leaves out domainUrl, isReported and isSpare.
        return "DomainParseEntity{isParseFailed=" + this.isParseFailed + ",port=" + this.port + ",portType=" + this.portType + ",portMap=" + this.portMap + ", mAddressUseStatuses=" + this.mAddressUseStatuses + '}';
    }
}
