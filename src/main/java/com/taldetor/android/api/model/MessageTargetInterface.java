/*
 * Supplies a message target's identifier and type, which Message writes as "id" and "target_type".
 */
package com.taldetor.android.api.model;

public interface MessageTargetInterface {

    public String getIdentifier();
    public String getType();

}
