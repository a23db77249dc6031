package kd.fi.er.business.ai.cosmic.action.tripreq;

/**
 * AI 助手动作：查询当前用户可报销的出差申请单。国际出差申请的同类动作
 * （CosmicQueryInterAuditedReqBillAction）以本类的名称记录日志、取多语言文本。
 */
public class CosmicQueryAvailableReqBillAction {
}
