package com.dorlebex.imagelib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.util.List;

final class Utils {

    /**
     * Returns the value so the check fits inline in an assignment.
     */
    static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /** The app's own resources for a resource id; otherwise those of the uri's package. */
    static Resources getResources(Context context, Request data) throws FileNotFoundException {
        // With neither an id nor a uri, the app's own resources are still returned.
        if (data.resourceId != 0 || data.uri == null) {
            return context.getResources();
        }
        // For android.resource URIs the authority is the package name.
        String pkg = data.uri.getAuthority();
        if (pkg == null) throw new FileNotFoundException("No package provided: " + data.uri);
        try {
            return context.getPackageManager().getResourcesForApplication(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException("Unable to obtain resources for package: " + data.uri);
        }
    }

    /** Reads android.resource://package/id or android.resource://package/type/name. */
    static int getResourceId(Resources resources, Request data) throws FileNotFoundException {
        // With neither an id nor a uri this returns 0 without throwing.
        if (data.resourceId != 0 || data.uri == null) {
            return data.resourceId;
        }
        Uri uri = data.uri;
        List<String> segments = uri.getPathSegments();
        int id = 0;
        if (segments.size() == 1) {
            try {
                id = Integer.parseInt(segments.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Last path segment is not a resource ID: " + uri);
            }
        } else if (segments.size() == 2) {
            // Two segments are type then name: pkg/drawable/icon looks up "icon" of type
            // "drawable" in pkg.
            id = resources.getIdentifier(segments.get(1), segments.get(0), uri.getAuthority());
        }
        // Resource id 0 is never valid, so it means not found; paths with other segment counts
        // also end here.
        if (id == 0) throw new FileNotFoundException("No resource found for: " + uri);
        return id;
    }
}
