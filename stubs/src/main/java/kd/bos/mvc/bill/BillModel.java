/* Stand-in for the host platform: the data model of a bill form (its type is named by callers). */
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;

public abstract class BillModel implements IDataModel {
}
