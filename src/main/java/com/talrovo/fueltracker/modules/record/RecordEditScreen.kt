/*
 * Keeps each field of the record form as remembered text or flag state, seeded from the record
 * being edited or left blank with the current time for a new one. The quick-entry 解析 button copies
 * into the fields only the values the sentence yields, and 保存 builds a RecordInput from the
 * current state and passes it to onSubmit with the confirmation flag false. onResult turns the
 * outcome into one of two states: error, shown in red under the form, or confirm, which opens the
 * over-tank dialog. That dialog's 仍要保存 submits the same fields again with the flag true.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.calc.RecordInput
import com.talrovo.fueltracker.common.calc.parseSentence
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.ui.ConfirmDialog
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.TitleBar
import com.talrovo.fueltracker.common.ui.asAny
import com.talrovo.fueltracker.common.ui.label
import com.talrovo.fueltracker.modules.backup.excel.ExcelReader
import com.talrovo.fueltracker.modules.home.AppRootStateCallback
import com.talrovo.fueltracker.modules.home.AppRootStateSetter
import com.talrovo.fueltracker.modules.home.FieldLabel
import com.talrovo.fueltracker.modules.home.SubmitOutcome
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Adds (record null) or edits a record. The quick-entry sentence fills the fields; 保存 hands the input
 * to onSubmit, whose outcome shows the blocked message or asks to confirm a fill over the tank.
 */
@Composable
fun RecordEditScreen(
    vehicle: Vehicle?, record: FuelRecord?, onBack: () -> Unit,
    onSubmit: (RecordInput, Boolean, (SubmitOutcome) -> Unit) -> Unit,
) {
    // remember has no keys, so these initial values are computed once; a different record passed
    // in later does not reseed fields already on screen.
    val odometer = remember { mutableStateOf(record?.let { ExcelReader.numberText(it.odometer) } ?: "") }
    val volume = remember { mutableStateOf(record?.let { ExcelReader.numberText(it.volume) } ?: "") }
    // A record with no paid amount, like a new record, starts with an empty amount field.
    val amount = remember { mutableStateOf(record?.actualPaidAmount?.let { ExcelReader.numberText(it) } ?: "") }
    // Written in the same minute pattern that input() parses, so an untouched field round-trips,
    // with seconds dropped: 12:34:56 comes back as 12:34:00.
    val time = remember { mutableStateOf(timeText(record?.timestamp ?: System.currentTimeMillis())) }
    // A new record defaults to a full tank.
    val full = remember { mutableStateOf(record?.isFull ?: true) }
    val note = remember { mutableStateOf(record?.note ?: "") }
    val station = remember { mutableStateOf(record?.station ?: "") }
    val sentence = remember { mutableStateOf("") }
    // Non-null error is drawn under the form; non-null confirm keeps the dialog open.
    val error = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<String?>(null) }
    // Saved only clears the error here; this screen does nothing else on success.
    val onResult: (SubmitOutcome) -> Unit = { outcome ->
        when (outcome) {
            is SubmitOutcome.Blocked -> error.value = outcome.message
            is SubmitOutcome.NeedConfirm -> confirm.value = outcome.message
            SubmitOutcome.Saved -> error.value = null
        }
    }
    // Reads the state at call time, so each submit, including the confirmed resubmit, sends what
    // the fields hold then.
    fun input(): RecordInput {
        // Non-lenient parsing rejects out-of-range parts such as month 13 or minute 61 instead of
        // rolling them over, and any failure or null result becomes 0L.
        val timestamp = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply { isLenient = false }.parse(time.value.trim())?.time
        }.getOrNull() ?: 0L
        // Odometer, litres and amount go on as raw text; only note and station are trimmed.
        return RecordInput(odometer.value, volume.value, amount.value, full.value, timestamp, note.value.trim(), station.value.trim())
    }
    // Each call builds a new callback around the given state.
    val setText = { state: MutableState<String> -> AppRootStateCallback(state.asAny(), 10) as (String) -> Unit }
    Column(Modifier.fillMaxSize().background(ThemeColors.Background).verticalScroll(rememberScrollState()).padding(16.dp)) {
        TitleBar(if (record == null) "记录加油" else "编辑记录", onBack)
        vehicle?.let { Text(it.name, color = ThemeColors.TextSecondary, fontSize = 13.sp) }
        FieldLabel("快速录入", currentComposer, 0)
        OutlinedTextField(
            sentence.value, setText(sentence), Modifier.fillMaxWidth(),
            placeholder = RecordScreensSingletons.sentencePlaceholder,
        )
        Row {
            TextButton({
                // Each parsed value is applied only when present, so fields the sentence does not
                // mention keep what they hold.
                val parsed = parseSentence(sentence.value)
                parsed.odometer?.let { odometer.value = ExcelReader.numberText(it) }
                parsed.volume?.let { volume.value = ExcelReader.numberText(it) }
                (parsed.amount ?: parsed.price?.let { price -> parsed.volume?.let { Math.round(price * it * 100) / 100.0 } })
                    ?.let { amount.value = ExcelReader.numberText(it) }
                parsed.isFull?.let { full.value = it }
            }, content = RecordScreensSingletons.parseLabel)
            // Clears only the sentence; fields it already filled stay.
            TextButton({ setText(sentence)("") }, content = RecordScreensSingletons.clearLabel)
        }
        FieldLabel("表显里程（km）", currentComposer, 0)
        OutlinedTextField(odometer.value, AppRootStateCallback(odometer.asAny(), 7) as (String) -> Unit, Modifier.fillMaxWidth(), singleLine = true)
        FieldLabel("加油升数（L）", currentComposer, 0)
        OutlinedTextField(volume.value, setText(volume), Modifier.fillMaxWidth(), singleLine = true)
        FieldLabel("实付金额（元）", currentComposer, 0)
        OutlinedTextField(amount.value, setText(amount), Modifier.fillMaxWidth(), singleLine = true)
        FieldLabel("加油时间", currentComposer, 0)
        // Free text: anything that does not match yyyy-MM-dd HH:mm is submitted as timestamp 0.
        OutlinedTextField(time.value, setText(time), Modifier.fillMaxWidth(), singleLine = true)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("加满", Modifier.weight(1f))
            Switch(full.value, AppRootStateCallback(full.asAny(), 6) as (Boolean) -> Unit)
        }
        FieldLabel("加油站", currentComposer, 0)
        OutlinedTextField(station.value, setText(station), Modifier.fillMaxWidth(), singleLine = true)
        FieldLabel("备注", currentComposer, 0)
        OutlinedTextField(note.value, setText(note), Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = ThemeColors.RedText, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(16.dp))
        // The old message is cleared before submitting, so a blocked result shows only its new
        // message.
        Button({ error.value = null; onSubmit(input(), false, onResult) }, Modifier.fillMaxWidth(), content = label("保存"))
    }
    // Confirming clears confirm first, then resubmits with the flag true, rereading the fields
    // through input().
    confirm.value?.let { message ->
        ConfirmDialog(
            "超出油箱容积", message, "仍要保存", "取消",
            { confirm.value = null; onSubmit(input(), true, onResult) }, AppRootStateSetter(confirm.asAny(), 22),
            currentComposer, 0,
        )
    }
}

