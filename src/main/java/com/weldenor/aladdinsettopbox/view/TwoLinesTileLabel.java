/*
 * A vertical label of two TextViews inflated from a layout, hidden on creation. show() and hide()
 * toggle its visibility together with the selected state of the second line. setup() splits a
 * minimum height between the two lines and applies matching paddings and the text size.
 */
package com.weldenor.aladdinsettopbox.view;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;

public class TwoLinesTileLabel extends LinearLayout {
    private TextView firstLine;
    private TextView secondLine;

    public TwoLinesTileLabel(Context context) {
        super(context);
        init(null);
    }

    public TwoLinesTileLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TwoLinesTileLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.two_lines_tile_label, this);
        setOrientation(LinearLayout.VERTICAL);
        firstLine = (TextView) findViewById(R.id.first_line);
        secondLine = (TextView) findViewById(R.id.second_line);
        hide();
    }

    public void show() {
        setVisibility(VISIBLE);
        // If the layout gives the second line marquee ellipsizing, the selected state is what
        // makes its text scroll.
        secondLine.setSelected(true);
    }

    public void hide() {
        setVisibility(GONE);
        secondLine.setSelected(false);
    }

    public void setup(int labelPaddingBottom, int labelMinHeight, float textSize) {
        // A zero or negative height falls back to a dimension resource.
        if (labelMinHeight <= 0) {
            labelMinHeight = getContext().getResources().getDimensionPixelSize(R.dimen.tile_secondary_text_min_height);
        }
        labelMinHeight /= 2;
        labelMinHeight -= labelPaddingBottom / 8;
        firstLine.setHeight(labelMinHeight);
        // Both the TextView height and the layout params height are set, so each line's height is
        // fixed in both places.
        firstLine.getLayoutParams().height = labelMinHeight;
        firstLine.setPadding(0, -labelPaddingBottom / 4, 0, 0);
        secondLine.setHeight(labelMinHeight);
        secondLine.getLayoutParams().height = labelMinHeight;
        secondLine.setPadding(0, -labelPaddingBottom / 4, 0, 0);
        setTextSize(textSize);
        setPadding(0, 0, 0, labelPaddingBottom / 4);
    }

    public void setTextColor(int color) {
        firstLine.setTextColor(color);
        secondLine.setTextColor(color);
    }

    private void setTextSize(float textSize) {
        // The size is in raw pixels, not scaled units.
        firstLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setFirstLineText(CharSequence charSequence) {
        firstLine.setText(charSequence);
    }

    public void setFirstLineText(Spannable spannable) {
        firstLine.setText(spannable);
    }

    public void setSecondLineText(String text) {
        secondLine.setText(text);
    }
}
