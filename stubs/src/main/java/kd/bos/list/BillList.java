/*
 * Stand-in for the host platform: the bill list of a list form. The rows the user selected are
 * given by the run ("controls": {formId: {key: {"kind": "BillList", "selectedRows": [ids]}}}).
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects the rows of these bills. */
    public void setSelectedRows(Object[] primaryKeyValues) {
        selectedRows.clear();
        for (Object pk : primaryKeyValues) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }
}
