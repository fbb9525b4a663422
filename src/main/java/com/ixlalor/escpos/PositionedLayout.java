package com.ixlalor.escpos;

/**
 * Holds a layout and the offset it is drawn at. Both are fixed at construction.
 */
public final class PositionedLayout {
    public final LayoutBuilder layoutBuilder;
    public final DrawOffset offset;

    public PositionedLayout(StaticTextLayout layout, DrawOffset offset) {
        layoutBuilder = layout;
        this.offset = offset;
    }
}
