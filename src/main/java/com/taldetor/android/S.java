/*
 * Static fields typed as the generated R resource classes, so their constants can be reached
 * through S.
 */
package com.taldetor.android;

public final class S {
   public static R.array array;
   public static R.attr attr;
   public static R.drawable drawable;
   public static R.id id;
   public static R.layout layout;
   public static R.string string;
}
