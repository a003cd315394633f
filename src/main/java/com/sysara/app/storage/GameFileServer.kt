package com.sysara.app.storage

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/** Serves the files under [webRoot] on 127.0.0.1:[port], by URL path. */
class GameFileServer(private val webRoot: File, port: Int) : NanoHTTPD("127.0.0.1", port) {
    companion object {
        /**
         * The page's saves live in localStorage, which belongs to the page's origin, so a package
         * gets the same port on every launch.
         */
        fun portForPackage(packageName: String): Int = 1024 + Math.floorMod(packageName.hashCode(), 65536 - 1024)
    }

    override fun serve(session: IHTTPSession): Response {
        val file = File(webRoot, session.uri.trimStart('/'))
        if (!file.isFile) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.name), FileInputStream(file), file.length())
    }
}
