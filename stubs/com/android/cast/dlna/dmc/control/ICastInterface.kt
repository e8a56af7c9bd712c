// Stands in for ICastInterface of the DLNA cast library (com.android.cast.dlna; no registry serves it here):
// only its cast event listener.
package com.android.cast.dlna.dmc.control

interface ICastInterface {
    interface CastEventListener {
        fun onSuccess(result: String)
        fun onFailed(err: String)
    }
}
