/*
 * Stand-in for the Twitter Kit's signed-in session (com.twitter.sdk.android.core), which is not
 * served here: the stand-in sign-in hands one to the login callback.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
}
