/*
 * Observer of a RequestController, told either of a received response or of a failure with its
 * exception.
 */
package com.taldetor.android.api.service;

public interface RequestControllerObserver
{
    public void requestControllerDidReceiveResponse(RequestController controller);
    public void requestControllerDidFail(RequestController controller, Exception exception);
}
