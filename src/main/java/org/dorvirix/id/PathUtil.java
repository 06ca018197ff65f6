/*
 * Two independent static storage helpers with no shared state. getFileNameWithExt looks up the
 * display name behind a content Uri and tries to keep persistent read access to it.
 * saveImageToGallery writes image bytes under Pictures: through a pending MediaStore entry on
 * Android 10 and later, and as a plain file followed by a media scan on older versions.
 */
package org.dorvirix.id;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PathUtil {
    @SuppressLint("Range")
    public static String getFileNameWithExt(Uri uri, Context context) {
        String path = null;
        // Characters ':', '/' and '%' are left as they are, so existing escapes survive, while a
        // space becomes %20.
        String encodedUriStr = Uri.encode(uri.toString(), ":/%"); // encode to prevent unsafe characters
        uri = Uri.parse(encodedUriStr);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        // The query and the permission call share one try block, so a throw from
        // takePersistableUriPermission still leaves the cursor already obtained for reading the
        // name.
        try {
            cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            // Попытка захватить постоянное разрешение на Uri
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            Log.e("PathUtil", e.toString());
        }

        if(cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex != -1) {
                path = cursor.getString(nameIndex);
            }
        }
        // The cursor is closed on every path that reached this point, including when moveToFirst
        // found no row.
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    public static String saveImageToGallery(Context context, byte[] imageData, String fileName, String mimeType, String subFolder) {

        // Null context, null data or zero-length data return null before anything is created.
        if (context == null || imageData == null || imageData.length == 0) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ (API 29+) — используем MediaStore
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            // Example: subFolder " Scans " gives Pictures/Scans; a blank subFolder leaves just
            // Pictures.
            String relativePath = Environment.DIRECTORY_PICTURES;
            if (subFolder != null && !subFolder.trim().isEmpty()) {
                relativePath += "/" + subFolder.trim();
            }
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written and
            // the flag is reset to 0 below.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri imageUri = resolver.insert(collection, contentValues);

            if (imageUri == null) {
                return null;
            }

            try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                if (outputStream != null) {
                    outputStream.write(imageData);
                    outputStream.flush();
                }

                // Снимаем флаг "в процессе"
                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(imageUri, contentValues, null, null);

                // On this branch the result is a relative path such as Pictures/Scans/photo.jpg,
                // not a Uri or an absolute path.
                return relativePath + "/" + fileName; // можно вернуть и URI

            } catch (Exception e) {
                Log.e("PathUtil", "MediaStore write error: " + e.getMessage(), e);
                // Deleting the inserted row on failure removes the unfinished pending entry.
                resolver.delete(imageUri, null, null);
                return null;
            }
        } else {
            // Android 9 и ниже (API 28-)
            File targetDir;

            // With write permission the file goes to the public Pictures folder. Without it, it
            // goes to the app's own external Pictures folder, and getExternalFilesDir can return
            // null when storage is unavailable.
            if (context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (subFolder != null && !subFolder.trim().isEmpty()) {
                    targetDir = new File(targetDir, subFolder.trim());
                }
            } else {
                // Фолбэк на app-specific папку
                targetDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (subFolder != null && !subFolder.trim().isEmpty()) {
                    targetDir = new File(targetDir, subFolder.trim());
                }
            }

            // The result of mkdirs is not checked; if the folder cannot be made, the stream below
            // throws and the method returns null.
            if (targetDir != null && !targetDir.exists()) {
                targetDir.mkdirs();
            }

            File imageFile = new File(targetDir, fileName);

            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(imageData);
                fos.flush();

                // The scan lets the gallery index the new file; no completion callback is passed.
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{imageFile.getAbsolutePath()},
                        new String[]{mimeType},
                        null
                );

                return imageFile.getAbsolutePath();

            } catch (Exception e) {
                Log.e("PathUtil", "Legacy write error: " + e.getMessage(), e);
                return null;
            }
        }
    }
}
