/*
 * Callback that is handed its Request and told when it completes.
 */
package com.taldetor.android.api.service;

public interface RequestCompletionCallback
{
    public void setRequest(Request request);
    public void onRequestCompleted(Request request);
}
