// Stand-in for the phone's contacts database, a host program that Robolectric lacks (its contacts
// queries return null). It answers the two kinds of query that the app makes, from the rows put
// into it by insert (CommonDataKinds.Phone columns): PhoneLookup.CONTENT_FILTER_URI/<number> gives
// the rows with that number, and CommonDataKinds.Phone.CONTENT_URI gives all rows, sorted by name
// when asked to. Tests and the start example register it for ContactsContract.AUTHORITY with
// Robolectric.setupContentProvider; the app's manifest does not.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsStandInProvider extends ContentProvider {
    private static final String[] ALL_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
            Phone.NUMBER, Phone.NORMALIZED_NUMBER, Phone.PHOTO_URI};
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(Phone._ID, rows.size() + 1);
        if (!row.containsKey(Phone.CONTACT_ID)) {
            row.put(Phone.CONTACT_ID, rows.size() + 1);
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString() + "/")) {
            String number = uri.getLastPathSegment();
            for (ContentValues row : rows) {
                if (number.equals(row.getAsString(Phone.NUMBER))) {
                    found.add(row);
                }
            }
        } else if (uri.equals(Phone.CONTENT_URI)) {
            found.addAll(rows);
        } else {
            return null;
        }
        if (sortOrder != null && sortOrder.startsWith(Phone.DISPLAY_NAME)) {
            Collections.sort(found, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues a, ContentValues b) {
                    return String.CASE_INSENSITIVE_ORDER.compare(a.getAsString(Phone.DISPLAY_NAME), b.getAsString(Phone.DISPLAY_NAME));
                }
            });
        }
        String[] columns = projection != null ? projection : ALL_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
