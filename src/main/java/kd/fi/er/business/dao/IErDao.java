package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 费用实体的数据访问：一个实例对应一个实体（表单标识），按条件读取完整的数据对象
 */
public interface IErDao {

    /**
     * 满足条件的全部数据，没有时为空数组
     */
    DynamicObject[] query(QFilter filter);

    /**
     * 满足条件的全部数据（只需读取 selectFields 列出的字段），没有时为空数组
     */
    DynamicObject[] query(String selectFields, QFilter filter);

    /**
     * 满足条件的第一条数据，没有时为 null
     */
    DynamicObject queryOne(QFilter filter);

    /**
     * 满足条件的第一条数据（只需读取 selectFields 列出的字段），没有时为 null
     */
    DynamicObject queryOne(String selectFields, QFilter filter);

    /**
     * 新建一个该实体的空数据对象（尚未保存）
     */
    DynamicObject getEmptyDynamicObject();

    /**
     * 满足全部条件的第一条数据，没有时为 null
     */
    DynamicObject queryOne(QFilter[] filters);
}
