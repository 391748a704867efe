/*
 * JS scan options; startScanByJs wraps callback for each found device and passes enableBle
 * through.
 */
package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// 通过options选项，生成对应的js支持

open class ScanOptionsJSONObject
    : UTSJSONObject()
{
    public lateinit var callback: UTSCallback;

    public var enableBle: Boolean? = null
}
