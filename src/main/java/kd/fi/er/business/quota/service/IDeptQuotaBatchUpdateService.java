package kd.fi.er.business.quota.service;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateReq;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateResult;

/**
 * 部门额度 标准额度数据批量刷入 服务接口
 *
 */
public interface IDeptQuotaBatchUpdateService {

    /**
     * 批量刷入部门月度额度数据
     *
     * @param reqList 批量请求列表
     * @return 批量处理结果列表
     */
    List<DeptQuotaBatchUpdateResult> batchUpdate(List<DeptQuotaBatchUpdateReq> reqList);


    /**
     * 批量刷入部门月度额度数据 (Map入参版本)
     *
     * @param reqList Map类型的请求列表
     * @return 批量处理结果列表
     */
    List<DeptQuotaBatchUpdateResult> batchUpdateByMap(List<Map<String, Object>> reqList);

}
