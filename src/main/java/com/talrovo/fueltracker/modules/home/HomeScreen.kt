/*
 * Home-screen composables, each written directly against the Composer. Every function opens a
 * restart group with its own key and runs its body inside c.compose. If endRestartGroup returns a
 * scope, the function registers a restart object that holds its arguments, so Compose can call
 * that one function again by itself. HomeScreen shows EmptyHome when vehicle is null. Otherwise it
 * lays out a scrolling column: VehiclePager, the period SectionCard, a totals surface,
 * FuelTrendCard and PrimaryButton. HomeScreen owns the chart's selected index and passes it down
 * to FuelTrendCard together with a callback. VehiclePager keeps its pages and the active vehicle
 * id in step through two keyed effects.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.home

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.ui.SecondaryButton
import com.talrovo.fueltracker.common.ui.SectionCard
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.asAny
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.common.util.Fmt
import com.talrovo.fueltracker.common.util.PhotoStore
import com.talrovo.fueltracker.modules.statistics.StatisticsFacade

/**
 * Home: with no vehicle EmptyHome, else the vehicle pager, the statistics of the period, the totals,
 * the trend of the last intervals and the 加油 button. A tap outside the chart clears its selection.
 */
fun HomeScreen(
    vehicles: List<Vehicle>, vehicle: Vehicle?, snapshot: StatisticsFacade.Snapshot?, period: StatPeriod,
    costPerKm: Double?, lastOdometer: Double?, onPeriodSelect: (StatPeriod) -> Unit, onVehicleSelect: (String) -> Unit,
    onEditVehicle: () -> Unit, onManageVehicles: () -> Unit, onAddRecord: () -> Unit, onImport: () -> Unit,
    composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(-1483526427)
    c.compose {
        if (vehicle == null) {
            EmptyHome(onAddRecord, onImport, currentComposer, 0)
        } else {
            // A null snapshot or a null chart gives an empty list, so FuelTrendCard always gets a
            // list.
            val points = (snapshot?.chart as List<StatsCalculator.ChartPoint>?).orEmpty()
            // The selection is remembered with no keys, so it lasts across recompositions while
            // this branch stays in the composition. It starts as null, meaning no point is
            // selected.
            val selected = remember { mutableStateOf<Int?>(null) }
            // The effect is keyed by points. It runs on first entry and again whenever a list that
            // is not equal to the previous one arrives, and each time it hands selected to
            // clearTrendSelection.
            LaunchedEffect(points) { clearTrendSelection(selected) }
            Column(
                Modifier
                    .fillMaxSize()
                    .background(ThemeColors.Background)
                    .verticalScroll(rememberScrollState())
                    .pointerInput(Unit) {
                        // The key is Unit, so the gesture block is installed once and never
                        // restarted. It keeps working because selected is the same remembered
                        // state object every time.
                        detectTapGestures(onTap = AppRootStateCallback(selected.asAny(), 3) as (Offset) -> Unit)
                    }
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The callbacks are matched by position. onManageVehicles becomes the pager's
                // onLongClick and onEditVehicle becomes its onTap, so swapping these two arguments
                // would still compile.
                VehiclePager(vehicles, vehicle.vehicleId, onVehicleSelect, onManageVehicles, onEditVehicle, currentComposer, 0)
                // rememberComposableLambda keeps one lambda instance under this key. It swaps in
                // the new FuelTrendCardLambda on each composition, so the header always sees the
                // current period, onPeriodSelect and snapshot.
                val header = rememberComposableLambda(1846104563, true, FuelTrendCardLambda(period, onPeriodSelect, snapshot))
                SectionCard(Modifier, 16f, header as ComposableLambdaImpl, currentComposer, 0, 3)
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = ThemeColors.Card) {
                    Box(Modifier.padding(16.dp)) { HomeTotalsRow(lastOdometer, costPerKm) }
                }
                // selected.value is read here, so a change of selection recomposes this scope and
                // FuelTrendCard gets the new index.
                FuelTrendCard(points, selected.value, AppRootStateCallback(selected.asAny(), 1) as (Int) -> Unit, currentComposer, 0)
                Spacer(Modifier.height(4.dp))
                PrimaryButton(onAddRecord, currentComposer, 0)
            }
        }
    }
    // The restart object gets all twelve arguments in the order HomeScreen declares them, but not
    // the changed flags.
    c.endRestartGroup()?.updateScope(
        HomeScreenRestart(
            vehicles, vehicle, snapshot, period, costPerKm, lastOdometer, onPeriodSelect, onVehicleSelect, onEditVehicle,
            onManageVehicles, onAddRecord, onImport,
        )
    )
}

/** One page a vehicle; a swipe makes the page's vehicle current, a new current vehicle turns the page. */
fun VehiclePager(
    vehicles: List<Vehicle>, activeId: String?, onActive: (String) -> Unit, onLongClick: () -> Unit, onTap: () -> Unit,
    composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(683047129)
    c.compose {
        // initialPage is used only when the state is first created. An activeId that is not in the
        // list gives -1, which is coerced to page 0. The page count is read from vehicles.size
        // through the lambda.
        val pagerState = rememberPagerState(vehicles.indexOfFirst { it.vehicleId == activeId }.coerceAtLeast(0)) { vehicles.size }
        // Keyed by settledPage, this runs on first entry and after each swipe comes to rest. A
        // null activeId is passed on as an empty string.
        LaunchedEffect(pagerState.settledPage) { syncSelectedVehicle(vehicles, pagerState, activeId.orEmpty(), onActive) }
        // This is the other direction: when the active id or the list changes, the pager follows.
        // For example, with vehicles [A, B, C], activeId C and current page 0, it calls
        // scrollToPage(2).
        LaunchedEffect(activeId, vehicles) {
            val index = vehicles.indexOfFirst { it.vehicleId == activeId }
            // An id that is not found (-1) or a page that is already current causes no scroll.
            // scrollToPage jumps without animation.
            if (index >= 0 && index != pagerState.currentPage) pagerState.scrollToPage(index)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Each page is drawn by a VehiclePagerItem built from the same list and callbacks,
            // then called with the pager scope and the page index.
            HorizontalPager(pagerState, pageSpacing = 12.dp) { page -> VehiclePagerItem(vehicles, onLongClick, onTap)(this, page) }
            // The position dots appear only with two or more vehicles.
            if (vehicles.size > 1) {
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    vehicles.indices.forEach { index ->
                        val color = if (index == pagerState.currentPage) ThemeColors.Primary else ThemeColors.Divider
                        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
                    }
                }
            }
        }
    }
    c.endRestartGroup()?.updateScope(VehiclePagerRestart(vehicles, activeId, onActive, onLongClick, onTap, changed))
}

/** The vehicle's photo, name, fuel type and tank; a tap edits it, a long press opens vehicle management. */
fun VehicleHeaderCard(vehicle: Vehicle, onLongClick: () -> Unit, onTap: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1998720436)
    c.compose {
        val context = LocalContext.current
        val photo = PhotoStore.fileOf(context, vehicle.photoRef)
        // The decode is keyed by both path and lastModified(), so a photo replaced at the same
        // path is decoded again. A null file, or a file that BitmapFactory cannot decode, gives a
        // null bitmap and no image.
        val bitmap = remember(photo?.path, photo?.lastModified()) {
            photo?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
        }
        // The latest callbacks run, read from their states when the card is pressed.
        val tap = rememberUpdatedState(onTap)
        val longPress = rememberUpdatedState(onLongClick)
        Surface(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .pointerInput(Unit) {
                    // The key is Unit, so the detector is never rebuilt. It reads the
                    // updated-state objects, not the callbacks themselves: long press goes through
                    // AppRootStateCallback 5 and tap through 4.
                    detectTapGestures(
                        onLongPress = AppRootStateCallback(longPress as MutableState<Any?>, 5) as (Offset) -> Unit,
                        onTap = AppRootStateCallback(tap as MutableState<Any?>, 4) as (Offset) -> Unit,
                    )
                },
            color = ThemeColors.Card,
        ) {
            Column {
                if (bitmap != null) {
                    // The photo fills the width at 16:9, cropped rather than letterboxed.
                    Image(bitmap, "车辆照片", Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop)
                }
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(vehicle.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(8.dp))
                        Badge(vehicle.fuelType.label, currentComposer, 0)
                    }
                    Text(
                        "油箱 ${Fmt.decimal(vehicle.tankCapacity, 0)} L",
                        color = ThemeColors.TextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
    // FuelTrendCard uses the same restart class with 0 as its last argument, where this card
    // passes 2.
    c.endRestartGroup()?.updateScope(CardOrScreenRestart(vehicle, onLongClick, onTap, 2))
}

/** The period's average, centred, with its unit to the right (AvgFuelValuePlacement). */
fun AvgFuelValue(value: String, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(1309861733)
    c.compose {
        Layout(
            content = {
                Text(value, color = ThemeColors.Primary, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                Text("L/100km", color = ThemeColors.TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { measurables, constraints ->
            val number = measurables[0].measure(Constraints())
            val unit = measurables[1].measure(Constraints())
            // The row is as tall as the taller text. With 40sp against 13sp this is normally the
            // number.
            val height = maxOf(number.height, unit.height)
            // The layout always takes the full maxWidth. Where the two texts go is left to
            // AvgFuelValuePlacement, which gets both placeables, the width, the height and this
            // measure scope.
            layout(constraints.maxWidth, height, placementBlock = AvgFuelValuePlacement(constraints.maxWidth, number, unit, this, height))
        }
    }
    // AvgFuelValue, Badge and FieldLabel share TextComposableRestart and differ only by the id 0,
    // 1 or 2.
    c.endRestartGroup()?.updateScope(TextComposableRestart(value, 0))
}

/**
 * A pill label: RoundedCornerShape(50) is a percentage, so the ends are fully rounded at any
 * height.
 */
fun Badge(text: String, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1402357212)
    c.compose {
        Surface(shape = RoundedCornerShape(50), color = ThemeColors.PrimarySoft) {
            Text(text, color = ThemeColors.Primary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
        }
    }
    c.endRestartGroup()?.updateScope(TextComposableRestart(text, 1))
}

/** The label above an input field. */
fun FieldLabel(text: String, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1760934318)
    c.compose {
        Text(text, color = ThemeColors.TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
    }
    c.endRestartGroup()?.updateScope(TextComposableRestart(text, 2))
}

/** Home with no vehicle: add one (onPrimary) or import a backup (onSecondary). */
fun EmptyHome(onPrimary: () -> Unit, onSecondary: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-89151306)
    c.compose {
        Column(
            Modifier.fillMaxSize().background(ThemeColors.Background).padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("还没有车辆", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "新增一辆车开始记录油耗，或导入已有的备份。",
                color = ThemeColors.TextSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            )
            Button(onPrimary, shape = RoundedCornerShape(24.dp)) { Text("新增车辆") }
            Spacer(Modifier.height(12.dp))
            SecondaryButton(onSecondary, currentComposer, 0)
        }
    }
    // The constructor with two Function0 arguments selects EmptyHome. It stores changed, so on
    // restart EmptyHome is called again with these flags plus bit 0.
    c.endRestartGroup()?.updateScope(EmptyHomeOrYearlyStatsRestart(onPrimary, onSecondary, changed))
}

/** The big 加油 button; its label is AppRootSingletons.fuelButtonLabel. */
fun PrimaryButton(onClick: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1052298843)
    c.compose {
        Button(
            onClick,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.Primary),
        ) {
            (AppRootSingletons.fuelButtonLabel as @Composable () -> Unit)()
        }
    }
    // PrimaryButtonRestart takes the flags first and the click callback second, the reverse of
    // PrimaryButton's own order.
    c.endRestartGroup()?.updateScope(PrimaryButtonRestart(changed, onClick))
}

/** The trend of the last intervals in a SectionCard; its body is FuelTrendCardLambda classId 0. */
fun FuelTrendCard(
    points: List<StatsCalculator.ChartPoint>, selectedIndex: Int?, onSelect: (Int) -> Unit, composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(-1163386932)
    c.compose {
        // The body lambda is kept under its key and updated with the current points, selection and
        // callback on each composition.
        val body = rememberComposableLambda(-1455219766, true, FuelTrendCardLambda(points, selectedIndex, onSelect, 0))
        SectionCard(Modifier, 16f, body as ComposableLambdaImpl, currentComposer, 0, 3)
    }
    // The last argument here is 0, and VehicleHeaderCard passes 2 to the same class.
    c.endRestartGroup()?.updateScope(CardOrScreenRestart(points, selectedIndex, onSelect, 0))
}
