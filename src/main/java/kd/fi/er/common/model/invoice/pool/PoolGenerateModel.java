/*
 * Everything needed to create one billing-pool record: head, seller/buyer, travel, vehicle,
 * amounts, expense lines, other facts, the related documents and an extension map handed to the
 * after-build extension point.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 账单池生成模型
 */
public class PoolGenerateModel implements Serializable {
    /**
     * Java serialization of this model also writes every part, list and map value it holds. The
     * shown parts implement Serializable, but extMap values are typed Object, so a value that does
     * not implement it fails only when the model is written.
     */
    private static final long serialVersionUID = 1L;

    /** 表头 */
    private PoolHeadModel poolHeadModel;

    /** 销售方/购买方 */
    private PoolSellerPurchaserModel poolSellerPurchaserModel;

    /** 航旅信息 */
    private PoolTravelModel poolTravelModel;

    /** 车辆信息 */
    private PoolVehicleModel poolVehicleModel;

    /** 金额信息 */
    private PoolAmountModel poolAmountModel;

    /** 费用明细 */
    private List<PoolExpenseModel> poolExpenseModels;

    /** 其他信息 */
    private PoolOtherModel poolOtherModel;

    /** 关联单据 */
    private List<PoolRelationModel> poolRelationModels;

    /** 扩展信息 */
    private Map<String, Object> extMap;

    /**
     * Each part is null until its setter runs, and nothing here builds defaults, so readers must
     * check each part for null before using it.
     */
    public PoolHeadModel getPoolHeadModel() {
        return poolHeadModel;
    }

    public void setPoolHeadModel(PoolHeadModel poolHeadModel) {
        this.poolHeadModel = poolHeadModel;
    }

    public PoolSellerPurchaserModel getPoolSellerPurchaserModel() {
        return poolSellerPurchaserModel;
    }

    public void setPoolSellerPurchaserModel(PoolSellerPurchaserModel poolSellerPurchaserModel) {
        this.poolSellerPurchaserModel = poolSellerPurchaserModel;
    }

    public PoolTravelModel getPoolTravelModel() {
        return poolTravelModel;
    }

    public void setPoolTravelModel(PoolTravelModel poolTravelModel) {
        this.poolTravelModel = poolTravelModel;
    }

    public PoolVehicleModel getPoolVehicleModel() {
        return poolVehicleModel;
    }

    public void setPoolVehicleModel(PoolVehicleModel poolVehicleModel) {
        this.poolVehicleModel = poolVehicleModel;
    }

    public PoolAmountModel getPoolAmountModel() {
        return poolAmountModel;
    }

    public void setPoolAmountModel(PoolAmountModel poolAmountModel) {
        this.poolAmountModel = poolAmountModel;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing lines through the result
     * changes this model. It is null until set and may also be empty.
     */
    public List<PoolExpenseModel> getPoolExpenseModels() {
        return poolExpenseModels;
    }

    public void setPoolExpenseModels(List<PoolExpenseModel> poolExpenseModels) {
        this.poolExpenseModels = poolExpenseModels;
    }

    public PoolOtherModel getPoolOtherModel() {
        return poolOtherModel;
    }

    public void setPoolOtherModel(PoolOtherModel poolOtherModel) {
        this.poolOtherModel = poolOtherModel;
    }

    /**
     * This follows the same rule as the expense lines: the stored list itself is handed back, and
     * it is null until set.
     */
    public List<PoolRelationModel> getPoolRelationModels() {
        return poolRelationModels;
    }

    public void setPoolRelationModels(List<PoolRelationModel> poolRelationModels) {
        this.poolRelationModels = poolRelationModels;
    }

    /**
     * Values are typed Object, so readers cast each one by key; a value of the wrong type shows up
     * as a ClassCastException at the reader, not here.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
