/*
 * Reads one serialized Java object from a named file in the app's internal files directory. Empty
 * input, a missing file or any error during reading gives null rather than an exception.
 */
package com.galtelix.roar.helpers;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ObjectFileReader {
    private static final String TAG = ObjectFileReader.class.getSimpleName().toString();

    public static Object readObject(final Context context, final String filename) {
        // A null context or a null or empty filename returns null before any file access.
        if (context == null || TextUtils.isEmpty(filename))
            return null;

        File file = new File(context.getFilesDir(), filename);
        if (!file.exists())
            return null;
        Object result = null;
        FileInputStream streamIn = null;
        ObjectInputStream objectinputstream = null;

        try {
            streamIn = new FileInputStream(file);
            objectinputstream = new ObjectInputStream(streamIn);

            result = objectinputstream.readObject();
        } catch(Exception e) {
            // Any exception, including an unknown class or a corrupt stream, makes the result
            // null; the finally block still runs.
            return null;
        } finally {
            try {
                streamIn.close();
                // The catch covers streams that were never opened because an earlier step failed.
                objectinputstream.close();
            } catch (IOException | NullPointerException e) {
            }
        }

        return result;
    }
}
