/*
 * Holds a horizontal and a vertical float offset, both zero at the start.
 */
package com.ixlalor.escpos;

public final class DrawOffset {
  public float horizontal = 0f;
  public float vertical = 0f;
}
