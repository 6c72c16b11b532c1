package com.brinotro.diandian;

public final class ResourceIds {
    public static final class Styleable {
        public static final int[] FlowLayout = {0x7f010000, 0x7f010001};
        /**
         * Each index constant is a position in the array above it, and it must stay aligned with
         * that array's order. For example, NumberView_textSize = 0 selects 0x7f010002.
         */
        public static final int FlowLayout_lineSpacing = 0;
        public static final int FlowLayout_maxLine = 1;
        public static final int[] NumberView = {0x7f010002, 0x7f010003};
        public static final int NumberView_textColor = 1;
        public static final int NumberView_textSize = 0;
        public static final int[] roundedimageview = {0x7f010004, 0x7f010005, 0x7f010006};
        public static final int roundedimageview_border_inside_color = 1;
        public static final int roundedimageview_border_outside_color = 2;
        public static final int roundedimageview_border_thickness = 0;
    }
}
