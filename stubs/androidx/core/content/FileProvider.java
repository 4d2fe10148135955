// Stand-in for androidx.core.content.FileProvider (androidx.core, not served by Maven Central):
// hands out content:// URIs for files under the roots named in the provider's
// android.support.FILE_PROVIDER_PATHS meta-data (root-path, files-path, cache-path, external-path)
// and opens them again. Only the members the app uses, plus what a ContentProvider must have.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider
{
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file)
    {
        String path;

        try
        {
            path = file.getCanonicalPath();
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        String bestName = null;
        String bestRoot = null;

        for(Map.Entry<String, String> e : readRoots(context, authority).entrySet())
        {
            String root = e.getValue();

            if((path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"))
               && (bestRoot == null || root.length() > bestRoot.length()))
            {
                bestName = e.getKey();
                bestRoot = root;
            }
        }

        if(bestRoot == null)
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);

        String rest = path.substring(bestRoot.length());

        if(rest.startsWith("/"))
            rest = rest.substring(1);

        return new Uri.Builder().scheme("content").authority(authority)
            .encodedPath(Uri.encode(bestName) + "/" + Uri.encode(rest, "/")).build();
    }

    /** name -> canonical root folder, from the provider's paths meta-data. */
    private static Map<String, String> readRoots(Context context, String authority)
    {
        Map<String, String> roots = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);

        if(info == null)
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);

        try(XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS))
        {
            if(in == null)
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");

            int type;

            while((type = in.next()) != XmlPullParser.END_DOCUMENT)
            {
                if(type != XmlPullParser.START_TAG)
                    continue;

                File base;

                switch(in.getName())
                {
                case "root-path": base = new File("/"); break;
                case "files-path": base = context.getFilesDir(); break;
                case "cache-path": base = context.getCacheDir(); break;
                case "external-path": base = Environment.getExternalStorageDirectory(); break;
                default: continue;
                }

                String name = in.getAttributeValue(null, "name");
                String path = in.getAttributeValue(null, "path");
                roots.put(name, new File(base, path == null ? "." : path).getCanonicalPath());
            }
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }

        return roots;
    }

    private File getFileForUri(Uri uri) throws FileNotFoundException
    {
        String encoded = uri.getEncodedPath();
        int split = encoded.indexOf('/', 1);

        if(split < 0)
            throw new FileNotFoundException("Bad uri " + uri);

        String name = Uri.decode(encoded.substring(1, split));
        String root = readRoots(getContext(), uri.getAuthority()).get(name);

        if(root == null)
            throw new FileNotFoundException("Unable to find configured root for " + uri);

        return new File(root, Uri.decode(encoded.substring(split + 1)));
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri)
    {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');

        if(dot >= 0)
        {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));

            if(mime != null)
                return mime;
        }

        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        try
        {
            return getFileForUri(uri).delete() ? 1 : 0;
        }
        catch(FileNotFoundException e)
        {
            return 0;
        }
    }
}
