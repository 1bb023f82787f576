/*
 * Checks two rules of the media feed model under Robolectric: which video or image rendition a
 * post picks for a size, and when a blog feed fetches again from the stub feed server and notifies
 * its observers.
 */
package com.valteno.android.whitelabel.fragments.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import feedserver.FeedServer;
import testsupport.TestSupport;
import unnamed.BlogFeed;
import unnamed.BlogPost;
import unnamed.ImageSize;

/**
 * The rules the media sections rest on: which rendition of a post is played or shown, and when a
 * feed loads again.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFeedTest {

    @Test
    public void theLargestRenditionWithinTheSizeIsChosenElseTheSmallest() throws Exception {
        BlogPost post = new BlogPost(new JSONObject("{\"videos\":["
                + "{\"url\":\"big\",\"width\":1280,\"height\":720},"
                + "{\"url\":\"mid\",\"width\":320,\"height\":180},"
                + "{\"url\":\"small\",\"width\":160,\"height\":90}]}"));
        // 320x470 admits only mid (320x180), since big is 1280 wide; at 100x100 nothing fits, so
        // the smallest, 160x90, is returned.
        assertEquals("mid", post.getVideoUrl(new ImageSize(320, 470)));
        assertEquals("small", post.getVideoUrl(new ImageSize(100, 100)));
        // The post has no images array, so asking for an image gives null.
        assertEquals(null, post.getImageUrl(new ImageSize(320, 470)));
    }

    @Test
    public void aLoadedFeedReloadsOnlyWhenForcedAndAForcedLoadWaitsForTheOneUnderWay() throws Exception {
        FeedServer server = TestSupport.feedServer();
        server.put("/media/rss.json", "[{\"title\":\"One\"}]");
        BlogFeed feed = new BlogFeed("http://localhost:8917/media/rss.json");
        final List<String> seen = new ArrayList<>();
        // Each notification records the first post's title; the cast expects the data to be the
        // list of posts.
        feed.addObserver((observable, data) -> seen.add(((List<BlogPost>) data).get(0).title));

        // The second forced refresh comes while the first is still loading; two notifications show
        // it waits rather than being dropped.
        feed.refresh(true);
        feed.refresh(true);
        TestSupport.waitFor(() -> seen.size() == 2);

        server.put("/media/rss.json", "[{\"title\":\"Two\"}]");
        feed.refresh(false);
        // After an unforced refresh of a loaded feed, the sleep and the looper idle give any fetch
        // and its notification time to land; the count must stay 2.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, seen.size());
        // A forced refresh does fetch the changed content.
        feed.refresh(true);
        TestSupport.waitFor(() -> seen.size() == 3);
        assertEquals("Two", feed.getItems().get(0).title);
    }
}
