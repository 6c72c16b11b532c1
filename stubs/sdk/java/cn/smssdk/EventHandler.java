// Stand-in for the MobTech SMS SDK's callback (cn.smssdk.EventHandler), which cannot be had here.
package cn.smssdk;

public class EventHandler {

    public void afterEvent(int event, int result, Object data) {
    }

    public void beforeEvent(int event, Object data) {
    }

    public void onRegister() {
    }

    public void onUnregister() {
    }
}
