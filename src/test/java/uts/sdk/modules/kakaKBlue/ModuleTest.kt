/*
 * Tests the module's page-facing functions on Robolectric. Each test registers callbacks that
 * append their first argument to events, drives the functions, then compares the whole list. The
 * printer's side is played through the shadow of the current port's socket: its output sink holds
 * what was sent, and its input feeder carries what the printer answers. setUp hands the runtime
 * its Application and a resumed Activity and enables both adapters. tearDown disconnects, waits
 * for the port's read thread to end, drains the main looper and stops the printer thread.
 */
package uts.sdk.modules.kakaKBlue

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.mitara.bean.PrinterDevices
import com.mitara.io.BluetoothPrinterPort
import com.mitara.payload.Printer
import helper.PrinterCommand
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowSystemClock
import java.io.IOException
import java.nio.charset.UnsupportedCharsetException
import java.time.Duration
import java.util.UUID
import java.util.Vector
import java.util.concurrent.Executors

// Drives the module functions as a page does; Robolectric is the Android host and the test plays
// the printer at the socket's far end.
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val mac = "00:11:22:33:44:55"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds callback arguments in arrival order.
     */
    private val events = mutableListOf<Any?>()

    // A pipe read fails once the thread that last wrote to its other end has ended, so the printer
    // answers from a thread that lives as long as the test.
    private val printer = Executors.newSingleThreadExecutor()

    /**
     * Keeps only the first argument, so a callback called with more arguments is cut to one.
     */
    private fun record() = UTSCallback { events.add(it[0]) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives up quietly after 5 seconds, so a missing event shows up as the assertion after it
     * failing.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    // The module's receiver was registered on the Application of the first test that used it,
    // and Robolectric gives each test a new one: the system's broadcasts are handed to it here.
    private fun broadcast(intent: Intent) = blueManger.onReceive(app, intent)

    private fun stateChanged(state: Int) = broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, state))

    /**
     * Name and type are set on the shadow for that address. The device then goes out with an RSSI
     * of -42, which the scan test checks.
     */
    private fun found(address: String, name: String?, type: Int) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(type)
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-42).toShort()))
    }

    /**
     * Valid only after a connect has made a BluetoothPrinterPort the current port; before that the
     * cast fails.
     */
    private fun socket(): ShadowBluetoothSocket = shadowOf((Printer.getPortManager() as BluetoothPrinterPort).socket)

    /**
     * Drains what is buffered now. Each call returns only the bytes sent since the last drain, or
     * an empty array if nothing was sent.
     */
    private fun sent(): ByteArray = socket().outputStreamSink.let { sink -> ByteArray(sink.available()).also { sink.read(it) } }

    private fun send(bytes: ByteArray) = socket().inputStreamFeeder.run {
        write(bytes)
        flush()
    }

    /**
     * Writes from the long-lived printer thread and waits for it, so the bytes are in the pipe
     * when feed returns.
     */
    private fun feed(bytes: ByteArray) = printer.submit { send(bytes) }.get()

    // The printer answers once the page's query waits for it. Some queries wait out their whole
    // time on SystemClock, which under Robolectric moves only when the host moves it.
    private fun answer(bytes: ByteArray, thenTimeOut: Boolean = false) {
        // Captured here because the lambda runs on the printer thread.
        val page = Thread.currentThread()
        printer.execute {
            // The reply goes out only once the calling thread is blocked in a timed wait, meaning
            // the query has started waiting for it.
            while (page.state != Thread.State.TIMED_WAITING) Thread.sleep(5)
            send(bytes)
            if (thenTimeOut) {
                // The pause lets the query read the reply first. Moving the clock 3 seconds then
                // lets its timed wait end.
                Thread.sleep(300)
                ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
            }
        }
    }

    /**
     * onSuccess is used only to see the connection land. The other two callbacks do nothing here.
     */
    private fun connected() {
        var success = false
        onConnectStateChange(ConnectStateOptions({ success = true }, { }, { }))
        connect(ConnectOptions(mac))
        until { success }
    }

    @Before
    fun setUp() {
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The module keeps the adapter it found first; the ports ask for the current default one.
        shadowOf(blueManger.mBluetoothAdapter).setEnabled(true)
        // The connect tests expect the device for mac to come back named Printer-58.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName("Printer-58")
    }

    @After
    fun tearDown() {
        // Taken before disconnect, since disconnecting can clear the current port.
        val readThread = (Printer.getPortManager() as BluetoothPrinterPort?)?.readThread
        disconnect()
        readThread?.join(2000)
        idle()
        // shutdownNow interrupts any answer still waiting for a query, ending its sleep loop.
        printer.shutdownNow()
    }

    @Test
    fun blueStateReportsTheAdapterAtOnceThenOnlyOnAndOff() {
        onBlueStateChangeByJs(record())
        stateChanged(BluetoothAdapter.STATE_TURNING_OFF)
        stateChanged(BluetoothAdapter.STATE_OFF)
        stateChanged(BluetoothAdapter.STATE_TURNING_ON)
        stateChanged(BluetoothAdapter.STATE_ON)
        assertEquals(listOf(true, false, true), events)
    }

    @Test
    fun managerRegistersForTheSystemsBroadcasts() {
        // A new manager registers its own receiver on this test's Application, so sendBroadcast
        // reaches it. events gets the current true first, then false from the broadcast.
        val manager = _BlueManger()
        manager.setBlueStateChange { events.add(it) }
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        assertEquals(listOf(true, false), events)
    }

    @Test
    fun pairedDevicesListsTheBondedOnes() {
        shadowOf(blueManger.mBluetoothAdapter).setBondedDevices(setOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)))
        val devices = pairedDevicesByJs()
        assertEquals(listOf("Printer-58" to mac), devices.map { it!!.name to it.deviceId })
    }

    @Test
    fun scanReportsNamedDevicesUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        startScanByJs(ScanOptionsJSONObject().apply { callback = record() })
        assertTrue(blueManger.mBluetoothAdapter.isDiscovering)
        found("66:77:88:99:AA:BB", "Classic", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        found("66:77:88:99:AA:BC", null, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        found("66:77:88:99:AA:BD", "LeOnly", BluetoothDevice.DEVICE_TYPE_LE)
        stopScanByJs()
        assertFalse(blueManger.mBluetoothAdapter.isDiscovering)
        val device = events.single() as BlueDevice
        assertEquals(listOf("Classic", "66:77:88:99:AA:BB", -42), listOf(device.name, device.deviceId, device.rssi?.toInt()))
    }

    @Test
    fun scanWithBleReportsLeOnlyDevicesAndWithoutPermissionNothing() {
        // Clears any scan left running. Without permissions, startScan neither starts discovery
        // nor reports a found device. After granting, the LE-only device comes through because
        // this scan asks for BLE.
        stopScan()
        startScan(ScanOptions({ events.add(it.name) }, true))
        assertFalse(blueManger.mBluetoothAdapter.isDiscovering)
        found("66:77:88:99:AA:BD", "LeOnly", BluetoothDevice.DEVICE_TYPE_LE)
        assertEquals(emptyList<Any?>(), events)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        startScan(ScanOptions({ events.add(it.name) }, true))
        found("66:77:88:99:AA:BD", "LeOnly", BluetoothDevice.DEVICE_TYPE_LE)
        assertEquals(listOf("LeOnly"), events)
    }

    @Test
    fun connectReportsTheDevice() {
        onConnectStateChangeByJs(ConnectStateOptionsJSONObject().apply {
            onSuccess = record()
            onFail = record()
            onDisconnect = record()
        })
        // Exactly one event is expected: the connected device with isConnect true. The port's
        // command defaults to ESC.
        connectByJs(ConnectOptionsJSONObject().apply { deviceId = mac })
        until { events.isNotEmpty() }
        val device = events.single() as BlueDevice
        assertEquals(listOf("Printer-58", mac, true), listOf(device.name, device.deviceId, device.isConnect))
        assertTrue(blueManger.isConnect())
        assertEquals(PrinterCommand.ESC, Printer.getPortManager().command)

        // A device that names its command set keeps it.
        Printer.connect(PrinterDevices.Build().setMacAddress(mac).setIp("00001101-0000-1000-8000-00805F9B34FB").build()
            .apply { command = PrinterCommand.ZPL })
        val port = Printer.getPortManager() as BluetoothPrinterPort
        // Waits until the port has opened before checking that the preset ZPL command was kept.
        until { port.readThread != null }
        assertEquals(PrinterCommand.ZPL, port.command)
    }

    @Test
    fun connectFailuresReachOnFail() {
        onConnectStateChange(ConnectStateOptions({ events.add(it) }, { events.add(it) }, { events.add(it) }))
        // Three failures in turn, each checked by the message onFail gets: a malformed address,
        // the adapter switched off, and a socket whose connect throws, whose message is passed
        // through unchanged.
        connect(ConnectOptions("AB:CD"))
        until { events.size == 1 }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        connect(ConnectOptions(mac))
        until { events.size == 2 }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Set on the socket for this device and UUID, which the port is expected to get back when
        // it opens.
        shadowOf(socket).setConnectException(IOException("connection refused"))
        socket.close()
        connect(ConnectOptions(mac))
        until { events.size == 3 }
        assertEquals(listOf("Bluetooth address is invalid", "Bluetooth is not turned on...", "connection refused"), events)
        assertFalse(blueManger.isConnect())
    }

    @Test
    fun disconnectReportsTheConnectedDeviceOnce() {
        connected()
        // Only the second callback records here, and the test expects it to receive the
        // disconnected device.
        onConnectStateChange(ConnectStateOptions({ }, { events.add(it) }, { }))
        val readThread = (Printer.getPortManager() as BluetoothPrinterPort).readThread
        disconnectByJs()
        // Waits for the reading side to end before the events are checked.
        readThread.join(2000)
        until { events.isNotEmpty() }
        val device = events.single() as BlueDevice
        assertEquals(listOf("Printer-58", mac, false), listOf(device.name, device.deviceId, device.isConnect))
        assertFalse(blueManger.isConnect())

        // A second disconnect and a direct onDisconnect must not report again, so the count stays
        // at 1.
        disconnectByJs()
        blueManger.onDisconnect()
        idle()
        assertEquals(1, events.size)
    }

    @Test
    fun receivedBytesArriveAsNumbersUpTo255() {
        connected()
        onDataReceiveByJs(record())
        // 0x80 and 0xFF are negative as Kotlin bytes. They must arrive as 128 and 255, not -128
        // and -1.
        feed(byteArrayOf(0x01, 0x7F, 0x80.toByte(), 0xFF.toByte()))
        until { events.isNotEmpty() }
        assertEquals(listOf(1, 127, 128, 255), events.single())
    }

    @Test
    fun writeStringCmdEncodesInTheGivenCharsetOrUtf8() {
        connected()
        onWriteCompleteByJs(record())
        // A null charset means UTF-8, so é is the two bytes C3 A9. In ISO-8859-1 it is the single
        // byte E9. Each write reports true.
        writeStringCmdByJs("é", null)
        assertArrayEquals(byteArrayOf(0xC3.toByte(), 0xA9.toByte()), sent())
        writeStringCmdByJs("é", "ISO-8859-1")
        assertArrayEquals(byteArrayOf(0xE9.toByte()), sent())
        assertEquals(listOf(true, true), events)
    }

    @Test
    fun writeBytesCmdNarrowsNumbersToBytesAndReports() {
        connected()
        // Narrowing keeps the low eight bits: 200 becomes 0xC8 and 256 becomes 0. The first true
        // comes from this call's own callback, the second from onWriteComplete for the Vector
        // write.
        writeBytesCmdByJs(_uA<Number>(27, 64, 200, 256), record())
        assertArrayEquals(byteArrayOf(27, 64, 0xC8.toByte(), 0), sent())
        onWriteComplete { events.add(it) }
        blueManger.write(Vector(listOf<Byte>(0x1D, 0x56)))
        assertArrayEquals(byteArrayOf(0x1D, 0x56), sent())
        assertEquals(listOf(true, true), events)
    }

    @Test
    fun emptyOrUnencodableCommandsSendNothing() {
        connected()
        onWriteComplete { events.add(it) }
        // An empty string or array sends and reports nothing. An unknown charset throws before any
        // byte is sent.
        writeStringCmd("", null)
        writeBytesCmd(UTSArray(), { events.add(it) })
        try {
            writeStringCmd("text", "no-such-charset")
        } catch (expected: UnsupportedCharsetException) {
            events.add("thrown")
        }
        assertEquals(listOf("thrown"), events)
        assertEquals(0, sent().size)
    }

    @Test
    fun printerQueriesReturnWhatThePrinterAnswers() {
        connected()
        val port = Printer.getPortManager()
        answer(byteArrayOf(0x92.toByte()))
        assertEquals(0x92, port.getPrinterStatus(PrinterCommand.ESC))
        answer("3".toByteArray())
        // The text digit "3" gives 3, while the raw byte 0x90 gives its unsigned value.
        assertEquals(3, port.power)
        answer(byteArrayOf(0x90.toByte()))
        assertEquals(0x90, port.power)
        answer("K1".toByteArray())
        assertArrayEquals("K1".toByteArray(), port.key)
        // Fetching the key is expected to send READ_INFO ID with CR LF first.
        assertArrayEquals("READ_INFO ID\r\n".toByteArray(), sent())
        answer("U1".toByteArray())
        assertArrayEquals("U1".toByteArray(), port.uuid)
        answer("M58".toByteArray(), true)
        assertEquals("M58", port.getPrinterModel(PrinterCommand.TSC))
    }

    @Test
    fun zplStatusFoldsTheHsFlagsAndRefusesOtherReplies() {
        connected()
        val port = Printer.getPortManager()
        // First line fields 1 and 2 are 1 (paper out, paused). Second line field 2 is 1 (head up)
        // and field 3 is 0. The total is 0x01 | 0x04 | 0x10 = 0x15.
        answer("\u0002030,1,1,0208,000,0,0,0,000,0,0,0\u0003\r\n\u0002001,0,1,0,1,2,6,0,00000000,1,000\u0003\r\n".toByteArray(), true)
        assertEquals(0x01 or 0x04 or 0x10, port.getPrinterStatus(PrinterCommand.ZPL))
        // OK is a single line, fewer than the two the parser needs, so the result is -1.
        answer("OK".toByteArray(), true)
        assertEquals(-1, port.getPrinterStatus(PrinterCommand.ZPL))
    }
}
