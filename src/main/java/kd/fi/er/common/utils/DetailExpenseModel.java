/*
 * Immutable holder that pairs a bill row object with its row index and its parent entry's row
 * index; all three are fixed at construction.
 */
package kd.fi.er.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据上的一行（费用明细或发票信息）及其位置：行号，以及所在父分录行号（没有父分录时为 -1）
 */
public class DetailExpenseModel {
    private final DynamicObject dynamicObject;
    private final int rowIndex;
    private final int parentIndex;

    public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
        this.dynamicObject = dynamicObject;
        this.rowIndex = rowIndex;
        this.parentIndex = parentIndex;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    @Override
    public String toString() {
        // Prints pk@row/parent. For example, row pk 1001 at index 2 with no parent prints
        // 1001@2/-1, and a null row prints null@2/-1.
        return (dynamicObject == null ? null : dynamicObject.getPkValue()) + "@" + rowIndex + "/" + parentIndex;
    }
}
