// Stand-in for the Facebook SDK's ShareLinkContent: the link a post shares.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds only the content URL, unlike the SDK's fuller share content.
 */
public final class ShareLinkContent {

    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
