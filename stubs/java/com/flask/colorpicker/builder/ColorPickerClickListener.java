/*
 * Stand-in for the colour picker library's listener (com.flask.colorpicker.builder). Not the
 * library's code.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {

    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
