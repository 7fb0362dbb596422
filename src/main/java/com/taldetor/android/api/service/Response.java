/*
 * Immutable holder for a server reply: the body object, a message, a numeric code and the id of
 * the request it answers. The constructor records once whether the body is a JSONArray, so callers
 * check isResponseJsonArray before choosing the array or object getter.
 */
package com.taldetor.android.api.service;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response
{
    // constructor
    
    public Response(Object responseObject, String responseMsg, int responseCode, Integer requestId)
    {
        this.responseObject = responseObject;
        this.responseMessage = responseMsg;
        this.responseCode = responseCode;
        this.requestId = requestId;
        // instanceof is false for a null body, so a null body reports as not an array.
        this.responseJsonArray = responseObject instanceof JSONArray;
    }
    
    // public instance methods
    
    public Object getResponseAsObject()
    {
        return responseObject;
    }
    
    public Integer getRequestId()
    {
        return requestId;
    }
    
    public boolean isResponseJsonArray()
    {
        return this.responseJsonArray;
    }
    
    public JSONArray getResponseAsJsonArray()
    {
        // Throws ClassCastException when the body is not a JSONArray; a null body returns null.
        return (JSONArray)responseObject;
    }
    
    public JSONObject getResponseAsJsonObject()
    {
        return (JSONObject)responseObject;
    }
    
    public int getResponseCode()
    {
        return responseCode;
    }
    
    // private scope fields
    
    private final Object responseObject;
    private final int responseCode;
    private final String responseMessage;
    private final Integer requestId;
    private final boolean responseJsonArray;
}
