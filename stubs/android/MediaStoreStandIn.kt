package com.lannovex.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
 * have: the runs and tests register it so that the gallery keeps what the app saves. Each item
 * is a file in the app's cache folder; only the calls the app makes are served.
 */
class MediaStoreStandIn : ContentProvider() {
    private val items = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (items.keys.maxOrNull() ?: 0L) + 1L
        items[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = items[ContentUris.parseId(uri)] ?: return 0
        values?.let { item.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        file(id).delete()
        return if (items.remove(id) != null) 1 else 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = items[ContentUris.parseId(uri)]?.getAsString("mime_type")

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    private fun file(id: Long) = File(context!!.cacheDir, "media_store_$id")
}
