/*
 * Answers the current user's personal or department quota question as a result DTO holding
 * per-item details plus a newline-separated text summary. Both public entry points follow the same
 * path: read the current user from the request context, derive the company and department from the
 * user's organisation, reject a missing company, ask AmountQueryUtils for a keyed map of quota
 * entities, then hand that map to buildResult. The personal and department paths differ only in
 * the utility they call, the empty-result message and whether department fields are copied. Any
 * non-period control method leaves the reimbursable label null, which is what tells appendSummary
 * to skip that part of the line.
 */
package kd.fi.er.business.ai.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.ai.service.dto.AmountItemDTO;
import kd.fi.er.business.ai.service.dto.AmountQueryResultDTO;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountQueryUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 员工额度查询服务。
 */
public class AmountQueryOpenApiService {

	private static final Log logger = LogFactory.getLog(AmountQueryOpenApiService.class);

	/**
	 * 额度管控方式：按自然月
	 */
	private static final String CONTROL_METHOD_MONTHLY = "B";

	/**
	 * 额度管控方式：按自然季度
	 */
	private static final String CONTROL_METHOD_QUARTERLY = "E";

	/**
	 * 可报销期间连接分隔符：全角逗号。
	 */
	private static final String MONTH_SPLIT = "，";

	/**
	 * 查询当前用户个人可用额度（不传费用项目）。
	 */
	public AmountQueryResultDTO queryEmployeeAmount() {
		// Delegates with a null expense item name, so the filtered overload runs with no name
		// given.
		return queryEmployeeAmount(null);
	}

	/**
	 * 查询当前用户个人可用额度（按费用项目名称过滤）。
	 *
	 * @param expenseItemName 费用项目名称
	 */
	public AmountQueryResultDTO queryEmployeeAmount(String expenseItemName) {
		// Company and department are resolved by separate calls, and each one loads the user map
		// again; when the user has no organisation both come back as 0.
		long userID = RequestContext.get().getCurrUserId();
		Long companyId = resolveCompanyId(userID);
		Long deptId = resolveDeptId(userID);
		logger.info("queryEmployeeAmount user:{}, company:{}, dept:{}, expenseItemName:{}", userID, companyId, deptId,
				expenseItemName);
		// Must run before the quota map is built. A user with no organisation yields companyId 0
		// and ends here with an IllegalStateException instead of an empty result.
		validateCompany(companyId);
		Map<String, AmountQueryEntity> personAmountMap = AmountQueryUtils.buildPersonAmountEntry(userID, companyId,
				deptId, expenseItemName);
		String emptyMsg = ResManager.loadKDString("您没有可用的额度。如果您的额度未设置，请联系系统管理员维护设置。", "EM-P-400478",
				"fi-er-business", new Object[0]);
		// NOTE: is the personal amount query, withDept=false.
		return buildResult(personAmountMap, emptyMsg, false);
	}

	/**
	 * 查询当前用户所在部门可用额度（不传费用项目）。
	 */
	public AmountQueryResultDTO queryDeptAmount() {
		return queryDeptAmount(null);
	}


	/**
	 * 查询当前用户所在部门可用额度（按费用项目名称过滤）。
	 *
	 * @param expenseItemName 费用项目名称
	 */
	public AmountQueryResultDTO queryDeptAmount(String expenseItemName) {
		long userID = RequestContext.get().getCurrUserId();
		Long companyId = resolveCompanyId(userID);
		Long deptId = resolveDeptId(userID);
		logger.info("queryDeptAmount user:{}, company:{}, dept:{}, expenseItemName:{}", userID, companyId, deptId,
				expenseItemName);
		validateCompany(companyId);
		// Same flow as the personal query; only the builder call, the empty message and
		// withDept=true differ.
		Map<String, AmountQueryEntity> deptAmountMap = AmountQueryUtils.buildDeptAmountEntry(userID, companyId, deptId,
				expenseItemName);
		String emptyMsg = ResManager.loadKDString("您没有可用的部门额度。如果您所在部门的额度未设置，请联系系统管理员维护设置。", "EM-P-550220", "fi-er-business", new Object[0]);
		// NOTE: is the dept amount query, withDept=true.
		return buildResult(deptAmountMap, emptyMsg, true);
	}

	/**
	 * 解析当前用户所属公司 id（用户部门 -> 部门所属公司）。
	 */
	private Long resolveCompanyId(long userID) {
		DynamicObject dept = getUserDept(userID);
		Long companyId = 0L;
		if (dept != null) {
			// The organisation's own id is looked up to find its owning company, and that map's
			// "id" entry is cast to Long.
			Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dept.getLong("id"));
			companyId = (Long) companyfromOrg.get("id");
		}
		return companyId;
	}

	/**
	 * 解析当前用户所属部门 id。
	 */
	private Long resolveDeptId(long userID) {
		DynamicObject dept = getUserDept(userID);
		// The primary key stands for the department id; 0L is the same "not found" marker used for
		// the company.
		return dept != null ? (Long) dept.getPkValue() : 0L;
	}

	@SuppressWarnings("unchecked")
	private DynamicObject getUserDept(long userID) {
		Map<String,Object> userMap = CommonServiceHelper.getUserMap(userID,null, true);
		// The user's organisation comes from the "org" entry of the user map; a missing entry
		// makes this null, and both resolvers treat that as unknown.
		return (DynamicObject) userMap.get("org");
	}

	private void validateCompany(Long companyId) {
		// Null and 0 are both rejected, because the resolvers use 0 to mean "no company found".
		if (companyId == null || companyId.longValue() == 0L) {
			DynamicObject dept = getUserDept(RequestContext.get().getCurrUserId());
			String errorMsg = String.format(
					ResManager.loadKDString(
							"您所在组织“%s”未查询到其所在的公司，请设置公司。",
							"ER-P-656725", "fi-er-business", new Object[0]),
					dept != null ? dept.getString("name") : "");
			throw new IllegalStateException(errorMsg);
		}
	}

	/**
	 * 将额度明细 Map 转换为 AmountQueryResultDTO。
	 *
	 * @param amountMap    构建出的额度明细 Map（可为 null）
	 * @param emptyMsg     当 amountMap 为空/null 时填入 summary 的提示文案
	 * @param withDept     是否在每条 item 上带出部门的 name/label 字段（true=部门额度，false=个人额度）
	 */
	private AmountQueryResultDTO buildResult(Map<String, AmountQueryEntity> amountMap, String emptyMsg,
			boolean withDept) {
		AmountQueryResultDTO result = new AmountQueryResultDTO();
		// A null or empty map still returns a non-null, empty item list, with hasAmount false and
		// the caller's message as the summary.
		if (amountMap == null || amountMap.isEmpty()) {
			result.setItems(new ArrayList<>());
			result.setHasAmount(false);
			result.setSummary(emptyMsg);
			return result;
		}

		List<AmountItemDTO> items = new ArrayList<>(amountMap.size());
		result.setItems(items);
		// The current year is read once per call. Reimbursable periods are converted using this
		// year for this-year data and year - 1 for last-year data.
		int currentYear = LocalDate.now().getYear();
		String usemessage = ResManager.loadKDString("无", "EM-P-668775", "fi-er-business", new Object[0]);
		StringBuilder summary = new StringBuilder();
		for (AmountQueryEntity entity : amountMap.values()) {
			AmountItemDTO item = new AmountItemDTO();
			item.setExpenseName(entity.getExpensenamelab());
			item.setBalanceLabel(entity.getBalancelab());
			item.setCurrencyName(entity.getCurrencyname());
			item.setBalanceAmount(entity.getBalanceamount());
			item.setControlMethod(entity.getControlmethod());
			item.setControlMethodLabel(entity.getControlmethodlab());
			String reimbursableMsg = null;

			// Only the monthly and quarterly constants produce reimbursable periods. For any other
			// method the label stays null and reimbursableMsg stays null.
			if (CONTROL_METHOD_MONTHLY.equals(entity.getControlmethod())
					|| CONTROL_METHOD_QUARTERLY.equals(entity.getControlmethod())) {
				List<String> thisyearmonths = AmountQueryUtils.convert(entity.getThisyearmonths(),
						entity.getControlmethod(), currentYear);
				List<String> lastYearmonths = AmountQueryUtils.convert(entity.getLastyearmonths(),
						entity.getControlmethod(), currentYear - 1);
				if (lastYearmonths != null && !lastYearmonths.isEmpty()) {
					// Last year's periods are appended after this year's, in place, on the list
					// returned by convert; that same list is then stored on the item and joined.
					thisyearmonths.addAll(lastYearmonths);
				}

				// The quarterly constant gets the quarter label; every other case reaching here
				// (the monthly one) gets the month label.
				String reimbursableLabel = CONTROL_METHOD_QUARTERLY.equals(entity.getControlmethod())
						? ResManager.loadKDString("可报销季度：", "EM-P-117853", "fi-er-business", new Object[0])
						: ResManager.loadKDString("可报销月份：", "EM-P-577837", "fi-er-business", new Object[0]);
				item.setReimbursableLabel(reimbursableLabel);
				item.setReimbursableMonths(thisyearmonths);
				// Periods are joined with the full-width comma, for example three periods become
				// "p1，p2，p3".
				reimbursableMsg = AmountQueryUtils.unionArrays(thisyearmonths, MONTH_SPLIT);
			}

			if (withDept) {
				item.setDeptName(entity.getDeptname());
				item.setDeptLabel(entity.getDeptlabe());
			}
			items.add(item);

			// The summary is built from the item, not the entity, so it shows exactly what the DTO
			// carries.
			appendSummary(summary, item, reimbursableMsg, usemessage, withDept);
		}
		result.setHasAmount(true);
		result.setSummary(summary.toString());
		return result;
	}

	/**
	 * 把单条额度项渲染到 summary 字符串。
	 * 有可报销期标签但无可报销期时输出 《无》（避免出现 "null"）。
	 *
	 * @param reimbursableMsg 已格式化或为 null
	 * @param usemessage      调用方预加载的 《无》 占位文案
	 * @param withDept        是否在尾部追加部门信息
	 */
	private void appendSummary(StringBuilder summary, AmountItemDTO item, String reimbursableMsg,
			String usemessage, boolean withDept) {
		// One line per item, for example "name：label" + currency + amount, then "，" + period label
		// + periods, then "，" + control method label, and for departments "，" + dept label + "：" +
		// dept name, ending with "\n".
		summary.append(item.getExpenseName())
		       .append("：").append(item.getBalanceLabel()).append(item.getCurrencyName())
		       .append(item.getBalanceAmount());
		// A label is set only for monthly or quarterly items. A blank joined period string is
		// replaced with the preloaded placeholder, so the line never shows an empty slot.
		if (item.getReimbursableLabel() != null) {
			summary.append("，").append(item.getReimbursableLabel())
					.append(StringUtils.isBlank(reimbursableMsg) ? usemessage : reimbursableMsg);
		}
		summary.append("，").append(item.getControlMethodLabel());
		// Department text is added only for department queries whose item has a non-blank
		// department name.
		if (withDept && !StringUtils.isBlank(item.getDeptName())) {
			summary.append("，").append(item.getDeptLabel()).append("：").append(item.getDeptName());
		}
		summary.append("\n");
	}
}
