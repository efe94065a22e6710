/*
 * Stand-in for android-maps-utils' IconGenerator (its served build needs the real maps SDK): draws
 * a content view on a background into a bitmap for a marker icon; makeIcon(text) first writes the
 * text into the content's TextView with the id amu_text (the app's R declares it).
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IconGenerator {

    private final Context context;
    private final FrameLayout container;
    private TextView textView;

    public IconGenerator(Context context) {
        this.context = context;
        this.container = new FrameLayout(context);
    }

    public void setContentView(View contentView) {
        container.removeAllViews();
        container.addView(contentView);
        int textId = context.getResources().getIdentifier("amu_text", "id", context.getPackageName());
        View text = textId == 0 ? null : container.findViewById(textId);
        textView = text instanceof TextView ? (TextView) text : null;
    }

    public void setBackground(Drawable background) {
        container.setBackground(background);
    }

    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(unspecified, unspecified);
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        container.layout(0, 0, width, height);
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.TRANSPARENT);
        container.draw(new Canvas(icon));
        return icon;
    }
}
