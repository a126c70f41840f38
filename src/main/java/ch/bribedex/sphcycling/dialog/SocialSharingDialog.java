/*
 * Shows a share picker for a stored training session or path, identified by an entity kind and a
 * row id given to the constructor. A tap on any of the three buttons dismisses the picker and runs
 * the matching share routine. The Facebook and Google+ routines both call generatePostContent(),
 * which loads the entity through TDTrainerProviderUtils, converts its stored totals into metric or
 * imperial units according to the profile setting, and pairs a post text with a link built from
 * the entity's rid. When the entity cannot be loaded, that method returns null and no share is
 * started. The Twitter button only shows a coming-soon toast.
 */
package ch.bribedex.sphcycling.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;

public class SocialSharingDialog extends DialogFragment{
	

	/**
	 * Entity kinds for the constructor; any value other than SOCIAL_SHARE_SESSION is treated as a
	 * path for the log line, the title and the content.
	 */
	public static final int SOCIAL_SHARE_SESSION = 0;
	public static final int SOCIAL_SHARE_PATH = 1;
	
	private final Activity mActivity;
	private final int entityToShare;
	private final long entityToShareId;
	
	private static final String TAG = "SPH." + SocialSharingDialog.class.getSimpleName();

	/**
	 * Holds the shown picker so that each button can dismiss it before sharing.
	 */
	private AlertDialog dialog;

	/**
	 * A new ShareDialog is assigned on every Facebook share attempt for which content could be
	 * generated.
	 */
	ShareDialog shareDialog;


    // TODO Implement Twitter share dialog

    /**
     * Dialog for the social sharing.
     * @param activity Caller activity.
     * @param entityId The entity id to share.
     * @param entity What to share.
     */
	public SocialSharingDialog(Activity activity, int entity, long entityId) {
		this.mActivity = activity;
		this.entityToShare = entity;
		this.entityToShareId = entityId;
        if(entity == SOCIAL_SHARE_SESSION) Log.d(TAG, "Sharing the session with ID: " + this.entityToShareId);
        else Log.d(TAG, "Sharing the path with ID: " + this.entityToShareId);
	}
	
	@SuppressLint("InflateParams")
	public void show() {
		// Set the layout widget etc.
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View dialogView = inflater.inflate(R.layout.dialog_social_sharing, null);
		
		TextView lblTitle = (TextView) dialogView.findViewById(R.id.dSocialSharing_lblTitle);
		// The title follows the same session-or-path split as generatePostContent().
		if(entityToShare == SOCIAL_SHARE_SESSION) lblTitle.setText(R.string.dialog_social_session_title);
		else lblTitle.setText(R.string.dialog_social_path_title);

		// Select buttons for the social networking platform
		ImageButton btnFacebook = (ImageButton) dialogView.findViewById(R.id.dSocialSharing_btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The Facebook SDK is initialised and given an application name on every tap,
                // before shareOnFacebook() constructs its ShareDialog.
                FacebookSdk.sdkInitialize(mActivity);
                FacebookSdk.setApplicationName("SPH Cycling");

                shareOnFacebook();
            }
        });

		ImageButton btnTwitter = (ImageButton) dialogView.findViewById(R.id.dSocialSharing_btnTwitter);
		btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                shareOnTwitter();
            }
        });
		
		ImageButton btnGoogleplus = (ImageButton) dialogView.findViewById(R.id.dSocialSharing_btnGooglePlus);
		btnGoogleplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                shareOnGooglePlus();
            }
        });
		
		// Build the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.various_share);
		builder.setCancelable(true);
		builder.setView(dialogView);
		
		builder.create();
		// builder.show() creates the dialog, shows it and returns it; the listeners dismiss this
		// returned instance.
		dialog = builder.show();
	}

    /**
     * Share the content on Facebook
     */
	private void shareOnFacebook() {
        PostContent postContent = generatePostContent();

        if (postContent != null) {
            shareDialog = new ShareDialog(mActivity);

            // canShow reports whether the Facebook share dialog can present link content; if it
            // cannot, nothing is shown and the user gets no message.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                // Post as share
                ShareLinkContent postFacebook = new ShareLinkContent.Builder()
                        .setContentUrl(postContent.getUrl())
                        .build();

                shareDialog.show(postFacebook);
            }


        }
	}

    /**
     * Share the content on Google+
     */
	private void shareOnGooglePlus() {
        PostContent postContent = generatePostContent();

        if (postContent != null) {
            // The Google+ share intent carries a plain-text type and the entity link. It is
            // started with request code 0, so any result goes to the calling activity's
            // onActivityResult.
            Intent shareIntent = new PlusShare.Builder(mActivity)
                    .setType("text/plain")
                    .setContentUrl(postContent.getUrl())
                    .getIntent();

            mActivity.startActivityForResult(shareIntent, 0);
        }
	}
	
	private void shareOnTwitter() {
		Toast.makeText(mActivity, R.string.various_coming_soon, Toast.LENGTH_LONG).show();
	}

    /**
     * Generate content to be post on the social network platform.
     * @return The text of the post and the url it includes.
     */
	private PostContent generatePostContent() {

        PostContent post;

        // Load preferences
        int measureUnits = PrefUtils.getInt(mActivity, R.string.settings_profile_user_measure_units_key, 0);

		// Generate post content
		TDTrainerProviderUtils tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(mActivity);
		if (entityToShare == SOCIAL_SHARE_SESSION) {

			// A missing session makes this method return null, which both share routines treat as
			// "do not share".
			Session session = tdtrainerProviderUtils.getSession(entityToShareId);

			// Generate if session is valid.
			if (session == null) return null;
			else {
                if(measureUnits == 0) { // Metric
                    // Convert distance to kilometers and speed to kilometers / hour
                    float distanceKm = (float) (session.getDistanceTot() * 0.001);
                    String timeHMS = StringUtils.formatDurationTime(session.getTimeTot(), 3);
                    float speedKmh = (float) (session.getSpeedAvg() * 3.6);

                    // The format arguments are passed in this order: distance, formatted time,
                    // speed.
                    String postText = mActivity.getString(R.string.social_session_metric, distanceKm, timeHMS, speedKmh);
                    // The link is the resource prefix with the session's rid appended, and it is
                    // the same for both unit systems.
                    Uri postUrl = Uri.parse(mActivity.getResources().getString(R.string.social_session_link) + session.getRid());
                    post = new PostContent(postText, postUrl);

                } else { // Imperial
                    // Convert distance to miles and speed to miles / h
                    float distanceMiles = (float) (session.getDistanceTot() * 0.000621371192);
                    String timeHMS = StringUtils.formatDurationTime(session.getTimeTot(), 3);
                    float speedMilesPerHour = (float) (session.getSpeedAvg() * 2.23693629);

                    String postText = mActivity.getString(R.string.social_session_metric, distanceMiles, timeHMS, speedMilesPerHour);
                    Uri postUrl = Uri.parse(mActivity.getResources().getString(R.string.social_session_link) + session.getRid());
                    post = new PostContent(postText, postUrl);
                }
            }

		} else {

			Path path = tdtrainerProviderUtils.getPath(entityToShareId);

			// Generate if path is valid.
			if (path == null) return null;
			else {
                if(measureUnits == 0) { // Metric
                    // Convert distance to kilometers
                    float distanceKm = (float) (path.getDistanceTot() * 0.001);
                    // Paths report their average time, whereas sessions use their total time.
                    String timeHMS = StringUtils.formatDurationTime(path.getTimeAvg(), 3);

                    // Check the traveled distance, if below 1 kilometer post the distance in meters.
                    String postText;
                    // Short paths switch to whole metres. For example, 850 m is 0.85 km, which is
                    // below 1, so Math.round posts 850 m; 1200 m posts 1.2 km instead.
                    if (distanceKm < 1) {
                        float distanceMeters = (float) path.getDistanceTot();
                        postText = mActivity.getString(R.string.social_path_metric_meters, Math.round(distanceMeters), timeHMS);
                    } else {
                        postText = mActivity.getString(R.string.social_path_metric_kilometers, distanceKm, timeHMS);
                    }

                    Uri postUrl = Uri.parse(mActivity.getResources().getString(R.string.social_path_link) + path.getRid());
                    post = new PostContent(postText, postUrl);

                } else { // Imperial
                    // Convert distance to miles
                    float distanceMiles = (float) (path.getDistanceTot() * 0.000621371192);
                    String timeHMS = StringUtils.formatDurationTime(path.getTimeAvg(), 3);

                    // Check the traveled distance, if below 1 mile post the distance in yards.
                    String postText;
                    // Below one mile the text uses rounded yards. For example, 1000 m is about
                    // 0.62 mi, so it posts 1094 yd (1000 × 1.0936133, rounded); 2000 m is about
                    // 1.24 mi and posts miles.
                    if (distanceMiles < 1) {
                        float distanceYards = (float) (path.getDistanceTot() * 1.0936133);
                        postText = mActivity.getString(R.string.social_path_imperial_yards, Math.round(distanceYards), timeHMS);
                    } else {
                        postText = mActivity.getString(R.string.social_path_imperial_miles, distanceMiles, timeHMS);
                    }


                    // The path link uses the path prefix plus rid and does not depend on the unit
                    // system.
                    Uri postUrl = Uri.parse(mActivity.getResources().getString(R.string.social_path_link) + path.getRid());
                    post = new PostContent(postText, postUrl);
                }
			}
		}
		
		
		// Any null entity has already returned above, so whichever branch ran has assigned post.
		return post;
	}
	

    /**
     * Post content for social sharing.
     */
	private class PostContent {
		
		String body;
		Uri url;
		
		public PostContent(String body, Uri url) {
			this.body = body;
			this.url = url;
		}

		public String getBody() {
			return body;
		}

		public Uri getUrl() {
			return url;
		}
	}
}
