/*
 * Gives a message receiver its type string, which MessageReceiver writes as "receiver_type".
 */
package com.taldetor.android.api.model;

public interface MessageReceiverInterface {

    public String getReceiverType();

}
