package com.valteno.android.whitelabel.fragments.media;

import java.util.ArrayList;
import java.util.List;

import unnamed.BlogFeed;
import unnamed.CellJournalistFeed;
import unnamed.DataList;
import unnamed.FacebookFeed;
import unnamed.FeedUploader;
import unnamed.MediaAlertProvider;
import unnamed.MoreAppsData;
import unnamed.PushMessage;
import unnamed.PushMessageUtils;
import unnamed.SocialDataProvider;
import unnamed.TwitterProvider;
import unnamed.VideoSource;

/**
 * The sections of a media screen, one per entry of its "feeds" config, in order. Each entry:
 * {"type": video | liveVideo | cj | facebook | twitter | rss | mediaAlerts | appStore,
 *  "title", "icon" (a drawable name), "path" (the feed on the feed server; see the feed classes),
 *  "url" (liveVideo: the stream), "upload" (cj: true to offer uploads), "uploadPath" (cj)}.
 */
public class MediaProvider {

    private final List<PushMessage> feeds;
    private final List<SocialDataProvider> providers = new ArrayList<>();
    private String accountType;

    public MediaProvider(DataList feeds) {
        this.feeds = feeds;
        for (PushMessage feed : feeds) {
            providers.add(createFeed(feed));
        }
    }

    /** The data provider of a feed config, by its type; null for an unknown type. */
    public static SocialDataProvider createFeed(PushMessage feed) {
        String type = PushMessageUtils.getString(feed, "type");
        if ("video".equals(type) || "rss".equals(type)) {
            return new BlogFeed(SocialDataProvider.feedUrl(feed));
        } else if ("liveVideo".equals(type)) {
            return new VideoSource(feed);
        } else if ("cj".equals(type)) {
            return new CellJournalistFeed(feed);
        } else if ("facebook".equals(type)) {
            return new FacebookFeed(SocialDataProvider.feedUrl(feed));
        } else if ("twitter".equals(type)) {
            return new TwitterProvider(SocialDataProvider.feedUrl(feed));
        } else if ("mediaAlerts".equals(type)) {
            return new MediaAlertProvider(SocialDataProvider.feedUrl(feed));
        } else if ("appStore".equals(type)) {
            return new MoreAppsData(SocialDataProvider.feedUrl(feed));
        }
        return null;
    }

    /** The uploader of a report feed config (see FeedUploader). */
    public static FeedUploader create(PushMessage feed) {
        return new FeedUploader(feed);
    }

    public int getSectionCount() {
        return feeds.size();
    }

    public String getSectionType(int section) {
        return PushMessageUtils.getString(feeds.get(section), "type");
    }

    public SocialDataProvider getDataProvider(int section) {
        return providers.get(section);
    }

    public String getTitle(int section) {
        return PushMessageUtils.getString(feeds.get(section), "title");
    }

    public String getIcon(int section) {
        return PushMessageUtils.getString(feeds.get(section), "icon");
    }

    public boolean isUploadEnabled(int section) {
        return Boolean.parseBoolean(PushMessageUtils.getString(feeds.get(section), "upload"));
    }

    /** 1 when a lone section fills the screen (its list scrolls itself); 0 for a scrolling column. */
    public int getLayoutType() {
        return feeds.size() == 1 ? 1 : 0;
    }

    /** The kind of account (feed type) whose badge this provider's screen shows. */
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
}
