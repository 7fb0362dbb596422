package com.taldetor.android.api.service;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts request bodies to one URI. The client is kept for the connector's life, so cookies the
 * server sets (the logged-in session) go with every later request. Not for concurrent use.
 */
class Connector
{
    // package scope methods
    
    Connector(URI uri)
    {
        this._uri = uri;
        // The default client holds one connection at a time, hence no concurrent use; Server
        // serializes the calls.
        this._client = new DefaultHttpClient ();
    }
    
    
    // protected scope methods

    protected String getContentType()
    {
        return "application/json";
    }
    
    
    // package scope methods

    // Sends the content as UTF-8 and reads the reply as UTF-8
    String execute(HttpPost request, String content)
    throws IOException, ClientProtocolException
    {
        // "UTF8" is Java's name for UTF-8; an empty reply becomes "".
        byte[] bytes = execute (request, content.getBytes ("UTF8"));
        return new String (bytes, "UTF8");
    }

    // Posts the bytes with the connector's content type and returns the reply body; a reply
    // status of 300 or more throws HttpResponseException
    byte[] execute(HttpPost request, byte[] bytes)
    throws IOException, ClientProtocolException
    {
        ByteArrayEntity entity = new ByteArrayEntity (bytes);
        entity.setContentType (getContentType ());
        // Any URI already on the request is replaced, so callers pass a bare HttpPost.
        request.setURI (this._uri);
        request.setEntity (entity);
        
        HttpResponse response = this._client.execute (request);
        HttpEntity body = response.getEntity ();
        // The body is read before the status check, so an error reply is consumed too; no entity
        // gives an empty array.
        byte[] reply = body == null ? new byte[0] : EntityUtils.toByteArray (body);
        
        int status = response.getStatusLine ().getStatusCode ();
        // Unfollowed 3xx replies fail here too.
        if (status >= 300)
            throw new HttpResponseException (status, response.getStatusLine ().getReasonPhrase ());
        
        return reply;
    }
    

    // private scope fields

    private final URI _uri;
    private final HttpClient _client;
}
