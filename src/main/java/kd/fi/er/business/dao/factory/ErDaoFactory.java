/*
 * Hands out one ErDaoOrmImpl per entity name. The instance is created on the first request and
 * then shared by every later caller of that name.
 */
package kd.fi.er.business.dao.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.impl.ErDaoOrmImpl;

/**
 * 按实体（表单标识）取数据访问对象；同一实体共用一个实例
 */
public class ErDaoFactory {

    private static final Map<String, IErDao> DAOS = new ConcurrentHashMap<>();

    private ErDaoFactory() {
    }

    public static IErDao getInstance(String entityName) {
        // computeIfAbsent makes creation atomic per key. A null entity name throws
        // NullPointerException, because ConcurrentHashMap refuses null keys.
        return DAOS.computeIfAbsent(entityName, ErDaoOrmImpl::new);
    }
}
