package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 通过options选项，生成对应的js支持

/**
 * Device record handed to scan and connection callbacks; rssi may be null and isConnect starts
 * false.
 */
open class BlueDevice (
    @JsonNotNull
    public var name: String,
    @JsonNotNull
    public var deviceId: String,
    public var rssi: Number? /* Int */ = null,
    @JsonNotNull
    public var isConnect: Boolean = false
) : UTSObject()
