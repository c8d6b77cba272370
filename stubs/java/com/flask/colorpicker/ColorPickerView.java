/*
 * Stand-in for the colour picker library's view (com.flask.colorpicker.ColorPickerView), which no
 * registry serves: plain swatches, one row per hue plus a grey row, density swatches from light to
 * dark in each, the chosen one marked. Written from the app's callers; not the library's code.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE { FLOWER }

    private static final int HUES = 8;

    private int selectedColor;

    public ColorPickerView(Context context, int initialColor, int density) {
        super(context);
        setOrientation(VERTICAL);
        selectedColor = initialColor;
        int side = (int) (32 * context.getResources().getDisplayMetrics().density);
        // Unlike the library, which draws a colour wheel, this stub lays out nine rows of density
        // swatches each, so the builder's default density of 8 gives 72 squares, and no wheel type
        // changes that.
        for (int row = 0; row <= HUES; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int i = 0; i < density; i++) {
                float shade = density == 1 ? 0.5f : (float) i / (density - 1);
                int color = row == HUES
                        ? Color.HSVToColor(new float[]{0f, 0f, 1f - shade})
                        : Color.HSVToColor(new float[]{row * 360f / HUES, 0.25f + 0.75f * Math.min(1f, 2 * shade),
                        Math.min(1f, 2 - 2 * shade)});
                View swatch = new View(context);
                swatch.setTag(color);
                swatch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedColor = (Integer) v.getTag();
                        mark();
                    }
                });
                line.addView(swatch, new LayoutParams(side, side));
            }
            addView(line);
        }
        mark();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private void mark() {
        for (int row = 0; row < getChildCount(); row++) {
            LinearLayout line = (LinearLayout) getChildAt(row);
            for (int i = 0; i < line.getChildCount(); i++) {
                View swatch = line.getChildAt(i);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor((Integer) swatch.getTag());
                if (swatch.getTag().equals(selectedColor)) {
                    shape.setStroke(6, Color.MAGENTA);
                }
                swatch.setBackground(shape);
            }
        }
    }
}
