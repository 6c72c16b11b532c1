package com.brinotro.diandian.bll;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.net.LoginResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The share sign-in: a code is sent by SMS to a phone, and signing in with that code gives the
 * share code. Both replies are JSON {code (0 = ok), message, data}.
 */
public final class AccountService {

    private final ApiClient api;

    public AccountService(ApiClient api) {
        this.api = api;
    }

    /** POST /v2/share/sendCode with CellPhone. */
    public LoginResponse sendCode(String phone) throws IOException, JSONException {
        return post("https://api.brinotro.com/v2/share/sendCode", "CellPhone", phone);
    }

    /** POST /v2/share/login with Code; data holds ShareCode. */
    public LoginResponse shareLogin(String code) throws IOException, JSONException {
        return post("https://api.brinotro.com/v2/share/login", "Code", code);
    }

    private LoginResponse post(String url, String name, String value) throws IOException, JSONException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(name, value));
        HttpResponse response = api.postForm(url, nameValuePairs);
        ApiClient.checkStatusCode(response.getStatusLine().getStatusCode());
        JSONObject json = new JSONObject(new String(ApiClient.readFully(response.getEntity().getContent()), "UTF-8"));
        LoginResponse result = new LoginResponse();
        result.code = json.getInt("code");
        result.message = json.optString("message", null);
        result.data = json.optJSONObject("data");
        return result;
    }
}
