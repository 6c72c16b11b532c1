// Stand-in for the MobTech SMS SDK (cn.smssdk.SMSSDK), which cannot be had here. No SMS leaves this
// machine: getVerificationCode makes a 4-digit code, prints it on the console and keeps it (sentCode);
// submitVerificationCode accepts only that code for that phone. Results go to the registered handlers.
package cn.smssdk;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
    private static final HashMap<String, String> codes = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
        handler.onRegister();
    }

    public static synchronized void unregisterEventHandler(EventHandler handler) {
        if (handlers.remove(handler)) {
            handler.onUnregister();
        }
    }

    public static void getVerificationCode(String country, String phone) {
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        synchronized (SMSSDK.class) {
            codes.put(country + phone, code);
        }
        System.out.println("SMSSDK: verification code for +" + country + " " + phone + ": " + code);
        dispatch(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String sent;
        synchronized (SMSSDK.class) {
            sent = codes.get(country + phone);
        }
        if (sent != null && sent.equals(code)) {
            synchronized (SMSSDK.class) {
                codes.remove(country + phone);
            }
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("country", country);
            data.put("phone", phone);
            dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        } else {
            dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("验证码错误"));
        }
    }

    /** The last code sent to this phone and not yet used, or null (read by tests). */
    public static synchronized String sentCode(String country, String phone) {
        return codes.get(country + phone);
    }

    private static void dispatch(int event, int result, Object data) {
        List<EventHandler> current;
        synchronized (SMSSDK.class) {
            current = new ArrayList<EventHandler>(handlers);
        }
        for (EventHandler handler : current) {
            handler.beforeEvent(event, data);
            handler.afterEvent(event, result, data);
        }
    }
}
