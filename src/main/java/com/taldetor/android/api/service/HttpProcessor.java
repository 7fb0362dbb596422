package com.taldetor.android.api.service;

/**
 * Handle of one HTTP exchange, passed back to BayeuxConnectionObserver callbacks. Nothing in the
 * SDK implements that observer, so no member is needed here.
 */
class HttpProcessor
{
}
