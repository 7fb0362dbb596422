/*
 * Runnable that sets a downloaded drawable as the background of a row's icon view; it must run on
 * the UI thread.
 */
package com.taldetor.android.activity;

import android.graphics.drawable.Drawable;

public class OtherGamesListImageDisplayer implements Runnable
{
    public Holder holder = null;

    public Drawable back = null;

    public OtherGamesListImageDisplayer(Holder holder, Drawable background) {
        this.holder = holder;
        back = background;
    }

    public void run()
    {
        holder.image.setBackgroundDrawable(back);
    }
}
