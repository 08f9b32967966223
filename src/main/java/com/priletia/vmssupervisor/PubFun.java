/*
 * Helpers that turn missing or malformed input into defaults rather than exceptions: null strings
 * become "", bad JSON becomes null, and unparsable numbers fall back to the caller's default. The
 * file helpers log failures through Logger and return "" or false. They share one private stream
 * copier that closes both streams. The path helpers strip query strings and file: prefixes before
 * a path is used.
 */
package com.priletia.vmssupervisor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers: intent and JSON readers, null and number checks, dates and files.
 */
public class PubFun {

    public static String GetIntentData(String key, Intent intent) {
        try {
            // A null intent and a missing extra both give "", because the exception from a null
            // intent is caught.
            return IsNull(intent.getStringExtra(key));
        } catch (Exception ex) {
            return "";
        }
    }

    public static JSONObject GetJsonObject(String json) {
        try {
            // Any text the constructor rejects gives null, and GetJsonStr and GetJsonArray both
            // accept that null.
            return new JSONObject(json);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String GetJsonStr(JSONObject json, String key) {
        // A key that holds JSON null gives "", so optString never turns it into text.
        if (json == null || !json.has(key) || json.isNull(key)) return "";
        return json.optString(key, "");
    }

    public static JSONArray GetJsonArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static String IsNull(String value) {
        return value == null ? "" : value;
    }

    public static String isNULL(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    // The column's text, or the default when the column is missing or null
    public static String isNULL(Cursor cursor, String column, String defaultValue) {
        try {
            int index = cursor.getColumnIndex(column);
            if (index < 0 || cursor.isNull(index)) return defaultValue;
            return cursor.getString(index);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static String isNULLAndEmpty(Cursor cursor, String column, String defaultValue) {
        String value = isNULL(cursor, column, defaultValue);
        // A column that holds "" is treated like a missing one; for example, with default "N/A"
        // the result is "N/A".
        return value.length() == 0 ? defaultValue : value;
    }

    public static boolean isNULLChk(Cursor cursor, String column) {
        // True when the column is unknown, null, or can't be read, because null is passed as the
        // default.
        return isNULL(cursor, column, null) == null;
    }

    public static int IsNumeric(String value, int defaultValue) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. A null value throws inside the
            // try and returns the default.
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static long IsNumeric(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    // Never null, with single quotes doubled so the value can sit inside a SQL literal
    public static String quote(String value) {
        return IsNull(value).replace("'", "''");
    }

    // Replaces every literal occurrence of find, not a regular expression
    public static String replaceAll(String find, String replacement, String source, boolean ignoreCase) {
        // An empty find returns source unchanged, since an empty pattern would match between every
        // character.
        if (source == null || find == null || find.length() == 0) return source;
        Pattern pattern = Pattern.compile(Pattern.quote(find), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        // quoteReplacement keeps "$" and "\" literal, so replacing "x" with "$1" inserts the text
        // "$1".
        return pattern.matcher(source).replaceAll(Matcher.quoteReplacement(IsNull(replacement)));
    }

    public static String DecodeUrl(String value) {
        try {
            // Bad escapes such as "%zz" or a null value make decode throw; the input is then
            // returned as it was.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ex) {
            return value;
        }
    }

    public static long GetTimeMilliSecond() {
        return System.currentTimeMillis();
    }

    public static String GetDateTime(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    public static String GetCurrentDateTime() {
        return GetDateTime("dd/MM/yyyy HH:mm:ss");
    }

    public static String GetDateTimeYMD() {
        return GetDateTime("yyyy-MM-dd HH:mm:ss");
    }

    public static boolean CreateDirectoryIfNotExists(String path) {
        File dir = new File(path);
        // True if the directory already existed or was made. False when the path is an existing
        // file or mkdirs fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    // Writes content to FileNameWithPath and returns that path, or "" when writing fails
    public static String CreateFile(String content, String directory, String FileNameWithPath) {
        try {
            // The result is not checked; if the directory is still missing, FileWriter throws and
            // "" is returned.
            CreateDirectoryIfNotExists(directory);
            FileWriter writer = new FileWriter(FileNameWithPath, false);
            writer.write(content);
            writer.close();
            return FileNameWithPath;
        } catch (Exception ex) {
            Logger.log("[PubFun] $CreateFile$ :: error = " + ex.toString(), true);
            return "";
        }
    }

    public static boolean CreateBinaryFile(int RawResourceID, String directory, String FileName) {
        try {
            CreateDirectoryIfNotExists(directory);
            // PubVar.AppSettings.AppContext must be set first, otherwise the exception is caught
            // and false is returned.
            InputStream in = PubVar.AppSettings.AppContext.getResources().openRawResource(RawResourceID);
            copyStream(in, new FileOutputStream(new File(directory, FileName)));
            return true;
        } catch (Exception ex) {
            Logger.log("[PubFun] $CreateBinaryFile$ :: error = " + ex.toString(), true);
            return false;
        }
    }

    // Copies the file into directory and returns the new path, or "" when the copy fails
    public static String CopyFile(String FilePath, String directory) {
        try {
            // Each "file:" is removed, so "file:/sdcard/a.jpg" becomes "/sdcard/a.jpg".
            File source = new File(FilePath.replace("file:", ""));
            CreateDirectoryIfNotExists(directory);
            // The copy keeps the source's name, and FileOutputStream truncates any file of that
            // name already there.
            File target = new File(directory, source.getName());
            copyStream(new FileInputStream(source), new FileOutputStream(target));
            return target.getAbsolutePath();
        } catch (Exception ex) {
            Logger.log("[PubFun] $CopyFile$ :: error = " + ex.toString(), true);
            return "";
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
        } finally {
            // Both streams are closed here, so callers pass freshly opened streams and never use
            // them afterwards.
            in.close();
            out.close();
        }
    }

    public static String GetFileNameFromPath(String path) {
        String name = IsNull(path);
        if (name.indexOf("?") > -1) name = name.substring(0, name.indexOf("?"));
        // The query is cut off first, so "/a/b/c.jpg?v=2" gives "c.jpg". With no "/", lastIndexOf
        // is -1 and the whole name is kept.
        return name.substring(name.lastIndexOf("/") + 1);
    }

    public static String GetFileExtention(String path) {
        String name = GetFileNameFromPath(path);
        // Only the part after the last dot counts, without the dot: "x.tar.gz" gives "gz", and
        // "README" gives "".
        return name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf(".") + 1);
    }

    // A file path for a file: or content: uri, or "" when none is known
    public static String getPath(Context context, Uri uri) {
        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) return "";
            // Only the first row is read; an empty result gives "".
            String path = cursor.moveToFirst() ? isNULL(cursor, MediaStore.MediaColumns.DATA, "") : "";
            cursor.close();
            return path;
        } catch (Exception ex) {
            Logger.log("[PubFun] $getPath$ :: error = " + ex.toString(), true);
            return "";
        }
    }

    public static String getRealPathFromURI(String uri) {
        return IsNull(uri).replaceFirst("^file://", "").replaceFirst("^file:", "");
    }

    // Scales the picture down to at most 1280 pixels a side and saves it again as JPEG
    public static boolean CompressImage(String ImagePath) {
        try {
            String path = getRealPathFromURI(ImagePath);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // decodeFile gives null for a missing or non-image file, which returns false without
            // writing anything.
            if (bitmap == null) return false;
            // A 4000x3000 picture gets scale 0.32 and becomes 1280x960. A 640x480 picture keeps
            // scale 1 but is still re-saved at quality 80, replacing the original file.
            float scale = Math.min(1f, 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f)
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return true;
        } catch (Exception ex) {
            Logger.log("[PubFun] $CompressImage$ :: error = " + ex.toString(), true);
            return false;
        }
    }

    // Deletes a complaint's IMAGES rows
    public static void DeleteImage(String ComplaintNo, VMS3DB db) {
        // The complaint number is passed as a bound value, so it needs no quoting.
        db.ExecuteQuery("DELETE FROM IMAGES WHERE COMPLAINTNO = ?", new Object[]{ComplaintNo});
    }

    public static String GetRawFileInString(int RawResourceID, Context context) {
        try {
            InputStream in = context.getResources().openRawResource(RawResourceID);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copyStream(in, out);
            // Bytes are decoded as UTF-8. A failure gives "", which looks the same as an empty
            // resource.
            return out.toString("UTF-8");
        } catch (Exception ex) {
            Logger.log("[PubFun] $GetRawFileInString$ :: error = " + ex.toString(), true);
            return "";
        }
    }
}
