/*
 * Holds one peer's identity, server endpoint, version counters and the last version of each
 * device. It converts to and from UTF-8 JSON bytes with fromJson and toBytes, and to and from a
 * Parcel with writeToParcel and PeerCreator. The JSON and Parcel field orders are independent, but
 * the Parcel writer and reader must stay in the same order. Equality and hashing use only the peer
 * id, server IP and server port.
 */
package com.brinotro.diandian.bll;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Peer implements Parcelable {
    /**
     * The creator reads the fields back in exactly the order writeToParcel writes them.
     */
    public static final Parcelable.Creator CREATOR = new PeerCreator();

    private String peerId;
    private String restaurantId;
    private int sequenceNumber;

    private String peerName;

    private int type;

    private String serverIp;
    private int serverPort;

    private int version;
    private int restaurantLastVersion;
    private String appVersion;

    /**
     * Each entry is a Pair of a device id String and an Integer version. writeToParcel casts to
     * those two types, so other element types fail there.
     */
    private List devicesLastVersion;

    public Peer(String peerId, int sequenceNumber, String peerName, int type, String serverIp, int serverPort, int version,
                String restaurantId,
                int restaurantLastVersion, String appVersion, List devicesLastVersion)
    {
        this.peerId = peerId;
        this.restaurantId = restaurantId;
        this.sequenceNumber = sequenceNumber;
        this.peerName = peerName;
        this.type = type;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.version = version;

        this.restaurantLastVersion = restaurantLastVersion;
        this.appVersion = appVersion;

        // The given list is stored as it is, so later changes the caller makes to it show through
        // this peer.
        this.devicesLastVersion = devicesLastVersion;
    }

    /**
     * The required keys are ID, Name, Type, Version, AppVersion, RestaurantLastVersion and
     * DevicesLastVersion. If any is missing, or the bytes are not valid JSON, the method returns
     * null. Non-null or positive arguments override the endpoint in the JSON. For example,
     * fromJson(b, "x", 0) with "ServerPort": 9000 gives port 9000, while fromJson(b, "x", 8080)
     * keeps 8080.
     */
    public static Peer fromJson(byte[] jsonPeerInfo, String serverIp, int serverPort) {
        List devicesLastVersion = new ArrayList();

        try {
            JSONObject jsonObject = new JSONObject(new String(jsonPeerInfo, "utf-8"));

            String id = jsonObject.getString("ID");
            // A missing SequenceNumber defaults to 0.
            int sequenceNumber = 0;
            if (jsonObject.has("SequenceNumber")) {
                sequenceNumber = jsonObject.getInt("SequenceNumber");
            }
            String name = jsonObject.getString("Name");
            int type = jsonObject.getInt("Type");
            int version = jsonObject.getInt("Version");
            String appVersion = jsonObject.getString("AppVersion");

            String restaurantId = null;
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // leaves the restaurant id null.
            if (!jsonObject.isNull("RestaurantId")) {
                restaurantId = jsonObject.getString("RestaurantId");
            }
            int restaurantLastVersion = jsonObject.getInt("RestaurantLastVersion");

            String peerServerIp = null;
            if (jsonObject.has("ServerIP")) {
                peerServerIp = jsonObject.getString("ServerIP");
            }

            // The JSON port falls back to the argument. If the argument is non-positive and the
            // JSON has no ServerPort, the result keeps that non-positive value.
            int peerServerPort = serverPort;
            if (jsonObject.has("ServerPort")) {
                peerServerPort = jsonObject.getInt("ServerPort");
            }

            JSONArray jsonDeviceVers = jsonObject.getJSONArray("DevicesLastVersion");
            for (int i = 0; i < jsonDeviceVers.length(); ++i) {
                JSONObject jsonDeviceVer = jsonDeviceVers.getJSONObject(i);
                String deviceID = jsonDeviceVer.getString("DeviceID");
                int deviceLastVersion = jsonDeviceVer.getInt("LocalLastVersion");
                devicesLastVersion.add(new Pair(deviceID, deviceLastVersion));
            }

            // The fallbacks are applied only after all parsing succeeds, so a parse failure still
            // returns null.
            if (serverIp == null) serverIp = peerServerIp;
            if (serverPort <= 0) serverPort = peerServerPort;

            return new Peer(id, sequenceNumber, name, type, serverIp, serverPort, version, restaurantId,
                    restaurantLastVersion, appVersion, devicesLastVersion);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the same keys that fromJson reads. On Android, putting a null value removes the key,
     * so a null restaurantId or serverIp is left out; fromJson reads an absent RestaurantId back
     * as null. Any exception makes the method return null.
     */
    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", peerId);
            jsonObject.put("SequenceNumber", sequenceNumber);
            jsonObject.put("Name", peerName);
            jsonObject.put("Type", type);
            jsonObject.put("Version", version);
            jsonObject.put("AppVersion", appVersion);

            jsonObject.put("RestaurantId", restaurantId);
            jsonObject.put("RestaurantLastVersion", restaurantLastVersion);

            jsonObject.put("ServerIP", serverIp);
            jsonObject.put("ServerPort", serverPort);

            JSONArray jsonDeviceVers = new JSONArray();
            ListIterator iter = devicesLastVersion.listIterator();
            while (iter.hasNext()) {
                Pair deviceVer = (Pair) iter.next();
                JSONObject jsonDeviceVer = new JSONObject();
                // The pair's first item becomes DeviceID and its second item becomes
                // LocalLastVersion, matching the names fromJson reads.
                jsonDeviceVer.put("DeviceID", deviceVer.first);
                jsonDeviceVer.put("LocalLastVersion", deviceVer.second);
                jsonDeviceVers.put(jsonDeviceVer);
            }
            jsonObject.put("DevicesLastVersion", jsonDeviceVers);

            return jsonObject.toString();
        } catch (Exception ex) {
        }
        return null;
    }

    public final String getPeerId() {
        return peerId;
    }
    public final void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
    public final void setRestaurantId(String id) {
        this.restaurantId = id;
    }
    public final String getRestaurantId() {
        return this.restaurantId;
    }
    public final void setServerIp(String ip) {
        this.serverIp = ip;
    }
    public final int getSequenceNumber() {
        return sequenceNumber;
    }
    public final int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getServerIp() {
        return serverIp;
    }

    @Override
    public boolean equals(Object object) {
        // A non-Peer object falls through to Object.equals, which compares identity and is already
        // known to be false here.
        if (object == null)
            return false;
        if (object == this)
            return true;
        if (!(object instanceof Peer))
            return super.equals(object);

        Peer otherPeer = (Peer)object;
        // Both peers need a non-null peerId and serverIp for this comparison. Name, versions and
        // device list do not affect equality.
        return peerId.equals(otherPeer.peerId) && serverIp.equals(otherPeer.serverIp)
                && serverPort == otherPeer.serverPort;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal peers hash alike. For example, id hash 1,
        // IP hash 2 and port 80 give (1*31+2)*31+80 = 1103.
        return (peerId.hashCode() * 31 + serverIp.hashCode()) * 31 + serverPort;
    }

    public final int getServerPort() {
        return serverPort;
    }
    public final int getVersion() {
        return version;
    }
    public final int getRestaurantLastVersion() {
        return restaurantLastVersion;
    }
    public final String getAppVersion() {
        return appVersion;
    }
    public final List getDevicesLastVersion() {
        return devicesLastVersion;
    }

    /**
     * Produces the byte form that fromJson accepts, or null if the JSON could not be built.
     */
    public final byte[] toBytes() {
        String jsonString = toJson();
        if (jsonString != null) {
            try {
                return jsonString.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peerId);
        dest.writeInt(sequenceNumber);
        dest.writeString(peerName);
        dest.writeInt(type);
        dest.writeString(serverIp);
        dest.writeInt(serverPort);
        dest.writeInt(version);
        dest.writeString(restaurantId);
        dest.writeInt(restaurantLastVersion);
        dest.writeString(appVersion);

        // The count goes first so the reader knows how many id and version pairs follow.
        dest.writeInt(devicesLastVersion.size());
        Iterator iter = devicesLastVersion.iterator();
        while (iter.hasNext()) {
            Pair pair = (Pair)iter.next();
            dest.writeString((String)pair.first);
            // Unboxing throws if a pair's version is null.
            dest.writeInt((Integer)pair.second);
        }
    }

    /**
     * Reads a Peer in the order writeToParcel writes it.
     */
    static final class PeerCreator implements Parcelable.Creator<Peer> {
        @Override
        public Peer createFromParcel(Parcel in) {
            String id = in.readString();
            int sequenceNumber = in.readInt();
            String name = in.readString();
            int type = in.readInt();
            String serverIp = in.readString();
            int serverPort = in.readInt();
            int version = in.readInt();
            String restaurantId = in.readString();
            int restaurantLastVersion = in.readInt();
            String appVersion = in.readString();
            // n is the count written before the pairs, and the loop reads that many id and version
            // pairs.
            int n = in.readInt();
            List devicesLastVersion = new ArrayList();
            for (int i = 0; i < n; i++) {
                // The id is read before its version, in the same order the writer puts them.
                String deviceId = in.readString();
                devicesLastVersion.add(new Pair(deviceId, in.readInt()));
            }
            return new Peer(id, sequenceNumber, name, type, serverIp, serverPort, version, restaurantId,
                    restaurantLastVersion, appVersion, devicesLastVersion);
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    }
}
