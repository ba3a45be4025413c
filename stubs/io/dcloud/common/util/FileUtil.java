package io.dcloud.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stand-in for the hybrid-app runtime's FileUtil (the runtime is a whole engine and is not rebuilt):
 * small objects saved under a name, one serialized file each in the app's files folder.
 */
public class FileUtil {
    private static File dataFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static void writeData2Disk(Context context, String name, Object data) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dataFile(context, name)))) {
            out.writeObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** what was saved under the name, or null */
    public static Object readData4Disk(Context context, String name) {
        File file = dataFile(context, name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean deleteFile(Context context, String name) {
        return dataFile(context, name).delete();
    }
}
