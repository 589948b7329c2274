/*
 * Feeds text frames to BleProtocolParser and checks where each one lands. Results can land in the
 * shared BluetoothSolarData flow, a real SolarControllerViewModel, the parser's callback
 * properties, or two lists that capture what the parser sends. The parser gets the flow and three
 * lambdas at construction. The view model is attached afterwards. JUnit builds a fresh instance
 * for each test, so the lists, flow and view model start empty every time. The Android runner
 * supplies the Application the view model needs.
 */
package com.example.ble_demo.ble

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.SystemVoltage
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BleProtocolParserTest {
    /**
     * The parser writes parsed state here, and the tests read data.value right after the parse
     * calls.
     */
    private val data = MutableStateFlow(BluetoothSolarData())
    /**
     * The third constructor lambda appends to sent and the fourth to automatic. The first discards
     * what it receives.
     */
    private val sent = mutableListOf<String>()
    private val automatic = mutableListOf<String>()
    private val viewModel = SolarControllerViewModel(ApplicationProvider.getApplicationContext<Application>())
    private val parser = BleProtocolParser(data, {}, { sent += it }, { automatic += it }).also {
        it.solarViewModel = viewModel
    }

    @Test
    fun realtimeVersionAndBatteryFramesFillSolarData() {
        // Units and signs are stripped from values, so +1.25A reads as 1.25. BMS_ALERT=1 makes the
        // parser queue a BMS_ALERT query on the automatic channel, not the sent one. After this
        // one frame, realtimeSampleSequence is 1.
        parser.parse("\$REALTIME,BV=12.80V,BCV=12.70V,BC=+1.25A,BP=16.0W,SOC=75%,CN3767=CHARGING,SV=18.50V,BMS_ALERT=1")
        parser.parse("\$RSP,GET_VERSION,OK,MODEL=BSC301P,HW=1.0.0,SW=1.0.0,ADC=V3.7,ID=A1B2-C3D4")
        val voltages = mutableListOf<SystemVoltage>()
        // The callback is set only after the realtime and version frames. Only the later frames
        // can add to voltages, and exactly one V24 arrives.
        parser.onActiveVoltageDetected = { voltages += it }
        parser.parse("\$RSP,BAT_META,M=FIXED,FIX=24,ACTIVE=24,SUP=12|24,VALID=24,SR=0,REV=3")
        // BAT_META alone does not mark the config received; the following BAT_PROFILE frame does.
        assertFalse(data.value.batteryConfigReceived)
        parser.parse(
            "\$RSP,BAT_PROFILE,SV=24,T=6,NV=25.90,FV=29.40,FT=120,FR=26.60,FLV=28.00,BS=21.00,UV=29.40," +
                "OV=30.10,EV=0.00,ET=0,EP=0,TC=0.000,PT=0.50,MC=10.0,IT=0.20,REV=3"
        )
        val d = data.value
        assertEquals(12.8f, d.batteryVoltage, 0.001f)
        assertEquals(1.25f, d.chargeCurrent, 0.001f)
        assertEquals(75, d.batterySoc)
        assertEquals(Cn3767State.CHARGING, d.cn3767State)
        assertEquals(18.5f, d.solarVoltage, 0.001f)
        assertEquals(1L, d.realtimeSampleSequence)
        assertEquals(listOf("\$QUERY,BMS_ALERT"), automatic)
        assertEquals("BSC301P", d.productModel)
        assertEquals("A1B2-C3D4", d.productId)
        assertEquals(BatteryVoltageMode.FIXED, d.batteryVoltageMode)
        assertEquals(setOf(BatteryVoltageClass.V12, BatteryVoltageClass.V24), d.batterySupportedVoltageClasses)
        assertEquals(3L, d.batteryConfigRevision)
        assertEquals(listOf(SystemVoltage.V24), voltages)
        assertTrue(d.batteryConfigReceived)
        // Per these assertions, T=6 becomes AGM, FLV gives the float voltage of 28.0 and MC gives
        // the max current of 10.0. SUP=12|24 becomes the two-class set checked above.
        val profile = d.batteryProfiles.getValue(BatteryVoltageClass.V24)
        assertEquals(BatteryType.AGM, profile.batteryType)
        assertEquals(SystemVoltage.V24, profile.systemVoltage)
        assertEquals(28.0f, profile.floatChargeVoltage, 0.001f)
        assertEquals(10.0f, profile.maxChargeCurrent, 0.001f)
    }

    @Test
    fun statisticsFramesReachTheViewModel() {
        parser.parse("\$RSP,ENERGY,OK,TODAY_GENERATION=120.5,TOTAL_GENERATION=8800")
        // DATA holds records split by ';' and fields split by ','. The first field becomes the
        // timestamp and the second energyWh, so the second record's 310 is read back below.
        parser.parse("\$RSP,DAILY7,OK,CNT=2,DATA=1700000000,300,200,13.2,12.6,55,4.1;1700086400,310,210,13.3,12.7,56,4.2")
        // The MONTHLY12 frame carries no $RSP,...,OK prefix and still reaches monthlyRecords.
        parser.parse("\$MONTHLY12,CNT=1,DATA=1698796800,9000,6000,13.1,12.5,80,6.0")
        parser.parse("\$RSP,MPPT_STATUS,OK,RUNNING=1,REMAINING_TIME=42")
        assertEquals(120.5f, viewModel.capacityMeterData.value.todayGeneration, 0.001f)
        assertEquals(8800f, viewModel.capacityMeterData.value.totalGeneration, 0.001f)
        assertEquals(listOf(1700000000L, 1700086400L), viewModel.dailyRecords.value.map { it.timestamp })
        assertEquals(310f, viewModel.dailyRecords.value[1].energyWh, 0.001f)
        assertEquals(9000f, viewModel.monthlyRecords.value.single().energyWh, 0.001f)
        assertTrue(viewModel.mpptTestStatus.value.isRunning)
        assertEquals(42, viewModel.mpptTestStatus.value.remainingTime)
    }

    @Test
    fun timeFramesDriveTheSyncCallbacks() {
        val events = mutableListOf<String>()
        // events logs the callbacks in firing order. The expected list matches the frame order,
        // with the GET_DATETIME frame firing nothing.
        parser.onTimeCalibrationStatusUpdated = { events += "status:${it.autoCalibrationBaselineValid}:${it.autoCalibrationMinIntervalSec}" }
        parser.onTimezoneSyncAcknowledged = { events += "tz" }
        parser.onTimestampSyncAcknowledged = { events += "ts" }
        parser.onTimeSyncCommandFailed = { events += "failed:$it" }
        parser.onGetDateTimeNotReady = { events += "notReady" }
        parser.parse("\$RSP,TIME_CAL_STATUS,OK,STATE=2,ENABLED=1,BASELINE_VALID=1,BASELINE_TIME=1700000000,MIN_INTERVAL_SEC=3600")
        parser.parse("\$RSP,SET_TZ,OK")
        parser.parse("\$RSP,SET_TS,OK")
        parser.parse("\$RSP,GET_DATETIME,OK,TS=1700000000,DT=2023-11-14 22:13:20,TZ=480,SYNC=SYNCED")
        parser.parse("\$ERR,SET_TZ,INVALID")
        parser.parse("\$ERR,GET_DATETIME,NOT_READY")
        assertEquals(listOf("status:true:3600", "tz", "ts", "failed:SET_TZ INVALID", "notReady"), events)
        // BASELINE_TIME is in seconds and is stored in milliseconds, so 1700000000 becomes
        // 1_700_000_000_000.
        assertEquals(1_700_000_000_000L, viewModel.controllerData.value.systemTime.autoCalibrationBaselineTime)
        assertEquals(listOf("\$QUERY,ENERGY"), sent)
        // From GET_DATETIME, TS is multiplied by 1000 and the time part of DT is kept. TZ=480
        // minutes is shown as UTC+08:00. The later NOT_READY error then overwrites the SYNCED
        // status.
        assertEquals(1_700_000_000_000L, data.value.deviceTime)
        assertEquals("22:13:20", data.value.deviceTimeHms)
        assertEquals("UTC+08:00", data.value.timeZone)
        assertEquals("NOT_READY", data.value.timeSyncStatus)
    }

    @Test
    fun measurementAlertAndDebugRepliesAndErrors() {
        parser.parse("\$RSP,GET_MEAS_CAL,OK,BV=1.0100,SV=0.9900,SC=1.0200")
        // SET_CURRENT_THR stores MA=80 as the display threshold in milliamps.
        parser.parse("\$RSP,SET_CURRENT_THR,OK,MA=80")
        parser.parse("\$ERR,SET_MEAS_CAL,GAIN_OUT_OF_RANGE,CH=SC")
        assertEquals(1.01f, data.value.batteryVoltageCalibrationGain, 0.0001f)
        assertEquals(80, data.value.currentDisplayThresholdMilliAmps)
        val result = data.value.measurementConfigOperationResult
        // The ERR frame is stored as a failed CALIBRATE result, with its code and CH channel split
        // out of the fields.
        assertEquals(2L, result.sequence)
        assertEquals(MeasurementConfigOperation.CALIBRATE, result.operation)
        assertFalse(result.success)
        assertEquals("GAIN_OUT_OF_RANGE" to "SC", result.errorCode to result.channel)

        // A reset with CH=ALL puts the battery voltage gain back to 1.0 and records a successful
        // RESET.
        parser.parse("\$RSP,RESET_MEAS_CAL,OK,CH=ALL")
        assertEquals(1.0f, data.value.batteryVoltageCalibrationGain, 0.0001f)
        assertEquals(MeasurementConfigOperation.RESET to true, data.value.measurementConfigOperationResult.let { it.operation to it.success })

        parser.parse("\$RSP,SET_SC_EXTRA_GAIN,OK,F=1.10")
        assertEquals(1.10f, data.value.solarCurrentExtraGain, 0.0001f)
        // The extra-gain update keeps its own sequence, separate from the measurement result's,
        // and it is 1 after the single reply.
        assertEquals(1L to true, data.value.solarCurrentExtraGainUpdateSequence to data.value.solarCurrentExtraGainUpdateSuccess)

        val events = mutableListOf<String>()
        parser.onBmsAlertStatus = { pending, target, trip -> events += "bms:$pending:$target:$trip" }
        parser.onChargeAcceptAlertAckResult = { ok, message -> events += "caAck:$ok:$message" }
        parser.onEqualizationResult = { ok, message -> events += "eq:$ok:$message" }
        parser.onAdc5Received = { events += "adc5:$it" }
        parser.onLogCountReceived = { events += "logs:$it" }
        parser.frameTestCallback = { ok, sent, received, _ -> events += "frame:$ok:$sent:$received" }
        // The frame test compares the reply's LEN with this send length, so both being 100 reports
        // success.
        parser.frameTestSendLength = 100
        parser.onPwmScanSample = { events += "pwm:${it.sampleIndex}" }
        parser.onPwmScanDone = { status, peak, at701 -> events += "pwmDone:$status:$peak:$at701" }
        parser.parse("\$RSP,BMS_ALERT,OK,PENDING=1,TARGET_VOLTAGE=14.40,TRIP_VOLTAGE=15.00")
        parser.parse("\$ERR,CHARGE_ACCEPT_ALERT_ACK,BUSY")
        parser.parse("\$RSP,EQ_CTRL,OK,STATE=RUNNING")
        parser.parse("\$RSP,GET_ADC5,OK,1234")
        // In this sequence only the first GET_ADC5 reply reaches onAdc5Received; the list below
        // has adc5:1234 and nothing for 9999.
        parser.parse("\$RSP,GET_ADC5,OK,9999")
        parser.parse("\$RSP,LOG_COUNT,OK,12")
        parser.parse("\$RSP,FRAME_TEST,OK,LEN=100")
        parser.parse("\$RSP,PWM_SCAN,SAMPLE,SAMPLE_INDEX=1")
        parser.parse("\$RSP,PWM_SCAN,DONE,STATUS=3,VES_PEAK=512.5,PVES_AT701=13.2")
        // A BAT_PROFILE reply missing most fields adds no profile, so batteryProfiles stays empty.
        // The bare $ERR,X fires no callback.
        parser.parse("\$RSP,BAT_PROFILE,SV=24,T=6,NV=25.90")
        parser.parse("\$ERR,X")
        assertEquals(
            listOf(
                "bms:true:14.4:15.0", "caAck:false:BUSY", "eq:true:RUNNING", "adc5:1234", "logs:12",
                "frame:true:100:100", "pwm:1", "pwmDone:3:512.5:13.2"
            ),
            events
        )
        assertEquals("RUNNING", data.value.equalizationState)
        assertTrue(data.value.batteryProfiles.isEmpty())
    }

    /**
     * Only the first field varies between records, and the fourth is seq*60; points are told apart
     * by that first field, their sequence.
     */
    private fun record(seq: Int) = "$seq,1700000000,1,${seq * 60},12800,150,250,7"

    /**
     * The page announces CNT=5 records over PAGES=2 in FMT=3 under snapshot id SID.
     */
    private fun page(sid: Int, page: Int, vararg seqs: Int) =
        "\$RSP,VOLT48H,OK,CNT=5,PAGE=$page,PAGES=2,FMT=3,SID=$sid,DATA=${seqs.joinToString(";") { record(it) }}"

    @Test
    fun voltHistoryTransferRestartsOnceOnSnapshotInvalid() {
        // After page 0 of snapshot 7, the parser asks for page 1 with the same SID, and progress
        // reads 4 of 5.
        assertTrue(parser.beginVoltHistoryFetch())
        parser.parse(page(7, 0, 1, 2, 3, 4))
        assertEquals("\$QUERY,VOLT48H,1,FMT=3,SID=7", sent.last())
        assertEquals(4 to 5, viewModel.historyReadProgress.value.let { it.receivedCount to it.totalCount })
        // SNAPSHOT_INVALID restarts from page 0 without a SID and flags the progress as
        // restarting.
        parser.parse("\$ERR,VOLT48H,SNAPSHOT_INVALID")
        assertEquals("\$QUERY,VOLT48H,0,FMT=3", sent.last())
        assertTrue(viewModel.historyReadProgress.value.restarting)
        parser.parse(page(8, 0, 11, 12, 13, 14))
        parser.parse(page(8, 1, 15))
        // The completed snapshot 8 replaces the points outright: 1–4 from the dropped snapshot are
        // gone, and the fetch ends after the last page.
        assertEquals(listOf(11L, 12L, 13L, 14L, 15L), viewModel.voltHistoryPoints.value.map { it.sequence })
        assertFalse(parser.isVoltHistoryFetching)
        // A second SNAPSHOT_INVALID in one fetch is a failure that keeps the old points.
        val alerts = mutableListOf<String>()
        parser.onAlertMessage = { level, _, _ -> alerts += level }
        parser.beginVoltHistoryFetch()
        parser.parse("\$ERR,VOLT48H,SNAPSHOT_INVALID")
        parser.parse("\$ERR,VOLT48H,SNAPSHOT_INVALID")
        // The first SNAPSHOT_INVALID restarts the fetch, and the second ends it with a single
        // WARNING alert. The five points from the earlier fetch stay.
        assertEquals(listOf("WARNING"), alerts)
        assertEquals(5, viewModel.voltHistoryPoints.value.size)
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
