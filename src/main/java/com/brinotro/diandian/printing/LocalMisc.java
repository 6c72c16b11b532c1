package com.brinotro.diandian.printing;

/**
 * One row of the LocalMisc table: a SyncRecord kept only on this device, with the device's id.
 */
public final class LocalMisc {
    public String  id;
    public String  dataJson;
    public Integer type;
    public Integer version;
    public String  restaurantId;
    public String  deviceId;
    public String  referer;

    public LocalMisc(String id, String dataJson, Integer type, Integer version, String restaurantId, String deviceId, String referer) {
        this.id           = id;
        this.dataJson     = dataJson;
        this.type         = type;
        this.version      = version;
        this.restaurantId = restaurantId;
        this.deviceId     = deviceId;
        this.referer      = referer;
    }
}
