package ch.bribedex.sphcycling.history;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** The device's /data, where the app keeps its previews under data/<package>/files: a temporary folder of the host. */
@Implements(Environment.class)
public class DeviceDataDirectory extends ShadowEnvironment {

    private static File root;

    @Implementation
    protected static File getDataDirectory() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("device-data").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            new File(root, "data/ch.bribedex.sphcycling/files").mkdirs();
        }
        return root;
    }
}
