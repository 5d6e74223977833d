/*
 * Implements several comparators in one class, chosen by classId. The default branch orders
 * vehicles by position in a saved-order map. Branch 0 wraps another comparator and breaks its ties
 * by creation time. Branches 1 and 2 order semantics nodes, falling back to layout-node z-order or
 * node id. VehicleFacade wraps a classId 3 in a classId 0, so vehicles sort by saved position,
 * then oldest first.
 */
package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.semantics.SemanticsNode;

import com.talrovo.fueltracker.common.model.Vehicle;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.comparisons.ComparisonsKt;

/**
 * Cases 0 and 2 cast wrapped to this class, so the id and the wrapped object must match or
 * compare throws ClassCastException.
 */
public final class VehicleOrderComparator implements Comparator {
    // Selects which of the merged comparators this instance implements.
    public final int classId;
    public final Object wrapped;

    public VehicleOrderComparator(int classId, Object wrapped) {
        this.classId = classId;
        this.wrapped = wrapped;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.classId) {
            case 0:
                // On a tie in saved position, ascending createTime decides. For example, two
                // vehicles missing from the order, both mapped to Integer.MAX_VALUE, sort oldest
                // first.
                int compare = ((VehicleOrderComparator) this.wrapped).compare(obj, obj2);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((Vehicle) obj).getCreateTime()), Long.valueOf(((Vehicle) obj2).getCreateTime())) : compare;
            case 1:
                int compare2 = ((Comparator) this.wrapped).compare(obj, obj2);
                // Only when the wrapped comparator reports a tie does the layout nodes' z-order
                // decide.
                return compare2 != 0 ? compare2 : LayoutNode.Companion.getZComparator$ui_release().compare(((SemanticsNode) obj).getLayoutNode$ui_release(), ((SemanticsNode) obj2).getLayoutNode$ui_release());
            case 2:
                int compare3 = ((VehicleOrderComparator) this.wrapped).compare(obj, obj2);
                // A tie in the wrapped comparator falls back to ascending semantics node id.
                return compare3 == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((SemanticsNode) obj).getId()), Integer.valueOf(((SemanticsNode) obj2).getId())) : compare3;
            default:
                // Vehicles missing from the order map sort last.
                LinkedHashMap map = (LinkedHashMap) this.wrapped;
                // Looks up each vehicle's saved position. For example, order [b, a] maps b to 0
                // and a to 1, so b comes before a, and an unsaved c, taken as MAX_VALUE, comes
                // after both.
                Integer num = (Integer) map.get(((Vehicle) obj).getVehicleId());
                if (num == null) {
                    num = Integer.MAX_VALUE;
                }
                Integer num2 = (Integer) map.get(((Vehicle) obj2).getVehicleId());
                return ComparisonsKt.compareValues(num, num2 != null ? num2 : Integer.MAX_VALUE);
        }
    }

    /**
     * Always builds the semantics-node branch, classId 1.
     */
    public VehicleOrderComparator(Comparator comparator) {
        this.classId = 1;
        this.wrapped = comparator;
    }
}
