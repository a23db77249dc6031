/* Stand-in for the host platform: an entry grid; it records the cell formats set on it. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryGrid extends Control {
    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    /** The currency whose format the grid now applies to the property's cells. */
    public void setFmtInfo(IDataEntityProperty property, DynamicObject currency) {
        state.put(property.getName() + ".fmt", currency == null ? null : currency.getPkValue());
    }

    /** Records the cell whose format was refreshed. */
    public void updateCellFmt(String key, int rowIndex) {
        state.put(key + "[" + rowIndex + "].fmtUpdated", true);
    }

    /** Selects the rows (as the user does on the page). */
    public void selectRows(int[] rowIndexes) {
        state.put("selectRows", rowIndexes == null ? new int[0] : rowIndexes.clone());
    }

    /** The selected rows; none until rows are selected. */
    public int[] getSelectRows() {
        Object rows = state.get("selectRows");
        return rows == null ? new int[0] : ((int[]) rows).clone();
    }
}
