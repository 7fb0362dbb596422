// Stand-in for the Mobclix SDK's MobclixAdView (the SDK cannot be had): a coloured "Mobclix" box
// that, once attached to a window, reports the outcome of a pretend ad load to its listeners.
// The outcome is set with setLoadResult(): 0 = loaded (onSuccessfulLoad); a SUBALLOCATION_* code
// = open allocation (onOpenAllocationLoad, then onFailedLoad with that code unless handled); any
// other code = onFailedLoad with it.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends TextView {

	private static volatile int loadResult = 0;

	private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

	public MobclixAdView(Context context) {
		super(context);
		setText("Mobclix");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xffc62828);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/** Outcome of the loads that follow (0 = success, otherwise a Mobclix error/allocation code). */
	public static void setLoadResult(int code) {
		loadResult = code;
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posted, so listeners added right after addView() hear the result too.
		post(new Runnable() {
			public void run() {
				load();
			}
		});
	}

	private void load() {
		int code = loadResult;
		boolean allocation = code == MobclixAdViewListener.SUBALLOCATION_GOOGLE
				|| code == MobclixAdViewListener.SUBALLOCATION_ADMOB || code == MobclixAdViewListener.SUBALLOCATION_OTHER;
		for (MobclixAdViewListener listener : new ArrayList<MobclixAdViewListener>(listeners)) {
			if (code == 0) {
				listener.onSuccessfulLoad(this);
			} else if (!(allocation && listener.onOpenAllocationLoad(this, code))) {
				listener.onFailedLoad(this, code);
			}
		}
	}
}
