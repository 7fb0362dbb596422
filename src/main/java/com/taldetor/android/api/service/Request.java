/*
 * Tracks one API request through a small state machine. A request starts IDLE, may become
 * ENQUEUED, then EXECUTING, and ends COMPLETED via setResponse, FAILED via setException, or
 * CANCELLED via doCancel. Each transition checks the current state and throws AssertionError when
 * called out of order, so callers must enqueue or execute before recording a result. Terminal
 * transitions clear whichever of response or exception does not apply. The request also carries
 * the callback given at construction, a per-instance id from a static counter, and caller-supplied
 * JSON data and an arbitrary object.
 */
package com.taldetor.android.api.service;

import org.json.JSONObject;

public class Request
{
    // Request states
    public static enum State 
    {
        CANCELLED, COMPLETED, ENQUEUED, EXECUTING, FAILED, IDLE
    }
    
    
    // static methods
    
    private static int requestIdCounter = 0;
    
    /**
     * Pre-increments the shared counter, so the first id handed out is 1, the next 2, and so on.
     */
    public static int generateRequestId()
    {
        return ++requestIdCounter;
    }
    
    
    // public instance methods
    
    public RequestCompletionCallback getRequestCallback()
    {
        // Throws IllegalStateException rather than returning null when the request was built with
        // a null callback.
        if (requestCompletionCallback == null)
            throw new IllegalStateException();
        return requestCompletionCallback;
    }
    
    public String getAction()
    {
        return action;
    }
    
    public JSONObject getExtra()
    {
        return extra;
    }
    
    public Exception getException()
    {
        return exception;
    }

    public JSONObject getData()
    {
    	return data;
    }
    
    public int getRequestId()
    {
        return requestId;
    }
    
    public RequestMethod getRequestMethod()
    {
        return requestMethod;
    }

    public Response getResponse()
    {
        return response;
    }
    
    public synchronized State getState()
    {
        return requestState;
    }
    
    public Object getObject()
    {
    	return this.object;
    }
    
    public boolean isDone()
    {
    	State state = getState();
    	
        // True for the three terminal states; IDLE, ENQUEUED and EXECUTING all count as not done.
        if (state == State.COMPLETED
        		|| state == State.CANCELLED
        		|| state == State.FAILED)
        	return true;
        
        return false;
    }
    
    // constructor and state transitions
    
    public Request(RequestCompletionCallback requestCallback)
    {
        this.requestCompletionCallback = requestCallback;
        // IDLE is the only state setStateEnqueued accepts, and setStateExecuting accepts it too,
        // so a request may skip the queue.
        this.requestState = State.IDLE;
        this.requestMethod = RequestMethod.GET;
    }
    
    public void doCancel()
    {
        // Only a queued or running request can be cancelled; cancelling an IDLE or finished one
        // throws.
        if (requestState != State.EXECUTING && requestState != State.ENQUEUED)
            throw new AssertionError();
        requestState = State.CANCELLED;
        response = null;
        exception = null;
    }

    public void setResponse(Response response)
    {
        // A response can be recorded only while EXECUTING, so a request cancelled earlier throws
        // here instead of becoming COMPLETED.
        if (requestState != State.EXECUTING)
            throw new AssertionError();
        requestState = State.COMPLETED;
        this.response = response;
        this.exception = null;
    }
    
    public void setException(Exception exception)
    {
        if (requestState != State.EXECUTING)
            throw new AssertionError();
        requestState = State.FAILED;
        this.response = null;
        this.exception = exception;
    }
    
    public void setStateEnqueued()
    {
        if (requestState != State.IDLE)
            throw new AssertionError();
        requestState = State.ENQUEUED;
    }
    
    public void setStateExecuting()
    {
        if (requestState != State.IDLE && requestState != State.ENQUEUED)
            throw new AssertionError();
        requestState = State.EXECUTING;
    }
    
    public void setData(JSONObject data)
    {
    	this.data = data;
    }
    
    public void setObject(Object obj)
    {
    	this.object = obj;
    }
    
    // private scope fields

    private final RequestCompletionCallback requestCompletionCallback;
    private State requestState;
    /**
     * Runs once per instance, before the constructor body, giving each request the next counter
     * value.
     */
    private final int requestId = generateRequestId();
    private Response response;
    private Exception exception;
    private String action;
    private JSONObject data;
    private JSONObject extra;
    private RequestMethod requestMethod;
    private Object object;
}
