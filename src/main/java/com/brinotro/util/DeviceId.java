package com.brinotro.util;

import java.io.IOException;
import java.util.UUID;

/**
 * Unique ids for devices, records and requests: a random UUID written as 32 hex digits, which
 * fits the CHAR(32) id columns.
 */
public final class DeviceId {

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Id of a new local record.
     */
    public static String getId() throws IOException {
        return newId();
    }

    /**
     * Serial number of one order request.
     */
    public static String getSerialNo() {
        return newId();
    }
}
