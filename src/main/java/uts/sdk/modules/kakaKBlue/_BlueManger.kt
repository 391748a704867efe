/*
 * Connects a Bluetooth printer library and Android's Bluetooth broadcasts to script-side
 * callbacks, which are stored as nullable function fields. On construction the instance registers
 * itself as a receiver for device-found and adapter-state broadcasts, so scan results and on/off
 * changes reach findCallBack and _blueStateChange through onReceive(Context, Intent). Once connect
 * hands this object to Printer.connect, connection, failure, disconnection and incoming data come
 * back through the CallbackListener overrides. connectDevice holds the device from the latest
 * onSuccess until onDisconnect resets it. Writes go straight to Printer's port manager, and the
 * boolean result is passed to whichever write callbacks are set.
 */
package uts.sdk.modules.kakaKBlue

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.mitara.bean.PrinterDevices
import com.mitara.payload.Printer
import com.mitara.utils.CallbackListener

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.and
import io.dcloud.uts.console
import io.dcloud.uts.resolveUTSValueIterator

import java.io.IOException
import java.util.Vector

/**
 * The two onReceive overloads differ by parameter type: ByteArray is printer data from the
 * library, and Context plus Intent is a system broadcast.
 */
class _BlueManger : CallbackListener,BroadcastReceiver()  {
    var mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private var _blueStateChange :((result: Boolean) -> Unit)? =null  // 蓝牙状态改变 true 蓝牙开启  false蓝牙关闭
    // 扫到设备
    private var findCallBack : ((result: BlueDevice) ->  Unit)? = null
    private var connectSuccess : ((result: BlueDevice) ->  Unit)? = null
    private var disconnected : ((result: BlueDevice) ->  Unit)? = null
    private var connectFail : ((msg: String) ->  Unit)? = null
    /**
     * When false, devices of type DEVICE_TYPE_LE are dropped during scanning, while classic and
     * dual-mode devices are still reported.
     */
    var enableBle = false
    /**
     * Emptied each time startScan gets its permissions, then appended to for every named device
     * found. There is no de-duplication, so a device broadcast twice is listed twice.
     */
    var devices : UTSArray<BlueDevice> = UTSArray()
    private var dataReceive : ((result: UTSArray<Number>) ->  Unit)? = null
    private var writeCompletecallBack: ((result: Boolean) ->  Unit)? = null
    private var writeStringCompletecallBack: ((result: Boolean) ->  Unit)? = null
    private var writeBytesCompletecallBack: ((result: Boolean) ->  Unit)? = null
    /**
     * onDisconnect treats a null blueName here as nothing connected. onSuccess overwrites this
     * value, and onDisconnect puts back a fresh empty build.
     */
    var connectDevice : PrinterDevices = PrinterDevices.Build().build()
    init {
        val filter =  IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // If the app context is null, nothing is registered, and neither scan results nor state
        // changes will arrive.
        UTSAndroid.getAppContext()?.registerReceiver(this,filter)
    }
    
    fun getDataReceive(): ((result: UTSArray<Number>) ->  Unit)? {
    	return dataReceive
    }
    fun setDataReceive(value: ((result: UTSArray<Number>) ->  Unit)?) {
    	dataReceive = value
    }
    fun getFindCallBack(): ((result: BlueDevice) ->  Unit)? {
    	return findCallBack
    }
    fun setFindCallBack(value: ((result: BlueDevice) ->  Unit)?) {
    	findCallBack = value
    }
    fun getConnectSuccess(): ((result: BlueDevice) ->  Unit)? {
    	return connectSuccess
    }
    fun setConnectSuccess(value: ((result: BlueDevice) ->  Unit)?) {
    	connectSuccess = value
    }
    fun getDisconnected(): ((result: BlueDevice) ->  Unit)? {
    	return disconnected
    }
    fun setDisconnected(value: ((result: BlueDevice) ->  Unit)?) {
    	disconnected = value
    }
    fun getConnectFail(): ((msg: String) ->  Unit)? {
    	return connectFail
    }
    fun setConnectFail(value: ((msg: String) ->  Unit)?) {
    	connectFail = value
    }
    fun get_blueStateChange(): ((result: Boolean) ->  Unit)? {
    	return _blueStateChange
    }
    fun set_blueStateChange(value: ((result: Boolean) ->  Unit)?) {
    	_blueStateChange = value
    }
    fun getWriteCompletecallBack(): ((result: Boolean) ->  Unit)? {
    	return writeCompletecallBack
    }
    fun setWriteCompletecallBack(value: ((result: Boolean) ->  Unit)?) {
    	writeCompletecallBack = value
    }
    fun getWriteStringCompletecallBack(): ((result: Boolean) ->  Unit)? {
    	return writeStringCompletecallBack
    }
    fun setWriteStringCompletecallBack(value: ((result: Boolean) ->  Unit)?) {
    	writeStringCompletecallBack = value
    }
    fun getWriteBytesCompletecallBack(): ((result: Boolean) ->  Unit)? {
    	return writeBytesCompletecallBack
    }
    fun setWriteBytesCompletecallBack(value: ((result: Boolean) ->  Unit)?) {
    	writeBytesCompletecallBack = value
    }
    /**
     * Reports the adapter's current state straight away, so the caller gets an initial value
     * without waiting for a state-change broadcast.
     */
    fun setBlueStateChange(callback:  (result: Boolean) -> Unit){
        set_blueStateChange(callback)
        if (_blueStateChange !== null){
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()){
                _blueStateChange!!(true);
            }else{
                _blueStateChange!!(false);
            }
        }
    }

    /**
     * Returns false without asking Printer when the adapter is off. Any throwable from
     * Printer.getConnectState also becomes false.
     */
    fun isConnect():Boolean{
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled){
            return false
        }
        try {
            return Printer.getConnectState();
        }catch (e:Throwable){
            return false
        }
    }
    override fun onConnecting() {
    }

    override fun onFailure(msg: String) {
        if (this.connectFail != null){
            this.connectFail!!(msg)
        }
    }

    override fun onDisconnect() {
        // A null name means no connection was recorded, so no disconnected callback fires and
        // connectDevice stays as it is.
        if (this.connectDevice.blueName == null){
            return
        }
        if (this.disconnected != null){
            // The reported device has a null RSSI and connected set to false.
            this.disconnected!!(BlueDevice(this.connectDevice.blueName,this.connectDevice.macAddress, null, false))
        }
        this.connectDevice=PrinterDevices.Build().build()
    }

    override fun onCheckCommand() {
    }

    override fun onSuccess(printerDevices: PrinterDevices) {
        if (this.connectSuccess != null){
            this.connectSuccess!!(BlueDevice(printerDevices.blueName,printerDevices.macAddress, null, true))
        }else{
            console.log("this.connectSuccess == null")
        }
        // connectDevice is updated after the callback, so code inside connectSuccess that reads
        // connectDevice still sees the previous value.
        this.connectDevice=printerDevices
    }
    /**
     * Each signed byte is masked to the range 0–255 before it is handed to script code. For
     * example, byte -1 becomes 255, and 0x41 stays 65.
     */
    override fun onReceive(data: ByteArray){
        if (this.dataReceive != null){
            var src = UTSArray.fromNative(data)
            var array =  UTSArray<Number>()
            for (i in resolveUTSValueIterator(src)){
                array.push(i and 0xFF)
            }
            this.dataReceive!!(array)
        }
    }
    override fun onReceive(context: Context, intent: Intent){
        val action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND == action) {
            if (this.findCallBack !== null){
                try{
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Devices without a name are neither stored in devices nor reported.
                    if(device === null || device.name === null ){
                        return
                    }

                    // A device is skipped only when BLE is disabled and the device is LE-only.
                    if (!this.enableBle && device.type === BluetoothDevice.DEVICE_TYPE_LE ){
                        return
                    }

                    // The RSSI is 0 when the broadcast carries no RSSI extra.
                    val rssi: Number = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0)
                    var blueDevice = BlueDevice(
                        device.name,
                        device.address,
                        rssi,
                        false
                    )
                    this.devices.push(blueDevice)
                    this.findCallBack!!(blueDevice)
                }catch (e : Throwable){

                }

                }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
            if (this._blueStateChange !== null){
                // The default of 0 matches neither STATE_ON nor STATE_OFF. Only these two final
                // states trigger the callback, so the turning-on and turning-off states are
                // ignored.
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                if (blueState == BluetoothAdapter.STATE_ON) {
                    this._blueStateChange!!(true);

                } else if (blueState == BluetoothAdapter.STATE_OFF) {
                    this._blueStateChange!!(false);

                }
            }

        }
    }



    /**
     * Lists the bonded devices as disconnected entries with no RSSI. A null set gives an empty
     * array.
     */
    fun pairedDevices():UTSArray<BlueDevice>{
        var list = this.mBluetoothAdapter.getBondedDevices()
        var array = UTSArray<BlueDevice>()
        if (list !== null){
            for (d in list){
                array.push(BlueDevice(d.name,d.address, null, false))
            }
        }
        return array
    }
    fun startScan(callBack:  (device: BlueDevice) -> Unit){
        
        var array = UTSArray<String>()

        // From Android 12 (API S) onward, discovery needs BLUETOOTH_SCAN. Older versions need fine
        // location for discovery results instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            array = _uA(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            array = _uA(
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
            // Scanning starts only in the granted branch. On denial nothing happens, and the given
            // callback is never invoked.
            UTSAndroid.requestSystemPermission(
            UTSAndroid.getUniActivity()!!,
            array, 
            { granted: Boolean, grantedLst: UTSArray<String> ->
                if(granted){
                    // The list is reset and the callback installed before discovery starts, so the
                    // first ACTION_FOUND broadcast already reaches the new callback.
                    this.devices = UTSArray()
                    this.findCallBack = callBack

                    // Discovery that is already running is cancelled first, so each call starts a
                    // fresh discovery.
                    if (this.mBluetoothAdapter.isDiscovering()) {
                        this.mBluetoothAdapter.cancelDiscovery();
                    }
                    this.mBluetoothAdapter.startDiscovery();
                }
            },
            { doNotAskAgain: Boolean, grantedLst: UTSArray<String> ->
            }
        )
    }

    fun stopScan(){
        if (this.mBluetoothAdapter.isDiscovering()) {
            this.mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Stopping discovery before connecting follows Android's advice, because an active discovery
     * slows down connections. The previous connection is closed first.
     */
    fun connect(options:ConnectOptions){
        // module-level functions, not this instance's members
        uts.sdk.modules.kakaKBlue.stopScan()
        uts.sdk.modules.kakaKBlue.disconnect()
        // options.deviceId goes in as the MAC address. A fixed UUID string is passed through setIp
        // when serviceClassUUID is null. The outcome arrives later via onSuccess or onFailure,
        // because this object is the listener.
        Printer.connect(PrinterDevices.Build()
            .setContext(UTSAndroid.getAppContext())
            .setConnMethod(0)
            .setSafety(true)
            .setMacAddress(options.deviceId)
            .setIp(options.serviceClassUUID ?: "00001101-0000-1000-8000-00805F9B34FB")
            .setCallbackListener(this)
            .build())

    }

    fun disconnect(){
        // Only closes the port. connectDevice and the disconnected callback change only if Printer
        // later calls onDisconnect.
        Printer.close()
    }


    @Throws(IOException::class)
    fun write(vector: Vector<Byte>){
        // If the port manager throws, the exception propagates before any callback or log line
        // runs.
        val r = Printer.getPortManager().writeDataImmediatelyVector(vector)
        if (this.writeCompletecallBack != null){
            this.writeCompletecallBack!!(r)
        }
        console.log(if(r) "发送成功" else "发送失败")
    }

    @Throws(IOException::class)
    fun writeData(data:ByteArray){
        // The result is reported first to the bytes-specific callback and then to the general
        // write callback, so a caller that set both receives it twice.
        val r = Printer.getPortManager().writeDataImmediately(data);
        if (this.writeBytesCompletecallBack != null){
            this.writeBytesCompletecallBack!!(r)
        }
        if (this.writeCompletecallBack != null){
            this.writeCompletecallBack!!(r)
        }
    }
}
