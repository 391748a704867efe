package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 通过options选项，生成对应的js支持

/**
 * Only deviceId is required; any UUID not given stays null when passed to the manager.
 */
open class ConnectOptions (
    @JsonNotNull
    public var deviceId: String,
    public var serviceClassUUID: String? = null,
    public var serviceUUID: String? = null,
    public var writeUUID: String? = null,
    public var notifyUUID: String? = null
) : UTSObject()
