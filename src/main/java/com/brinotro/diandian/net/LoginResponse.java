package com.brinotro.diandian.net;

import org.json.JSONObject;

/**
 * A reply of the share sign-in calls: code 0 means success, message tells why not, data holds the
 * reply's payload (ShareCode after a sign-in).
 */
public class LoginResponse {

    public int code;

    public String message;

    public JSONObject data;
}
