/*
 * Stand-in for the Twitter Kit's result callback (com.twitter.sdk.android.core), which is not
 * served here. Only the member the stand-ins call.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    /** Called on the main thread with the result of a sign-in or a load. */
    public abstract void success(T result);
}
