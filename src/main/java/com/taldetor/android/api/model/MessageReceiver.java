/*
 * Names one kind of message receiver through a MessageReceiverInterface and optionally a list of
 * users, and serializes them to JSON. Equality and hashing depend only on the receiver interface,
 * which lets Message drop duplicates. Both need a non-null interface, or they throw
 * NullPointerException.
 */
package com.taldetor.android.api.model;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver {

    private List users = null;
    private MessageReceiverInterface messageReceiverInterface = null;

    public MessageReceiver(MessageReceiverInterface messageReceiverInterface, List users) {
        this.messageReceiverInterface = messageReceiverInterface;
        this.users = users;
    }

    @Override
    public boolean equals(Object receiver) {
        if (receiver == null) {
            return false;
        }

        if (!(receiver instanceof MessageReceiver)) {
            // For a non-MessageReceiver this is Object's identity test, which cannot match, so the
            // result is false.
            return super.equals(receiver);
        }

        MessageReceiver otherMessageReceiver = (MessageReceiver)receiver;
        if (otherMessageReceiver == this) {
            return true;
        }

        // The users list plays no part, so receivers of the same type with different users are
        // equal.
        return this.getMessageReceiverInterface().equals(otherMessageReceiver.getMessageReceiverInterface());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the receiver interface.
        return this.getMessageReceiverInterface().hashCode();
    }

    public MessageReceiverInterface getMessageReceiverInterface() {
        return this.messageReceiverInterface;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // The type string comes from getReceiverType on the interface given to the constructor.
        object.put("receiver_type", this.getMessageReceiverInterface().getReceiverType());

        JSONArray arr = new JSONArray();

        // The "users" key is written only for a non-empty list; null or empty leaves it out.
        if (this.users != null && this.users.size() > 0) {

            Iterator i= this.users.iterator();
            while(i.hasNext()) {
                // The raw list must hold User objects, or this cast throws ClassCastException.
                User u = (User)i.next();
                arr.put(u.getId());
            }
            object.put("users", arr);
        }

        return object;
    }

}
