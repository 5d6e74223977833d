/*
 * Holds one-argument callbacks that keep up to three captured values in first, second and third
 * and pick their body by classId. Branch 0 fills a lazy list with period chips. Branch 1 offers a
 * vehicle list as options. Branch 2 reports a delete result through AppViewModel and the route
 * state. Branch 3 writes a fuel record to the database, and any other id applies a picked photo.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListInterval
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.Offset
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.db.AppDatabase
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.modules.home.AppViewModel
import com.talrovo.fueltracker.modules.home.Route
import com.talrovo.fueltracker.modules.record.RecordFacade

class ComponentsCallback(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : (Any?) -> Unit {
    /**
     * Puts the list first and the model second, the order branch 2 reads them back in.
     */
    constructor(
        model: AppViewModel,
        list: List<*>,
        state: MutableState<*>,
    ) : this(list, model, state, 2)

    // classId selects which captured lambda body runs
    override fun invoke(
        p1: Any?,
    ) {
        when (classId) {
            0 -> {
                val list = first as List<StatPeriod>
                val statPeriod = second as StatPeriod?
                val function = third as (StatPeriod) -> Unit
                val content = p1 as LazyListIntervalContent
                val itemType: (Int) -> Any? = { null }
                val itemContent = ComposableLambdaImpl(
                    -632812321,
                    true,
                    PeriodChipsItemContent(list, statPeriod, function),
                )
                // Adds one interval of list.size items with a null key function, so items are
                // keyed by position; each item is drawn by PeriodChipsItemContent. An empty list
                // adds an interval of zero items.
                content.intervals.addInterval(
                    list.size,
                    LazyListInterval(
                        null,
                        itemType,
                        itemContent,
                    )
                )
            }
            1 -> {
                val appViewModel = first as AppViewModel
                val optionsState = second as MutableState<List<Any?>?>
                val selectedState = third as MutableState<Set<Any?>>
                val vehicles = p1 as List<Any?>
                // An empty list only posts a notice and leaves both states as they were; otherwise
                // the vehicles become the options and the selection starts empty.
                if (vehicles.isEmpty()) {
                    appViewModel.setNotice("\u8FD8\u6CA1\u6709\u53EF\u5BFC\u51FA\u7684\u8F66\u8F86")
                } else {
                    optionsState.value = vehicles
                    selectedState.value = emptySet()
                }
                Unit
            }
            2 -> {
                val appViewModel = second as AppViewModel
                val list = first as List<*>
                val routeState = third as MutableState<Route>
                val message = p1 as String?
                if (message == null) {
                    // A null message means success: the notice counts the captured list, e.g. 3
                    // for a list of three vehicles, and the route returns to VehicleManage. Any
                    // other message is shown as is and the route stays.
                    val notice = "\u5DF2\u5220\u9664 ${list.size} \u8F86\u8F66"
                    appViewModel.setNotice(notice)
                    routeState.value = Route.VehicleManage
                } else {
                    appViewModel.setNotice(message)
                }
                Unit
            }
            3 -> {
                val recordFacade = first as RecordFacade
                val record = second as FuelRecord
                val updated = third as FuelRecord
                // Overwrites the row whose id matches second's with second's column values; when
                // no row matches, nothing is inserted.
                recordFacade.db.writableDatabase.update(
                    "fuel_records",
                    AppDatabase.recordValues(record),
                    "id = ?",
                    arrayOf(record.id),
                )
                // The rebuild runs for third's vehicle when either record is marked full, so a
                // change into or out of that state also rebuilds.
                if (updated.isFull || record.isFull) {
                    recordFacade.rebuild(updated.vehicleId)
                }
            }
            else -> {
                val photoState = first as MutableState<Uri?>
                val scaleState = second as ParcelableSnapshotMutableFloatState
                val offsetState = third as MutableState<Offset>
                // A null uri leaves the photo and its zoom and pan unchanged; a new photo starts
                // at scale 1 with no offset.
                val uri = p1 as Uri?
                if (uri != null) {
                    photoState.value = uri
                    scaleState.floatValue = 1f
                    offsetState.value = Offset.Zero
                }
            }
        }
    }
}
