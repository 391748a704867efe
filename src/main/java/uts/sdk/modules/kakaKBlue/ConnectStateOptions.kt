package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 通过options选项，生成对应的js支持

/**
 * All three handlers are required because onConnectStateChange registers them together.
 */
open class ConnectStateOptions (
    @JsonNotNull
    public var onSuccess: (blueInfo: BlueDevice) -> Unit,
    @JsonNotNull
    public var onDisconnect: (info: BlueDevice) -> Unit,
    @JsonNotNull
    public var onFail: (err: String) -> Unit
) : UTSObject()
