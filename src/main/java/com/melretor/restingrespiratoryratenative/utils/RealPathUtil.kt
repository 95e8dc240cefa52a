package com.melretor.restingrespiratoryratenative.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Finds the file path behind a picked image uri, or null when there is none to read.
 */
object RealPathUtil {

    fun getRealPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
        // A media document ("image:42") points at a row of the media store.
        if (DocumentsContract.isDocumentUri(context, uri) && uri.authority == "com.android.providers.media.documents") {
            val id = DocumentsContract.getDocumentId(uri).substringAfter(":")
            return dataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", arrayOf(id))
        }
        return dataColumn(context, uri, null, null)
    }

    private fun dataColumn(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? =
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), selection, args, null)?.use {
                if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) else null
            }
        } catch (e: Exception) {
            null
        }
}
