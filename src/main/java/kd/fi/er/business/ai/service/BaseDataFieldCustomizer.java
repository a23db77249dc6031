package kd.fi.er.business.ai.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;

/**
 * F7 字段定制器：某个 F7 字段在默认返回的内码、编码、名称之外，还需返回披露字段时实现此接口，
 * 并登记到 BaseDataOpenApiService 的定制器列表。定制器生效时按整条基础资料加载数据。
 */
public interface BaseDataFieldCustomizer {

    /**
     * 是否处理该 F7 字段
     *
     * @param f7FieldName F7 字段标识
     */
    boolean supports(String f7FieldName);

    /**
     * 从基础资料读取披露字段，写入 dto
     *
     * @param baseData 整条加载的基础资料
     * @param dto      已填好内码、编码、名称的结果项
     */
    void fillExtFields(DynamicObject baseData, BaseDataDTO dto);
}
