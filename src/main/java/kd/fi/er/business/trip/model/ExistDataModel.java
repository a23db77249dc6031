/*
 * Base for models of data already stored locally for one service provider. query only checks that
 * a server is set and throws a TripException otherwise, so setServer must be called before query.
 */
package kd.fi.er.business.trip.model;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.exception.TripException;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成：某一服务商在本地已有数据的模型。子类按服务商（server，Supplier 枚举名）读取已存在的记录，
 * 调用方修改后再统一保存
 */
public abstract class ExistDataModel {

    /** 服务商编码 */
    private String server;

    public String getServer() {
        return this.server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * 读取已存在的数据。子类的读取都按服务商过滤，所以须先指定服务商
     */
    public void query() {
        if (StringUtils.isBlank(this.server)) {
            throw new TripException(ResManager.loadKDString("未指定商旅服务商，无法读取已存在的订单数据。",
                    "ExistDataModel_0", "fi-er-business"));
        }
    }
}
