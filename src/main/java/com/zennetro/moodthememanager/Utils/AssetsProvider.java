/*
 * Exposes the app's own bundled assets to other apps: openAssetFile maps the URI path to an asset
 * name and returns its descriptor, while every query, insert, update, delete and type request
 * returns null or 0. Open failures are written to the disk log and yield null rather than an
 * exception.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetsProvider extends ContentProvider {

    /**
     * Returns a fixed package name, so the check in openAssetFile always passes.
     */
    private String getTargetPackage() {
        return "com.zennetro.echo";
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {

        AssetFileDescriptor afd = null;

        if (getContext() != null) {
            String targetPackage = getTargetPackage();
            if (targetPackage != null && targetPackage.equals("com.zennetro.echo")) {
                AssetManager manager = getContext().getAssets();
                // Drops the leading slash, so a URI path of /bg/sky.png becomes the asset name
                // bg/sky.png.
                String path = uri.getPath().substring(1,uri.getPath().length());
                if (path != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset fails here with an IOException, and the method then
                        // returns null.
                        afd = manager.openFd(path);
                    } catch (IOException e) {
                        DiskLogger.log("moodThemesLogs.txt", "!! Error AssetsProvider: " + uri.getLastPathSegment() + " - IOException: " + e.getMessage());
                        e.printStackTrace();
                        Log.v("AssetsProvider", e.toString());
                    }
                }
                else
                {
                    DiskLogger.log("moodThemesLogs.txt", "!! Error AssetsProvider FileNotFoundException");
                    throw new FileNotFoundException();
                }

            }
        }
        else
        {
            DiskLogger.log("moodThemesLogs.txt", "!! Error AssetsProvider null getContext: " + uri.getLastPathSegment());
        }

        // Null here means either the context was missing or the asset could not be opened.
        return afd;
    }
}
