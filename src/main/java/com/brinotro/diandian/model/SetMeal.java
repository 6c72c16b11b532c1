/*
 * Models a set meal with a name, price, original price and list of item options, kept together
 * with the SyncRecord it came from or will be saved into. Parsing and writing use Gson's streaming
 * JsonReader and JsonWriter. fromRecord loads the record's dataJson field by field and skips
 * unknown keys, while toRecord writes the current fields back into that same record's dataJson.
 * The name is also converted by PinyinUtils.toPinyin into nameSegments whenever the constructor or
 * parsing sets it.
 */
package com.brinotro.diandian.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brinotro.util.PinyinUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class SetMeal implements Serializable {
    public String             name;
    public String[][]         nameSegments;
    public double             price;
    public double             originalPrice;
    public List<ItemOption>   items;

    /**
     * This is the record that toRecord updates in place; it holds the id and version, which toJson
     * does not write.
     */
    private SyncRecord        record;

    /**
     * Leaves the fields unset for load to fill.
     */
    protected SetMeal() {
    }

    public SetMeal(String name, double price, double originalPrice, List<ItemOption> items, String recordId, Integer version) {
        this.name          = name;
        this.nameSegments  = PinyinUtils.toPinyin(name);
        this.price         = price;
        this.originalPrice = originalPrice;
        this.items         = items;
        // toJson reads name, prices and items, so they must be assigned before this line. The new
        // record gets type 5 and no restaurant id or referer.
        this.record        = new SyncRecord(recordId, toJson(), 5, version, null, null);
    }

    /**
     * Reads one item object. An item missing type, amount or menu_id returns null and the caller
     * drops it, while a missing optional array leaves an empty list.
     */
    private static ItemOption parseItem(JsonReader reader) throws IOException {
        Integer      type     = null;
        Double       amount   = null;
        String       menuId   = null;
        List<String> optional = new ArrayList<String>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("type")) {
                type = reader.nextInt();
            }
            else if (name.equals("amount")) {
                amount = reader.nextDouble();
            }
            else if (name.equals("menu_id")) {
                menuId = reader.nextString();
            }
            else if (name.equals("optional")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    optional.add(reader.nextString());
                }
                reader.endArray();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (type != null && amount != null && menuId != null) {
            return new ItemOption(type, amount, menuId, optional);
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when the record is null, when its JSON fails to read with an IOException, or
     * when it has no name.
     */
    public static SetMeal fromRecord(SyncRecord record) {
        SetMeal menu = new SetMeal();
        return menu.load(record) ? menu : null;
    }

    private boolean parseJson(String jsonStr) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        // Resets the fields first so a parse never keeps values from an earlier load; prices stay
        // 0 when their keys are absent.
        name = null;
        originalPrice = .0;
        price = .0;
        items = new ArrayList<ItemOption>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("name")) {
                    this.name = reader.nextString();
                    this.nameSegments = PinyinUtils.toPinyin(this.name);
                }
                else if (name.equals("price")) {
                    this.price = reader.nextDouble();
                }
                else if (name.equals("original_price")) {
                    this.originalPrice = reader.nextDouble();
                }
                else if (name.equals("items")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ItemOption item   = parseItem(reader);
                        if (item != null)
                            items.add(item);
                    }
                    reader.endArray();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // The name is the only required key, so {"price":9} alone parses but returns false.
            return this.name != null;
        }
        finally {
            reader.close();
        }
    }

    /**
     * Requires a non-null items list, since the loop walks it. An item's optional list is written
     * only for type 1.
     */
    private String toJson() {
        StringWriter writer = new StringWriter(4096);
        JsonWriter jsonWriter = new JsonWriter(writer);
        try {
            jsonWriter.beginObject();

            jsonWriter.name("name").value(this.name);
            jsonWriter.name("price").value(this.price);
            jsonWriter.name("original_price").value(this.originalPrice);

            jsonWriter.name("items");
            jsonWriter.beginArray();
            for (ItemOption item : items) {
                item.writeJson(jsonWriter);
            }
            jsonWriter.endArray();

            jsonWriter.endObject();
            jsonWriter.flush();

            return writer.toString();
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                jsonWriter.close();
            } catch (IOException e) {}
        }
    }

    private boolean load(SyncRecord record) {
        this.record = record;
        if (record != null) {
            try {
                return parseJson(record.dataJson);
            }
            catch (IOException e) {}
        }
        return false;
    }

    public final SyncRecord toRecord() {
        // Overwrites the held record's dataJson and returns that same object, so a SetMeal from
        // fromRecord keeps its original recordId and version.
        record.dataJson = toJson();
        return record;
    }

    public static final class ItemOption implements Serializable {
        public int          type;
        public double       amount;
        public String       menuId;
        public List<String> optional;

        public ItemOption(int type, double amount, String menuId, List<String> optional) {
            this.type     = type;
            this.amount   = amount;
            this.menuId   = menuId;
            this.optional = optional;
        }

        protected final void writeJson(JsonWriter writer) throws IOException {
            writer.beginObject();

            writer.name("type").value(this.type);
            writer.name("amount").value(this.amount);
            writer.name("menu_id").value(this.menuId);

            // only type 1 items carry a list of optional menu ids
            if (1 == this.type) {
                writer.name("optional");

                writer.beginArray();
                // A type 1 item therefore needs a non-null optional list.
                for (String optional : this.optional) {
                    writer.value(optional);
                }
                writer.endArray();
            }

            writer.endObject();
        }
    }
}
