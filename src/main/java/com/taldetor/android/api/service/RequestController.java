package com.taldetor.android.api.service;

import org.json.JSONObject;

import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.Session;
import com.taldetor.android.api.model.User;

/**
 * Base of the controllers that send one request at a time to the session's server and report
 * the outcome to their observer (on the server's worker thread).
 */
public abstract class RequestController
{
    // constructor
    
    RequestController(Session session, RequestControllerObserver observer)
    {
        this.session = session;
        // Observer calls come from the server's worker threads, not the UI thread.
        this.observer = observer;
    }
    
    
    // abstract methods
    
    abstract boolean needAuthentication();
    
    // Called with the reply of a completed request; false means the controller did not handle it.
    // The observer is told of the response either way; an exception is reported as a failure.
    abstract boolean onRequestCompleted(Request request, Response response) throws Exception;
    
    
    // package scope methods
    
    User getSessionUser()
    {
        return session.getUser();
    }
    
    App getGame()
    {
        return session.getGame();
    }
    
    RequestCompletionCallback getRequestCompletionCallback()
    {
        return requestCompletionCallback;
    }
    
    // Drops the current request, cancelling it if it is waiting or running; its outcome is not
    // reported
    void reset()
    {
        // Clearing the field first makes requestCompleted ignore the old request even if it
        // completes right now.
        Request current = request;
        request = null;
        if (current != null)
        {
            // Same lock Server.send holds, so the state check and cancel cannot interleave with
            // the worker starting or finishing it.
            synchronized (current)
            {
                Request.State state = current.getState();
                if (state == Request.State.ENQUEUED || state == Request.State.EXECUTING)
                    current.doCancel();
            }
        }
    }
    
    // Makes the request the current one and sends it, logging the session in first when the
    // controller needs authentication and the session is not authenticated
    void execute(Request request)
    {
        // With this controller's callback, this makes the request current before it is sent, so an
        // earlier request's outcome is ignored.
        request.getRequestCallback().setRequest(request);
        
        if (needAuthentication() && !session.isAuthenticated())
            authenticate(request);
        else
            session.getServer().execute(request);
    }
    
    
    // private methods
    
    private void authenticate(final Request pending)
    {
        session.setState(Session.State.AUTHENTICATING);
        
        Request sessionRequest;
        try
        {
            // Its own callback keeps the session request from ever becoming current or reaching
            // requestCompleted.
            sessionRequest = new SessionRequest(new RequestCompletionCallback()
            {
                @Override
                public void setRequest(Request request)
                {
                }
                
                @Override
                public void onRequestCompleted(Request request)
                {
                    onAuthenticated(request, pending);
                }
            }, session);
        }
        catch (Exception e)
        {
            session.setState(Session.State.FAILED);
            observer.requestControllerDidFail(this, new RequestFailedException("authentication failed", e));
            return;
        }
        session.getServer().execute(sessionRequest);
    }
    
    private void onAuthenticated(Request sessionRequest, Request pending)
    {
        if (sessionRequest.getState() != Request.State.COMPLETED)
        {
            session.setState(Session.State.FAILED);
            // Only reported while the pending request is still current; one replaced or reset in
            // the meantime is dropped silently.
            if (pending == request)
                observer.requestControllerDidFail(this, new RequestFailedException("authentication failed", sessionRequest.getException()));
            return;
        }
        
        // the reply may name the session user, whose id later requests use
        Object reply = sessionRequest.getResponse().getResponseAsObject();
        // A reply that is not an object or has no "user" leaves the id as it was; the session
        // still counts as authenticated.
        JSONObject user = reply instanceof JSONObject ? ((JSONObject) reply).optJSONObject("user") : null;
        if (user != null && user.has("id"))
            session.getUser().setId(user.optInt("id"));
        session.setState(Session.State.AUTHENTICATED);
        
        // The pending request goes out only now, after login, and only if still current.
        if (pending == request)
            session.getServer().execute(pending);
    }
    
    private void requestCompleted(Request completed)
    {
        // a request replaced by a later one or dropped by reset is not reported
        if (completed != request)
            return;
        
        if (completed.getState() == Request.State.FAILED)
        {
            observer.requestControllerDidFail(this, completed.getException());
            return;
        }
        
        try
        {
            onRequestCompleted(completed, completed.getResponse());
        }
        catch (Exception e)
        {
            observer.requestControllerDidFail(this, e);
            return;
        }
        observer.requestControllerDidReceiveResponse(this);
    }
    
    
    // private classes
    
    // Logs the session user in from this device: POST "/service/session" with
    // {"device":{...Device.toJson()}, "user":{"id", "email"}}
    private static class SessionRequest extends Request
    {
        public SessionRequest(RequestCompletionCallback callback, Session session) throws Exception
        {
            super(callback);
            JSONObject user = new JSONObject();
            // JSONObject.put drops the key for a null value, so a user without id sends only the
            // email.
            user.put("id", session.getUser().getId());
            user.put("email", session.getUser().getEmail());
            JSONObject data = new JSONObject();
            data.put("device", session.getDevice().toJson());
            data.put("user", user);
            setData(data);
        }
        
        @Override
        public String getAction()
        {
            return "/service/session";
        }
        
        @Override
        public RequestMethod getRequestMethod()
        {
            return RequestMethod.POST;
        }
    }
    
    
    // private scope fields
    
    private final Session session;
    private final RequestControllerObserver observer;
    /**
     * Volatile: set on the calling thread, read on the worker thread in requestCompleted.
     */
    private volatile Request request;
    
    private final RequestCompletionCallback requestCompletionCallback = new RequestCompletionCallback()
    {
        @Override
        public void setRequest(Request request)
        {
            RequestController.this.request = request;
        }
        
        @Override
        public void onRequestCompleted(Request request)
        {
            requestCompleted(request);
        }
    };
}
