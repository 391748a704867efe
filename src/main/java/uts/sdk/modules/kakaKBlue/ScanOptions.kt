package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 通过options选项，生成对应的js支持

/**
 * A null enableBle is treated as false by startScan.
 */
open class ScanOptions (
    @JsonNotNull
    public var callback: (deviceInfo: BlueDevice) -> Unit,
    public var enableBle: Boolean? = null
) : UTSObject()
