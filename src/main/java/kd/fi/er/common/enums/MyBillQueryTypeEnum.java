package kd.fi.er.common.enums;

/**
 * 工作台"我的单据"的查询类型
 */
public enum MyBillQueryTypeEnum {

    /** 待处理：本人暂存、尚未提交的单据 */
    UNDOLIST
}
