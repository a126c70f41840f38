// Stand-in for Google Play services' PlusShare (Google+ is gone; Play services are not in this build).
// Builder.getIntent() gives a plain ACTION_SEND intent of the shared type and URL, and keeps each
// built intent in SHARED so a run can read what was shared.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {

    public static final List<Intent> SHARED = new ArrayList<Intent>();

    private PlusShare() {
    }

    public static class Builder {
        private final Activity activity;
        private String type;
        private Uri contentUrl;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            if (contentUrl != null) {
                intent.putExtra(Intent.EXTRA_TEXT, contentUrl.toString());
            }
            intent.putExtra(Intent.EXTRA_TITLE, activity.getTitle());
            synchronized (SHARED) {
                SHARED.add(intent);
            }
            return intent;
        }
    }
}
