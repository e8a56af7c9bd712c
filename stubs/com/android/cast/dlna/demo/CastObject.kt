// Stands in for CastObject of the DLNA cast library (com.android.cast.dlna; no registry serves it here):
// what is cast, here a video by its URL.
package com.android.cast.dlna.demo

import java.net.URI

abstract class CastObject(val url: String, val id: String, val name: String) {

    class CastVideo private constructor(url: String, id: String, name: String) : CastObject(url, id, name) {
        companion object {
            /** The video at [url], or null when [url] is not an absolute URI. */
            @JvmStatic
            fun newInstance(url: String, id: String, name: String): CastVideo? =
                runCatching { URI(url) }.getOrNull()?.takeIf { it.isAbsolute }?.let { CastVideo(url, id, name) }
        }
    }
}
