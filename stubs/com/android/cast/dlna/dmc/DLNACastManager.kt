// Stands in for DLNACastManager of the DLNA cast library (com.android.cast.dlna on Cling; no registry serves it
// here): a search reports the renderers on LocalNetwork to the registered listeners; a cast hands the URL to the
// chosen renderer and reports success, or failure when the renderer is no longer on the network.
package com.android.cast.dlna.dmc

import android.content.Context
import com.android.cast.dlna.demo.CastObject
import com.android.cast.dlna.dmc.control.ICastInterface
import java.util.concurrent.CopyOnWriteArrayList
import org.fourthline.cling.model.meta.Device

class DLNACastManager private constructor() {

    private val deviceListeners = CopyOnWriteArrayList<OnDeviceRegistryListener>()
    @Volatile
    private var actionListener: ICastInterface.CastEventListener? = null
    @Volatile
    private var bound = false

    /** Searches and casts work only while the cast service is bound. */
    fun bindCastService(context: Context) {
        bound = true
    }

    fun unbindCastService(context: Context) {
        bound = false
    }

    fun registerDeviceListener(listener: OnDeviceRegistryListener) {
        deviceListeners.addIfAbsent(listener)
    }

    fun unregisterListener(listener: OnDeviceRegistryListener) {
        deviceListeners.remove(listener)
    }

    fun registerActionCallbacks(listener: ICastInterface.CastEventListener) {
        actionListener = listener
    }

    fun unregisterActionCallbacks() {
        actionListener = null
    }

    /** Reports every renderer now on the network; the network here answers at once, so [maxSeconds] is not waited. */
    fun search(type: String?, maxSeconds: Int) {
        if (!bound) return
        for (renderer in LocalNetwork.renderers) {
            deviceListeners.forEach { it.onDeviceAdded(renderer) }
        }
    }

    fun cast(device: Device<*, *, *>, castObject: CastObject) {
        val listener = actionListener
        if (!bound || device !is LocalRenderer || device !in LocalNetwork.renderers) {
            listener?.onFailed("device unavailable: ${device.identity.udn}")
            return
        }
        device.play(castObject.url)
        listener?.onSuccess(castObject.url)
    }

    companion object {
        private val instance = DLNACastManager()

        @JvmStatic
        fun getInstance(): DLNACastManager = instance
    }
}
