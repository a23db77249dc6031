/*
 * Implements IErDao for one fixed entity by delegating every read to BusinessDataServiceHelper.
 * Single filters are wrapped into one-element arrays, and queryOne limits the load to one row and
 * unwraps it. The overloads without a field list delegate with an empty selection string.
 */
package kd.fi.er.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * 经平台 ORM（BusinessDataServiceHelper）读取一个实体的数据
 */
public class ErDaoOrmImpl implements IErDao {

    /** 实体（表单标识） */
    private final String entityName;

    public ErDaoOrmImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject[] query(QFilter filter) {
        // A null filter is passed on as a null array, not as an array holding null.
        return BusinessDataServiceHelper.load(entityName, "", filter == null ? null : new QFilter[]{filter});
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filter == null ? null : new QFilter[]{filter});
    }

    @Override
    public DynamicObject queryOne(QFilter filter) {
        return queryOne("", filter);
    }

    @Override
    public DynamicObject queryOne(String selectFields, QFilter filter) {
        // The load passes no ordering and a limit of 1. When several rows match, this code does
        // not fix which one comes back.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields,
                filter == null ? null : new QFilter[]{filter}, null, 1);
        // Zero rows gives null rather than an exception, so callers must null-check.
        return rows.length == 0 ? null : rows[0];
    }

    @Override
    public DynamicObject getEmptyDynamicObject() {
        // Builds a new data object of the entity rather than loading a stored one.
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    @Override
    public DynamicObject queryOne(QFilter[] filters) {
        // The filter array is passed through unchanged, so a caller can combine several
        // conditions.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "", filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }
}
