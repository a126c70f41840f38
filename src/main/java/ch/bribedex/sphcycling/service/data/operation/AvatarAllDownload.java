/*
 * Fetches the user's avatar image from the URL stored in the preferences, decodes it into a Bitmap
 * and writes it as a PNG to the app's files directory. The result is reported under the
 * avatarResult key. It is true only when the network is available and the image was downloaded,
 * decoded and written; every other outcome leaves it false. The PNG written here is the file
 * AvatarAllUpload later reads.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download operation for the user avatar.
 */
public class AvatarAllDownload implements RequestService.Operation {

    public static final String TAG = "SPH." + AvatarAllDownload.class.getSimpleName();

    /**
     * Rebuilt at the start of each execute call, so no result carries over between runs.
     */
    private Bundle bundle;


    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException {

        bundle = new Bundle();
        // Starts as false and is set to true only after downloadAvatar succeeds.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.avatarResult", false);

        // Check the Internet connectivity
        if (!SystemUtils.isGenericNetworkConnected(context)) {
            // Without a network, no request is attempted and the result stays false.
            return bundle;
        }

        Log.d(TAG, "---> Downloading Avatar data...");

        if (!downloadAvatar(context)) {
            return bundle;
        }

        bundle.putBoolean("ch.bribedex.sphcycling.extra.avatarResult", true);

        return bundle;
    }

    /**
     * Downloads the avatar from the stored URL and saves it as a PNG file.
     */
    private boolean downloadAvatar(Context context) {

        boolean result = false;

        // The URL is filled in by AuthenticationOperation from the login profile; the empty
        // default covers an account that has none.
        String sourceURL = PrefUtils.getString(context, R.string.settings_profile_user_avatar_url_key, "");

        if (sourceURL.isEmpty()) {
            return false;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(sourceURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap newAvatar;
            try {
                // BitmapFactory returns null instead of throwing when the bytes are not a
                // decodable image, which the check below turns into a false result.
                newAvatar = BitmapFactory.decodeStream(input);
            } finally {
                // The stream is closed before the null check, so an image that fails to decode
                // does not leave it open.
                input.close();
            }
            if (newAvatar == null) {
                return false;
            }

            File dataDir = Environment.getDataDirectory();
            // Joined with the data directory, this gives
            // /data/data/ch.bribedex.sphcycling/files/avatar.png, the same file AvatarAllUpload
            // checks and decodes.
            String avatarPath = "/data/ch.bribedex.sphcycling/files/avatar.png";
            File file = new File(dataDir, avatarPath);
            // Opening the stream this way replaces any avatar.png saved earlier.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                newAvatar.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }

            // Reached only after the compress call has returned without throwing.
            result = true;

        } catch (Exception e) {
            // A malformed URL or an I/O failure lands here and leaves the result false.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }
}
