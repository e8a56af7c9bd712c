// Part of the DLNA cast stand-in, from no library: the in-process network that the stand-in DLNACastManager
// searches, and the stand-in media renderer that can be put on it (it records the URLs it is asked to play).
package com.android.cast.dlna.dmc

import java.util.concurrent.CopyOnWriteArrayList
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.model.meta.DeviceDetails
import org.fourthline.cling.model.meta.DeviceIdentity

object LocalNetwork {
    private val present = CopyOnWriteArrayList<LocalRenderer>()

    val renderers: List<LocalRenderer> get() = present

    fun add(renderer: LocalRenderer) {
        present.addIfAbsent(renderer)
    }

    fun remove(renderer: LocalRenderer) {
        present.remove(renderer)
    }
}

class LocalRenderer(udn: String, friendlyName: String) :
    Device<DeviceIdentity, LocalRenderer, Nothing>(DeviceIdentity(udn), DeviceDetails(friendlyName)) {

    private val urls = CopyOnWriteArrayList<String>()

    val playedUrls: List<String> get() = urls

    fun play(url: String) {
        urls += url
    }
}
