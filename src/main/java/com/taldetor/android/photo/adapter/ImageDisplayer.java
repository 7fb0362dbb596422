/*
 * A Runnable that shows a bitmap in an ImageView by clearing the view's image and setting the
 * bitmap as its background. run must be called where the view may be changed.
 */
package com.taldetor.android.photo.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageDisplayer implements Runnable {
    public ImageView view;
    public Bitmap bmp;

    public ImageDisplayer(ImageView imageView, Bitmap bmp) {
        this.view = imageView;
        this.bmp = bmp;
    }

    public void run() {
        BitmapDrawable d = new BitmapDrawable(bmp);
        view.setImageBitmap(null);
        view.setBackgroundDrawable(d);
    }
};
