// Stand-in for the legacy Google AdMob SDK's Ad interface (the SDK cannot be had).
package com.google.ads;

public interface Ad {
}
