/*
 * Holds a device's display orientation, rotation, model and optional location, each with a
 * default.
 */
package com.xiaomi.tvdisplay

data class DeviceConfig(
    val orientation: String = "landscape",
    val rotation: Int = 0,
    val model: String = "",
    val location: LocationInfo? = null
)
