/*
 * Holds the header and footer text settings for printed receipts, stored in a SyncRecord. Each
 * section is serialized on its own to a JSON string, and those strings are nested as string values
 * under headerSetting and footerSetting. Reading therefore takes two parse passes: parse for the
 * outer object and ReceiptSection.parse for each inner string. Font size and alignment travel as
 * enum ordinals and come back through ofIndex.
 */
package com.brinotro.diandian.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.brinotro.diandian.settings.AlignType;
import com.brinotro.diandian.settings.RateType;

public final class ReceiptSettings implements Serializable {
    public String        recordId;
    public ReceiptSection header;
    public ReceiptSection footer;

    private ReceiptSettings(String recordId, ReceiptSection header, ReceiptSection footer) {
        this.recordId = recordId;
        this.header   = header;
        this.footer   = footer;
    }

    /**
     * The record must not be null; a null dataJson yields null.
     */
    public static ReceiptSettings fromRecord(SyncRecord syncRecord) {
        return parse(syncRecord.recordId, syncRecord.dataJson);
    }

    /**
     * Both keys must be present as strings, or the JSONException leaves the result null. A
     * malformed inner string does not fail here, because ReceiptSection.parse falls back to a
     * default section.
     */
    private static ReceiptSettings parse(String recordId, String jsonStr) {
        ReceiptSettings settings = null;

        if (jsonStr != null) {
            try {
                JSONObject jsonObject    = new JSONObject(jsonStr);
                String     headerSetting = jsonObject.getString("headerSetting");
                String     footerSetting = jsonObject.getString("footerSetting");

                ReceiptSection header = ReceiptSection.parse(headerSetting);
                ReceiptSection footer = ReceiptSection.parse(footerSetting);

                settings = new ReceiptSettings(recordId, header, footer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return settings;
    }

    /**
     * Both sections match the fallback that ReceiptSection.parse returns (not printed, empty text,
     * normal size, left aligned), and there is no record id.
     */
    public static ReceiptSettings createDefault() {
        ReceiptSection header = new ReceiptSection(false, "", RateType.NORMAL, AlignType.LEFT);
        ReceiptSection footer = new ReceiptSection(false, "", RateType.NORMAL, AlignType.LEFT);
        return new ReceiptSettings(null, header, footer);
    }


    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();

            // The sections go in as strings rather than nested objects, matching what parse reads
            // with getString.
            jsonObject.put("headerSetting", header.toJson());
            jsonObject.put("footerSetting", footer.toJson());

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static final class ReceiptSection implements Serializable {
        public AlignType textAlign;
        public String    text;
        public RateType  fontSize;
        public boolean   printed;

        public ReceiptSection(boolean printed, String text, RateType fontSize, AlignType textAlign) {
            this.printed  = printed;
            this.text     = text;
            this.fontSize = fontSize;
            this.textAlign = textAlign;
        }

        @Override
        public boolean equals(Object o) {
            ReceiptSection other = (ReceiptSection) o;

            // All four fields are compared; text uses equals, and a null text matches only another
            // null.
            return other.printed == printed &&
                   (other.text != null ? other.text.equals(text) : text == null) &&
                   other.fontSize == fontSize &&
                   other.textAlign == textAlign;
        }

        /**
         * Starts from the default section, so a null string or any missing key returns that
         * default rather than null.
         */
        public static ReceiptSection parse(String jsonStr) {
            ReceiptSection section = new ReceiptSection(false, "", RateType.NORMAL, AlignType.LEFT);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    boolean    isPrint    = jsonObject.getBoolean("isPrint");
                    String     text       = jsonObject.getString("text") == null ? "" : jsonObject.getString("text");
                    // Ordinals written by toJson are mapped back by index, so reordering the enum
                    // constants changes what stored values mean.
                    RateType   fontSize   = RateType.ofIndex(jsonObject.getInt("fontSize"));
                    AlignType  textAlign  = AlignType.ofIndex(jsonObject.getInt("textAlign"));

                    section = new ReceiptSection(isPrint, text, fontSize, textAlign);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return section;
        }

        public String toJson() {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("isPrint",   printed);
                jsonObject.put("text",      text);
                jsonObject.put("fontSize",  fontSize.ordinal());
                jsonObject.put("textAlign", textAlign.ordinal());

                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    }
}
