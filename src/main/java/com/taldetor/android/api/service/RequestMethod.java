/*
 * HTTP verbs a Request can carry; new requests default to GET.
 */
package com.taldetor.android.api.service;

public enum RequestMethod
{
    DELETE,
    GET,
    POST,
    PUT
}
