/*
 * Stand-in for the Twitter Kit's tweet composer (com.twitter.sdk.android.tweetcomposer), which is
 * not served here: the builder hands the tweet to the system's share chooser.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

public class TweetComposer {

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Opens the composer for a new, empty tweet. */
        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(intent, "Tweet"));
        }
    }
}
