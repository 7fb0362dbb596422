package com.taldetor.android.api.service;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.taldetor.android.L;
import com.taldetor.android.api.model.Taldetor;

/**
 * The SDK server's controller address. Every request is one HTTP POST of a JSON envelope
 * {"id":requestId, "method":"GET|POST|PUT|DELETE", "action":"/service/...", ["data":{...}]};
 * the reply body is the JSON result (object or array). When the app's taldetor.properties name an
 * appSignature, envelope and reply go encrypted through a SecureConnector keyed with its bytes;
 * otherwise they go as plain JSON.
 */
public class Server
{
    // constructor
    
    public Server(URL url)
    {
        try
        {
            this._uri = url.toURI ();
        }
        catch (URISyntaxException e)
        {
            // Thrown for URLs that are not valid URIs, such as ones with spaces; unchecked so
            // callers need no try.
            throw new IllegalArgumentException (e);
        }
    }
    
    
    // public instance methods
    
    // Sends the request on a thread of its own and reports it to the request's callback once it
    // has completed or failed; a request cancelled meanwhile is not reported
    public void execute(final Request request)
    {
        // Marked before the thread starts so reset can cancel it while it waits.
        request.setStateEnqueued ();
        // One thread per request; concurrent requests queue on the synchronized block in send.
        new Thread (new Runnable ()
        {
            @Override
            public void run()
            {
                send (request);
            }
        }).start ();
    }
    
    
    // private methods
    
    private void send(Request request)
    {
        synchronized (request)
        {
            // Checked under the request lock, as RequestController.reset cancels under it.
            if (request.getState () == Request.State.CANCELLED)
                return;
            request.setStateExecuting ();
        }
        
        Response response = null;
        Exception exception = null;
        try
        {
            JSONObject envelope = new JSONObject ();
            envelope.put ("id", request.getRequestId ());
            envelope.put ("method", request.getRequestMethod ().toString ());
            envelope.put ("action", request.getAction ());
            if (request.getData () != null)
                envelope.put ("data", request.getData ());
            
            String reply;
            // the connector's client serves one exchange at a time
            synchronized (this)
            {
                reply = connector ().execute (new HttpPost (), envelope.toString ());
            }
            L.d (TAG, "request ", request.getRequestId (), " ", request.getAction (), " reply:", reply);
            
            // The reply must be JSON: an empty or non-JSON body throws and the request fails.
            response = new Response (new JSONTokener (reply).nextValue (), null, HttpStatus.SC_OK, request.getRequestId ());
        }
        catch (Exception e)
        {
            L.e (TAG, "request " + request.getRequestId () + " failed - ", e);
            exception = e;
        }
        
        synchronized (request)
        {
            // A request cancelled during the exchange is dropped and never reported.
            if (request.getState () == Request.State.CANCELLED)
                return;
            if (response != null)
                request.setResponse (response);
            else
                request.setException (exception);
        }
        // Called outside the lock so observer code does not run holding the request's monitor.
        request.getRequestCallback ().onRequestCompleted (request);
    }
    
    
    // Made on first use: the properties are loaded after the server is built (Taldetor#init)
    private Connector connector() throws UnsupportedEncodingException
    {
        // Only called inside synchronized(this), so the connector is made once.
        if (this._connector == null)
        {
            // Read once; a missing or empty appSignature gives the plain connector.
            String signature = Taldetor.getInstance ().getProps ().getProperty (Taldetor.PROP_KEY_APP_SIGNATURE, "");
            this._connector = signature.length () == 0 ? new Connector (this._uri)
                    : new SecureConnector (this._uri, signature.getBytes ("UTF8"));
        }
        return this._connector;
    }
    
    
    // private scope fields
    
    private static final String TAG = "Server - ";
    
    private final URI _uri;
    private Connector _connector;
}
