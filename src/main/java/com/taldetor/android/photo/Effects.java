/*
 * Three parallel arrays define the effect menu: items holds the effect ids, titles their display
 * names and icons their drawables, and all three are read by the same index. The ids are not in
 * array order, so a position and an id differ.
 */
package com.taldetor.android.photo;

import com.taldetor.android.R;

public class Effects {
	
	public static final int ZOOM = 9;
	public static final int ROTATE = 10;
	public static final int SATURATION = 5;
	public static final int BRIGHTNESS = 6;
	public static final int CONTRAST = 7;
	public static final int BLACK_AND_WHITE = 1;
	public static final int HUE = 2;
	public static final int INVERT = 3;
	public static final int COLORIZE = 4;
	public static final int SEPIA = 8;
	public static final int ORIGINAL = 11;
	
	/**
	 * This order sets the menu order, and titles and icons must keep the same order and length;
	 * for example, index 0 is ZOOM (id 9), "Zoom" and tool_zoom.
	 */
	public static int[] items = new int[] {ZOOM, 
			  							   ROTATE, 
			  							   SATURATION, 
			  							   BRIGHTNESS, 
			  							   CONTRAST, 
			  							   BLACK_AND_WHITE, 
			  							   HUE, 
			  							   INVERT, 
			  							   COLORIZE, 
			  							   SEPIA,
			  							   ORIGINAL};
	
	public static String[] titles = new String[] {"Zoom", 
											      "Rotate", 
											      "Saturation", 
											      "Brightness", 
											      "Contrast", 
											      "Black & White", 
											      "Hue",
										          "Invert",
											      "Colorize",
											      "Sepia Toning",
											      "Original"};
	
	/**
	 * EffectsListAdapter indexes this array by list position, so an array shorter than items
	 * throws.
	 */
	public static int[] icons = new int[] {R.drawable.tool_zoom, 
										   R.drawable.tool_rotate, 
										   R.drawable.effect_saturation, 
										   R.drawable.effect_brightness, 
										   R.drawable.effect_contrast, 
										   R.drawable.effect_bw, 
										   R.drawable.effect_hue,
										   R.drawable.effect_invert,
										   R.drawable.effect_colorize,
										   R.drawable.effect_sepia,
										   R.drawable.effect_orig};
}
