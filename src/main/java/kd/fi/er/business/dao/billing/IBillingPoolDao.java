/*
 * Reads billing-pool records and their write-off history for the write-off services.
 */
package kd.fi.er.business.dao.billing;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 账单池数据访问
 */
public interface IBillingPoolDao {

    /**
     * 按主键查询一条账单，不存在时返回 null
     */
    DynamicObject queryOne(String selectProperties, Long pk);

    /**
     * 按条件查询账单
     */
    DynamicObject[] query(String selectProperties, QFilter[] filters);

    /**
     * 查询账单在某一单据分录上的历史冲销记录
     */
    List<DynamicObject> queryHistoryWriteOffRecord(Long billingId, Long tEntryId);

    /**
     * 查询一批账单在一批单据分录上的历史冲销记录（账单与分录各自取 in）
     */
    List<DynamicObject> queryHistoryWriteOffRecord(Collection<Long> billingIds, Collection<Long> tEntryIds);
}
