/*
 * Holds a network printer's settings as stored in a SyncRecord's dataJson: name, ip, port, model
 * and paperSize. fromRecord reads them with defaults for null or missing keys. toJson writes the
 * same keys without recordId, which comes from the record.
 */
package com.brinotro.diandian.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Printer implements Serializable {
    public String  name;
    public String  recordId;
    public String  ip;
    public Integer port;
    public String  model;
    public int     paperSize;

    public Printer(String recordId, String name, String ip, Integer port, String model, int paperSize) {
        this.recordId  = recordId;
        this.name      = name;
        this.ip        = ip;
        this.port      = port;
        this.model     = model;
        this.paperSize = paperSize;
    }

    /**
     * Returns null unless dataJson parses and has a non-null ip. Other absent keys default to an
     * empty name or model and to a port and paperSize of 0. The record itself must not be null.
     */
    public static Printer fromRecord(SyncRecord r) {
        try {
            JSONObject json      = new JSONObject(r.dataJson);
            String     name      = json.isNull("name")  ? "" : json.getString("name");
            String     ip        = json.isNull("ip")    ? null : json.getString("ip");
            Integer    port      = json.isNull("port")  ? 0 : json.getInt("port");
            String     model     = json.isNull("model") ? "" : json.getString("model");
            Integer    paperSize = json.isNull("paperSize") ? 0 : json.getInt("paperSize");

            if (ip != null) {
                return new Printer(r.recordId, name, ip, port, model, paperSize);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String toJson() {
        String     strJson = null;
        JSONObject json    = new JSONObject();

        try {
            json.put("name",      name);
            json.put("ip",        ip);
            json.put("port",      port);
            json.put("model",     model);
            json.put("paperSize", paperSize);

            strJson = json.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return strJson;
    }

    @Override
    public String toString() {
        // Shows only the name; an absent name in the JSON gives an empty string here.
        return name;
    }
}
