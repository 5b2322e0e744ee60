/*
 * Each URI path has its /files/ or /assets/ prefix stripped, and the rest is resolved against the
 * files directory or the asset manager. The provider only opens streams, as a WebView or
 * ContentResolver asks it to. Query, insert, update, delete and getType do nothing and return null
 * or 0.
 */
package hr.lanlelin.n206869555;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves content://hr.lanlelin.n206869555.provider/assets/PATH from the packaged assets
 * and content://hr.lanlelin.n206869555.provider/files/PATH from the app's files dir.
 */
public class AppContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up, because each open call reads the context when it runs.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        // Any path not under /files/ is refused here, including /assets/ ones, which are opened
        // through openAssetFile instead.
        if (!path.startsWith("/files/")) {
            throw new FileNotFoundException(uri.toString());
        }
        // The remainder is taken as a path relative to the files dir, so /files/resources/logo.png
        // opens resources/logo.png inside it.
        File file = new File(getContext().getFilesDir(), path.substring("/files/".length()));
        // The mode argument is ignored and the file is opened read-only; a missing file makes open
        // throw FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (!path.startsWith("/assets/")) {
            // Paths not under /assets/ go to the default implementation, which on Android wraps
            // openFile, so /files/ URIs opened through a ContentResolver end up in the method
            // above.
            return super.openAssetFile(uri, mode);
        }
        try {
            // openFd needs the asset to be stored uncompressed; a missing or compressed asset
            // gives an IOException, which is rethrown as FileNotFoundException so callers see the
            // same error as for a missing file.
            return getContext().getAssets().openFd(path.substring("/assets/".length()));
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
}
