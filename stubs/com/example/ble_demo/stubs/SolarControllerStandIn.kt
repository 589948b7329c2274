/*
 * Stand-in for the solar controller device, which this machine doesn't have. install() puts it on
 * Robolectric's Bluetooth shadows: Bluetooth on, the scan and connect permissions granted, and a
 * scan result named "BSM-..." (added before the app scans, as the shadow scanner only hands results
 * to scans started after). When the app connects, the shadow GATT gets service FFFA with write
 * characteristic FFFB and notify characteristic FFFC (with its CCCD), the link comes up, and the
 * shadow grants the MTU. Every frame the app writes to FFFB reaches the StandInController, whose
 * replies go back through the app's GATT callback as FFFC notifications (onCharacteristicChanged),
 * posted on the main looper. Tests may also drive it directly: drop the link, pin a reading, push a
 * frame, raise an alert, or change its state through `controller`.
 */
package com.example.ble_demo.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SolarControllerStandIn private constructor(val name: String, val address: String) {
    private val handler = Handler(Looper.getMainLooper())
    /** The device's own state; its members are the direct controls (readings, clock, battery, logs...). */
    val controller = StandInController { handler.postDelayed({ restart() }, 200) }
    private val frames = mutableListOf<String>()
    /** Every command frame the app has written, in order, without CRLF. */
    val received: List<String> get() = frames
    private var link: Link? = null
    val isConnected: Boolean get() = link != null

    /** The link drops as if the device went out of range. */
    fun dropConnection() {
        link?.let { shadowOf(it.gatt).notifyDisconnection(address) }
    }

    /** Sends one frame (without CRLF) to the app as the device would, unasked. */
    fun push(frame: String) {
        link?.notify(frame)
    }

    /** Raises a pending BMS alert and sends its details (the app's own query of them is blocked). */
    fun raiseBmsAlert(targetVoltage: Float, tripVoltage: Float) {
        controller.bmsAlert = targetVoltage to tripVoltage
        push(controller.bmsAlertFrame())
    }

    fun raiseChargeAcceptAlert(batteryType: String, targetVoltage: Float, peakVoltage: Float, relaxVoltage: Float, action: String) {
        controller.chargeAcceptAlert = linkedMapOf(
            "BATTERY_TYPE" to batteryType, "TARGET_VOLTAGE" to "${targetVoltage}V",
            "PEAK_VOLTAGE" to "${peakVoltage}V", "RELAX_VOLTAGE" to "${relaxVoltage}V", "ACTION" to action
        )
        push(controller.chargeAcceptAlertFrame())
    }

    /** The device restarts (after FACTORY_RESET_ACK): the link drops and a new session begins. */
    private fun restart() {
        dropConnection()
        controller.rebooted()
    }

    private fun advertise(adapter: BluetoothAdapter) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> attach(gatt) }
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -52, SystemClock.elapsedRealtimeNanos()))
    }

    /** Runs inside connectGatt: the GATT answers with our service, and the link comes up just after. */
    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        )
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.gattCallback = Link(gatt, shadow.gattCallback, notify)
        handler.post { if (!shadow.isClosed) shadow.notifyConnection(address) }
    }

    /**
     * Stands between the shadow GATT and the app's callback: passes every callback on, sees the
     * link state, the MTU, the CCCD write and each chunk written to FFFB.
     */
    private inner class Link(
        val gatt: BluetoothGatt,
        private val app: BluetoothGattCallback,
        private val notifyCharacteristic: BluetoothGattCharacteristic
    ) : BluetoothGattCallback() {
        private val inbox = StringBuilder()
        private var mtu = 23
        private var notifying = false

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) link = this else if (link === this) link = null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
            app.onMtuChanged(gatt, mtu, status)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            if (descriptor.uuid == CCCD) notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The chunk is taken before the app's callback, which may already write the next one.
            @Suppress("DEPRECATION")
            val chunk = characteristic.value?.copyOf()
            if (characteristic.uuid == WRITE && chunk != null) take(chunk)
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            app.onCharacteristicChanged(gatt, characteristic)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(gatt, characteristic, value)

        /** Frames end in CRLF; bytes before a frame's '$' (e.g. a raw HEX write) are dropped. */
        private fun take(chunk: ByteArray) {
            inbox.append(String(chunk, Charsets.UTF_8))
            var end = inbox.indexOf("\r\n")
            while (end >= 0) {
                val line = inbox.substring(0, end)
                inbox.delete(0, end + 2)
                val start = line.indexOf('$')
                if (start >= 0) {
                    val frame = line.substring(start).trim()
                    frames += frame
                    handler.post { controller.handle(frame).forEach { notify(it) } }
                }
                end = inbox.indexOf("\r\n")
            }
        }

        /** One frame, CRLF-terminated, in notifications of at most MTU - 3 bytes. */
        fun notify(frame: String) {
            if (!notifying || link !== this) return
            for (part in "$frame\r\n".toByteArray(Charsets.UTF_8).asList().chunked((mtu - 3).coerceAtLeast(20))) {
                @Suppress("DEPRECATION")
                notifyCharacteristic.value = part.toByteArray()
                @Suppress("DEPRECATION")
                app.onCharacteristicChanged(gatt, notifyCharacteristic)
            }
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000FFFA-0000-1000-8000-00805F9B34FB")
        val WRITE: UUID = UUID.fromString("0000FFFB-0000-1000-8000-00805F9B34FB")
        val NOTIFY: UUID = UUID.fromString("0000FFFC-0000-1000-8000-00805F9B34FB")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Bluetooth on, permissions granted, the device advertising; call before the app scans. */
        fun install(name: String = "BSM-01A7", address: String = "C0:DE:00:00:01:A7"): SolarControllerStandIn {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
            )
            val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            return SolarControllerStandIn(name, address).also { it.advertise(adapter) }
        }
    }
}

/**
 * Installs the stand-in before the test, and before rules with a higher order (e.g.
 * `@get:Rule(order = 0) val device = SolarControllerStandInRule()` ahead of
 * `@get:Rule(order = 1) val compose = createAndroidComposeRule<SolarControllerActivity>()`).
 */
class SolarControllerStandInRule : ExternalResource() {
    lateinit var standIn: SolarControllerStandIn
        private set

    override fun before() {
        standIn = SolarControllerStandIn.install()
    }
}
