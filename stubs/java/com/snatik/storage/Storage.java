// Small stand-in for com.snatik:storage (Storage); holds only the members the app calls.
package com.snatik.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.snatik.storage.helpers.SizeUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** File helpers on the external storage. */
public class Storage {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The context is ignored in this stub; the library's Storage keeps it for its internal-storage
     * helpers, which this stub does not have.
     */
    public Storage(Context context) {
    }

    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean isDirectoryExists(String path) {
        return new File(path).isDirectory();
    }

    public boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public boolean createFile(String path, String content) {
        return write(path, content.getBytes(UTF8));
    }

    /** Writes the bitmap as PNG when the path ends in .png, else as JPEG. */
    public boolean createFile(String path, Bitmap bitmap) {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap == null || !bitmap.compress(format, 100, out)) {
            return false;
        }
        return write(path, out.toByteArray());
    }

    /** The file's UTF-8 text, or null when it cannot be read. */
    public String readTextFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), UTF8);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes the directory with everything in it. */
    public boolean deleteDirectory(String path) {
        return deleteTree(new File(path));
    }

    public long getFreeSpace(String dir, SizeUnit unit) {
        StatFs stat = new StatFs(dir);
        return unit.of(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    private static boolean write(String path, byte[] data) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
