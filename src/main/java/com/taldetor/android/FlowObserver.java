package com.taldetor.android;

/**
 * Continuation of a flow: onContinue on the normal (valid) path, onContinue2 on the alternate (failed) path.
 */
public interface FlowObserver {
	/**
	 * The argument's type is agreed by each flow, not fixed here.
	 */
	public void onContinue(Object o);
	public void onContinue2(Object o);
}
