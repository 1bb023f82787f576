/*
 * Drives the media tab of the main screen under Robolectric, with every section fed by a stub feed
 * server, and checks the sections' order, their rows, pull-to-refresh, the screens rows open, the
 * upload form and observer counts. Most tests start through openMedia, which can cut the Media
 * feature's feed list in the shared config down to some types before the main screen is built;
 * tearDown puts the saved list back so the next test sees every feed. Lookups, row building and
 * synthetic touch gestures are done by static helpers near the end, while post and cj write the
 * feed JSON the server hands out.
 */
package com.valteno.android.whitelabel.fragments.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.go.abclocal.kfsn.android.weather.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.media.subfragments.BlogFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.FacebookFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.MediaAlertFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.MoreAppsFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.TwitterFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.VideoFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTCellJournalistFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTVideoFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.VideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import feedserver.FeedServer;
import testsupport.TestSupport;
import unnamed.AppConfig;
import unnamed.FacebookFeed;
import unnamed.FacebookSession;
import unnamed.FeedClient;
import unnamed.MediaAlertProvider;
import unnamed.MoreAppsData;
import unnamed.SocialDataProvider;

/**
 * The media screen as the app opens it (its tab on the main screen), on feeds given to the stub
 * feed server at the paths of the config asset's Media feature.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreenTest {

    /**
     * Answers the feed URLs; fetched before each test, filled with put and emptied of a path with
     * remove.
     */
    private FeedServer server;
    /**
     * Set by openMedia or, in the upload test, directly; headerButton reads its header bar.
     */
    private WHTMainActivity main;
    /**
     * Set only when openMedia narrows the feeds; while null, tearDown has nothing to restore.
     */
    private Map<String, Object> mediaFeature;
    /**
     * The feed list the Media feature held before openMedia replaced it.
     */
    private Object configuredFeeds;

    @Before
    public void setUp() {
        server = TestSupport.feedServer();
    }

    @After
    public void tearDown() {
        // Undoes a test's choice of feeds in the config.
        if (mediaFeature != null) {
            // The config map is reached through AppConfig.getInstance, so without this the
            // narrowed list would stay in place for later tests.
            mediaFeature.put("feeds", configuredFeeds);
        }
    }

    @Test
    public void oneSectionPerConfiguredFeedUnderTheTitle() {
        // With no types, openMedia keeps every configured feed.
        WHTMediaFragment media = openMedia();
        Class<?>[] expected = {WHTVideoFragment.class, VideoFragment.class, WHTCellJournalistFragment.class,
                FacebookFragment.class, TwitterFragment.class, BlogFragment.class, MediaAlertFragment.class,
                MoreAppsFragment.class};
        List<Fragment> sections = media.getChildFragmentManager().getFragments();
        // The count is checked first so a missing or extra section fails on the size, then each
        // class in exactly this order.
        assertEquals(expected.length, sections.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sections.get(i).getClass());
        }
        assertEquals("Cell Journalist", text(sections.get(2).getView(), R.id.sectionTitleTextView));
        assertEquals("Media", main.getHeaderBar().getTitle().toString());
    }

    @Test
    public void eachClickableHeaderOpensTheMediaScreenOverTheTabAndBackReturns() {
        // Only the blog feed is served; its post showing in the opened copy is the sign that copy
        // loads its own sections.
        server.put("/media/rss.json", "[" + post("First", "/a") + "]");
        WHTMediaFragment media = openMedia();
        // Each pass clicks a header of the tab's own media screen, since the opened copy is closed
        // before the next pass.
        for (Class<? extends Fragment> type : Arrays.asList(WHTVideoFragment.class, VideoFragment.class,
                WHTCellJournalistFragment.class, FacebookFragment.class)) {
            section(media, type).getView().findViewById(R.id.sectionHeaderView).performClick();
            // The click opens a second WHTMediaFragment in fullScreenLayout over the tab; the wait
            // covers the transaction running after the click.
            TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout) != null);
            WHTMediaFragment opened = (WHTMediaFragment) main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout);
            // The opened copy builds all eight sections, whichever header opened it.
            TestSupport.waitFor(() -> opened.getChildFragmentManager().getFragments().size() == 8);
            ListView news = list(section(opened, BlogFragment.class), R.id.blogListView);
            // Row 1, because row 0 of the blog list is the refresh header; the adapter check keeps
            // row from failing before the list is bound.
            TestSupport.waitFor(() -> news.getAdapter() != null && "First".equals(text(row(news, 1), R.id.blogTitle)));
            assertEquals("Media", main.getHeaderBar().getTitle().toString());

            // Back must remove the copy and leave the tab's screen visible for the next pass.
            main.onBackPressed();
            TestSupport.waitFor(() -> !opened.isAdded());
            assertTrue(media.isVisible());
        }
    }

    @Test
    public void eachSectionShowsItsRowsAndADragDownInTheColumnReloadsIt() {
        // One item shape, with title, packageName and id, goes to every feed path, four copies
        // each.
        String item = "{\"title\":\"Row\",\"packageName\":\"com.example.row\",\"id\":1}";
        String items = "[" + item + "," + item + "," + item + "," + item + "]";
        for (String feed : new String[] {"video", "cj", "facebook", "twitter", "rss", "alerts", "apps"}) {
            server.put("/media/" + feed + ".json", items);
        }
        WHTMediaFragment media = openMedia();
        for (Fragment section : media.getChildFragmentManager().getFragments()) {
            AbsListView list = TestSupport.view(section.getView(), AbsListView.class);
            // A VideoFragment section passes with one shown row, the others need two; for the cell
            // journalist grid four cells count as (4 + 2) / 3 = 2 rows.
            TestSupport.waitFor(() -> shownRows(list) > (section instanceof VideoFragment ? 0 : 1));
        }

        server.put("/media/rss.json", "[" + post("Fresh", "/f") + "]");
        BlogFragment blog = section(media, BlogFragment.class);
        // Scrolls the outer ScrollView to the blog section's container, so the window point drag
        // computes from the list's place is where the list is drawn.
        TestSupport.view(media.getView(), ScrollView.class).scrollTo(0, ((View) blog.getView().getParent()).getTop());
        ListView news = list(blog, R.id.blogListView);
        // Going through the decor view sends the touch through the screen's own dispatch (scroll
        // view, pull wrapper) rather than straight to the list; 200 pixels in ten moves of 20.
        drag(main.getWindow().getDecorView(), news, 200);
        TestSupport.waitFor(() -> "Fresh".equals(text(row(news, 1), R.id.blogTitle)));
    }

    @Test
    public void aFailedPullEndsAndTheNextPullLoads() {
        server.put("/media/rss.json", "[" + post("First", "/a") + "]");
        BlogFragment blog = section(openMedia("rss"), BlogFragment.class);
        ListView list = list(blog, R.id.blogListView);
        // Two adapter items: the refresh header and the one post.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The header view is built once and held; the waits on its visibility expect the adapter
        // to keep updating this same view as its stamp.
        View stamp = row(list, 0);

        // With the path gone, the next load fails.
        server.remove("/media/rss.json");
        pull(blog.getView().findViewById(R.id.blogListView));
        assertEquals(View.VISIBLE, stamp.getVisibility());
        // The stamp hides once the failed load ends, and the rows already shown stay, with the
        // first post still in row 1.
        TestSupport.waitFor(() -> stamp.getVisibility() == View.GONE);
        assertEquals("First", text(row(list, 1), R.id.blogTitle));

        // After the failure a second pull must start a new load.
        server.put("/media/rss.json", "[" + post("Second", "/b") + "]");
        pull(blog.getView().findViewById(R.id.blogListView));
        TestSupport.waitFor(() -> "Second".equals(text(row(list, 1), R.id.blogTitle)));
    }

    @Test
    public void pullToRefreshReloadsTheFeedAndStampsTheTime() {
        server.put("/media/rss.json", "[" + post("First", "/a") + "]");
        BlogFragment blog = section(openMedia("rss"), BlogFragment.class);
        final ListView list = list(blog, R.id.blogListView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Two posts now, so after the reload the first of them sits in row 1.
        server.put("/media/rss.json", "[" + post("Second", "/b") + "," + post("Third", "/c") + "]");
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) blog.getView().findViewById(R.id.blogListView);
        pull(pull);
        // Row 0 is the time stamp header, a TextView that already holds text right after the pull.
        TextView stamp = (TextView) list.getAdapter().getView(0, null, list);
        assertTrue(stamp.getText().length() > 0);
        assertEquals(View.VISIBLE, stamp.getVisibility());
        TestSupport.waitFor(() -> stamp.getVisibility() == View.GONE);
        assertEquals("Second", text(row(list, 1), R.id.blogTitle));
    }

    @Test
    public void blogRowsShowTitleDescriptionImageAndOpenThePost() {
        server.put("/media/rss.json", "[" + post("Storm coming", "/storm") + "]");
        BlogFragment blog = section(openMedia("rss"), BlogFragment.class);
        ListView list = list(blog, R.id.blogListView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = row(list, 1);
        assertEquals("Storm coming", text(row, R.id.blogTitle));
        // post writes the description as "About " plus the title.
        assertEquals("About Storm coming", text(row, R.id.blogDesc));
        assertEquals(View.VISIBLE, row.findViewById(R.id.blogImageView).getVisibility());

        // Position and id 1 pick the first post, as position 0 is the header.
        list.performItemClick(row, 1, 1);
        WHTSimpleWebFragment web = TestSupport.shown(main, WHTSimpleWebFragment.class);
        // The web screen gets the post's own url in its "url" argument, not the image or video
        // url.
        assertEquals("http://localhost:8917/storm", web.getArguments().getString("url"));
    }

    @Test
    public void videoRowsPlayInThePlayerWhichOpensTheUrlOutsideOnError() {
        // The post carries one 640x360 video rendition, which the player gets.
        server.put("/media/video.json", "[" + post("Forecast video", "/v") + "]");
        WHTVideoFragment videos = section(openMedia("video"), WHTVideoFragment.class);
        ListView list = list(videos, R.id.videoListView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Forecast video", text(row(list, 1), R.id.titleView));

        list.performItemClick(row(list, 1), 1, 1);
        VideoViewerFragment player = TestSupport.shown(main, VideoViewerFragment.class);
        VideoView videoView = (VideoView) player.getView().findViewById(R.id.videoView);
        assertEquals("http://localhost:8917/v.mp4", shadowOf(videoView).getVideoURIString());

        // Fires the player's error callback as the video view would on failed playback.
        shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
        View messageBox = player.getView().findViewById(R.id.messageBox);
        // On error the player shows a message box instead of the video.
        assertEquals(View.VISIBLE, messageBox.getVisibility());
        messageBox.performClick();
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // Clicking it hands the URL, with the query the player adds, to any app that views it.
        assertEquals("http://localhost:8917/v.mp4?start=0&hack=tmp.m3u8", outside.getDataString());
    }

    @Test
    public void liveVideoRowPlaysTheStream() {
        // Nothing is put on the server for this section; the live row is there from the config
        // alone.
        VideoFragment live = section(openMedia("liveVideo"), VideoFragment.class);
        ListView list = list(live, R.id.videoListView);
        assertEquals("Live Video", text(row(list, 1), R.id.titleView));
        list.performItemClick(row(list, 1), 1, 1);
        VideoViewerFragment player = TestSupport.shown(main, VideoViewerFragment.class);
        VideoView videoView = (VideoView) player.getView().findViewById(R.id.videoView);
        assertEquals("http://localhost:8917/media/live.m3u8", shadowOf(videoView).getVideoURIString());
    }

    @Test
    public void facebookPostsShowAndOpenAndLoginHidesTheButton() throws Exception {
        // Two hours and one second back, 7,201,000 ms, so the age label still reads 2h if a little
        // time passes before the row is built, and never falls under two hours.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L - 1000;
        server.put("/media/facebook.json", "[{\"url\":\"http://localhost:8917/fb/1\",\"userName\":\"KFSN\","
                + "\"avatarUrl\":\"http://localhost:8917/fb/a.png\",\"text\":\"Rain tonight\",\"date\":" + twoHoursAgo
                + ",\"likeCount\":12,\"imageUrl\":\"http://localhost:8917/fb/i.png\"}]");
        FacebookFragment facebook = section(openMedia("facebook"), FacebookFragment.class);
        ListView list = list(facebook, R.id.facebookListView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = row(list, 1);
        assertEquals("KFSN", text(row, R.id.fromUserNameTextView));
        assertEquals("Rain tonight", text(row, R.id.postText));
        assertEquals("2h", text(row, R.id.durationSincePosting));
        assertEquals("12", text(row, R.id.likeCount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.postImageView).getVisibility());

        // A click opens the post's url in the web screen.
        list.performItemClick(row, 1, 1);
        assertEquals("http://localhost:8917/fb/1", TestSupport.shown(main, WHTSimpleWebFragment.class).getArguments().getString("url"));

        View login = facebook.getView().findViewById(R.id.facebookLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // Login hides its button at once, with no wait.
        assertEquals(View.GONE, login.getVisibility());
    }

    @Test
    public void twitterTimelineLoginAndCompose() {
        server.put("/media/twitter.json", "[{\"user\":\"@kfsn\",\"text\":\"Clear skies\"}]");
        TwitterFragment twitter = section(openMedia("twitter"), TwitterFragment.class);
        // The twitter section uses the platform list id and two-line rows with no refresh header,
        // so its single tweet is at position 0.
        ListView list = (ListView) twitter.getView().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("@kfsn", text(row, android.R.id.text1));
        assertEquals("Clear skies", text(row, android.R.id.text2));

        View login = twitter.getView().findViewById(R.id.twitterLoginButton);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        assertEquals(View.GONE, login.getVisibility());

        // With the twitter tab open, the header's last button starts a chooser rather than a
        // dialog.
        headerButton().performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void mediaAlertsShowThePromptThenSubjectsWithTheirText() {
        MediaAlertFragment alerts = section(openMedia("mediaAlerts"), MediaAlertFragment.class);
        View prompt = alerts.getView().findViewById(R.id.noAlertsPrompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());

        // The list gives only id and subject; the body is fetched per id from the push messages
        // path, so both are put before the pull.
        server.put("/media/alerts.json", "[{\"id\":7,\"subject\":\"Flood watch\"}]");
        server.put("/push/messages/7.json", "{\"id\":7,\"message\":\"Rivers rising\"}");
        pull((PullToRefreshBase<?>) alerts.getView().findViewById(R.id.mediaAlertsListView));
        ListView list = list(alerts, R.id.mediaAlertsListView);
        // Waits on the body text, which needs a second request after the list.
        TestSupport.waitFor(() -> prompt.getVisibility() == View.GONE
                && "Rivers rising".equals(text(row(list, 1), R.id.mediaAlertText)));
        assertEquals("Flood watch", text(row(list, 1), R.id.mediaAlertSubject));
    }

    @Test
    public void cellJournalistGridOpensTheViewerAndThePlayer() {
        // Three entries, only the third with a video; each builds its image and thumbnail urls
        // from its title.
        server.put("/media/cj.json", "[" + cj("Hail", null) + "," + cj("Fog", null) + "," + cj("Funnel", "/f.mp4") + "]");
        WHTCellJournalistFragment cj = section(openMedia("cj"), WHTCellJournalistFragment.class);
        GridView grid = ((PullToRefreshBase<GridView>) cj.getView().findViewById(R.id.cjGridView)).getRefreshableView();
        // The grid has no refresh header, so three items give a count of 3 and index 0 is the
        // first entry.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        View videoCell = grid.getAdapter().getView(2, null, grid);
        // Only a cell with a video shows the play button.
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.playButton).getVisibility());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        WHTMediaViewerFragment viewer = TestSupport.shown(main, WHTMediaViewerFragment.class);
        TextView caption = (TextView) viewer.getView().findViewById(R.id.title);
        assertTrue(caption.getText().toString().startsWith("Hail"));
        // The caption starts with the item's title and ends with its place, "1 of 3" for index 0.
        assertTrue(caption.getText().toString().endsWith("1 of 3"));
        View image = viewer.getView().findViewById(R.id.imageView);
        // A 180-pixel move to the left on the image is a swipe that steps to the next item, the
        // second of three.
        touch(image, 200, 100, 20, 100);
        assertTrue(caption.getText().toString().startsWith("Fog"));
        // A touch that ends where it began is a tap, which hides the caption as INVISIBLE, keeping
        // its space.
        touch(image, 100, 100, 100, 100);
        assertEquals(View.INVISIBLE, caption.getVisibility());

        // Closes the viewer so the grid's next click runs from the media screen.
        main.getSupportFragmentManager().popBackStackImmediate();
        // The third cell, with a video, opens the player instead of the viewer.
        grid.performItemClick(videoCell, 2, 2);
        VideoViewerFragment player = TestSupport.shown(main, VideoViewerFragment.class);
        VideoView videoView = (VideoView) player.getView().findViewById(R.id.videoView);
        assertEquals("http://localhost:8917/f.mp4", shadowOf(videoView).getVideoURIString());
    }

    @Test
    public void uploadButtonOffersThreeSourcesAndTheFormSendsToTheServer() throws Exception {
        // Opens the tab directly, without openMedia, so the config is not narrowed and tearDown
        // has nothing to restore.
        main = TestSupport.mainScreen();
        TestSupport.tab(main, "Cell Journalist");
        TestSupport.shown(main, WHTMediaFragment.class);
        // On this screen the header's last button is the upload button.
        headerButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Gallery", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The negative button is the camera; its image capture is started for a result, waited for
        // as the start can come after the click returns.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera's answer: a small bitmap in the "data" extra, where the image capture action
        // returns its thumbnail.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        // The form's fields are found through the root view of the tree holding its upload button.
        View form = main.findViewById(R.id.uploadButton).getRootView();
        ((EditText) form.findViewById(R.id.imageTitle)).setText("Hail on Main St");
        ((EditText) form.findViewById(R.id.imageDesc)).setText("Marble size");
        ((EditText) form.findViewById(R.id.imageUserEmail)).setText("ann@example.com");
        // Sending posts one JSON body to the upload path, read back from the server as UTF-8.
        form.findViewById(R.id.uploadButton).performClick();

        TestSupport.waitFor(() -> server.received("/media/cj/upload").size() == 1);
        JSONObject sent = new JSONObject(new String(server.received("/media/cj/upload").get(0), "UTF-8"));
        assertEquals("Hail on Main St", sent.getString("title"));
        assertEquals("Marble size", sent.getString("description"));
        assertEquals("ann@example.com", sent.getString("email"));
        assertEquals("image/jpeg", sent.getString("contentType"));
        // The image travels as a string field; only that it is not empty is checked.
        assertTrue(sent.getString("image").length() > 0);
    }

    @Test
    public void moreAppsShowNameDescriptionAndGetApp() {
        // The app list gives name and package; the description is a separate text file at a path
        // keyed by that package.
        server.put("/media/apps.json", "[{\"name\":\"Radar Pro\",\"packageName\":\"com.example.radarpro\"}]");
        server.put("/clients/main/more_great_apps/com.example.radarpro/desc.txt", "Live radar loops");
        MoreAppsFragment apps = section(openMedia("appStore"), MoreAppsFragment.class);
        ListView list = list(apps, R.id.moreGreatAppsListView);
        // Waits on the description too, as it arrives in its own request after the list.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && "Live radar loops".equals(text(row(list, 1), R.id.appDescText)));
        View row = row(list, 1);
        assertEquals("Radar Pro", text(row, R.id.appName));
        assertEquals("Get App", text(row, R.id.appButton));

        list.performItemClick(row, 1, 1);
        // Clicking a row opens the store's details page, with the package as the id parameter.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.radarpro",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachSectionListGetsItsRowsAgainWhenItsViewIsRebuilt() {
        // One item per feed, enough for one row in each section.
        String item = "[{\"title\":\"Row\",\"packageName\":\"com.example.row\",\"id\":1}]";
        for (String feed : new String[] {"video", "cj", "facebook", "twitter", "rss", "alerts", "apps"}) {
            server.put("/media/" + feed + ".json", item);
        }
        WHTMediaFragment media = openMedia();
        for (Fragment section : media.getChildFragmentManager().getFragments()) {
            TestSupport.waitFor(() -> shownRows(TestSupport.view(section.getView(), AbsListView.class)) > 0);
            // Detach then attach discards the section's view and builds a new one, each committed
            // at once.
            media.getChildFragmentManager().beginTransaction().detach(section).commitNow();
            media.getChildFragmentManager().beginTransaction().attach(section).commitNow();
            // Looked up again, as the list from before the detach belongs to the discarded view.
            AbsListView list = TestSupport.view(section.getView(), AbsListView.class);
            TestSupport.waitFor(() -> shownRows(list) > 0);
        }
    }

    @Test
    public void aPullShowsTheReloadedPostInEachList() {
        String[] feeds = {"video", "cj", "facebook", "rss"};
        for (String feed : feeds) {
            // Both title and text are set so each kind of section has its text to show.
            server.put("/media/" + feed + ".json", "[{\"title\":\"First\",\"text\":\"First\"}]");
        }
        WHTMediaFragment media = openMedia(feeds);
        List<Fragment> sections = media.getChildFragmentManager().getFragments();
        for (Fragment section : sections) {
            // cells counts item views without the header, so exactly one item is on screen.
            TestSupport.waitFor(() -> cells(TestSupport.view(section.getView(), AbsListView.class)) == 1);
        }
        for (String feed : feeds) {
            // The second item adds a video, which the grid shows as a play button rather than
            // text.
            server.put("/media/" + feed + ".json", "[{\"title\":\"Second\",\"text\":\"Second\",\"video\":\"/s.mp4\"}]");
        }
        for (Fragment section : sections) {
            AbsListView list = TestSupport.view(section.getView(), AbsListView.class);
            pull(TestSupport.view(section.getView(), PullToRefreshBase.class));
            TestSupport.waitFor(() -> {
                // The last child is the newest cell; with a play button it is a grid cell,
                // otherwise its texts must include "Second".
                View cell = list.getChildAt(list.getChildCount() - 1);
                View play = cell.findViewById(R.id.playButton);
                return play != null ? play.getVisibility() == View.VISIBLE : TestSupport.texts(cell).contains("Second");
            });
        }
    }

    @Test
    public void facebookSectionKeepsOneSessionObserverWhileItsViewLives() {
        FacebookSession session = FacebookSession.getInstance();
        // The session is one shared instance, so the count is a baseline rather than zero.
        int before = session.countObservers();
        WHTMediaFragment media = openMedia("facebook");
        FacebookFragment facebook = section(media, FacebookFragment.class);
        media.getChildFragmentManager().beginTransaction().detach(facebook).commitNow();
        media.getChildFragmentManager().beginTransaction().attach(facebook).commitNow();
        // The login click comes after the rebuild, so only the live view can have registered.
        facebook.getView().findViewById(R.id.facebookLogin).performClick();
        // Exactly one observer more: the view discarded by the detach left none behind.
        assertEquals(before + 1, session.countObservers());
        media.getChildFragmentManager().beginTransaction().remove(facebook).commitNow();
        // Removing the section takes its observer away again.
        assertEquals(before, session.countObservers());
    }

    @Test
    public void blockSectionsShowAlertsAppIconsAndPostsWithoutAvatar() throws Exception {
        server.put("/media/alerts.json", "[{\"id\":7,\"subject\":\"Flood watch\"}]");
        // An icon URL of its own: Picasso joins a load to one still open under the same URL, which an
        // earlier test's end can leave open for good.
        server.put("/media/apps.json", "[{\"name\":\"Radar Pro\",\"packageName\":\"com.example.radarlive\"}]");
        server.put("/clients/main/more_great_apps/com.example.radarlive/icon.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        server.put("/media/facebook.json", "[{\"userName\":\"KFSN\",\"avatarUrl\":\"\",\"text\":\"Rain tonight\"}]");
        // A bare FragmentActivity holds the three sections, outside the media screen, each in the
        // block layout.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View alerts = inBlock(host, new MediaAlertFragment(), new MediaAlertProvider(FeedClient.url("/media/alerts.json")));
        View apps = inBlock(host, new MoreAppsFragment(), new MoreAppsData(FeedClient.url("/media/apps.json")));
        View posts = inBlock(host, new FacebookFragment(), new FacebookFeed(FeedClient.url("/media/facebook.json")));

        TestSupport.waitFor(() -> TestSupport.texts(alerts).contains("Flood watch") && TestSupport.texts(posts).contains("KFSN")
                && TestSupport.texts(apps).contains("Radar Pro"));
        // With an alert shown, the no-alerts prompt is gone.
        assertEquals(View.GONE, alerts.findViewById(R.id.noAlertsPrompt).getVisibility());
        // The post has an empty avatar URL, and its avatar view is expected gone.
        assertEquals(View.GONE, posts.findViewById(R.id.fromUserImageView).getVisibility());
        ImageView icon = (ImageView) apps.findViewById(R.id.appIcon);
        // Up to 100 rounds of TestSupport.idle(250) and a 50 ms sleep, until the icon holds a
        // bitmap; image loads finish off the main thread and post back.
        for (int i = 0; i < 100 && !(icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null); i++) {
            TestSupport.idle(250);
            Thread.sleep(50);
        }
        // The cast fails the test if the icon never became a BitmapDrawable.
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
    }

    @Test
    public void aMediaScreenOpenedFromASectionHeaderSendsNoTrackingEvents() {
        WHTMediaFragment media = openMedia("liveVideo", "rss");
        // Logs from opening the tab are dropped so only those after the header click count.
        ShadowLog.clear();
        section(media, VideoFragment.class).getView().findViewById(R.id.sectionHeaderView).performClick();
        // Waiting for the copy to be resumed lets anything it logs on showing be logged before the
        // check.
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout).isResumed());
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("EventTracker")) {
            assertFalse(event.msg, event.msg.startsWith("appear"));
        }
    }

    // Opening the screen

    /** Opens the Media tab of the main screen; with types given, only those of its feeds are kept. */
    private WHTMediaFragment openMedia(String... types) {
        if (types.length > 0) {
            // Feature group 0 holds the features; only the one named "media" is narrowed.
            for (Object item : (List<?>) AppConfig.getInstance().getFeatureGroup(0).get("items")) {
                Map<String, Object> feature = (Map<String, Object>) item;
                if ("media".equals(feature.get("name"))) {
                    // Saves the map and its original list for tearDown before replacing the list.
                    mediaFeature = feature;
                    configuredFeeds = feature.get("feeds");
                    List<Object> kept = new ArrayList<>();
                    // Kept feeds follow config order, not the order of types; a feed whose type
                    // matches none is dropped.
                    for (Object feed : (List<?>) feature.get("feeds")) {
                        for (String type : types) {
                            if (type.equals(((Map<?, ?>) feed).get("type"))) {
                                kept.add(feed);
                            }
                        }
                    }
                    // Replaced before the main screen is built, so the screen reads the narrowed
                    // list.
                    feature.put("feeds", kept);
                }
            }
        }
        main = TestSupport.mainScreen();
        TestSupport.tab(main, "Media");
        WHTMediaFragment media = TestSupport.shown(main, WHTMediaFragment.class);
        // Sections are added after the fragment shows, so the wait is for at least one.
        TestSupport.waitFor(() -> media.getChildFragmentManager().getFragments().size() > 0);
        return media;
    }

    /**
     * First child fragment of the class; an AssertionError naming the class when none is there.
     */
    private static <T extends Fragment> T section(WHTMediaFragment media, Class<T> cls) {
        for (Fragment f : media.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no section " + cls.getSimpleName());
    }

    private View headerButton() {
        ViewGroup bar = main.getHeaderBar();
        // The rightmost view of the header bar, asserted to be an ImageView.
        View button = bar.getChildAt(bar.getChildCount() - 1);
        assertTrue(button instanceof ImageView);
        return button;
    }

    /** A section in the block layout, fed by the data, in the activity; its view. */
    private static View inBlock(FragmentActivity host, MediaSectionFragment section, SocialDataProvider<?> data) {
        // Bound before the add, so the section has its data when its view is built.
        section.bindItem(data, "Block", "media_apps");
        // commitNow runs the add at once, so getView is not null on return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, section).commitNow();
        return section.getView();
    }

    // Views

    private static ListView list(Fragment section, int id) {
        // Section lists sit inside a PullToRefreshBase wrapper; the wrapped list is the one with
        // the adapter.
        return ((PullToRefreshBase<ListView>) section.getView().findViewById(id)).getRefreshableView();
    }

    /** Row views as the list makes them; row 0 is the refresh header. */
    private static View row(ListView list, int position) {
        // A fresh view with no convert view, so a check reads what the adapter renders now rather
        // than what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows of items that the list shows (a grid's cells three to a row). */
    private static int shownRows(AbsListView list) {
        // For a ListView, header views are not items.
        int cells = list.getChildCount() - (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
        // Grid cells round up to rows of three: 4 cells give (4 + 2) / 3 = 2 rows, 3 give 1, 0
        // give 0.
        return list instanceof GridView ? (cells + 2) / 3 : cells;
    }

    /** The item views that the list shows. */
    private static int cells(AbsListView list) {
        return list.getChildCount() - (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
    }

    /** A finger's drag down the window from near the top of the view. */
    private static void drag(View window, View view, int distance) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts 50 pixels right of and 10 below the view's top-left corner, in window
        // coordinates.
        float x = at[0] + 50, y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move per 20 pixels, timed 1 ms per pixel: a distance of 200 gives ten moves, the
        // last at y + 200.
        for (int d = 20; d <= distance; d += 20) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y + d, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + distance, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // In the view's own coordinates: down at (50, 10), up 300 ms later 300 pixels lower, with
        // no move events between.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 310, 0));
    }

    private static void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Down, then up 100 ms later; equal points make a tap, differing ones a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    // Feed items

    private static String post(String title, String path) {
        // Titles go in unescaped, so they must hold no quotes or backslashes; the url, the one
        // 200x112 image and the one 640x360 video are all built from the path.
        return "{\"title\":\"" + title + "\",\"description\":\"About " + title + "\",\"url\":\"http://localhost:8917" + path
                + "\",\"images\":[{\"url\":\"http://localhost:8917" + path + ".png\",\"width\":200,\"height\":112}],"
                + "\"videos\":[{\"url\":\"http://localhost:8917" + path + ".mp4\",\"width\":640,\"height\":360}]}";
    }

    private static String cj(String title, String video) {
        // The title also names the image and thumbnail files; a null video leaves the video field
        // out.
        return "{\"title\":\"" + title + "\",\"author\":\"Ann\",\"date\":\"2026-12-16T10:00:00Z\","
                + "\"primaryimage\":\"http://localhost:8917/" + title + ".jpg\",\"thumbnail\":\"http://localhost:8917/"
                + title + "_t.jpg\"" + (video == null ? "" : ",\"video\":\"http://localhost:8917" + video + "\"") + "}";
    }
}
