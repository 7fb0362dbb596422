/*
 * Holds one list row's icon and name views so a later image download can reach the icon.
 */
package com.taldetor.android.activity;

import android.widget.ImageView;
import android.widget.TextView;

class Holder 
{
     public ImageView image;
     public TextView text;
}
