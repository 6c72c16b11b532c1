/*
 * Wraps a socket.io client for one fixed push endpoint. connect creates the socket and routes its
 * connect, disconnect, error and timeout events into the connected flag and the optional
 * PushListener. subscribe attaches handlers under a room-plus-topic event name and records that
 * name, and disconnect detaches every recorded name before closing the socket. subscribe does
 * nothing until connect has been called, and again after disconnect.
 */
package com.brinotro.diandian;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

public final class PushClient {
    public enum PushEventType{
        ORDER_CHANGE(1, "ORDER_CHANGE"),
        WEIXIN_ORDER(2, "WEIXIN_ORDER"),
        /**
         * The wire name differs from the constant name here, so look events up by the name field
         * rather than by name().
         */
        RESTAURANT_DATA_CHANGE(3, "RESTAURANT_DATA_UPDATE"),
        CLIENT_CUSTOM(4, "CLIENT_CUSTOM");
        private int code;
        public String name;

        PushEventType(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public interface PushListener{
        void onConnected();
        void onDisconnected();
        void onError();
    }
    public PushListener listener;

    private Socket socket;
    /**
     * Written from socket callbacks, which can run off the caller's thread; it only reflects the
     * last event seen.
     */
    boolean connected = false;
    private Set<String> subscribedEvents = new HashSet<>();

    private Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connected = true;
            if(listener != null)
                listener.onConnected();
        }
    };

    private Emitter.Listener onDisconnectListener =  new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connected = false;
            if(listener != null)
                listener.onDisconnected();
        }
    };

    private Emitter.Listener onErrorListener =  new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connected = false;
            if(listener != null)
                listener.onError();
        }
    };

    public Socket connect(){
        try {
            socket = IO.socket("http://msg.example/push");
            socket.on("connect", onConnectListener);
            socket.on("disconnect", onDisconnectListener);
            socket.on("connect_error", onErrorListener);
            // A timeout is treated like a connect error: both clear connected and call onError.
            socket.on("connect_timeout", onErrorListener);
            socket.connect();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        return socket;
    }

    public void subscribe(String room, String topic, Emitter.Listener listener){
        // The event name is room and topic joined with no separator, so "r1"+"t" and "r"+"1t" both
        // give "r1t" and the second subscribe is skipped because a handler already exists.
        if(socket != null && !socket.hasListeners(room + topic)) {
            subscribedEvents.add(room + topic);
            socket.on(room + topic, listener);
        }
    }

    public void disconnect(){
        if(socket != null) {
            // Only names recorded by subscribe are removed with off; the connect and disconnect
            // handlers stay on the old socket.
            for (String e: subscribedEvents
                 ) {
                socket.off(e);
            }
        }
        subscribedEvents.clear();

        if(socket != null){
            socket.disconnect();
            // Clearing the field makes later subscribe calls no-ops until connect builds a new
            // socket.
            socket = null;
        }
    }

}
