package ch.bribedex.sphcycling.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Collection of tools which can be used for development purposes.
 */
public class DevelopmentTools
{
    private static final String TAG = "SPH." + DevelopmentTools.class.getSimpleName();

    /**
     * Write the database of the application to the microSD general download folder in order to retrieve
     * it externally via an ordinary file manager application.
     *
     * @param context the needed reference to the context from which the method is called.
     */
    public static void copyDbToMicroSd(Context context)
    {
        File data = null;
        File sd = null;

        try
        {
            Log.e(TAG, "Copiando il database sulla microSD...");

            data = Environment.getDataDirectory();
            sd = Environment.getExternalStorageDirectory();

            // Nothing is copied, and no message is shown, when external storage is not writable or
            // the database does not exist yet.
            if (sd.canWrite())
            {
                String currentDBPath = "/data/ch.bribedex.sphcycling/databases/tdtrainer.db";
                String backupDBPath = "/Download/tdtrainer.db";

                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists())
                {
                    copyFile(currentDB, backupDB);
                    Toast.makeText(context, "Database copied!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Copia di debug del database fallita! " + e);
        }
    }

    /**
     * Copy the database previously exported from the debug procedure (see
     * {@link DevelopmentTools#copyDbToMicroSd(android.content.Context)} in order to replace the current one
     * in this execution.
     *
     * @param context the needed reference to the context from which the method is called.
     */
    public static void copyFakeDbFromMicroSd(Context context)
    {
        File data = null;
        File sd = null;

        try
        {
            data = Environment.getDataDirectory();
            sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite())
            {
                String currentDBPath = "/data/ch.bribedex.sphcycling/databases/tdtrainer.db";
                String fakeDBPath = "/Download/faketdtrainer.db";

                File currentDB = new File(data, currentDBPath);
                File fakeDB = new File(sd, fakeDBPath);

                if (currentDB.exists() && fakeDB.exists())
                {
                    Log.e(TAG, "Importando il database fittizio...");

                    copyFile(fakeDB, currentDB);
                    Log.e(TAG, "... importazione conclusa.");
                    Toast.makeText(context, "Database imported!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Importazione del database fittizio fallita! " + e);
        }
    }

    /**
     * Copies a file over another. Both streams are closed whatever happens, and closing a stream
     * also closes its channel.
     */
    private static void copyFile(File from, File to) throws IOException
    {
        FileInputStream fromFileInputStream = new FileInputStream(from);
        try
        {
            FileChannel src = fromFileInputStream.getChannel();

            FileOutputStream toFileOutputStream = new FileOutputStream(to);
            try
            {
                FileChannel dst = toFileOutputStream.getChannel();

                // Copies src.size() bytes into the destination, starting at position 0.
                dst.transferFrom(src, 0, src.size());
            }
            finally
            {
                toFileOutputStream.close();
            }
        }
        finally
        {
            fromFileInputStream.close();
        }
    }

    /**
     * Append a line to a log file on the microSD in order to retrieve essential information
     * via an ordinary file manager application.
     *
     * You need:
     * @uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
     *
     * @param context  the needed reference to the context from which the method is called.
     * @param fileName the file name (with extension if necessary) to which the entries have to be appended. <b>The file
     *                 is always created in the <code>SportPlusHealth</code> folder in the root of the microSD</b>.
     * @param cronoRef the timestamp written at the beginning of the line.
     * @param logStr   the string containing the value to be written.
     * @param enabled  whether the line is actually written.
     *
     **/
    public static void writeLogToMicroSd(Context context, String fileName, long cronoRef, String logStr, boolean enabled)
    {
        if (enabled)
        {
            final String BACK_SLASH_DIVIDER = ";";
            final String LINE_DIVIDER = "\r\n";

            FileOutputStream saveLog = null;
            File logFile;
            File fullPath;

            try
            {
                // Create the path: it does nothing if already existing
                fullPath = new File(Environment.getExternalStorageDirectory() + "/SportPlusHealth/");
                // mkdir creates only the last folder, which is enough because the external storage
                // root already exists.
                if (!fullPath.isDirectory())
                {
                    //noinspection ResultOfMethodCallIgnored
                    fullPath.mkdir();
                }

                logFile = new File(Environment.getExternalStorageDirectory(), "/SportPlusHealth/" + fileName);

                // Opening in append mode keeps earlier lines, and it creates the file when it is
                // missing.
                saveLog = new FileOutputStream(logFile, true);

                // Create the file if it does not exist yet
                if (!logFile.exists())
                {
                    //noinspection ResultOfMethodCallIgnored
                    logFile.createNewFile();
                }

                // Add a linefeed and write in the texts to the file
                String logLine = cronoRef + BACK_SLASH_DIVIDER + logStr + LINE_DIVIDER;
                // Each line is cronoRef and logStr joined by ";" and ended with CRLF. For example,
                // 1200 and "12.5" give "1200;12.5\r\n". The bytes use the platform default
                // charset.
                byte[] contentInBytes = logLine.getBytes();
                saveLog.write(contentInBytes);
                saveLog.flush();
                saveLog.close();
                Log.d(TAG, "Log written to file " + fileName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream may already be closed by this point. Closing a FileOutputStream a
                // second time has no effect.
                try
                {
                    if (saveLog != null)
                        saveLog.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Currently does nothing.
     */
    public static void exportTmsToMicroSd(Context context, long sessionId, long systemTms, String dataType)
    {
    }
}
