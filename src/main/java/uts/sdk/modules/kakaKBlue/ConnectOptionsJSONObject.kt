/*
 * JS-side connect options that connectByJs copies field by field into ConnectOptions; deviceId
 * must be set, while the UUIDs may be null.
 */
package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.UTSJSONObject

// 通过options选项，生成对应的js支持

open class ConnectOptionsJSONObject
    : UTSJSONObject()
{
    public lateinit var deviceId: String;

    public var serviceClassUUID: String? = null;

    public var serviceUUID: String? = null;

    public var writeUUID: String? = null;

    public var notifyUUID: String? = null;
}
