// The start: plays the uni-app page that uses the plug-in, through its JS forms, with Robolectric
// as the Android host and this page playing the printer at the Bluetooth socket's far end.
// Run it with: mvn -B test -Dtest=PageExample
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.kakaKBlue.*
import java.nio.charset.Charset
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PageExample {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The cast means anything other than a BlueDevice throws ClassCastException. Prints name,
     * address, signal strength and connection flag on one line.
     */
    private fun show(device: Any?) = (device as BlueDevice).let { "${it.name} ${it.deviceId} rssi=${it.rssi} isConnect=${it.isConnect}" }

    // Robolectric's main looper runs only when idled; callbacks from other threads wait for it.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 10 ms for up to 5 seconds, idling the main looper each round so callbacks posted
     * from other threads get to run. On timeout it just returns, so later prints show whatever
     * state was reached.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    /**
     * Delivers a discovery broadcast as the system would, with the RSSI extra as a short of -60.
     * Idling lets the receiver run before the next step.
     */
    private fun found(device: BluetoothDevice) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        idle()
    }

    @Test
    fun run() {
        // The host's part: the Application, the page's Activity, the granted permissions, the radio.
        UTSAndroid.setAppContext(app)
        // setup() takes the Activity through its lifecycle to resumed, giving permission checks a
        // live page.
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Without these grants a scan reports nothing, as ModuleTest checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Naming this device and making it the only bonded one is what lets pairedDevicesByJs list
        // it.
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Printer-58")
        shadowOf(adapter).setBondedDevices(setOf(printer))

        // The page registers its listeners.
        onBlueStateChangeByJs(UTSCallback { println("onBlueStateChange: ${it[0]}") })
        // Set from the callbacks. until polls these flags because events arrive only when the main
        // looper is idled.
        var connected = false
        var disconnected = false
        var received = false
        onConnectStateChangeByJs(ConnectStateOptionsJSONObject().apply {
            onSuccess = UTSCallback { println("onConnectStateChange onSuccess: ${show(it[0])}"); connected = true }
            onFail = UTSCallback { println("onConnectStateChange onFail: ${it[0]}") }
            onDisconnect = UTSCallback { println("onConnectStateChange onDisconnect: ${show(it[0])}"); disconnected = true }
        })
        onDataReceiveByJs(UTSCallback { println("onDataReceive: ${it[0]}"); received = true })
        onWriteCompleteByJs(UTSCallback { println("onWriteComplete: ${it[0]}") })

        // The user switches Bluetooth on.
        shadowOf(adapter).setEnabled(true)
        // The shadow's enabled flag is what the adapter reports. The broadcast is what the page's
        // state listener reacts to.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()

        println("pairedDevices: " + pairedDevicesByJs().joinToString { show(it) })

        // With enableBle set, the LE-only device found below is reported as well as the classic
        // one.
        startScanByJs(ScanOptionsJSONObject().apply {
            callback = UTSCallback { println("startScan found: ${show(it[0])}") }
            enableBle = true
        })
        println("discovering: ${adapter.isDiscovering}")
        val classic = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(classic).setName("Classic-Printer")
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val le = adapter.getRemoteDevice("CC:DD:EE:FF:00:11")
        shadowOf(le).setName("LE-Printer")
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE)
        found(classic)
        found(le)
        stopScanByJs()
        println("discovering after stopScan: ${adapter.isDiscovering}")

        // The connection opens on another thread and reports through onSuccess, hence the wait
        // below.
        connectByJs(ConnectOptionsJSONObject().apply { deviceId = "00:11:22:33:44:55" })
        until { connected }
        println("isConnect: ${blueManger.isConnect()}")

        // The printer's end of the socket.
        val socket = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        val fromPage = socket.outputStreamSink
        // Reads exactly what is buffered now, so each call returns only the bytes written since
        // the previous one.
        fun printerGets() = ByteArray(fromPage.available()).also { fromPage.read(it) }
        // GBK encodes each Chinese character here as two bytes, and the same charset decodes them
        // back.
        writeStringCmdByJs("Hello 打印机\n", "GBK")
        println("printer got: " + String(printerGets(), Charset.forName("GBK")).trim())
        // 200 does not fit a signed byte. It is sent as 0xC8 and printed back as 200 by masking
        // with 0xFF.
        writeBytesCmdByJs(_uA<Number>(27, 64, 200), UTSCallback { println("writeBytesCmd callBack: ${it[0]}") })
        println("printer got: " + printerGets().joinToString { (it.toInt() and 0xFF).toString() })

        // Bytes written to the feeder appear on the socket's input stream, where the page's
        // reading side reports them through onDataReceive.
        socket.inputStreamFeeder.write(byteArrayOf(0x12, 0x00, 0xFF.toByte()))
        socket.inputStreamFeeder.flush()
        until { received }

        disconnectByJs()
        until { disconnected }
        println("isConnect: ${blueManger.isConnect()}")
    }
}
