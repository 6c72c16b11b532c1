/*
 * Holds the kitchen printing preferences, loaded from DataManager when constructed and written
 * back by saveSettings. loadSettings reads integer flags, the default and check-bill printers
 * through PrintUtils, and a per-category printer map stored as a JSON array string. In that map,
 * each entry's printerID is either an inline JSON printer config or an id that is looked up with
 * dataManager.getPrinter. saveSettings writes the same keys, storing network printers as their
 * address and other printers as JSON, which are the two forms loadPrinterMap accepts.
 * isPrinterAvailable checks network printers against a record fetched with getMisc.
 */
package com.brinotro.diandian.ui.kitchen;

import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printing.receipt.PrintUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KitchenPrinterSettings {

    public boolean printMenu;
    public int printMenuStyle;

    public PrinterConfig defaultPrinter;
    public boolean autoSetMenuDoing;

    // printer per category
    public Map<String, PrinterConfig> printerMap;

    // print check bill
    public boolean printCheckBill;

    // printer for check bill
    public PrinterConfig checkBillPrinter;

    private DataManager dataManager;

    public KitchenPrinterSettings(DataManager dataManager) {
        this.dataManager = dataManager;
        loadSettings();
    }

    /**
     * Returns null when the preference is absent. Because result is assigned before the loop, a
     * JSONException returns the entries parsed so far. Entries whose printer cannot be resolved
     * are dropped.
     */
    private Map<String, PrinterConfig> loadPrinterMap() {
        Map<String, PrinterConfig> result = null;

        String printerSetting = dataManager.getDevicePref("kitchen_printer_setting");
        if (printerSetting != null) {
            try {
                JSONArray array = new JSONArray(printerSetting);
                Map<String, PrinterConfig> map = new HashMap<String, PrinterConfig>();
                result = map;

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    String categoryId = obj.getString("categoryID");
                    String configStr = obj.getString("printerID");

                    PrinterConfig config;
                    // A value starting with '{' is treated as an inline config, and anything else
                    // as a printer id.
                    if (configStr.charAt(0) == '{') {
                        // the printer config is stored as a json object
                        config = PrinterConfig.fromJson(configStr);
                    } else {
                        com.brinotro.diandian.model.Printer printer = dataManager.getPrinter(configStr);
                        if (printer != null) {
                            config = new PrinterConfig(printer);
                        } else {
                            config = null;
                        }
                    }

                    if (config != null) {
                        map.put(categoryId, config);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public PrinterConfig getPrinterForCategory(String categoryId) {
        return printerMap != null ? printerMap.get(categoryId) : null;
    }

    /**
     * Reassigns every field, including printerMap, so calling it again discards unsaved edits. It
     * always returns true.
     */
    public boolean loadSettings() {
        // Default -1 turns these flags on when no preference is stored: -1 is not 0, so the result
        // is true. printCheckBill defaults to 0 and is therefore off.
        printMenu = dataManager.getIntPref("kitchen_is_print_menu", -1) != 0;
        autoSetMenuDoing = dataManager.getIntPref("kitchen_auto_set_menu_doing", -1) != 0;
        printMenuStyle = dataManager.getIntPref("kitchen_print_menu_style", 1);

        defaultPrinter = PrintUtils.findPrinterConfig(dataManager, "kitchen_default_printer");
        printerMap = loadPrinterMap();

        printCheckBill = dataManager.getIntPref("kitchen_is_print_check_bill", 0) != 0;
        checkBillPrinter = PrintUtils.findPrinterConfig(dataManager, "kitchen_check_bill_printer");

        return true;
    }

    /**
     * Only network printers are checked, and they count as available only when a misc record
     * exists under their address with type 0. Any other printer type returns true.
     */
    public boolean isPrinterAvailable(PrinterConfig printer) {
        if (printer.type == Printer.PrinterType.INET_PRINTER) {
            SyncRecord record = dataManager.getMisc(printer.address);
            if (record == null || record.type.intValue() != 0) {
                return false;
            }
        }

        return true;
    }

    public boolean saveSettings() {
        // Booleans are stored as 1 or 0 under the same keys that loadSettings reads.
        dataManager.savePref("kitchen_is_print_menu", printMenu ? "1" : "0");
        dataManager.savePref("kitchen_auto_set_menu_doing", autoSetMenuDoing ? "1" : "0");
        dataManager.savePref("kitchen_print_menu_style", Integer.toString(printMenuStyle));

        PrintUtils.savePrinterConfig(dataManager, "kitchen_default_printer", defaultPrinter);

        Map<String, PrinterConfig> map = printerMap;
        // A null map saves an empty array, which loadPrinterMap reads back as an empty map rather
        // than null. Null configs are skipped.
        JSONArray jsonArray = new JSONArray();
        try {
            if (map != null) {
                for (String key : map.keySet()) {
                    PrinterConfig config = map.get(key);
                    if (config != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("categoryID", key);

                        if (config.type == Printer.PrinterType.INET_PRINTER) {
                            jsonObject.put("printerID", config.address);
                        } else {
                            jsonObject.put("printerID", config.toJson());
                        }

                        jsonArray.put(jsonObject);
                    }
                }
            }

            // If a JSONException occurs, this preference is not written, but the check-bill
            // settings below are still saved.
            dataManager.savePref("kitchen_printer_setting", jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dataManager.saveIntPref("kitchen_is_print_check_bill", printCheckBill ? 1 : 0);
        PrintUtils.savePrinterConfig(dataManager, "kitchen_check_bill_printer", checkBillPrinter);

        return true;
    }

}
