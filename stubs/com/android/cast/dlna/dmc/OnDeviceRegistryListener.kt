// Stands in for OnDeviceRegistryListener of the DLNA cast library (com.android.cast.dlna; no registry serves it here).
package com.android.cast.dlna.dmc

import org.fourthline.cling.model.meta.Device

interface OnDeviceRegistryListener {
    fun onDeviceAdded(device: Device<*, *, *>)
    fun onDeviceUpdated(device: Device<*, *, *>?)
    fun onDeviceRemoved(device: Device<*, *, *>?)
}
