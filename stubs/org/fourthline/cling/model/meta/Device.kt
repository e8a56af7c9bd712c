// Stands in for Cling's org.fourthline.cling.model.meta.Device, DeviceIdentity and DeviceDetails
// (cling-core; no registry serves it here): a UPnP device's identity (udn) and details (friendlyName).
package org.fourthline.cling.model.meta

class DeviceIdentity(val udn: String) {
    override fun toString(): String = udn
}

class DeviceDetails(val friendlyName: String?)

/** A device on the network; the type parameters are kept for the callers' Device<*, *, *>. */
open class Device<DI : DeviceIdentity, D, S>(val identity: DI, val details: DeviceDetails)
