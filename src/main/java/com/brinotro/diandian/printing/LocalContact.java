package com.brinotro.diandian.printing;

import com.brinotro.diandian.entity.ContactInfo;

public final class LocalContact {
    public LocalMisc misc;
    public ContactInfo contact;

    public LocalContact(LocalMisc misc) {
        this.misc = misc;
        this.contact  = ContactInfo.parse(misc.dataJson);
    }

    public LocalContact(String recordId, String restaurantId, String deviceId, ContactInfo contact) {
        // The contact travels inside the row as JSON in dataJson, which lets the other constructor
        // parse it back.
        String json = contact.toJson();
        this.misc = new LocalMisc(recordId, json, 3, 0, restaurantId, deviceId, contact.phone);
        this.contact  = contact;
    }
}
