// Replacement for the app's backend: its push side, the socket.io server at http://msg.example/push
// (127.0.0.1:80, namespace /push) that emits "<restaurantId>ORDER_CHANGE", "...RESTAURANT_DATA_UPDATE",
// "...CLIENT_CUSTOM" and "...WEIXIN_ORDER" to every connected device.
package com.brinotro.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class Push {
    private SocketIOServer server;
    private SocketIONamespace namespace;
    private final LinkedList<String> log = new LinkedList<String>();

    void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer s = new SocketIOServer(config);
        SocketIONamespace ns = s.addNamespace("/push");
        try {
            s.start();
        } catch (RuntimeException e) {
            s.stop();
            throw e;
        }
        server = s;
        namespace = ns;
    }

    void emit(String restaurantId, String name, Map<String, Object> data) {
        String event = restaurantId + name;
        synchronized (log) {
            log.add(event + " " + Backend.GSON.toJson(data));
            while (log.size() > 500)
                log.removeFirst();
        }
        if (namespace != null)
            namespace.getBroadcastOperations().sendEvent(event, data);
    }

    List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    void clearLog() {
        synchronized (log) {
            log.clear();
        }
    }
}
