package com.mimeno.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button of the game's toolbar: its icon above its word. The selected state shows through the
 * state-list background that the layout gives it.
 */
public class ToolbarItem extends TextView {

    public ToolbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResource(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
}
