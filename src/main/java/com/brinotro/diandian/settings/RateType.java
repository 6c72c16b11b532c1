/*
 * Two rate choices shown by their labels. names() lists the labels in ordinal order, and
 * ofIndex(i) turns position i back into its constant.
 */
package com.brinotro.diandian.settings;

public enum RateType {
    NORMAL("正常"),
    DOUBLE("两倍");

    private String label;

    RateType(String label) {
        this.label = label;
    }

    /**
     * Only 0 and 1 are valid; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static RateType ofIndex(int value) {
        return RateType.values()[value];
    }

    public static String[] names() {
        RateType[] types = RateType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].toString();
        }
        return names;
    }

    @Override
    public String toString() {
        return label;
    }
}
