package com.bravador.app.helpers;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.bravador.app.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.List;

/**
 * Finds the file behind a uri: a file uri, a uri of the app's FileProvider (its roots are read
 * from res/xml/file_paths) or a media uri with a file path column. "" when there is none.
 */
public class helper_file {
    private final Context context;

    public helper_file(Context context_var) {
        context = context_var;
    }

    public String get_path(Uri uri) {
        if (uri == null) return "";
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return "";

        // content://<package>.provider/<root name>/<path below the root>
        if ((context.getPackageName() + ".provider").equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            File root = segments.isEmpty() ? null : provider_root(segments.get(0));
            if (root == null) return "";
            File file = root;
            for (String segment : segments.subList(1, segments.size())) file = new File(file, segment);
            return file.getPath();
        }

        String path = "";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) path = cursor.getString(0);
        } catch (Exception e) {
            new print_log("helper_file", "exception " + e);
        }
        return path;
    }

    // The directory of a named root in res/xml/file_paths, null when the name is not there
    private File provider_root(String name) {
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.file_paths)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG || !name.equals(parser.getAttributeValue(null, "name"))) continue;
                String path = parser.getAttributeValue(null, "path");
                File base;
                switch (parser.getName()) {
                    case "external-path": base = Environment.getExternalStorageDirectory(); break;
                    case "files-path": base = context.getFilesDir(); break;
                    case "cache-path": base = context.getCacheDir(); break;
                    default: return null;
                }
                return (path == null ? base : new File(base, path)).getCanonicalFile();
            }
        } catch (Exception e) {
            new print_log("helper_file", "exception " + e);
        }
        return null;
    }
}
