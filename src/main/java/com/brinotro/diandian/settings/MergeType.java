/*
 * Three merge choices shown by their labels. names() lists the labels in ordinal order, so the
 * constant chosen at position i is returned by ofIndex(i).
 */
package com.brinotro.diandian.settings;

public enum MergeType {
    NONE("不合并"),
    MERGE_FOOD("相同菜品合并"),
    MERGE_TABLE("相同餐桌合并");

    private String label;
    MergeType(String label) {
        this.label = label;
    }

    /**
     * Uses the ordinal, so values outside 0 to 2 throw ArrayIndexOutOfBoundsException.
     */
    public static MergeType ofIndex(int value) {
        return MergeType.values()[value];
    }

    public static String[] names() {
        MergeType[] types = MergeType.values();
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
