/*
 * Connector variant that encrypts each request body with AES in CBC mode with PKCS7 padding and
 * decrypts the reply the same way, labelling the content as x-application/sjson. The constructor
 * obtains one Cipher and keeps the caller's key bytes. execute re-initializes that cipher for
 * encryption, passes the ciphertext to the parent's byte-level execute, then re-initializes it to
 * decrypt the returned bytes.
 */
package com.taldetor.android.api.service;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;

class SecureConnector extends Connector
{
    // package scope methods
    
    SecureConnector(URI uri, byte[] keyBytes)
    {
        super (uri);
        
        try
        {
            // A missing algorithm or padding becomes an unchecked IllegalStateException, so
            // construction declares no checked exceptions.
            this._cipher = Cipher.getInstance ("AES/CBC/PKCS7Padding");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException();
        }
        catch (NoSuchPaddingException e)
        {
            throw new IllegalStateException();
        }
        
        // Stored as given; since the same bytes are the CBC IV, which must be 16 bytes, a 24- or
        // 32-byte key would make init throw.
        this._keyBytes = keyBytes; 
    }
    
    
    // protected scope methods

    protected String getContentType()
    {
        return "x-application/sjson";
    }
    
    
    // package scope methods

    // Encrypts the content, sends it and decrypts the reply; the key bytes also serve as IV
    String execute(HttpPost request, String content)
    throws IOException, ClientProtocolException
    {
        byte[] bytes;
        SecretKeySpec key = new SecretKeySpec (this._keyBytes, "AES");
        
        try
        {
            this._cipher.init (Cipher.ENCRYPT_MODE, key, new IvParameterSpec (this._keyBytes));
            // The content is encoded as UTF-8 before encryption.
            bytes = this._cipher.doFinal (content.getBytes ("UTF8"));
        }
        catch (GeneralSecurityException e)
        {
            // Key, IV or padding errors are wrapped in an unchecked exception, so execute declares
            // only I/O exceptions.
            throw new IllegalStateException (e);
        }
        
        bytes = super.execute (request, bytes);

        try
        {
            // Init must be repeated because the cipher was last set for encryption; a reply with
            // invalid length or padding fails here and surfaces as IllegalStateException.
            this._cipher.init (Cipher.DECRYPT_MODE, key, new IvParameterSpec (this._keyBytes));
            return new String (this._cipher.doFinal (bytes), "UTF8");
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException (e);
        }
    }
    

    // private scope fields

    private final Cipher _cipher;
    private final byte[] _keyBytes;
}
