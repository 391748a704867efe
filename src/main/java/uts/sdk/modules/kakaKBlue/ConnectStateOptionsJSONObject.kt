/*
 * JS-side connection callbacks; each lateinit field must be set before the lambdas built in
 * onConnectStateChangeByJs invoke it.
 */
package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// 通过options选项，生成对应的js支持

open class ConnectStateOptionsJSONObject
    : UTSJSONObject()
{
    public lateinit var onSuccess: UTSCallback;
    public lateinit var onDisconnect: UTSCallback;
    public lateinit var onFail: UTSCallback;
}
