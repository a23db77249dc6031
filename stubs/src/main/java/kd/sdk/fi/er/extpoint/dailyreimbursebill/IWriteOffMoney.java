/* Stand-in for the host platform (SDK): extension point called after write-off amounts are spread. */
package kd.sdk.fi.er.extpoint.dailyreimbursebill;

import kd.bos.entity.datamodel.IDataModel;

public interface IWriteOffMoney {
    void afterWriteoffWithholdingByOrgiCurrcy(IDataModel model);

    void afterWriteoffWithholdingByCurrcy(IDataModel model);
}
