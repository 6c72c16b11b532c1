/*
 * Holds the settings needed to open a printer and round-trips them through JSON. The constructor
 * that is used decides the type. The entity constructor and the private five-argument one produce
 * INET_PRINTER with host and port, and the three-argument one produces BLUETOOTH_PRINTER. fromJson
 * builds UNKNOWN by overriding that type afterwards. toJson writes only the fields its type uses,
 * and fromJson reads the same keys back.
 */
package com.brinotro.diandian.printer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrinterConfig implements Serializable {

    public Printer.PrinterType type;

    public String address;

    public String name;

    public int paperSize;

    public int port;

    public String host;

    /**
     * 打印机配置
     * @param printer 打印机实体
     */
    public PrinterConfig(com.brinotro.diandian.model.Printer printer) {
        // The entity's recordId becomes address and its ip becomes host, so this always yields a
        // network config.
        this(printer.recordId, printer.name, printer.paperSize, printer.ip, printer.port);
    }

    /**
     * 打印机配置
     */
    public PrinterConfig(String address, String name, int paperSize) {
        type = Printer.PrinterType.BLUETOOTH_PRINTER;
        this.address = address;
        this.name = name;
        this.paperSize = paperSize;
    }

    /**
     * 打印机配置
     */
    private PrinterConfig(String address, String name, int paperSize, String host, int port) {
        type = Printer.PrinterType.INET_PRINTER;
        this.address = address;
        this.name = name;
        this.paperSize = paperSize;
        this.host = host;
        this.port = port;
    }

    /**
     * parse json string to Printer Config object.
     *
     * @param json String
     * @return PrinterConfig
     */
    public static PrinterConfig fromJson(String json) {
        try {
            // parse json
            JSONObject _this = new JSONObject(json);

            // basic properties
            String type = _this.getString("printer_type");
            String address = _this.getString("");
            String name = _this.isNull("name") ? null : _this.getString("name");
            // A missing or JSON-null name becomes null, and paper_size falls back to 0. A missing
            // printer_type or port still throws JSONException, which makes the method return null.
            int paperSize = _this.isNull("paper_size") ? 0 : _this.getInt("paper_size");

            // return instance
            switch (Printer.PrinterType.valueOf(type)) {
                case INET_PRINTER:
                    String host = _this.getString("");
                    int port = _this.getInt("port");
                    return new PrinterConfig(address, name, paperSize, host, port);
                case BLUETOOTH_PRINTER:
                    return new PrinterConfig(address, name, paperSize);
                case UNKNOWN:
                    PrinterConfig config = new PrinterConfig(address, name, paperSize);
                    config.type = Printer.PrinterType.UNKNOWN;
                    return config;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // error
        return null;
    }

    /**
     * Printer config object to json string
     * @return String
     */
    public final String toJson() {
        JSONObject _this = new JSONObject();
        try {
            _this.put("printer_type", type.name());
            _this.put("", address);
            _this.put("name", name);
            _this.put("paper_size", paperSize);
            // Bluetooth and UNKNOWN configs write no host or port, matching what fromJson reads
            // for them.
            switch (type) {
                case INET_PRINTER:
                    _this.put("", host);
                    _this.put("port", port);
                    break;
            }
            return _this.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
