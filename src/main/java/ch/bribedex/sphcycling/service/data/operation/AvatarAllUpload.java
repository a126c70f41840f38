/*
 * Uploads the locally stored avatar. It reads avatar.png from the app's files directory,
 * re-encodes it as avatar.jpg, and posts that JPEG as a multipart "photo" part to the user avatar
 * endpoint with HTTP Basic credentials taken from the preferences. The upload counts as successful
 * only when the response body contains "error_code":0. Only then is the avatar-changed preference
 * cleared. The result is reported under the avatarResult key.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.util.Base64;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Upload operation for Avatar.
 */
public class AvatarAllUpload implements RequestService.Operation {

    public static final String TAG = "SPH." + AvatarAllUpload.class.getSimpleName();

    /**
     * Rebuilt on every execute call; the result starts as true rather than false.
     */
    private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException {

        bundle = new Bundle();
        // Because of this default, a run without a network reports true while the avatar-changed
        // flag stays set, since the flag is cleared only after a real upload.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.avatarResult", true);

        // Check the Internet connectivity
        if (!SystemUtils.isGenericNetworkConnected(context)) {
            return bundle;
        }

        Log.d(TAG, "---> Uploading Avatar data...");

        // Upload the data
        if (!uploadAvatar(context)) {
            // On failure the avatar-changed flag is left set, so the avatar remains marked for
            // upload.
            bundle.putBoolean("ch.bribedex.sphcycling.extra.avatarResult", false);
        } else {
            // Reset the upload flag
            PrefUtils.setBoolean(context, R.string.settings_profile_avatar_changed_key, false);
        }

        return bundle;
    }

    /**
     * @param context The application context.
     * @return false if the avatar could not be prepared or the upload failed.
     */
    private boolean uploadAvatar(Context context) {

        try {

            boolean result = true;

            File dataDir = Environment.getDataDirectory();
            String avatarPathPNG = "/data/ch.bribedex.sphcycling/files/avatar.png";
            File fileFromPathPNG = new File(dataDir, avatarPathPNG);
            // A missing PNG, for example when AvatarAllDownload never saved one, ends the upload
            // before anything is sent.
            if (!fileFromPathPNG.isFile()) {
                return false;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(Environment.getDataDirectory() + "/data/ch.bribedex.sphcycling/files/avatar.png");
            // A PNG that exists but does not decode also stops the upload.
            if (bitmap == null) {
                return false;
            }

            FileOutputStream out = null;
            try {
                // openFileOutput writes to the app's files directory, which is the same avatar.jpg
                // path checked and uploaded below; MODE_PRIVATE replaces any earlier copy.
                out = context.openFileOutput("avatar.jpg", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            String avatarPathJPG = "/data/ch.bribedex.sphcycling/files/avatar.jpg";
            File fileFromPathJPG = new File(dataDir, avatarPathJPG);
            // Guards against the JPEG copy not having been written before it is attached.
            if (!fileFromPathJPG.isFile()) {
                return false;
            }

            String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
            String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
            final String userPassword = userName + ":" + password;
            // The "user:password" pair is Base64-encoded for the Basic Authorization header set on
            // the POST below.
            String authString = Base64.encodeToString(userPassword.getBytes(), 2);

            DefaultHttpClient httpclient = new DefaultHttpClient();

            try {

                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                AuthScope httpAuthScope = new AuthScope(EndPoints.getUserEndPoint(context, EndPoints.REST_API_AVATAR), 443);
                UsernamePasswordCredentials httpCredentials = new UsernamePasswordCredentials(userName, password);
                // The credentials provider can answer an authentication challenge from the server,
                // while the explicit header sends the same credentials with the first request.
                httpclient.getCredentialsProvider().setCredentials(httpAuthScope, httpCredentials);

                HttpPost httppost = new HttpPost(EndPoints.getUserEndPoint(context, EndPoints.REST_API_AVATAR));
                httppost.setHeader("Authorization", "Basic " + authString);
                httppost.setHeader("enctype", "multipart/form-data");

                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The server receives the JPEG copy, not the PNG, under the form field name
                // "photo".
                multipartEntityBuilder.addPart("photo", new FileBody(fileFromPathJPG));
                httppost.setEntity(multipartEntityBuilder.build());

                System.out.println("executing request" + httppost.getRequestLine());
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    final String serverResp = EntityUtils.toString(resEntity);
                    // Success is a plain substring test on the raw body. For example,
                    // {"error_code":0} gives true, but {"error_code": 0}, with a space, gives
                    // false. A response with no entity leaves result at its initial true.
                    result = serverResp.contains("\"error_code\":0");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } catch (Throwable e) {
                e.printStackTrace();
                // Catching Throwable also turns errors, not just exceptions, into a false result.
                result = false;
            } finally {

                // Shutting down the connection manager releases this client's connections on every
                // path out of the request.
                httpclient.getConnectionManager().shutdown();
            }

            return result;

        } catch (Exception e) {
            // Catches I/O failures from the file steps, such as closing the JPEG stream, and
            // reports them as a failed upload.
            e.printStackTrace();
            return false;
        }
    }
}
