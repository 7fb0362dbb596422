/*
 * Builds an outgoing message from optional text, one required target and a list of receivers with
 * no duplicates, and serializes it to JSON. The target is an object that supplies an identifier
 * and a type. Receivers are MessageReceiver objects, deduplicated by their equals, which compares
 * only their receiver interface. toJson throws IllegalStateException when no target has been set.
 */
package com.taldetor.android.api.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    private String                   text             = null;
    private MessageTargetInterface   messageTargetInterface   = null;
    /**
     * A raw List; the code assumes every element is a MessageReceiver.
     */
    private List                     messageReceivers = new ArrayList();

    /**
     * The new message has its own receiver list, but it holds the same MessageReceiver and target
     * objects. Receivers are added through addMessageReceiver, so deduplication applies again.
     */
    public Message copy() {
        Message m = new Message();
        m.setMessageTargetInterface(this.getMessageTargetInterface());
        m.setText(this.getText());

        Iterator iterator = this.getMessageReceivers().iterator();
        while (iterator.hasNext()) {
            MessageReceiver receiver = (MessageReceiver)iterator.next();
            m.addMessageReceiver(receiver);
        }

        return m;
    }

    public void setMessageTargetInterface(MessageTargetInterface messageTargetInterface) {
        // Null is rejected here, but the field starts null, so a Message that never calls this has
        // no target.
        if (messageTargetInterface == null) {
            throw new IllegalArgumentException();
        }
        this.messageTargetInterface = messageTargetInterface;
    }

    public MessageTargetInterface getMessageTargetInterface() {
        return this.messageTargetInterface;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void addMessageReceiver(MessageReceiver messageReceiver) {
        // contains uses MessageReceiver.equals, so a second receiver with an equal receiver
        // interface is dropped even if its user list differs.
        if (!this.messageReceivers.contains(messageReceiver)) {
            this.messageReceivers.add(messageReceiver);
        }
    }

    /**
     * The live list is returned, so adding to it directly skips the duplicate check.
     */
    public List getMessageReceivers() {
        return this.messageReceivers;
    }

    /**
     * Produces, for example,
     * {"text":"hi","target":{"id":...,"target_type":...},"receivers":[...]}; "text" is left out
     * when it is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        if (this.getText() != null) {
            object.put("text", this.getText());
        }

        object.put("target", this.getMessageTargetJson());

        object.put("receivers", this.getReceiversJson());

        return object;
    }

    private JSONArray getReceiversJson() {
        JSONArray array = new JSONArray();

        Iterator iterator = this.getMessageReceivers().iterator();
        while (iterator.hasNext()) {
            MessageReceiver receiver = (MessageReceiver)iterator.next();
            try {
                array.put(receiver.toJson());
            }
            catch (JSONException e) {
                // The checked JSONException is wrapped so that this helper needs no throws clause.
                throw new IllegalStateException(e);
            }
        }

        return array;
    }

    private JSONObject getMessageTargetJson() {
        // Reached when setMessageTargetInterface was never called.
        if (this.getMessageTargetInterface() == null) {
            throw new IllegalStateException();
        }

        JSONObject object = new JSONObject();
        try {
            object.put("id", this.getMessageTargetInterface().getIdentifier());
            object.put("target_type", this.getMessageTargetInterface().getType());
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        return object;
    }

}
