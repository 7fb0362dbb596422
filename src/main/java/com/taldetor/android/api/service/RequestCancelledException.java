/*
 * Checked exception with no message or cause, marking a cancelled request.
 */
package com.taldetor.android.api.service;

public class RequestCancelledException extends Exception
{
}
