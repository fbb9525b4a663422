/*
 * Wraps one mutable int, which the constructor sets.
 */
package com.ixlalor.escpos;

public final class LayoutSize {
  public int value = 0;

  public LayoutSize(int v) {
    value = v;
  }
}
