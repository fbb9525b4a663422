/*
 * Lays out a text string into an Android StaticLayout for rendering: callers set the public style
 * and size fields, call buildLayout, then read the result from layout. The paint is always black,
 * and the API level picks between the builder and the older constructor.
 */
package com.ixlalor.escpos;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

/**
 *  文字排版
 */
public final class StaticTextLayout extends LayoutBuilder {
    public TextDirectionHeuristic textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    public Typeface typeface = Typeface.MONOSPACE;
    public float textSize = 24.0f;
    public boolean bold = false;
    public boolean underline = false;
    public String text;
    /**
     * Wrap width in pixels passed to the layout; lines break to fit it.
     */
    public int width;
    public StaticLayout layout = null;

    @Override
    public final void buildLayout() {
        TextPaint paint = new TextPaint();

        paint.setTypeface(this.typeface);
        paint.setColor(Color.BLACK);
        paint.setTextSize(this.textSize);
        paint.setFakeBoldText(this.bold);
        paint.setUnderlineText(this.underline);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Lays out the whole string, so text must be non-null before buildLayout runs.
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(
                    this.text, 0, this.text.length(), paint, this.width
            );
            builder.setTextDirection(this.textDirection);
            builder.setAlignment(this.alignment);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                builder.setUseLineSpacingFromFallbacks(true);

            this.layout = builder.build();
        } else {
            // Older path: line spacing multiplier 1.0, no extra spacing, and font padding
            // included; textDirection is not applied here.
            this.layout = new StaticLayout(
                    this.text, paint, this.width, this.alignment,
                    1.0f, 0f, true
            );
        }
    }
}
