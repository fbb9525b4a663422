/*
 * Abstract base with one method that subclasses implement to compute their layout.
 */
package com.ixlalor.escpos;

public abstract class LayoutBuilder {
    public abstract void buildLayout();
}
