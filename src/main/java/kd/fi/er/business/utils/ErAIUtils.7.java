/*
 * Helper methods behind an expense workbench and AI assistant. getOverDueList turns a user's
 * overdue trip orders and overdue daily loan bills into display cards. The two getWorkbenchUrl
 * overloads build mobile or desktop page links from the shared domain context URL, a license
 * parameter and parameters supplied as JSON. multiLanguageAgent sends text through a configured
 * prompt to translate it. writebackLicGroupAssign retries doWritebackLicGroupAssignCount, which
 * takes a distributed lock keyed by the group from getGroupID, reads the stored count through
 * getUsedLicNumber, adds one, stores it in er_stdconfig and reports it to the license service,
 * while saveWorkbench replaces a user's menu settings for one group inside a transaction and a
 * lock.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.fi.er.business.common.MapEnum;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.common.enums.BillAppEnum;
import kd.fi.er.common.enums.BillMobListTemplateEnum;

import org.apache.commons.collections.CollectionUtils;

public class ErAIUtils {

	private static final Log logger = LogFactory.getLog(ErAIUtils.class);
	/**
	 * getGroupID returns one of these two license group IDs, chosen by
	 * ErCommonUtils.isXkModeType().
	 */
	private final static Long XK_GROUPID = 2234910290271546368L;
	private final static Long XH_GROUPID = 2239349556380863488L;
	/**
	 * Upper bound on attempts in writebackLicGroupAssign; the loop stops earlier at the first true
	 * result.
	 */
	private static final Integer MAX_TRY_TIMES = 3;

	/**
	 * Returns null when the user has neither overdue trip orders nor overdue loan bills. Otherwise
	 * it returns a list of up to two card maps, trip card first, each holding id, num, a localized
	 * title and subtitle, and an empty url.
	 */
	public static List<Map<String, Object>> getOverDueList(Long userId) {
		List<Map<String, Object>> overdueList = new ArrayList<>(2);
		// 获取超期订单
		TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
		// 获取用户单据
		List<DynamicObject> overtimeOrderBills = helper.getOrderToRemind(userId);
		// 获取当前时间
		Date currentDate = new Date();
		// Today's date at midnight is the cut-off, so only a bill whose repaymentdate falls before
		// today counts as overdue. If parsing fails, the current time including its clock part is
		// used instead.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		String formattedDate = LocalDate.now().format(formatter) + " 00:00:00";
		try {
			currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
		} catch (Exception e) {
			logger.error("workbench formattedDate error", e);
		}
		// 获取超期未还款日借单
		QFilter basicFilter = QFilter.of("billstatus='G' and balanceamount > 0 and repaymentdate < ?", new Object[] {currentDate});
		// The same status, balance and date filter runs three times, matching the user as applier,
		// as one of the projectower base data entries, and as creator. The results are merged
		// below.
		DynamicObjectCollection loanBills = QueryServiceHelper.query("er_dailyloanbill","id,billno",
				new QFilter[] {new QFilter("applier", "=", userId),basicFilter});
		DynamicObjectCollection loanBills1 = QueryServiceHelper.query("er_dailyloanbill","id,billno",
				new QFilter[] {new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(userId)),basicFilter});
		DynamicObjectCollection loanBills2 = QueryServiceHelper.query("er_dailyloanbill","id,billno",
				new QFilter[] {new QFilter("creator", "=", userId),basicFilter});

		// Merging ids into one set counts a bill only once when the user holds several roles on
		// it; being both applier and creator of one bill yields a count of 1, not 2.
		Set<Long> loanBillTotalIdSet = new HashSet<>();
		Set<Long> loanBillIdSet = loanBills.stream().map(l -> l.getLong("id")).collect(Collectors.toSet());
		Set<Long> loanBillIdSet1 = loanBills1.stream().map(l -> l.getLong("id")).collect(Collectors.toSet());
		Set<Long> loanBillIdSet2 = loanBills2.stream().map(l -> l.getLong("id")).collect(Collectors.toSet());
		loanBillTotalIdSet.addAll(loanBillIdSet);
		loanBillTotalIdSet.addAll(loanBillIdSet1);
		loanBillTotalIdSet.addAll(loanBillIdSet2);

		// 若用户没有超期单据则直接返回null
		if((overtimeOrderBills==null || overtimeOrderBills.isEmpty())
				&& loanBillTotalIdSet.size() == 0)
		{
			return null;
		}

		// 若用户有超期单据则展示超期单据
		// 若返回超期单据信息不为空则代表用户有超期单据
		if(overtimeOrderBills != null && !overtimeOrderBills.isEmpty())
		{
			// The title keeps its ${num} placeholder unreplaced here; the count travels alongside
			// it in num.
			Map<String, Object> overdue = new HashMap<>(5);
			overdue.put("id", "tripOverdue");
			overdue.put("num", overtimeOrderBills.size());
			overdue.put("title",ResManager.loadKDString("您有${num}个订单超期，请关注。", "ER-P-355426", "fi-er-business", new Object[0]));
			overdue.put("subtitle",ResManager.loadKDString("报销", "ER-P-080533", "fi-er-business", new Object[0]));
			overdue.put("url", "");
			overdueList.add(overdue);
		}

		// 若还款超期单据展示超期单据
		if(loanBillTotalIdSet.size()>0)
		{
			Map<String, Object> overdue = new HashMap<>(5);
			overdue.put("id", "loanOverdue");
			overdue.put("num", loanBillTotalIdSet.size());
			overdue.put("title",ResManager.loadKDString("您有${num}个借款单超期，请关注。", "ER-P-161484", "fi-er-business", new Object[0]));
			overdue.put("subtitle",ResManager.loadKDString("还款", "ER-P-746354", "fi-er-business", new Object[0]));
			overdue.put("url", "");
			overdueList.add(overdue);
		}


		return overdueList;
	}

	/**
	 * Builds the link from three parts joined at the end: the page path on the domain context URL,
	 * a license parameter, and parameters from param. Prepay and public reimbursement bills get
	 * cexp when no license modules are returned or when cexp is licensed, then exp, and otherwise
	 * the BillAppEnum key. Other entities get a license only when BillAppEnum lists them. An
	 * openType other than form or list leaves just the bare domain context URL.
	 */
	private static String getWorkbenchUrl(String entityId, boolean ismobile, String openType, String param) {
		String domainContextUrl = getMobPageDomainContextUrl();
		String appUrl = "";
		// 区分智能报销app
		if ("er_prepaybill".equals(entityId) || "er_publicreimbursebill".equals(entityId)) {
			Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
			if (CollectionUtils.isEmpty(licenseModules)) {
				appUrl = "&license=" + "cexp";
			} else if (licenseModules.stream().anyMatch(module -> "cexp".equalsIgnoreCase(module))) {
				appUrl = "&license=" + "cexp";
			} else if (licenseModules.stream().anyMatch(module -> "exp".equalsIgnoreCase(module))) {
				appUrl = "&license=" + "exp";
			} else {
				appUrl = "&license=" + BillAppEnum.getAppKeyByEntityId(entityId);
			}
		} else {
			if (Arrays.stream(BillAppEnum.values()).anyMatch(billAppEnum -> billAppEnum.getEntityId().equals(entityId))) {
				appUrl = "&license=" + BillAppEnum.getAppKeyByEntityId(entityId);
			}
		}

		// param is expected to be a JSON object, and each entry is appended as-is as &key=value. A
		// parse failure is logged and drops all extra parameters instead of failing the call.
		StringBuffer paramUrl = new StringBuffer();
		if(org.apache.commons.lang3.StringUtils.isNotBlank(param)) {
			try {
				Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(param, Map.class);
				if(paramMap != null && !paramMap.isEmpty()) {
					Iterator iterator = paramMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<Object, Object> entrySet = (Map.Entry)iterator.next();
						paramUrl.append("&").append(entrySet.getKey()).append("=").append(entrySet.getValue());
					}
				}
			} catch (Exception e) {
				logger.error("SerializationUtils.fromJsonString error", e);
			}

		}
		// For a form page, trip reimbursement bills switch to the grid forms when the grid style
		// setting is on. Otherwise mobile opens entityId plus _mob, so er_prepaybill opens as
		// formId=er_prepaybill_mob, and desktop opens entityId itself.
		if ("form".equals(openType)) {
			if (ismobile) {
				if(ErEntityTypeUtils.isTripReimburseBill(entityId) && ErStdConfig.isEnableGridStyleInTripReimMob()) {
					domainContextUrl = domainContextUrl
							+ "mobile.html#/form/er_mainpage_daily/?formId="
							+ "er_tripreim_grid_mb";
				} else {
					domainContextUrl = domainContextUrl
							+ "mobile.html#/form/er_mainpage_daily/?formId="
							+ entityId + "_mob";
				}
			} else {
				if(ErEntityTypeUtils.isTripReimburseBill(entityId) && ErStdConfig.isEnableGridStyleInTripReimMob()) {
					domainContextUrl = domainContextUrl
							+ "index.html?formId="
							+ "er_tripreimbill_grid";
				} else {
					domainContextUrl = domainContextUrl
							+ "index.html?formId="
							+ entityId;
				}
			}
		} else if ("list".equals(openType)) {
			if (ismobile) {
				domainContextUrl = domainContextUrl
						+ "mobile.html?type=mobilelist&billFormId=";
				if(ErEntityTypeUtils.isTripReimburseBill(entityId)) {
					domainContextUrl = domainContextUrl
							+ (ErStdConfig.isEnableGridStyleInTripReimMob() ? "er_tripreim_grid_mb" : entityId);
				} else {
					domainContextUrl = domainContextUrl
							+ entityId;
				}

				// The mobile list template defaults to bos_moblist. It is replaced by the
				// BillMobListTemplateEnum entry for the entity or, failing that, by a non-blank
				// key from getListTemplateKey.
				String mobListTemplateUrl = "&form=bos_moblist";
				if(Arrays.stream(BillMobListTemplateEnum.values()).anyMatch(billMobListTemplateEnum -> billMobListTemplateEnum.getEntityId().equals(entityId))) {
					mobListTemplateUrl = "&form=" + BillMobListTemplateEnum.getMobListTemplateEntityId(entityId);
				} else {
					String mobListTemplateKey = getListTemplateKey(entityId, ismobile);
					if(org.apache.commons.lang3.StringUtils.isNotBlank(mobListTemplateKey)) {
						mobListTemplateUrl = "&form=" + mobListTemplateKey;
					}
				}
				domainContextUrl = domainContextUrl
						+ mobListTemplateUrl + "&datapermission=true";
			} else {
				if(ErEntityTypeUtils.isTripReimburseBill(entityId)) {
					domainContextUrl = domainContextUrl
							+ "index.html?type=list&billFormId="
							+ (ErStdConfig.isEnableGridStyleInTripReimMob() ? "er_tripreimbill_grid" : entityId)
							+ "&formId=bos_list&datapermission=true";
				} else {
					domainContextUrl = domainContextUrl
							+ "index.html?type=list&billFormId="
							+ entityId
							+ "&formId=bos_list&datapermission=true";
				}
			}
		}
		// paramUrl follows appUrl, so a desktop prepay form with no license modules and param
		// {"a":1} gives the context URL plus index.html?formId=er_prepaybill&license=cexp&a=1.
		return domainContextUrl + appUrl + paramUrl;
	}

	/**
	 * Bill and base form models go through the private builder. Every other entity type opens as a
	 * single form, on the mobile page when ismobile is true or the type is MobileFormModel. Only
	 * entities listed in BillAppEnum receive a license parameter.
	 */
	public static String getWorkbenchUrl(String entityId, boolean ismobile, String openType, String param, String entityType) {
		if("BillFormModel".equals(entityType) || "BaseFormModel".equals(entityType)) {
			return getWorkbenchUrl(entityId, ismobile, openType, param);
		} else {
			String domainContextUrl = getMobPageDomainContextUrl();
			if (ismobile || "MobileFormModel".equals(entityType)) {
				domainContextUrl = domainContextUrl
						+ "mobile.html#/form/er_mainpage_daily/?formId="
						+ entityId;
			} else {
				domainContextUrl = domainContextUrl
						+ "index.html?formId="
						+ entityId;
			}
			String appUrl = "";
			if (Arrays.stream(BillAppEnum.values()).anyMatch(billAppEnum -> billAppEnum.getEntityId().equals(entityId))) {
				appUrl = "&license=" + BillAppEnum.getAppKeyByEntityId(entityId);
			}
			StringBuffer paramUrl = new StringBuffer();
			if(org.apache.commons.lang3.StringUtils.isNotBlank(param)) {
				try {
					Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(param, Map.class);
					if(paramMap != null && !paramMap.isEmpty()) {
						Iterator iterator = paramMap.entrySet().iterator();
						while(iterator.hasNext()) {
							Map.Entry<Object, Object> entrySet = (Map.Entry)iterator.next();
							paramUrl.append("&").append(entrySet.getKey()).append("=").append(entrySet.getValue());
						}
					}
				} catch (Exception e) {
					logger.error("SerializationUtils.fromJsonString error", e);
				}

			}
			return domainContextUrl + appUrl + paramUrl;
		}
	}

    /**
     * Concatenates without adding a separator, so relateIconUrl must be a path relative to the
     * domain context URL.
     */
    public static String getIconUrl(String relateIconUrl) {
        String domainContextUrl = getMobPageDomainContextUrl();
        return domainContextUrl + relateIconUrl;
    }

    /**
     * @Description：根据地标名获取经纬度
     */
    public static JSONObject getLandmarkLocation(String landmark,String city) {
        // 根据地标名获取经纬度
		String geocoder = MapEnum.BAIDU.geocoder(landmark, city);
		// 解析接口返回数据
		if (null == geocoder) {
			logger.info("jsonObject is null");
            return null;
        }
		JSONObject jsonObject = JSON.parseObject(geocoder);
		// The Baidu geocoder signals success with status 0. Any other status, unparsable text or a
		// missing result yields null, so callers get a location object only on success.
		if(null == jsonObject || !"0".equals(jsonObject.getString("status")) || null == jsonObject.get("result")) {
			logger.info("jsonObject {}", jsonObject);
			return null;
		}
		JSONObject result = jsonObject.getJSONObject("result");
        // 经纬度
        return result.getJSONObject("location");
    }

	/**
	 * @Description：多语言翻译
	 */
    public static String multiLanguageAgent(String str){
		// Translation happens only when ai.h5.language and ai.h5.translatePrompt are both
		// configured, the prompt record is found, and the agent answers errCode 0 with a map in
		// data; in every other case the original str comes back unchanged. The target language
		// reaches the prompt as the variable language. The model's llmValue, or an empty string if
		// it is absent, goes through cleanPromptOutput before being returned.
		String language = ErStdConfig.get("ai.h5.language");
		if (language != null) {
			String promptNumber = ErStdConfig.get("ai.h5.translatePrompt");
			Long promptId = null;
			if (org.apache.commons.lang3.StringUtils.isNotBlank(promptNumber)) {
				DynamicObject gaiPromptObject = getGaiPromptObject(promptNumber);
				if(gaiPromptObject != null) {
					promptId = (Long) gaiPromptObject.getPkValue();
					Map<String, String> variableMap = Maps.newHashMapWithExpectedSize(1);
					variableMap.put("language", language);
					Map<String, Object> res = invokePromptAgentService(str, promptId, variableMap);
					if (res != null && "0".equals(res.get("errCode"))) {
						Object data = res.get("data");
						if (data instanceof Map) {
							// 提示词应用回传
							String llmValue = (String) ((Map) data).getOrDefault("llmValue", "");
							String value = cleanPromptOutput(llmValue);
							return value;
						}
					}
				}
			}
		}
		return str;
    }

    /**
	 * 获取许可分组ID
	 */
	public static Long getGroupID() {
		Long groupId = 0L;
		if(ErCommonUtils.isXkModeType()){
			groupId = XK_GROUPID;
		} else {
			groupId = XH_GROUPID;
		}
		return groupId;
	}

	/**
	 * Read, increment and write of the used-license counter, serialized across nodes by a
	 * distributed lock named ERAI plus the group ID. Each successful run adds one: a stored 4
	 * becomes 5, 5 is written to er_stdconfig and 5 is sent to the license service. With no stored
	 * row, getUsedLicNumber gives 0 and a new row holding 1 is inserted. Returns false when the
	 * lock isn't obtained within 1000 ms or any step throws.
	 */
	public static boolean doWritebackLicGroupAssignCount() {

		boolean ret = false;
		// 获取许可分组ID
		Long groupId = getGroupID();
		String key = "ERAI" + groupId;

		try (DLock lock = DLock.create(key)) {
			//获取锁
			boolean lockFlag = lock.tryLock(1000);
			if(lockFlag){
				//获取licence总数
				int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
				//获取使用总数
				int usedNumber = getUsedLicNumber(key) + 1;

				//保存使用数量
				DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
				// The lock key doubles as the er_stdconfig key that getUsedLicNumber reads, so the
				// insert and the update act on the same row.
				if (queryOne == null) {
					// A new row needs its fid generated for t_er_stdconfig before the insert.
					long[] pkids = DB.genLongIds("t_er_stdconfig", 1);
					List<Object[]> insertList = new LinkedList<>();

					insertList.add(new Object[] {pkids[0],key, String.valueOf(usedNumber)});
					String insertSql = "INSERT INTO t_er_stdconfig(fid,fkey,fvalue) values (?,?,?)";
					DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
				} else {
					List<Object[]> updateList = new LinkedList<>();


					updateList.add(new Object[] {String.valueOf(usedNumber),key});
					String updateSql = "update t_er_stdconfig set fvalue = ? where fkey = ?";
					DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
				}
				//回传要修改的licencegroup的总人数
				Map<Long, Integer> groupIdAndCount = new HashMap<>(1);
				groupIdAndCount.put(groupId, usedNumber);
				ret = LicenseServiceHelper.updateLicGroupAssignCount(groupIdAndCount);
				logger.info("doWritebackLicGroupAssignCount ret {} {} {}",ret,totalNumber,usedNumber);
			}else{
				logger.info("doWritebackLicGroupAssignCount 获取锁失败");
			}
		} catch (Exception ex){
			logger.error("doWritebackLicGroupAssignCount error",ex);
		}
		logger.info("doWritebackLicGroupAssignCount ret {}" ,ret);
		return ret;
	}

	/**
	 * Stops at the first successful write-back. After MAX_TRY_TIMES failures it returns silently,
	 * leaving the errors only in the log.
	 */
	public static void writebackLicGroupAssign() {
		//回传失败则重试
		for (int i=0;i<MAX_TRY_TIMES;i++) {
			boolean writebackRes=doWritebackLicGroupAssignCount();
			if(writebackRes) {
				break;
			}

		}
	}

	/**
	 * The argument is the full config key, ERAI plus the group ID, not the bare group ID. A
	 * missing row, a non-numeric value or a failed query all give 0.
	 */
	public static int getUsedLicNumber(String groupId) {
		int usedLicNumber = 0;
		try {
			//从标准配置表里读取使用数量
			DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", groupId)});
			if (queryOne != null) {
				usedLicNumber = Integer.parseInt(queryOne.getString("value"));
			}
		} catch (Exception e) {
			logger.error("getUsedLicNumber error", e);
		}
		logger.info("usedLicNumber {} ",usedLicNumber);
		return usedLicNumber;
	}

	/**
	 * Counts pending message-center tasks for the given user only; the total comes straight from
	 * MessageCenterServiceHelper.
	 */
	public static Long getToHandleTaskCountByUserId(Long userId) {
		Long total = 0L;
		MessageCenterParams messageCenterParams = new MessageCenterParams();
		messageCenterParams.setUserId(userId);
		total = MessageCenterServiceHelper.getToHandleTaskCount(messageCenterParams);
		logger.info("getToHandleTaskCountByUserId total {} ",total);
		return total;
	}

	/**
	 * Replaces the user's menu list for one menu group. params needs a non-blank id (the menu
	 * group) and a non-empty items array whose entries carry numeric id strings; anything else is
	 * logged and ignored. Existing er_memu_user_relsetting rows for that group and user are
	 * deleted before new ones are saved, so both steps run in one required transaction and under a
	 * lock to keep concurrent saves from interleaving.
	 */
	public static void saveWorkbench(Long userId, JSONObject params) {
		//是否为空判断
		if (params == null || org.apache.commons.lang3.StringUtils.isBlank(params.getString("id")) || params.getJSONArray("items") == null || params.getJSONArray("items").size() == 0) {
			logger.info("saveWorkbench回传数据不符合要求 {}", params != null ? params.toJSONString() : "");
			return;
		}
		//执行保存逻辑
		try (TXHandle txHandle = TX.required()) {

			try {
				String entityId = "er_memu_user_relsetting";
				try (DLock dLock = DLock.create("er_" + entityId + RequestContext.get().getCurrUserId())) {
					// If the 10 second lock wait runs out, nothing is deleted or saved and only an
					// error is logged; the call still returns normally.
					if (dLock.tryLock(10000)) {
						int res = DeleteServiceHelper.delete(entityId,
								new QFilter[]{new QFilter("menugroup", "=", params.getString("id")), new QFilter("user", "=", userId)});
						logger.info("DeleteServiceHelper.delete: {} 数量为 {}", entityId, res);
						JSONArray items = params.getJSONArray("items");
						DynamicObject[] dyns = new DynamicObject[items.size()];
						String id = params.getString("id");
						Set<String> idSets = new HashSet<>();
						// menuorder follows the position in items, starting at 1, so item order
						// sets display order. An item id that repeats within the group is skipped,
						// so ids [7, 9, 7] give rows for 7 with order 1 and 9 with order 2 only.
						for (int i = 0; i < items.size(); i++) {
							if (!idSets.contains(items.getJSONObject(i).getString("id") + "&" + id)) {
								idSets.add(items.getJSONObject(i).getString("id") + "&" + id);
								MainEntityType memuUserRelsetting = EntityMetadataCache.getDataEntityType(entityId);
								dyns[i] = new DynamicObject(memuUserRelsetting, ORM.create().genLongId(memuUserRelsetting));
								dyns[i].set("status", "C");
								dyns[i].set("creator", userId);
								dyns[i].set("modifier", userId);
								dyns[i].set("user", userId);
								dyns[i].set("enable", "1");
								dyns[i].set("menuorder", i + 1);
								dyns[i].set("menugroup", id);
								// Long.valueOf throws on a non-numeric item id. The catch below
								// then rolls the transaction back.
								dyns[i].set("menu", Long.valueOf(items.getJSONObject(i).getString("id")));
								dyns[i].set("modifytime", new Date());
								dyns[i].set("createtime", new Date());
							}
						}
						OperationServiceHelper.executeOperate("save", entityId, dyns, OperateOption.create());
					} else {
						logger.error("save: {}获取锁超时", entityId);
					}
				} catch (Exception lockException) {
					// Any failure while holding the lock, including one from delete or save, marks
					// the transaction for rollback, which also undoes the earlier delete. The
					// failure is then rethrown wrapped in a RuntimeException.
					txHandle.markRollback();
					throw new RuntimeException(lockException);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
