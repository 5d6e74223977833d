/*
 * Builds the vehicle form by hand on the Composer passed in. It opens a restart group at the start
 * and closes it at the end, so the runtime can rerun the whole body with the same arguments. Every
 * form value lives in a remembered state object: the text fields, the fuel chips and the photo box
 * write into them. The save button hands all of them, with the decoded bitmaps and the stored
 * selection, to VehicleSaveClick. The photo box draws with the same scale, offset and size states
 * that its transform gestures change. Deleting goes through confirmDelete, which shows a dialog
 * before onConfirm runs.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.vehicle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.db.AppDatabase.Companion.newVehicleId
import com.talrovo.fueltracker.common.model.FuelType
import com.talrovo.fueltracker.common.model.ModelFunction
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.model.VehicleDraft
import com.talrovo.fueltracker.common.ui.ComponentsCallback
import com.talrovo.fueltracker.common.ui.ComponentsRestartOrSave
import com.talrovo.fueltracker.common.ui.ConfirmDialog
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.TitleBar
import com.talrovo.fueltracker.common.ui.asAny
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.common.ui.label
import com.talrovo.fueltracker.common.util.PhotoStore
import com.talrovo.fueltracker.modules.backup.excel.ExcelReader
import com.talrovo.fueltracker.modules.home.BottomBarAndChipContent
import com.talrovo.fueltracker.modules.home.AppRootStateCallback
import com.talrovo.fueltracker.modules.home.AppRootClickCallback
import com.talrovo.fueltracker.modules.home.AppRootStateSetter
import com.talrovo.fueltracker.modules.home.FieldLabel
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Creates (vehicle null) or edits a vehicle: name, fuel type, tank and a photo that is zoomed and
 * dragged into the box; 保存 runs VehicleSaveClick, onConfirm deletes the vehicle after a confirmation.
 */
fun VehicleEditScreen(
    vehicle: Vehicle?, onDismiss: () -> Unit, onConfirm: () -> Unit, onSave: (VehicleDraft, (String?) -> Unit) -> Unit,
    composer: Composer, changed: Int,
) {
    // The key names this group, and the endRestartGroup call at the bottom closes it, so the two
    // calls must stay paired.
    val c = composer.startRestartGroup(-864307196)
    c.compose {
        val context = LocalContext.current
        // A new vehicle takes an id from the time; ModelFunction classId 5 takes none as used.
        val vehicleId = remember { vehicle?.vehicleId ?: newVehicleId(System.currentTimeMillis(), ModelFunction(5) as (String) -> Boolean) }
        // Each state is seeded from vehicle once, inside remember, so a later change to the
        // vehicle passed in does not reset what the user has typed.
        val nameState = remember { mutableStateOf(vehicle?.name.orEmpty()) }
        val fuelTypeState = remember { mutableStateOf(vehicle?.fuelType ?: FuelType.FUEL) }
        // A capacity of zero or less starts as an empty field. A positive one is turned into text
        // by ExcelReader.numberText, and the field stays text until it is saved.
        val capacityState = remember { mutableStateOf(vehicle?.tankCapacity?.takeIf { it > 0 }?.let { ExcelReader.numberText(it) }.orEmpty()) }
        val errorState = remember { mutableStateOf<String?>(null) }
        // Held as Any? and starting at false; the dialog below shows only when the value equals
        // true, so any other value keeps it closed.
        val confirmDelete = remember { mutableStateOf<Any?>(false) }
        // A stored photo is shown, and cropped again, from its uncropped source with the saved zoom.
        val selection = remember { PhotoStore.readSelection(context, vehicle?.photoRef) }
        // Prefers the uncropped source file and falls back to the cropped file.
        // BitmapFactory.decodeFile gives null for a file it can't decode, which leaves the box
        // showing 暂无照片.
        val existingBitmap = remember {
            (PhotoStore.sourceFileOf(context, vehicle?.photoRef) ?: PhotoStore.fileOf(context, vehicle?.photoRef))
                ?.let { BitmapFactory.decodeFile(it.path) }
        }
        // The cropped file alone; it is handed to the 保存到相册 button's action rather than shown in
        // the box.
        val savedCrop = remember { PhotoStore.fileOf(context, vehicle?.photoRef)?.let { BitmapFactory.decodeFile(it.path) } }
        val uriState = remember { mutableStateOf<Uri?>(null) }
        // A scale of 1 with a zero offset shows the plain cover fit, and a stored selection
        // restores the zoom and shift saved earlier.
        val scaleState = remember { mutableFloatStateOf(selection?.scale ?: 1f) } as ParcelableSnapshotMutableFloatState
        val offsetState = remember { mutableStateOf(Offset(selection?.offsetX ?: 0f, selection?.offsetY ?: 0f)) }
        val sizeState = remember { mutableStateOf(IntSize.Zero) }
        val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
        // Keyed on the Uri, so a file is decoded only when a new one is picked, not on every
        // recomposition; while no Uri is set this stays null.
        val pickedBitmap = remember(uriState.value) { uriState.value?.let { PhotoStore.decodeSampled(context, it, 2400) } }
        // GetContent delivers the chosen Uri to the callback, or null when the picker is
        // cancelled; the callback also receives the scale and offset states.
        val picker = rememberLauncherForActivityResult(
            ActivityResultContracts.GetContent(),
            ComponentsCallback(uriState, scaleState, offsetState, 4) as (Uri?) -> Unit,
        )
        // Rebuilt on each composition from the last eight characters of the id and the current
        // time. For example, an id ending in "A1B2C3D4" gives "vehicle_A1B2C3D4_<millis>.jpg".
        val fileName = "vehicle_${vehicleId.takeLast(8)}_${System.currentTimeMillis()}.jpg"
        // The callback reads bitmapState when the result arrives, so the bitmap must be placed
        // there before the permission request is launched. A refusal or an empty state saves
        // nothing.
        val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val bitmap = bitmapState.value
            if (granted && bitmap != null) PhotoStore.saveBitmapToGallery(context, errorState, fileName, bitmap)
        }
        // A newly picked photo takes precedence over the stored one.
        val image = pickedBitmap ?: existingBitmap
        Column(Modifier.fillMaxSize().background(ThemeColors.Background).verticalScroll(rememberScrollState()).padding(16.dp)) {
            TitleBar(
                if (vehicle == null) "新增车辆" else "编辑车辆", onDismiss,
                VehicleEditScreenSingletons.backIcon,
            )
            // The 16:9 box reports its measured size through onSizeChanged with sizeState, and the
            // gesture handler and the save step both receive that same state.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ThemeColors.PrimarySoft)
                    .onSizeChanged(AppRootStateCallback(sizeState.asAny(), 8) as (IntSize) -> Unit)
                    .pointerInput(image) {
                        // pointerInput is keyed on image, so the gesture loop restarts with the
                        // new bitmap after a pick; with no image, no gestures are detected.
                        if (image != null) {
                            detectTransformGestures(onGesture = VehicleImageTransformGesture(image, sizeState, scaleState, offsetState))
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (image == null) {
                    Text("暂无照片", color = ThemeColors.Primary)
                } else {
                    val bitmap = remember(image) { image.asImageBitmap() }
                    // Drawn as the crop is saved: covering the box, zoomed by scale around the centre, moved by the offset.
                    Canvas(Modifier.fillMaxSize(), "车辆照片") {
                        // Cover fit: the larger of the two ratios makes the image fill both sides,
                        // and scale then zooms further. Take a 320×180 box and a 1600×1200 image:
                        // the ratios are 0.2 and 0.15, so 0.2 wins and the drawn size is 320×240.
                        // Centred, the top edge sits at (180 − 240) / 2 = −30 before the offset is
                        // added.
                        val cover = max(size.width / image.width, size.height / image.height) * scaleState.floatValue
                        val width = image.width * cover
                        val height = image.height * cover
                        drawImage(
                            bitmap,
                            dstOffset = IntOffset(
                                ((size.width - width) / 2f + offsetState.value.x).roundToInt(),
                                ((size.height - height) / 2f + offsetState.value.y).roundToInt(),
                            ),
                            dstSize = IntSize(width.roundToInt(), height.roundToInt()),
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ picker.launch("image/*") }, content = label("选择照片"))
                TextButton(
                    SaveBitmapAction(context, permission, savedCrop, uriState, bitmapState, errorState, fileName),
                    content = label("保存到相册"),
                )
            }
            FieldLabel("车辆名称", currentComposer, 0)
            OutlinedTextField(
                nameState.value, AppRootStateCallback(nameState.asAny(), 10) as (String) -> Unit,
                Modifier.fillMaxWidth(), singleLine = true,
            )
            FieldLabel("动力类型", currentComposer, 0)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per FuelType entry. The chip equal to fuelTypeState is filled with the
                // primary colour, and each chip's click callback gets its own type and the state.
                FuelType.entries.forEach { type ->
                    val selected = fuelTypeState.value == type
                    Surface(
                        AppRootClickCallback(type, 6, fuelTypeState) as () -> Unit,
                        shape = RoundedCornerShape(50),
                        color = if (selected) ThemeColors.Primary else ThemeColors.Card,
                        content = BottomBarAndChipContent(type, selected, 2) as @Composable () -> Unit,
                    )
                }
            }
            FieldLabel("油箱容积（L）", currentComposer, 0)
            // The capacity is held as text here; the save step receives capacityState and works
            // from that text.
            OutlinedTextField(
                capacityState.value, AppRootStateCallback(capacityState.asAny(), 10) as (String) -> Unit,
                Modifier.fillMaxWidth(), singleLine = true,
            )
            // Shown only while errorState holds a message; both the gallery save and
            // VehicleSaveClick are given errorState.
            errorState.value?.let { Text(it, color = ThemeColors.RedText, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(16.dp))
            // VehicleSaveClick receives the picked and stored bitmaps, the stored selection, the
            // box size, scale and offset, the field states, onSave and the id. Every value on the
            // screen therefore reaches the save step.
            Button(
                VehicleSaveClick(
                    pickedBitmap, existingBitmap, selection, context, vehicle, onSave, vehicleId, errorState, nameState,
                    capacityState, uriState, sizeState, scaleState, offsetState, fuelTypeState,
                ),
                Modifier.fillMaxWidth(),
                content = label("保存"),
            )
            // Deleting is offered only when an existing vehicle is being edited.
            if (vehicle != null) {
                OutlinedButton(
                    AppRootStateSetter(confirmDelete, 17), Modifier.fillMaxWidth().padding(top = 8.dp),
                    content = label("删除车辆", ThemeColors.RedText),
                )
            }
        }
        // Confirming first runs AppRootStateSetter with code 19 on confirmDelete and then calls
        // onConfirm; dismissing runs it with code 18.
        if (vehicle != null && confirmDelete.value == true) {
            ConfirmDialog(
                "删除车辆", "删除「${vehicle.name}」及其全部加油记录？", "删除", "取消",
                { AppRootStateSetter(confirmDelete, 19)(); onConfirm() }, AppRootStateSetter(confirmDelete, 18),
                currentComposer, 0,
            )
        }
    }
    // endRestartGroup returns null when nothing in the body read state. Otherwise the scope is
    // given ComponentsRestartOrSave with the same arguments, so Compose can rerun this function on
    // its own.
    c.endRestartGroup()?.updateScope(ComponentsRestartOrSave(vehicle, onDismiss, onConfirm, onSave, changed, 6))
}
