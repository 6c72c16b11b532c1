/*
 * Models a priced, named add-on with a unit and an order quantity, read from and written to a
 * single JSON object. fromJson fills absent or null keys with defaults, toJson writes name, price
 * and unit but not quantity, and equality and hashing go by name alone.
 */
package com.brinotro.diandian.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Garnish implements Serializable, Cloneable {
    public Double 			    price;
    public String 			    name;
    public String               unit = DEFAULT_UNIT;
    public int 				    quantity;

    private static final String DEFAULT_UNIT = "份";

    /**
     * The given unit replaces the field's default, even when it is null, and quantity starts at 0.
     */
    public Garnish(String name, Double price, String unit) {
        this.name       = name;
        this.price      = price;
        this.unit       = unit;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Returns null when parsing fails; missing or null keys become an empty name, a price of 0.0
     * and the default unit, so {"name":"x"} gives a garnish named x at 0.0 in the default unit.
     */
    public static Garnish fromJson(String jsonStr) {
        Garnish garnish = null;

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String     name       = jsonObject.isNull("name")  ? "" : jsonObject.getString("name");
            Double     price      = jsonObject.isNull("price") ? 0.0 : jsonObject.getDouble("price");
            String     unit       = jsonObject.isNull("unit")  ? DEFAULT_UNIT : jsonObject.getString("unit");

            garnish = new Garnish(name, price, unit);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return garnish;
    }

    /**
     * Unlike fromJson, this carries quantity across, and clone delegates here rather than to
     * Object.clone.
     */
    public Garnish copy() {
        Garnish copy = new Garnish(this.name, this.price, unit);
        copy.quantity = this.quantity;
        return copy;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name",  name);
            jsonObject.put("price", price);
            jsonObject.put("unit",  unit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public boolean equals(Object obj) {
	    if (null == obj) {
	        return false;
        }
        else if (this == obj) {
	        return true;
        }
	    else if (obj instanceof Garnish) {
	        Garnish other = (Garnish) obj;
	        // Only names are compared, so garnishes that differ in price or unit still count as
	        // equal, matching hashCode.
	        return this.name.equals(other.name);
        }
	    else {
	        return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
