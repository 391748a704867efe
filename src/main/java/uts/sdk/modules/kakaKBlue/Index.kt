/*
 * Module-level Bluetooth functions that forward to one shared _BlueManger instance. The typed
 * functions register listeners, start or stop scans, connect, disconnect and write commands on the
 * manager. The ByJs functions first turn UTSCallback or JSON option objects into Kotlin lambdas
 * and option classes, then call the typed functions.
 */
package uts.sdk.modules.kakaKBlue

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import java.nio.charset.Charset

/**
 * One shared manager holds every listener, the scan setting and the connection, so all functions
 * here act on the same state.
 */
val blueManger: _BlueManger = _BlueManger()

// 蓝牙开启、关闭状态监听
fun onBlueStateChange(
    callback: (isOn: Boolean) -> Unit
) {
    blueManger.setBlueStateChange(callback);
}

// 连接成功、连接断开、连接失败监听
fun onConnectStateChange(
    options: ConnectStateOptions
) {
    // Each of the three events gets its own setter, so one options object registers all of them at
    // once.
    blueManger.setConnectSuccess(options.onSuccess);
    blueManger.setConnectFail(options.onFail);
    blueManger.setDisconnected(options.onDisconnect);
}

// 数据接收，监听,[信息：读取字节数组]
fun onDataReceive(
    callback: (dataStr: UTSArray<Number>) -> Unit
) {
    blueManger.setDataReceive(callback);
}

// 写入数据回调监听
fun onWriteComplete(
    callBack: (isComplete: Boolean) -> Unit
) {
    blueManger.setWriteCompletecallBack(callBack);
}

// 已配对设备获取
fun pairedDevices(): UTSArray<BlueDevice?> {
    return blueManger.pairedDevices() as UTSArray<BlueDevice?>;
}

// 扫描
// callback 参数，接收扫描到的设备
fun startScan(
    options: ScanOptions
) {
    // Set before startScan so the scan sees it; a null enableBle becomes false.
    blueManger.enableBle = options.enableBle ?: false;
    blueManger.startScan(options.callback);//扫描
}

// 停止扫描
fun stopScan() {
    blueManger.stopScan();
}

// 开启连接
fun connect(
    options: ConnectOptions,
) {
    blueManger.connect(options);
}

// 主动断开蓝牙连接
fun disconnect() {
    blueManger.disconnect();
}

// 写入字符串指令
fun writeStringCmd(
    cmd: String,
    reassignedCharset: String?,
) {
    // An empty command is logged and dropped without reaching the manager.
    if (cmd.length < 1) {
        console.log("请写入有效的指令...");
        return;
    };
    // Defaults to UTF-8 when no charset is given; Charset.forName throws for an unknown or illegal
    // name, so nothing is written then.
    var charsetStr = reassignedCharset ?: "UTF-8";
    var charSetBean = Charset.forName(charsetStr);//指定编码格式
    // For example, "AB" in UTF-8 gives two bytes, 0x41 and 0x42.
    var byteCmd = cmd.toByteArray(charSetBean);
    blueManger.writeData(byteCmd);
}

// 写入字节指令
// 如需要处理写入完成操作，请传步callBack，否则设置为null
fun writeBytesCmd(
    bytes: UTSArray<Number>,
    callBack: ((isComplete: Boolean) -> Unit)?,

) {
    if (bytes.length < 1) {
        console.log("请写入有效的指令...");
        return;
    };
    // Stored before the write so the completion can reach it; a null callBack is passed through as
    // null.
    blueManger.setWriteBytesCompletecallBack(callBack);
    // UTSArray 转 byte[]
    var byteCmd = ByteArray(bytes.length.toInt());
    for (index in 0 until bytes.length.toInt()) {
        // toByte keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
        byteCmd[index] = bytes[index].toByte();
    }
    blueManger.writeData(byteCmd);
}

//=====================================供js调用=====================================================
fun onBlueStateChangeByJs(callback: UTSCallback) {
    // fnJS caches the wrapper lambda on the callback, so registering the same UTSCallback again
    // reuses one lambda instead of building a new one.
    val fn = if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(isOn: Boolean) {
            callback.invoke(isOn);
        };
        callback.fnJS
    };
    onBlueStateChange(fn as (isOn: Boolean) -> Unit);
}

fun onConnectStateChangeByJs(
    options: ConnectStateOptionsJSONObject
) {
    // Each lambda reads its JS callback only when the event fires, so an unset lateinit field
    // throws at that moment, not here.
    var tempOptions = ConnectStateOptions(
        { blueInfo ->
            options.onSuccess.invoke(blueInfo);
        },
        { info ->
            options.onDisconnect.invoke(info);
        },
        { err ->
            options.onFail.invoke(err);
        }
    );
    onConnectStateChange(tempOptions);
}

fun onDataReceiveByJs(callback: UTSCallback) {
    val fn = if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(dataStr: UTSArray<Number>) {
            callback.invoke(dataStr);
        };
        callback.fnJS
    };
    onDataReceive(fn as (dataStr: UTSArray<Number>) -> Unit);
}


fun onWriteCompleteByJs(callBack: UTSCallback) {
    val fn = if (callBack.fnJS != null) callBack.fnJS else {
        callBack.fnJS = fun(isComplete: Boolean) {
            callBack.invoke(
                isComplete
            );
        };
        callBack.fnJS
    };
    onWriteComplete(fn as (isComplete: Boolean) -> Unit);
}

fun pairedDevicesByJs(): UTSArray<BlueDevice?> {
    return pairedDevices();
}

fun startScanByJs(
    options: ScanOptionsJSONObject
) {
    // enableBle is passed on as is, including null, which startScan turns into false.
    var tempOptions = ScanOptions(
        { deviceInfo ->
            options.callback.invoke(deviceInfo);
        },
        options.enableBle
    );
    startScan(tempOptions);
}

fun stopScanByJs() {
    stopScan();
}

// 开启连接
fun connectByJs(
    options: ConnectOptionsJSONObject,
) {
    // Reading deviceId throws if the JSON object never set it.
    var tempOptions = ConnectOptions(
        options.deviceId,
        options.serviceClassUUID,
        options.serviceUUID,
        options.writeUUID,
        options.notifyUUID,
    );
    connect(tempOptions);
}

fun disconnectByJs() {
    disconnect();
}

fun writeStringCmdByJs(
    cmd: String,
    charset: String?,
) {
    writeStringCmd(cmd, charset);
}


fun writeBytesCmdByJs(
    bytes: UTSArray<Number>,
    callBack: UTSCallback?,
) {
    // A null callBack stays null, so writeBytesCmd hands null to the manager as the completion
    // handler.
    val fn = if (callBack == null) {
        null
    } else if (callBack.fnJS != null) {
        // Reuses the cached wrapper, as in the other ByJs listeners.
        callBack.fnJS as (isComplete: Boolean) -> Unit
    } else {
        callBack.fnJS = fun(isComplete: Boolean) {
            callBack.invoke(
                isComplete
            );
        };
        callBack.fnJS as (isComplete: Boolean) -> Unit
    };
    writeBytesCmd(
        bytes,
        fn,
    );
}

fun setPackageSizeByJs(
    size: Number,
) {
    setPackageSize(size);
}

// 设置包大小，此处不做处理
fun setPackageSize(size: Number) {
    
}
