// Stand-in for the Facebook SDK's ShareDialog (not rebuilt: no Facebook app or sign-in here).
// show() posts nothing: it keeps each shared content in SHARED, in order, so a run can read what
// was shared.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareDialog {

    public static final List<ShareLinkContent> SHARED = new ArrayList<ShareLinkContent>();

    public ShareDialog(Activity activity) {
    }

    /**
     * The stand-in shows link content only, and only once the SDK has been initialized.
     */
    public static boolean canShow(Class<?> contentType) {
        return FacebookSdk.isInitialized() && ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void show(ShareLinkContent content) {
        synchronized (SHARED) {
            SHARED.add(content);
        }
    }
}
