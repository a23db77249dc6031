/*
 * Billing-pool DAO over the platform data services: pools are read from the entity given at
 * construction, write-off history from er_billing_writeoff_rec by billing id and target entry id.
 */
package kd.fi.er.business.dao.billing.imp;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.billing.IBillingPoolDao;

/**
 * Pools are loaded through BusinessDataServiceHelper, so results are data objects holding only the
 * requested properties.
 */
public class BillingPoolDaoImpl implements IBillingPoolDao {
    private static final String WRITEOFF_RECORD = "er_billing_writeoff_rec";
    /**
     * Both history queries load these same columns: the billing and target entry links, the
     * operate type and the three executed amounts.
     */
    private static final String WRITEOFF_RECORD_FIELDS = "id,billingid,tentryid,tid,operatetype,execamount,execinoutamount,execoffsetamount";

    /**
     * Given by the caller, so one instance serves exactly one pool entity.
     */
    private final String entityName;

    public BillingPoolDaoImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject queryOne(String selectProperties, Long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    @Override
    public List<DynamicObject> queryHistoryWriteOffRecord(Long billingId, Long tEntryId) {
        // Both conditions must match, so the result is the history of one billing on one target
        // entry, ordered by id.
        QFilter filter = new QFilter("billingid", "=", billingId).and(new QFilter("tentryid", "=", tEntryId));
        // Arrays.asList wraps the loaded array in a fixed-size list: elements can be replaced but
        // not added or removed.
        return Arrays.asList(BusinessDataServiceHelper.load(WRITEOFF_RECORD, WRITEOFF_RECORD_FIELDS, new QFilter[] {filter}, "id"));
    }

    @Override
    public List<DynamicObject> queryHistoryWriteOffRecord(Collection<Long> billingIds, Collection<Long> tEntryIds) {
        // Any billing in the set paired with any entry in the set matches. Records therefore come
        // back mixed, in id order, and are told apart by billingid and tentryid.
        QFilter filter = new QFilter("billingid", "in", billingIds).and(new QFilter("tentryid", "in", tEntryIds));
        return Arrays.asList(BusinessDataServiceHelper.load(WRITEOFF_RECORD, WRITEOFF_RECORD_FIELDS, new QFilter[] {filter}, "id"));
    }
}
