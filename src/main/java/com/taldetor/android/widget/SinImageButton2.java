/*
 * Image button that swaps its picture on each draw between two theme drawables looked up by name:
 * the pressed one while pressed, the normal one when neither pressed nor focused, and it keeps the
 * current image while only focused. Every constructor calls init so themeManager is set before the
 * first draw, and both names should be set through the setters first.
 */
package com.taldetor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.taldetor.android.SinContext;
import com.taldetor.android.util.ThemeManager;

public class SinImageButton2 extends ImageButton {
	private ThemeManager themeManager;
	private String imageResourceNormal;
	private String imageResourcePressed;
	
    public SinImageButton2(Context context) {
        super(context);
        init();
    }
    
    public SinImageButton2(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }
    
    public SinImageButton2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Only this three-argument constructor makes the button focusable explicitly.
        setFocusable(true);
        init();
	}
    
	private void init(){
    	themeManager = SinContext.getContext().getTheme();
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(isPressed()){
			setImageDrawable(themeManager.getDrawableByName(imageResourcePressed));
		}else if(!isFocused()){
			setImageDrawable(themeManager.getDrawableByName(imageResourceNormal));
		}
	}

	public String getImageResourceNormal() {
		return imageResourceNormal;
	}

	public void setImageResourceNormal(String imageResourceNormal) {
		this.imageResourceNormal = imageResourceNormal;
	}

	public String getImageResourcePressed() {
		return imageResourcePressed;
	}

	public void setImageResourcePressed(String imageResourcePressed) {
		this.imageResourcePressed = imageResourcePressed;
	}
}
