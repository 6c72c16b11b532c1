package com.brinotro.diandian.entity;

import java.io.Serializable;

/**
 * A service notification kept by MyApp for NotificationListActivity: title, message and the time
 * it arrived ("yyyy-MM-dd HH:mm:ss").
 */
public final class Notification implements Serializable {
    public String title;
    public String message;
    public String time;

    public Notification(String title, String message, String time) {
        this.title = title;
        this.message = message;
        this.time = time;
    }
}
