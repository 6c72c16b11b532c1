/*
 * Three alignment choices shown by their labels. toString returns the label, names() lists the
 * labels in ordinal order, and ofIndex(i) maps position i of that list back to its constant.
 */
package com.brinotro.diandian.settings;

public enum AlignType {
    LEFT("左对齐"),
    CENTER("居中"),
    RIGHT("右对齐");

    private String label;

    AlignType(String label) {
        this.label = label;
    }

    /**
     * Uses the ordinal, so values outside 0 to 2 throw ArrayIndexOutOfBoundsException.
     */
    public static AlignType ofIndex(int value) {
        return AlignType.values()[value];
    }

    public static String[] names() {
        AlignType[] types = AlignType.values();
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
