/*
 * Holds frame tables as static state shared across the app: fixed output sizes for portrait and
 * landscape, two arrays of drawable resource ids, and one mutable bitmap slot. Nothing here is
 * ever instantiated or computed; callers read the arrays by index and read or assign the bitmap
 * directly. The two arrays differ in length, 11 ids in frames against 131 in frame_icons, so they
 * are not parallel, and an index that is valid in frame_icons (0 to 130) is only valid in frames
 * from 0 to 10. The arrays are public and not final, so any caller can replace or change them for
 * every other user.
 */
package com.taldetor.android.photo.frame;

import android.graphics.Bitmap;

import com.taldetor.android.R;

public class Frame {

    /**
     * Landscape size is the portrait size with width and height swapped, 480 by 645 against 645 by
     * 480, so both orientations have the same area.
     */
    public static final int PORTRAIT_IMAGE_WIDTH = 480;
    public static final int PORTRAIT_IMAGE_HEIGHT = 645;
    public static final int LANDSCAPE_IMAGE_WIDTH = 645;
    public static final int LANDSCAPE_IMAGE_HEIGHT = 480;

    /**
     * Eleven full-size frame drawables, frame_1 to frame_11, held at indices 0 to 10.
     */
    public static int[] frames = {R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3, R.drawable.frame_4,
            R.drawable.frame_5, R.drawable.frame_6, R.drawable.frame_7, R.drawable.frame_8, R.drawable.frame_9,
            R.drawable.frame_10, R.drawable.frame_11};

    /**
     * A single static slot shared by every caller; it stays null until some code assigns it, and
     * it holds a reference to the bitmap after the screen that set it is gone.
     */
    public static Bitmap downloadedBitmap = null;

    /**
     * Icon drawables i_frame_1 to i_frame_131 at indices 0 to 130, far more than the eleven
     * entries in frames.
     */
    public static int[] frame_icons = {R.drawable.i_frame_1, R.drawable.i_frame_2, R.drawable.i_frame_3,
            R.drawable.i_frame_4, R.drawable.i_frame_5, R.drawable.i_frame_6, R.drawable.i_frame_7, R.drawable.i_frame_8,
            R.drawable.i_frame_9, R.drawable.i_frame_10, R.drawable.i_frame_11, R.drawable.i_frame_12,
            R.drawable.i_frame_13, R.drawable.i_frame_14, R.drawable.i_frame_15, R.drawable.i_frame_16,
            R.drawable.i_frame_17, R.drawable.i_frame_18, R.drawable.i_frame_19, R.drawable.i_frame_20,
            R.drawable.i_frame_21, R.drawable.i_frame_22, R.drawable.i_frame_23, R.drawable.i_frame_24,
            R.drawable.i_frame_25, R.drawable.i_frame_26, R.drawable.i_frame_27, R.drawable.i_frame_28,
            R.drawable.i_frame_29, R.drawable.i_frame_30, R.drawable.i_frame_31, R.drawable.i_frame_32,
            R.drawable.i_frame_33, R.drawable.i_frame_34, R.drawable.i_frame_35, R.drawable.i_frame_36,
            R.drawable.i_frame_37, R.drawable.i_frame_38, R.drawable.i_frame_39, R.drawable.i_frame_40,
            R.drawable.i_frame_41, R.drawable.i_frame_42, R.drawable.i_frame_43, R.drawable.i_frame_44,
            R.drawable.i_frame_45, R.drawable.i_frame_46, R.drawable.i_frame_47, R.drawable.i_frame_48,
            R.drawable.i_frame_49, R.drawable.i_frame_50, R.drawable.i_frame_51, R.drawable.i_frame_52,
            R.drawable.i_frame_53, R.drawable.i_frame_54, R.drawable.i_frame_55, R.drawable.i_frame_56,
            R.drawable.i_frame_57, R.drawable.i_frame_58, R.drawable.i_frame_59, R.drawable.i_frame_60,
            R.drawable.i_frame_61, R.drawable.i_frame_62, R.drawable.i_frame_63, R.drawable.i_frame_64,
            R.drawable.i_frame_65, R.drawable.i_frame_66, R.drawable.i_frame_67, R.drawable.i_frame_68,
            R.drawable.i_frame_69, R.drawable.i_frame_70, R.drawable.i_frame_71, R.drawable.i_frame_72,
            R.drawable.i_frame_73, R.drawable.i_frame_74, R.drawable.i_frame_75, R.drawable.i_frame_76,
            R.drawable.i_frame_77, R.drawable.i_frame_78, R.drawable.i_frame_79, R.drawable.i_frame_80,
            R.drawable.i_frame_81, R.drawable.i_frame_82, R.drawable.i_frame_83, R.drawable.i_frame_84,
            R.drawable.i_frame_85, R.drawable.i_frame_86, R.drawable.i_frame_87, R.drawable.i_frame_88,
            R.drawable.i_frame_89, R.drawable.i_frame_90, R.drawable.i_frame_91, R.drawable.i_frame_92,
            R.drawable.i_frame_93, R.drawable.i_frame_94, R.drawable.i_frame_95, R.drawable.i_frame_96,
            R.drawable.i_frame_97, R.drawable.i_frame_98, R.drawable.i_frame_99, R.drawable.i_frame_100,
            R.drawable.i_frame_101, R.drawable.i_frame_102, R.drawable.i_frame_103, R.drawable.i_frame_104,
            R.drawable.i_frame_105, R.drawable.i_frame_106, R.drawable.i_frame_107, R.drawable.i_frame_108,
            R.drawable.i_frame_109, R.drawable.i_frame_110, R.drawable.i_frame_111, R.drawable.i_frame_112,
            R.drawable.i_frame_113, R.drawable.i_frame_114, R.drawable.i_frame_115, R.drawable.i_frame_116,
            R.drawable.i_frame_117, R.drawable.i_frame_118, R.drawable.i_frame_119, R.drawable.i_frame_120,
            R.drawable.i_frame_121, R.drawable.i_frame_122, R.drawable.i_frame_123, R.drawable.i_frame_124,
            R.drawable.i_frame_125, R.drawable.i_frame_126, R.drawable.i_frame_127, R.drawable.i_frame_128,
            R.drawable.i_frame_129, R.drawable.i_frame_130, R.drawable.i_frame_131};

}
