/*
 * Decides where compressed videos and temporary copies live on disk. An output target is a
 * MediaStore entry, a path under the public Movies/VideosCompressor folder or a file in the app's
 * private result folder, chosen by Android version and storage permission. Input content URIs are
 * copied into a private Temporary folder so they can be read as plain files. Three delete methods
 * empty the thumbnails cache, result and Temporary folders, deleting only the files directly
 * inside each.
 */
package com.fendefen.videocompress.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.fendefen.videocompress.helpers.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Makes sure filesDir/result exists and deletes any earlier file with the same name. It
     * returns only the path and does not create the new file.
     */
    private static String createInAppFile(Context context,String filename){
        File cw = context.getFilesDir();
        File appSpecificFile = new File(cw,"result");
        if(!appSpecificFile.exists())appSpecificFile.mkdir();
        File file = new File(appSpecificFile,filename);
        if(file.exists()) file.delete();
        return file.getPath();
    }

    /**
     * Inserts a MediaStore row under Movies/VideosCompressor. From Android 10 it uses
     * RELATIVE_PATH and IS_PENDING 1, which hides the entry from others until the flag is cleared;
     * below, DATA holds the file's absolute path. The insert can return null.
     */
    public static Uri createOutputFile(Context context,String filename,String extra) {
        ContentValues contentValues = new ContentValues();

        // Only one branch of each ternary runs; below Android 10 the value is the absolute path
        // from the two-argument createOutputFile, which also creates the Movies/VideosCompressor
        // folder.
        contentValues.put(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.MediaColumns.RELATIVE_PATH
                        : MediaStore.Video.Media.DATA,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.DIRECTORY_MOVIES +
                        "/" +
                        "VideosCompressor" : createOutputFile(context, filename));

        contentValues.put(MediaStore.MediaColumns.TITLE,filename);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,filename);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE,"video/mp4");
        // DATE_ADDED is stored in seconds, while DATE_TAKEN below is in milliseconds.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);

        ContentResolver contentResolver = context.getContentResolver();

        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // On Android 10 and later the row goes into the primary external volume's video
        // collection.
        Uri uri = contentResolver.insert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        return uri;
    }

    /**
     * Deletes only the plain files directly inside cache/thumbnails and keeps the folder itself; a
     * non-empty subfolder cannot be deleted and is reported on standard error.
     */
    public static void deleteCacheFolder(Context context)
    {

        String rootPath = context.getCacheDir().getAbsolutePath();
        File myDir = new File(rootPath,"thumbnails");
        if (myDir.exists()) {
            File[] contents = myDir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, and then
            // nothing is deleted.
            if (contents != null) {
                for (File file : contents) {
                    if(!file.delete())
                        System.err.println("Unable to delete file: " + file);
                }
            }
        }
    }

    /**
     * Empties filesDir/result, the private output folder used when storage permission is missing,
     * following the same rules as the cache cleanup.
     */
    public static void deleteResultsFolder(Context context)
    {

        String rootPath = context.getFilesDir().getAbsolutePath();
        File myDir = new File(rootPath,"result");
        if (myDir.exists()) {
            File[] contents = myDir.listFiles();
            if (contents != null) {
                for (File file : contents) {
                    if(!file.delete())
                        System.err.println("Unable to delete file: " + file);
                }
            }
        }
    }

    /**
     * Empties filesDir/Temporary, where saveFileInStorage places its input copies.
     */
    public static void deleteTempFolder(Context context)
    {

        String rootPath = context.getFilesDir().getAbsolutePath();
        File myDir = new File(rootPath,"Temporary");
        if (myDir.exists()) {
            File[] contents = myDir.listFiles();
            if (contents != null) {
                for (File file : contents) {
                    if(!file.delete())
                        System.err.println("Unable to delete file: " + file);
                }
            }
        }
    }

    /**
     * Above Android 9 this always gives the public Movies path; on 9 and below the public path is
     * used only with both read and write permission. For example, Android 9 without write
     * permission gives filesDir/result/name.
     */
    public static String getAppropriateOutputFile(Context context,String fileName){
        String tempFile;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            tempFile = FileUtils.createOutputFile(context, fileName);
        } else if (!PermissionHelper.hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            tempFile = FileUtils.createInAppFile(context, fileName);
        } else {
            tempFile = FileUtils.createOutputFile(context, fileName);
        }
        return tempFile;
    }

    /**
     * Returns the first row's DISPLAY_NAME. It returns an empty string when the context is null,
     * there is no row, or the query throws, for example when the column is missing and index -1 is
     * read.
     */
    public static String getFileName(Context context, Uri uri) {
        Cursor cursor = null;
        if (context != null) {
            cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        }
        String result = "";
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                result = cursor.getString(col);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Copies the content behind a URI into filesDir/Temporary under its display name and returns
     * the copy's absolute path. It returns null when the MIME type is unknown, the name is empty,
     * or any step throws.
     */
    public static String saveFileInStorage(Context context, Uri uri) {
        try {
            String mimeType = context.getContentResolver().getType(uri);
            if (mimeType != null) {
                try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                String filename = getFileName(context,uri);
                if(!filename.equals("")) {
                    String rootPath = context.getFilesDir().getAbsolutePath();
                    File myDir = new File(rootPath, "Temporary");
                    if (!myDir.exists()) {
                        myDir.mkdir();
                    }
                    // Keep only the last path segment so the provider's name cannot leave the folder
                    File destinationFile = new File(myDir.getPath(), new File(filename).getName());
                    // An existing file with the same name is overwritten.
                    OutputStream outputStream = new FileOutputStream(destinationFile);
                    //Copy file
                    int DEFAULT_BUFFER_SIZE = 32000;
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE ];
                    try {
                        int bytesRead;
                        // Copies in 32000-byte chunks until read returns -1 at end of stream.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                        // The finally block still closes both streams after this return.
                        return destinationFile.getAbsolutePath();
                    } finally {
                        inputStream.close();
                        outputStream.close();
                    }
                }else{return null;}
                }
            }else{return null;}
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a path in the public Movies/VideosCompressor folder and creates only that last
     * folder; the file itself is neither created nor cleared.
     */
    public static String createOutputFile(Context context,String filename){
        String rootPath = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        File myDir = new File(rootPath,"VideosCompressor");
        if(!myDir.exists()){myDir.mkdir();}
        File destinationFile = new File(myDir,filename);
        return destinationFile.getPath();
    }
}
