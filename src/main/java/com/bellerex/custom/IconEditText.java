/*
 * Text field that turns taps on its right-hand compound drawable into icon clicks.
 * setCompoundDrawables remembers that drawable, and onTouchEvent tests each ACTION_DOWN against
 * the drawable's area. On a hit it notifies the optional listener and cancels the event instead of
 * passing it to the normal text handling.
 */
package com.bellerex.custom;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class IconEditText extends EditText {
	private Drawable drawableRight;
	OnIconClickedListener onIconClickedListener;

	public IconEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	public IconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconEditText(Context context) {
		super(context);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
									 Drawable right, Drawable bottom){
		super.setCompoundDrawables(left, top, right, bottom);
		drawableRight = right;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Focus is requested on every touch, including touches that hit the icon.
		requestFocus();
		if (event.getAction() == MotionEvent.ACTION_DOWN && drawableRight != null){
			// Copy so that enlarging the tap area leaves the drawable's own bounds unchanged
			Rect bounds = new Rect(drawableRight.getBounds());
			// The touch relative to the icon, drawn inside the right padding and centred vertically
			int x = (int)event.getX() - (getWidth() - getPaddingRight() - bounds.width());
			int y = (int)event.getY() - (getHeight() - bounds.height()) / 2;
			// The hit area grows by 5% of the icon size on each side, so a 40 by 40 icon gets 2
			// extra pixels per side.
			int extraWidth = (int)(bounds.width() * 0.05);
			int extraHeight = (int)(bounds.height() * 0.05);
			bounds.inset(-extraWidth, -extraHeight);
			if(bounds.contains(x, y)){
				if(onIconClickedListener!=null){
				onIconClickedListener.onIconClicked();
				}
				// The event is marked cancelled and super is skipped, so the EditText's own
				// handling never sees the icon tap.
				event.setAction(MotionEvent.ACTION_CANCEL);
				return false;
			}
		}
		return super.onTouchEvent(event);
	}
	
	public interface OnIconClickedListener{
		public void onIconClicked();
	}
	public void setOnIconClickedListener(OnIconClickedListener onIconClickedListener) {
		this.onIconClickedListener = onIconClickedListener;
	}
}
