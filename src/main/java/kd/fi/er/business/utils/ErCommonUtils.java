/*
 * Static helpers for the expense module, covering four areas: per-company expense parameters, the
 * shared "er" app cache, entity fields and form views, and converting dates and formatting
 * amounts. Most parameter getters go through getEMParameter(long, String). On its first call in a
 * thread it loads a company's whole parameter map and caches it in ThreadCache, so later calls in
 * the same thread only do a map lookup. The getters then apply their own defaults and parse the
 * raw value. The field and view helpers call hasProperties before reading, so a field missing from
 * an entity yields a default instead of an exception.
 */
package kd.fi.er.business.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.model.EntityInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 费用云通用工具类
 */
public class ErCommonUtils {

	/**
	 *logger
	 */
	private static final Log log = LogFactory.getLog(ErCommonUtils.class);

    /**
     * Sentinel stored in ThreadCache in place of null, so that "loaded, but no parameter map
     * exists" is told apart from "not loaded yet" and the loader is not called again in the same
     * thread.
     */
    private static final Object NULL_OBJECT = new Object();

    /**
     * Prefix of the ThreadCache keys; getEMParameter appends the company id, so each company's
     * parameter map is cached separately.
     */
    private static final String THREAD_CACHE_KEY = "kd.fi.er.business.utils.ErCommonUtils.getEMParameter(long, String)";
	/**
	 * Upper bound used by getResendCountFromAppCache: once the stored count reaches this value the
	 * key is removed and counting starts over.
	 */
	public static final int RESEND_COUNT = 1;

	/*
	 * 描述：是否为研发环境
	 */
	public static boolean isResearchEnvironment() {
		// Compared against a fixed set of tenant names, joined with commas into one string and
		// searched with String.contains.
		String tenantId = RequestContext.get().getTenantId();
		String researchEnvs = String.join(",", "tenant_devfi_dev", "tenant_devfi_test", "tenant_patchfi_dev",
				"tenant_feature_sit_fi_dev", "baseline_a", "baseline_b", "baseline_c");
		return researchEnvs.contains(tenantId);
	}

	/**
	 * 获取表单ID，如ID为空则自动生成新ID并set回去
	 *
	 * @param dataModel
	 * @return
	 */
	public static Long genBillIdIfNotExist(IDataModel dataModel) {
		return genBillIdIfNotExist(dataModel.getDataEntity());
	}

	/**
	 * 获取表单ID，如ID为空则自动生成新ID并set回去
	 *
	 * @param dataEntity
	 * @return
	 */
	public static Long genBillIdIfNotExist(DynamicObject dataEntity) {
		// The primary key is cast to Long, so this only works for entities whose key is a Long; a
		// null key and a key of 0 both count as "not yet assigned".
		Long billId = (Long) dataEntity.getPkValue();
		if (billId == null || Objects.equals(billId, 0L)) {
			// A new id is generated for the entity's own type and written back to "id", so later
			// saves and lookups use the same value that is returned.
			billId = ORM.create().genLongId(dataEntity.getDataEntityType());
			dataEntity.set("id", billId);
		}
		return billId;
	}

	/**
	 * 数组元素用指定的字符分隔(仅join()方法不满足使用抽取该方法)
	 *
	 * @param arr
	 * @return
	 */
	public static String join(String[] arr, String separator) {
		// Each element is followed by the separator, and the trailing one is cut at its last
		// occurrence, e.g. ["a","b"] with "," builds "a,b," and returns "a,b"; an empty array
		// returns null rather than "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			sb.append(arr[i]).append(separator);
		}
		if (sb.length() > 0) {
			return sb.substring(0, sb.lastIndexOf(separator));
		}
		return null;
	}

	/**
	 * Same trailing-separator trimming as the array overload, using each element's string form; an
	 * empty collection returns null.
	 */
	public static String join(Collection arr, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : arr) {
			sb.append(obj).append(separator);
		}
		if (sb.length() > 0) {
			return sb.substring(0, sb.lastIndexOf(separator));
		}
		return null;
	}

	/**
	 * Copies the varargs array before handing it to join(String[], String), which only reads it.
	 */
	public static String join(String separator, String... arr) {
		String arrnew[] = arr.clone();
		return join(arrnew, separator);
	}

	/**
	 * 用于根据entity对象)(单据或分录)获取该entity的主表ID来查询该entity(有些场景多个entity用同一张主表,但entity不一样,所以不能通过id查询entity)
	 *
	 * @param entity
	 * @return
	 */
	@SdkDeprecated
	public static Long getPk(Object entity) {
		// When getPkValue is null, the value of an "id" property is tried, if the type has one. A
		// non-Long key is converted through its string form, e.g. "123" becomes 123L, and a
		// still-null key becomes 0L. Arguments that are neither a DynamicObject, Long nor Integer
		// return null.
		if (entity instanceof DynamicObject) {
			DynamicObject entityDyObj = (DynamicObject) entity;
			Object pkValue = entityDyObj.getPkValue();
			if (pkValue == null && hasProperties(entityDyObj, "id")) {
				pkValue = entityDyObj.get("id");
			}
			if (pkValue instanceof Long) {
				return (Long) pkValue;
			} else {
				return Long.valueOf(pkValue == null ? "0" : pkValue.toString());
			}
		} else if (entity instanceof Long) {
			return (Long) entity;
		} else if (entity instanceof Integer) {
			return Long.valueOf(entity.toString());
		}
		return null;
	}

	/**
	 * 将pojo转化为json
	 *
	 * @param obj
	 * @return
	 */
	public static String pojo2Json(Object obj) {
		try {
			// A new ObjectMapper is built on every call; NON_NULL leaves properties whose value is
			// null out of the output. Checked Jackson errors are rethrown unchecked.
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			return objectMapper.writeValueAsString(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将json转化为pojo
	 *
	 * @param <T>
	 * @param type
	 * @param json
	 * @return
	 */
	public static <T> T json2Pojo(Class<T> type, String json) {
		try {
			// Parse failures, e.g. malformed JSON or a property the type lacks, are rethrown as
			// RuntimeException wrapping the Jackson error.
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			return objectMapper.readValue(json, type);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 判断此map是否为空
	 *
	 * @param map
	 * @return true:map为空, false:map为非空
	 */
	public static boolean isEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	/**
	 * 是否空集合
	 *
	 * @param collection
	 * @return
	 */
	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.size() == 0;
	}

	/**
	 * 判断此数组是否为空
	 *
	 * @param arr
	 * @return true:数组为空, false:数组为非空
	 */
	public static boolean isEmpty(Object[] arr) {
		return arr == null || arr.length == 0;
	}

	/**
	 * 将key集合转化成map，key:value 一一对应
	 *
	 * @param collection
	 * @return
	 */
	public static Map key2Map(Collection collection) {
		// Each element is mapped to itself, so the map serves as a hash set; filter relies on it
		// for lookups that are constant time on average. Duplicate elements collapse into one
		// entry.
		Map map = Maps.newHashMapWithExpectedSize(collection.size());
		for (Object value : collection) {
			map.put(value, value);
		}
		return map;
	}

	/**
	 * 将key数组转换为map，key:value一一对应
	 *
	 * @param arr
	 * @return
	 */
	public static Map key2Map(Object[] arr) {
		Map map = Maps.newHashMapWithExpectedSize(arr.length);
		for (Object value : arr) {
			map.put(value, value);
		}
		return map;
	}

	/**
	 * 过滤元素 保留 list中有 filterList 无
	 *
	 * @param filterList
	 * @param list
	 * @return
	 */
	public static List filter(List filterList, List list) {
		// Keeps the elements of list that do not occur in filterList, in their original order and
		// with duplicates kept, e.g. filterList [2] and list [1,2,3,1] give [1,3,1]. Matching uses
		// equals/hashCode through key2Map.
		List retList = new ArrayList();
		Map filterMap = ErCommonUtils.key2Map(filterList);
		for (Object obj : list) {
			if (!filterMap.containsKey(obj)) {
				retList.add(obj);
			}
		}
		return retList;
	}

	/**
	 * 过滤元素 保留 arr中有 filterArr 无
	 *
	 * @param filterArr
	 * @param arr
	 * @return
	 */
	public static Object[] filter(Object[] filterArr, Object[] arr) {
		// Array form of filter with the same rules; the result is always an Object[], whatever the
		// component type of the input.
		List retList = new ArrayList();
		Map filterMap = ErCommonUtils.key2Map(filterArr);
		for (Object obj : arr) {
			if (!filterMap.containsKey(obj)) {
				retList.add(obj);
			}
		}
		return retList.toArray();
	}

	/**
	 * 获取借款检查类型参数，未设置时默认为"2"
	 *
	 * @param companyId
	 * @return
	 */
	@SdkDeprecated
	public static Object getLoanCheckType(long companyId) {
		// Falls back to "2" when the company has no "er010" value; any value found is returned as
		// its string form.
		Object loanCheckType = ErCommonUtils.getEMParameter(companyId, "er010");
		return loanCheckType == null ? "2" : loanCheckType.toString();
	}

	/**
	 * 是否启用差旅标准
	 *
	 * @param companyId
	 * @return
	 */
	@Deprecated
	public static boolean getEnableTripStandard(long companyId) {
		return SystemParamterUtil.isEnableTripStandard(companyId);
	}

	/**
	 * 更新行程分录状态
	 *
	 * @param bill
	 * @param billState
	 */
	@Deprecated
	public static void updateBillEntryState(DynamicObject bill, String billState) {
		// Every row of the "tripentry" collection is set to the same status; nothing is saved
		// here, the change stays in the given object.
		DynamicObjectCollection tripenrtys = bill.getDynamicObjectCollection("tripentry");
		for (DynamicObject tripenrty : tripenrtys) {
			tripenrty.set("tripentrystatus", billState);
		}
	}

	/**
	 * Missing parameter means 0 days; a value that is not an integer string throws
	 * NumberFormatException from parseInt.
	 */
	@Deprecated
	public static int getSubsidiesDays(long companyId) {
		Object value = getEMParameter(companyId, "subsidiesdays");
		if (value == null) {
			return 0;
		}
		return Integer.parseInt(value.toString());
	}

	public static int getResendCountFromAppCache(String key) {
		// Toggles between 0 and RESEND_COUNT. First call: nothing stored, so it returns 0 and
		// stores 1. Second call: it reads 1, which equals RESEND_COUNT, so it removes the key and
		// returns 1. A third call starts again at 0.
		Integer count = (Integer) AppCache.get("er").get(key, Integer.class);
		int countFlag = 0;
		int result = 0;
		if (null != count) {
			countFlag = count.intValue();
			result = countFlag;
			countFlag++;
		} else {
			result = countFlag;
			countFlag++;
		}
		if (result == RESEND_COUNT) {
			AppCache.get("er").remove(key);
			return result;
		}
		AppCache.get("er").put(key, Integer.valueOf(countFlag));
		return result;
	}

	/**
	 * Clears a key from the same "er" app cache used by the other AppCache helpers, e.g. to reset
	 * the counter kept by getResendCountFromAppCache.
	 */
	public static void removeKeyFromAppCache(String key) {
		AppCache.get("er").remove(key);
	}

	@SdkDeprecated
	public static void putKeyValueToAppCache(String key, Object value) {
		AppCache.get("er").put(key, value);
	}

	@SdkDeprecated
	public static void putKeyValueToAppCache(String key, Object value, int timeout) {
		AppCache.get("er").put(key, value, timeout);
	}

	@SdkDeprecated
	public static <T> T getKeyValueFromAppCache(String key, Class<T> clazz) {
		T t = (T) AppCache.get("er").get(key, clazz);
		return t;
	}

	// 根据组织获取公司
	public static Long getCompanyIdByOrgId(Long orgId) {
		// Asks the org service for the company the org belongs to and unboxes its "id" entry.
		return (Long) OrgUnitServiceHelper.getCompanyfromOrg(orgId).get("id");
	}

	public static int getEnableInvoiceAfterReimburse(long companyId) {
		// Defaults to 1 when the parameter is not set; the other integer getters below follow the
		// same parse-or-default pattern with their own defaults.
		Object emParameter = getEMParameter(companyId, "invoiceAfterReimburse");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 1;
	}

	public static int getEnablePayAfterInvoice(long companyId) {
		Object emParameter = getEMParameter(companyId, "payAfterInvoice");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 0;
	}

	@Deprecated
	public static int getEnableAlterCostBear(long companyId) {
		Object emParameter = getEMParameter(companyId, "alterCostBear");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 0;
	}

	/**
	 * 获取费用显示方式
	 */
	@SdkDeprecated
	public static int getExpenseAssumeShowTypes(long companyId) {
		Object emParameter = getEMParameter(companyId, "expensesassumeshowtypes");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 1;
	}

	/**
	 * 获得单据存储限制
	 * 
	 * @param companyId
	 * @param entityType
	 * @return
	 */
	public static boolean storageLimits(Long companyId, String entityType) {
		// The parameter holds a comma-separated list of entity names. The check is an exact
		// element match, so "a,b" contains "b" but not "ab"; an unset or empty parameter gives
		// false.
		String value = (String) ErCommonUtils.getEMParameter(companyId, "storageLimits");
		if (value != null && StringUtils.isNotEmpty(value)) {
			List<String> billList = Arrays.asList(value.split(","));
			return billList.contains(entityType);
		}
		return false;
	}

	/**
	 * 获取费控参数
	 *
	 * @param companyId
	 * @param parameterName
	 * @return
	 */
	@SdkDeprecated
	public static Object getEMParameter(long companyId, String parameterName) {
		// 优先从ThreadCache取参数
        String key = String.format("%s,%s", THREAD_CACHE_KEY, companyId);
        // Local variables for the cached parameter map and the looked-up value; value stays null
        // when the map or the entry is absent.
        Object paramData = null;
        Object value = null;
		// Cache hit path: the sentinel is turned back into null, and lookups are by lowercase
		// parameter name, so callers may pass names in any case. No log line is written on this
		// path.
		if (ThreadCache.exists(key)) {
			paramData = ThreadCache.get(key);
            if (paramData == NULL_OBJECT) {
                paramData = null;
            }
            if (paramData != null) {
                value = ((Map) paramData).get(parameterName.toLowerCase());
            }
            return value;
        }
		// 获取单据参数信息
		AppParam appParam = getAppParam(companyId);
		// Cache miss path: the whole parameter map for the company is loaded once and cached for
		// the thread, and a null map is cached as NULL_OBJECT.
		paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		if (paramData == null) {
			ThreadCache.put(key, NULL_OBJECT);
		} else {
			ThreadCache.put(key, paramData);
		}

		if (paramData != null) {
			value = ((Map) paramData).get(parameterName.toLowerCase());
		}
		log.info("费用获取参数>>>> companyId: " + companyId + ", parameterName : " + parameterName + ", value : "
				+ (value == null ? "" : value));
		return value;
	}

	/**
	 * 获取费用参数
	 *
	 * @param companyId
	 * @param parameterName
	 * @return
	 */
	@SdkDeprecated
	public static Object getEMParameter(Long companyId, String parameterName) {
		// A null company id is answered with null right away, instead of building an AppParam with
		// a null org.
		if (companyId == null) {
			log.info("费用获取参数>>>> companyId 为 null，parameterName : " + parameterName + "，直接返回 null");
			return null;
		}
		return getEMParameter(companyId.longValue(), parameterName);
	}

	/**
	 * 批量获取费用参数
	 *
	 * @param companyIds
	 * @param parameterName
	 * @return
	 */
	public static Map<Long, Object> getEMParameter(List<Long> companyIds, String parameterName) {

		// 以第一个公司构造参数对象，按公司批量加载
		AppParam appParam = getAppParam(companyIds.get(0));
		// 获取单据参数信息
		Map<String, Map<String, Object>> paramsMap = SystemParamServiceHelper
				.loadBatchAppParameterByOrgFromCache(appParam, companyIds);
		// All companies are loaded in one batch call, using an AppParam built from the first id,
		// so the list must not be empty. The string keys returned are turned back into Long ids.
		// Unlike the single-company version, the parameter name is used as given, not lowercased,
		// and nothing goes through ThreadCache.
		return paramsMap.entrySet().stream()
				.collect(HashMap::new, (m, e) -> m.put(Long.valueOf(e.getKey()), e.getValue().get(parameterName)),
						HashMap::putAll);
	}

	/**
	 * 获取固定资产参数
	 *
	 * @param companyId
	 * @param parameterName
	 * @return
	 */
	public static Object getFAParameter(long companyId, String parameterName) {
		// No ThreadCache here, so each call goes to SystemParamServiceHelper; lookups are by
		// lowercase parameter name, as in getEMParameter.
		Object paramData = null;
		log.info("开始调用接口获取paramData>>>> companyId: " + companyId);
		AppParam appParam = getFaParam(companyId);
		paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		log.info("结束调用接口获取paramData>>>> companyId: " + companyId);
		Object value = null;
		if (paramData != null) {
			value = ((Map) paramData).get(parameterName.toLowerCase());
		}
		log.info("固定资产获取参数>>>> companyId: " + companyId + ", parameterName : " + parameterName + ", value : "
				+ (value == null ? "" : value));
		return value;
	}

	public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice,
			String isAllInvoice) {
		// paperlessParam stays false when no company is given, in which case the method always
		// returns true.
		boolean paperlessParam = false;
		if (company != null) {
			Long companyId = (Long) company.getPkValue();
			paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
		}

		// Returns false only when image integration is on, paperless reporting is on, and either
		// there is no invoice or isAllInvoice is "1" or "0"; every other combination returns true.
		if (imageParam) {
			// 无纸化未启用，集成发票云影像 和 启用无纸化 集成发票云影像 --------- 勾选集成发票云影像
			if (paperlessParam == false) {
				return true;
				// 无纸化启用，集成发票云影像 （无发票，部分/全部发票已上传）
			} else if (paperlessParam && (isNoInvoice || StringUtils.equals(isAllInvoice, "1")
					|| StringUtils.equals(isAllInvoice, "0"))) {
				return false;
			}
		}

		return true;
	}

	public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice,
			String isAllInvoice, boolean needUploadInvoice) {
		// Same paperless lookup as the four-argument version; a null company means paperless is
		// treated as off.
		boolean paperlessParam = false;
		if (company != null) {
			Long companyId = (Long) company.getPkValue();
			paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
		}
		log.info("是否集成发票云影像：" + imageParam + "，发票状态：" + isAllInvoice + "，有待上传的纸票/附件：" + needUploadInvoice + "，无纸化报账："
				+ paperlessParam);
		// With image integration on and paperless on, the answer in the no-invoice or "1"/"0"
		// invoice cases depends on needUploadInvoice, e.g. isAllInvoice "1" with nothing left to
		// upload gives false. All other paths return true.
		if (imageParam) {
			// 无纸化未启用，集成发票云影像 和 启用无纸化 集成发票云影像 --------- 勾选集成发票云影像
			if (paperlessParam == false) {
				return true;
				// 无纸化启用，集成发票云影像 （无发票，部分/全部发票已上传）
			} else if ((paperlessParam && isNoInvoice) || (StringUtils.equals(isAllInvoice, "1")
					|| (StringUtils.equals(isAllInvoice, "0")))) {
				if (needUploadInvoice) {
					return true;
				} else {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 获取费控参数(更新前查询费控参数调用)
	 *
	 * @param companyId
	 * @param parameterName
	 * @return
	 */
	public static Object getEMParameterUpdate(Long companyId, String parameterName) {
		// 获取单据参数信息
		AppParam appParam = getAppParam(companyId);
		// Reads straight from SystemParamServiceHelper without the thread cache, so a value saved
		// earlier in the same thread is seen here.
		Map<String, Object> appParaCache = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return appParaCache.get(parameterName.toLowerCase());
	}

	/**
	 * 保存费用参数
	 * 
	 * @param companyId     公司id
	 * @param parameterName 参数名
	 * @param value         参数值
	 */
	public static void saveEMParameter(long companyId, String parameterName, Object value) {
		AppParam appParam = getAppParam(companyId);
		// The full parameter map is loaded, changed in place and saved back as a whole, so the
		// other parameters of the company are written unchanged along with it. The name is stored
		// as given, not lowercased.
		Map<String, Object> paramCacheMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		paramCacheMap.put(parameterName, value);
		SystemParamServiceHelper.saveAppParameter(appParam.getAppId(), appParam.getViewType(), appParam.getOrgId(),
				appParam.getActBookId(), paramCacheMap);
		// 重新把ThreadCache也更新：清掉 getEMParameter 缓存的公司参数，下次读取时重新加载
		String key = String.format("%s,%s", THREAD_CACHE_KEY, companyId);
		ThreadCache.remove(key);
	}

	// 获取费控参数appParam
	private static AppParam getAppParam(long companyId) {
		// Expense parameters are stored per company: the company id is the org and the accounting
		// book is fixed at 0.
		String appId = "10MYBGBYHXDU";
		String viewType = "01";
		Long orgId = companyId;
		Long actBookId = 0L;
		AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);
		return appParam;
	}

	// 获取费控参数appParam
	private static AppParam getAppParam(Long companyId) {
		// Same AppParam as the long overload; a null companyId gives an AppParam with a null org
		// id.
		String appId = "10MYBGBYHXDU";
		String viewType = "01";
		Long orgId = companyId;
		Long actBookId = 0L;
		AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);
		return appParam;
	}

	// 获取固定资产参数
	private static AppParam getFaParam(long companyId) {
		// Fixed-asset parameters use a different app id but the same view type and book 0 as the
		// expense ones.
		String appId = "83bfebc800001aac";
		String viewType = "01";
		Long orgId = companyId;
		Long actBookId = 0L;
		AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);
		return appParam;
	}

	/**
	 * Date转换为LocalDate
	 *
	 * @param date
	 * @return
	 */
	@SdkDeprecated
	public static LocalDate getLocalDateFromDate(Date date) {
		if (date == null) {
			return null;
		}
		Instant instant = date.toInstant();
		// Uses the JVM default zone, so the same Date can give different days on servers in
		// different zones.
		ZoneId zoneId = ZoneId.systemDefault();
		LocalDate localDate = instant.atZone(zoneId).toLocalDate();
		return localDate;
	}

	/**
	 * LocalDate转换为Date
	 *
	 * @param localDate
	 * @return
	 */
	@SdkDeprecated
	public static Date getDateFromLocalDate(LocalDate localDate) {
		if (localDate == null) {
			return null;
		}
		ZoneId zoneId = ZoneId.systemDefault();
		// The result is midnight at the start of that day in the JVM default zone.
		Instant instant = localDate.atStartOfDay(zoneId).toInstant();
		return Date.from(instant);
	}

	/**
	 *
	 * @Description : 从LocalDateTime得到Date
	 */
	public static Date getDateFromLocalDate(LocalDateTime localDateTime) {
		// Interprets the local date-time in the JVM default zone; unlike the LocalDate overload, a
		// null argument is not checked here.
		Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
		return date;
	}

	/**
	 * 根据金额和币别信息生成带币别符号的字符串，用于表单显示
	 * 
	 * @param amount
	 * @param currencyBO
	 * @return
	 */
	@Deprecated
	@SdkDeprecated
	public static String getMoneyStringWithSymbol(BigDecimal amount, CurrencyBO currencyBO) {
		/** 如果金额为空改为0.00 */
		String formattedAmount = "0.00";
		// The result of getFormattedMoneyString replaces the "0.00" start value, so a null amount
		// is shown as zero at the currency's precision, e.g. "0.00" for precision 2.
		formattedAmount = getFormattedMoneyString(amount, currencyBO);
		/** 加币别简写符号 */
		return currencyBO.getSymbol() + formattedAmount;
	}

	/**
	 * 根据金额和币别信息生成字符串，用于表单显示
	 * 
	 * @param amount
	 * @param currencyBO
	 * @return
	 */
	@Deprecated
	@SdkDeprecated
	public static String getFormattedMoneyString(BigDecimal amount, CurrencyBO currencyBO) {
		/** 如果金额为空，则修改为0 */
		amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
		/** 设置精度 */
		amount = amount.setScale(currencyBO.getPrecision(), RoundingMode.HALF_EVEN);
		// Rounds half-even to the currency's precision before formatting, e.g. 2.345 at precision
		// 2 becomes 2.34 and 2.355 becomes 2.36.
		String formattedAmount = currencyBO.getDefaultDecimalFormat().format(amount);

		return formattedAmount;
	}

	/**
	 * 根据金额和精度信息生成字符串
	 * 
	 * @param amount
	 * @param precision
	 * @return
	 */
	public static String getFormattedMoneyString(BigDecimal amount, int precision) {
		/** 如果金额为空，则修改为0 */
		amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
		/** 设置精度 */
		amount = amount.setScale(precision, RoundingMode.HALF_EVEN);
		// Builds a grouping pattern with exactly precision decimals, e.g. precision 2 gives
		// ",##0.00", so 1234567.891 is rounded half-even to 1234567.89 and printed as
		// "1,234,567.89".
		String formatStr = precision > 0 ? ",##0." + StringUtils.repeat("0", precision) : ",##0";
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat = new DecimalFormat(formatStr);
		String formattedAmount = decimalFormat.format(amount);

		return formattedAmount;
	}

	/**
	 * 返回格式化后的金额与单位的string[], 金额最多保留2位小数
	 * 
	 * @param amount
	 * @param precision
	 * @return
	 */
	public static String[] getFormattedMoneyStringWithUnit(BigDecimal amount, int precision) {
		String[] moneyString = new String[2];
		// Bands are chosen by amount: 1000 ≤ amount < 1,000,000 is divided by 10,000 with the 万元
		// unit, e.g. 5000 becomes "0.50". The next band divides by 1,000,000, e.g. 2,500,000
		// becomes "2.50" 百万元. Amounts of 10亿 or more are shown undivided in 元. The divisions round
		// half-up to 2 places before the half-even formatting.
		if (amount.compareTo(new BigDecimal(1000)) < 0) {
			// 实际金额小于1000元
			moneyString[0] = getFormattedMoneyString(amount, 2);
			moneyString[1] = (ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business", new Object[0]));
		} else if (amount.compareTo(new BigDecimal(1000)) >= 0
				&& amount.compareTo(new BigDecimal(1000000)) < 0) {
			// 实际金额大于等于1000元，小于1 000 000元
			amount = amount.divide(new BigDecimal(10000), 2, BigDecimal.ROUND_HALF_UP);
			moneyString[0] = getFormattedMoneyString(amount, 2);
			moneyString[1] = (ResManager.loadKDString("万元", "ErCommonUtils_2", "fi-er-business", new Object[0]));
		} else if (amount.compareTo(new BigDecimal(1000000)) >= 0
				&& amount.compareTo(new BigDecimal(100000000)) < 0) {
			// 实际金额大于等于1000000元 小于1亿元
			amount = amount.divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_UP);
			moneyString[0] = getFormattedMoneyString(amount, 2);
			moneyString[1] = (ResManager.loadKDString("百万元", "ErCommonUtils_3", "fi-er-business", new Object[0]));
		} else if (amount.compareTo(new BigDecimal(100000000)) >= 0
				&& amount.compareTo(new BigDecimal(1000000000)) < 0) {
			// 实际金额大于等于1亿元，小于10亿元
			amount = amount.divide(new BigDecimal(100000000), 2, BigDecimal.ROUND_HALF_UP);
			moneyString[0] = getFormattedMoneyString(amount, 2);
			moneyString[1] = (ResManager.loadKDString("亿元", "ErCommonUtils_4", "fi-er-business", new Object[0]));
		} else {
			// 实际金额大于等于10亿元
			moneyString[0] = getFormattedMoneyString(amount, 2);
			moneyString[1] = (ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business", new Object[0]));
		}
		return moneyString;
	}

	@Deprecated
	@SdkDeprecated
	public static boolean getAlterCostBearFromPageCache(IDataModel model) {
		// Only a bill with both a company and a non-blank source bill id reads the parameter;
		// otherwise the flag stays 0 and the result is false.
		DynamicObject company = (DynamicObject) model.getValue("company");
		String sourcebillId = (String) model.getValue("sourcebillid");
		int alterFlag = 0;
		if (null != company && StringUtils.isNotBlank(sourcebillId)) {
			long companyId = (long) company.getPkValue();
			alterFlag = getEnableAlterCostBear(companyId);
		}
		if (alterFlag == 1) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static Long getCompany(Long userId) {
		// Only user org rows whose "ispartjob" flag is false are considered; the first such row's
		// department decides the company.
		DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");

		List<DynamicObject> isNotPartEntrys = userDO.getDynamicObjectCollection("entryentity").stream()
				.filter((entry) -> !entry.getBoolean("ispartjob")).collect(Collectors.toList());

		// No full-time org row means no company can be derived, so null is returned after a
		// warning.
		if (isNotPartEntrys == null || isNotPartEntrys.isEmpty()) {
			log.warn(String.format("数据错误: 用户(%s)未找到非兼职组织", ErCommonUtils.getPk(userDO)));
			return null;
		}

		// Several full-time rows are tolerated: a warning lists them all, and the first one is
		// used.
		if (isNotPartEntrys.size() > 1) {
			log.warn(String.format("数据错误: 用户(%s)找到多个非兼职组织(%s), 随便取其中一个组织(%s)", getPk(userDO),
					SerializationUtils.toJsonString(isNotPartEntrys),
					SerializationUtils.toJsonString(isNotPartEntrys.get(0))));
		}

		// 操作人所属部门
		Long deptId = (Long) isNotPartEntrys.get(0).getDynamicObject("dpt").getPkValue();

		// 操作人所属公司
		Long companyId = getCompanyIdByOrgId(deptId);

		return companyId;
	}

	@SdkDeprecated
	public static Object getObjectValue(Object entity) {
		if (entity instanceof DynamicObject) {
			// For a DynamicObject the primary key is unboxed to long; any other value is returned
			// unchanged.
			return (long) ((DynamicObject) entity).getPkValue();
		}
		return entity;
	}

	@SdkDeprecated
	public static void setIsBatchExcelImportExpenseEnry(IPageCache pageCache, boolean isBatch) {
		// Stored as the string "true"/"false" because the page cache holds strings;
		// isBatchExcelImportExpenseEnry parses it back.
		pageCache.put("isBatchExcelImportExpenseEnry", Boolean.toString(isBatch));
	}

	@SdkDeprecated
	public static boolean isBatchExcelImportExpenseEnry(IPageCache pageCache) {
		String isBatchStr = pageCache.get("isBatchExcelImportExpenseEnry");
		// An absent or blank entry counts as false, as does any text other than "true" (case
		// ignored) under Boolean.parseBoolean.
		if (StringUtils.isBlank(isBatchStr)) {
			return false;
		}
		return Boolean.parseBoolean(isBatchStr);
	}

	/**
	 * 序列化QFilter To String
	 * 
	 * @param qFilter
	 * @return
	 */
	public static String serializeQFilter(QFilter qFilter) {
		// A null filter becomes "" instead of the text "null".
		if (qFilter == null) {
			return "";
		}
		return qFilter.toString();
	}

	/**
	 * 描述： 刷新视图字段(针对有些字段用了好多次，在数组内)
	 *
	 * @param view
	 * @param rowIndex
	 * @param fields
	 */
	@SdkDeprecated
	public static void updateView(IFormView view, int rowIndex, String... fields) {
		// Fields with no control on the form are skipped. A row index out of range is logged and
		// the loop goes on, so one bad field doesn't stop the others from refreshing.
		for (String field : fields) {
			if (view.getControl(field) != null) {
				try {
					view.updateView(field, rowIndex);
				} catch (IndexOutOfBoundsException e) {
					log.error("在更新" + field + "字段时出错, rowIndex=" + rowIndex, e);
				}
			}
		}
	}

	/**
	 * 刷新视图字段(二级分录)
	 *
	 * @param view
	 * @param rowIndex
	 * @param parentRowIndex
	 * @param fields
	 */
	public static void updateView(IFormView view, int rowIndex, int parentRowIndex, String... fields) {
		// Same skipping and error handling as the single-level version, for fields of a sub-entry
		// row inside a parent row.
		for (String field : fields) {
			if (view.getControl(field) != null) {
				try {
					view.updateView(field, rowIndex, parentRowIndex);
				} catch (IndexOutOfBoundsException e) {
					log.error("在更新" + field + "字段时出错，rowIndex=" + rowIndex + "，parentRowIndex=" + parentRowIndex, e);
				}
			}
		}
	}

	/**
	 * 判断费用明细分录上的不含税金额，税额，税率是否可编辑
	 * 
	 * @param companyId
	 * @return
	 */
	@SdkDeprecated
	public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
		// With no company, or with the parameter blank, editing is allowed; otherwise only the
		// value "1" allows it.
		if (companyId == null) {
			log.info("isAllowEditTaxAndTaxrate companyId is Null");
			return true;
		}
		String result = (String) ErCommonUtils.getEMParameter(companyId, "itemamountedit");
		if (StringUtils.isBlank(result)) {
			return true;
		}
		return StringUtils.equals(result, "1");
	}

	/**
	 * 获取用户头像
	 * 
	 * @param userId
	 * @return
	 */
	@SdkDeprecated
	public static String getUserImageFullPath(Long userId) {
		// The avatar service takes a list, so the single id is wrapped; an empty result map gives
		// null.
		List<Long> id = new ArrayList<>(1);
		id.add(userId);
		Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(id, true);
		if (userAvatarPath.size() > 0) {
			return userAvatarPath.get(userId);
		}
		return null;
	}

	/**
	 * 获取出差地点的行政组织类型
	 * 
	 * @return
	 */
	@SdkDeprecated
	public static String getTripAreaOrgType() {
		// Reads the org property configured on the "tripArea" base data field of the trip entry
		// form's metadata; if none is set, "company" is used.
		MainEntityType tripEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("er_tripentryedit");
		BasedataProp tripAreaProp = (BasedataProp) tripEntityType.getProperty("tripArea");
		String orgType = tripAreaProp.getOrgProp();
		return (orgType == null) ? "company" : orgType;
	}

	/**
	 * 根据【报账控制组织】获取对应的内控字段名
	 *
	 * @param companyId
	 * @return
	 */
	@SdkDeprecated
	public static String getReimCtlDeptFieldName(Long companyId) {
		// Only parameter value "2" switches to the cost-bearing department field; an unset
		// parameter or a null company falls back to "org".
		final String COST_DEPT = "2"; // 费用承担部门
		String controlOrgName = (String) getEMParameter(companyId, "reimcontrolorgname");
		if (StringUtils.equals(controlOrgName, COST_DEPT)) {
			return "entrycostdept";
		}
		return "org";
	}

	/**
	 * 判断是否启用智能费用项目控制
	 *
	 * @param companyId
	 * @return
	 */
	public static boolean isEnableIntelligentExpenseItem(Long companyId) {
		// Enabled only when the parameter is exactly "1"; null or any other value gives false.
		String enableIntelligent = (String) getEMParameter(companyId, "intelligentexpenseitem");
		if (org.apache.commons.lang3.StringUtils.equals(enableIntelligent, "1")) {
			return true;
		}
		return false;
	}

	public static Object getValueInModel(IDataModel model, String propName, String entityName, int rowIndex,
			String parentEntityName, int parentRowIndex) {
		// Navigates parent entry row, then its child collection, then the child row; an index out
		// of range in either collection throws.
		DynamicObject parentRow = (DynamicObject) model.getEntryRowEntity(parentEntityName, parentRowIndex);
		DynamicObjectCollection subRows = (DynamicObjectCollection) parentRow.getDynamicObjectCollection(entityName);
		DynamicObject row = (DynamicObject) subRows.get(rowIndex);
		return row.get(propName);
	}

	/**
	 * 获取指定年份季度开始和结束日期， quarter需要在 [1,4] 范围内
	 *
	 * @param year
	 * @param quarter
	 * @return
	 */
	public static Map<String, LocalDate> getQuarterPeriod(int year, int quarter) {
		// January 1 of the year is used only to pick the year and its leap-year flag; the quarter
		// must be 1 to 4, or withMonth throws.
		LocalDate localDate = LocalDate.of(year, 1, 1);
		// 借助每季度最后一个月去获取当前季度
		LocalDate quarterEndDate = localDate.withMonth(quarter * 3);
		Month firstMonthOfQuarter = quarterEndDate.getMonth().firstMonthOfQuarter();
		Month endMonthOfQuarter = quarterEndDate.getMonth();
		LocalDate start = LocalDate.of(localDate.getYear(), firstMonthOfQuarter, 1);
		LocalDate end = LocalDate.of(localDate.getYear(), endMonthOfQuarter,
				endMonthOfQuarter.length(localDate.isLeapYear()));
		HashMap<String, LocalDate> quarterPeriod = new HashMap<>(2);
		quarterPeriod.put("start", start);
		quarterPeriod.put("end", end);
		return quarterPeriod;
	}

	public static Map<String, LocalDate> getQuarterPeriod(YearMonth yearMonth) {
		// Any month maps to its quarter through the quarter's first month, e.g. August has first
		// month July (7), and (7+2)/3 = 3.
		int quarter = (yearMonth.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
		return getQuarterPeriod(yearMonth.getYear(), quarter);
	}

	private static void setBizChanged(DynamicObject dyo, String propName, boolean value) {
		// A null object or blank property name is ignored.
		if (dyo == null || org.apache.commons.lang3.StringUtils.isBlank(propName)) {
			return;
		}
		// 找到字段对应的property
		DynamicProperty property = dyo.getDynamicObjectType().getProperty(propName);
		// The biz-changed flag is kept per property ordinal in the entity's data state, so the
		// name is first resolved to its property.
		dyo.getDataEntityState().setBizChanged(property.getOrdinal(), value);
	}

	/**
	 * 通过引擎控件给不是和数据库关联的字段赋值，且不会被检测到字段变化
	 * 
	 * @param model        数据模型
	 * @param propertyName 字段名
	 * @param value        值
	 */
	public static void setValueWithoutDBField(IDataModel model, String propertyName, Object value) {
		// Setting the value marks the field as changed; clearing the biz-changed flag right after
		// keeps the change from being seen as an edit of the data.
		model.setValue(propertyName, value);
		setBizChanged(model.getDataEntity(), propertyName, false);
	}

	public static void setDealUnit(IFormView view, Long unitId) {
		String formId = view.getEntityId();
		// Public reimbursement and prepayment bills get the unit written into "billpayerid"; every
		// other form only records it in the page cache.
		if (ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isPrePayBill(formId)) {
			/**
			 * 记账单位有值时才赋值
			 */
			if (unitId != null && unitId != 0) {
				// The value is set between beginInit and endInit, then "accountentry" is refreshed
				// to show it; a null or zero unit leaves the model untouched.
				view.getModel().beginInit();
				view.getModel().setValue("billpayerid", unitId);
				view.getModel().endInit();
				view.updateView("accountentry");
			}
		} else {
			// The unit is cached as text; a null unitId is stored as "null" by String.valueOf.
			view.getPageCache().put("headUnit", String.valueOf(unitId));
		}
	}

	/**
	 * 描述：获取费用参数中的成本中心使用方式
	 *
	 * @param companyId
	 * @return
	 */
	@SdkDeprecated
	public static String getCostOrgUseMode(Long companyId) {
		// An unset parameter defaults to "0"; the cast assumes the stored value is a String.
		String useMode = (String) getEMParameter(companyId, "costorgusemode");
		return useMode == null ? "0" : useMode;
	}

	/**
	 * 描述：获取成本中心可选择范围，未设置时默认为1
	 * @param companyId
	 * @return
	 */
	public static int getCostCenterSelect(Long companyId) {
		// Defaults to 1 when unset; a non-numeric value throws NumberFormatException.
		Object emParameter = getEMParameter(companyId, "costcenterselectrange");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 1;
	}

	/**
	 * 获取行程日期可选范围
	 * @param companyId
	 * @return
	 */
	@SdkDeprecated
	public static String getTripDateSelectRange(Long companyId) {
		// An unset range defaults to "0".
		String range = (String) ErCommonUtils.getEMParameter(companyId, "tripdateselectrange");
		return range == null ? "0" : range;
	}

	/**
	 * 判断单据是否存在下游在途单据
	 * 
	 * @param sBillType
	 * @param sBillId
	 * @param downBillInfos
	 * @return
	 */
	public static boolean isHasOnWayDownBill(String sBillType, Long sBillId, List<EntityInfo> downBillInfos) {
		// For each downstream type, it queries for bills whose entry source field equals the given
		// bill id and whose status is in that type's status list. The first non-empty result
		// returns true and the remaining types are not queried; an empty list gives false.
		for (EntityInfo info : downBillInfos) {
			String selectedProperties = String.join(",", "id", "billstatus", info.entryName + ".id",
					info.entryName + "." + info.sourceName);
			QFilter f = new QFilter(info.entryName + "." + info.sourceName, "=", sBillId);
			f.and("billstatus", "in", info.status);
			DynamicObjectCollection onWayBills = QueryServiceHelper.query(info.entityName, selectedProperties,
					new QFilter[] { f });
			if (onWayBills != null && onWayBills.size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否轻量版本
	 * 
	 * @return
	 */
	public static boolean isXkModeType() {

		// True only when the license mode type returned is 4.
		if (LicenseServiceHelper.getModeType() == 4) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否费用承担按末级成本中心选择
	 * 
	 * @return
	 */
	public static boolean costcompanyonlyleaf() {

		// Leaf-only selection is off in the mode isXkModeType detects, or when the standard config
		// "costcompanyonlyleaf" is "2"; in all other cases it is on.
		if ((isXkModeType()) || ("2".equals(ErStdConfig.get("costcompanyonlyleaf")))) {
			return false;
		}
		return true;
	}
	
	
	public  static  String formatDate(Date date){
		// Null gives "" rather than throwing.
		if(date == null) {
			return "";
		}
		// A new formatter per call, since SimpleDateFormat keeps internal state and is not safe to
		// share between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	    return format.format(date);
	}
	
	
	public static String getDynObjLocalName(DynamicObject dyn) {
		// Null objects, and objects with no "name" locale value, give "".
		if (dyn == null) {
			return "";
		}
		return dyn.getLocaleString("name") == null ? "" : dyn.getLocaleString("name").getLocaleValue();
	}
	
	/**
	 * 判断对象是否有特定的字段(实体属性)
	 * 
	 * @param obj       待判断对象
	 * @param propNames 字段
	 * @return 是否有字段(实体属性)
	 */
	public static boolean hasProperties(Object obj, String... propNames) {
		// Every name must be non-blank and resolve to a property, or the result is false. An empty
		// name list gives true for the supported types. Any other object type, including null,
		// gives false.
		if (obj instanceof DynamicObject) {
			for (String propName : propNames) {
				if (StringUtils.isBlank(propName)) {
					return false;
				}
				DynamicProperty property = ((DynamicObject) obj).getDynamicObjectType().getProperty(propName);
				if (property == null) {
					return false;
				}
			}
			return true;
		} else if (obj instanceof IFormView) {
			// A form view is checked through its data model.
			IDataModel model = ((IFormView) obj).getModel();
			return hasProperties(model, propNames);
		} else if (obj instanceof IDataModel) {
			for (String propName : propNames) {
				if (StringUtils.isBlank(propName)) {
					return false;
				}
				if (((IDataModel) obj).getProperty(propName) == null) {
					return false;
				}
			}
			return true;
		} else if (obj instanceof DynamicObjectCollection) {
			DynamicObjectType objectType = ((DynamicObjectCollection) obj).getDynamicObjectType();
			for (String propName : propNames) {
				if (StringUtils.isBlank(propName)) {
					return false;
				}
				DynamicProperty property = objectType.getProperty(propName);
				if (property == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 获取字段值,且字段值是指定类型
	 * 
	 * @param model    数据模型
	 * @param propName 字段名
	 * @param type     指定的字段类型
	 * @return 字段值
	 */
	public static <T> T getFieldValue(IDataModel model, String propName, Class<T> type, T defaultValue) {
		// Index -1 is passed for both row and parent row, which reads the field from the header.
		return getFieldValue(model, propName, -1, -1, type, defaultValue);
	}

	/**
	 * 获取字段值,且字段值是指定类型
	 * 
	 * @param model    数据模型
	 * @param propName 字段名
	 * @param index    行数
	 * @param type     指定的字段类型
	 * @return 字段值
	 */
	public static <T> T getFieldValue(IDataModel model, String propName, int index, Class<T> type, T defaultValue) {
		// The parent index is -1, for a field on a first-level entry row.
		return getFieldValue(model, propName, index, -1, type, defaultValue);
	}

	/**
	 * 获取字段值,且字段值是指定类型
	 * 
	 * @param model       数据模型
	 * @param propName    字段名
	 * @param index       行数
	 * @param parentIndex 父级行数
	 * @param type        指定的字段类型
	 * @return 字段值
	 */
	public static <T> T getFieldValue(IDataModel model, String propName, int index, int parentIndex, Class<T> type,
			T defaultValue) {
		// Returns the value when it is already of the requested type. A base data value asked for
		// as Long, or as a supertype of Long, is returned as its primary key. A missing field or
		// any other type mismatch gives defaultValue.
		if (hasProperties(model, propName)) {
			Object value = model.getValue(propName, index, parentIndex);
			if (type.isInstance(value)) {
				return type.cast(value);
			} else if (value instanceof DynamicObject && type.isAssignableFrom(Long.class)) {
				Object pkValue = ((DynamicObject) value).getPkValue();
				return type.cast(pkValue);
			}
		}
		return defaultValue;
	}

	/**
	 * 获取基础资料中字段值
	 * 
	 * @param dynamicObject 待取值的单据
	 * @param propName      字段
	 * @param type          字段类型
	 * @param defaultValue  默认值
	 * @return 字段值
	 */
	public static <T> T getFieldValue(DynamicObject dynamicObject, String propName, Class<T> type, T defaultValue) {
		// Same rules as the model overload, read straight from the object: matching type as is,
		// base data as its primary key when Long is requested, otherwise defaultValue.
		if (hasProperties(dynamicObject, propName)) {
			Object value = dynamicObject.get(propName);
			if (type.isInstance(value)) {
				return type.cast(value);
			} else if (value instanceof DynamicObject && type.isAssignableFrom(Long.class)) {
				Object pkValue = ((DynamicObject) value).getPkValue();
				return type.cast(pkValue);
			}
		}
		return defaultValue;
	}
	
	public static boolean equalsAny(final CharSequence target, final CharSequence ... candidates) {
	    // Comparison uses equals, so a null target matches a null candidate, but a String and a
	    // StringBuilder with the same characters do not match.
	    if (candidates == null) {
	        return false;
	    }
	    return Arrays.stream(candidates).anyMatch(candidate -> Objects.equals(target, candidate));
	}
	
	
	public static void setAllRowFieldLock(IFormView formView, String fieldKey, boolean enable, int count) {
		// Only FieldEdit controls are affected, for rows 0 to count-1; other controls or a missing
		// control are ignored.
		Control control = formView.getControl(fieldKey);
		if (control instanceof FieldEdit) {
			for (int index = 0; index < count; index++) {
				setFieldLock((FieldEdit) control, enable, index);
			}
		}
	}
	
	/**
	 * Single-row form of setAllRowFieldLock, with the same check that the control is a FieldEdit.
	 */
	public static void setFieldLock(IFormView formView, String fieldKey, boolean enable, int index) {
		Control control = formView.getControl(fieldKey);
		if (control instanceof FieldEdit) {
			setFieldLock((FieldEdit) control, enable, index);
		}
	}
	private static void setFieldLock(FieldEdit fieldEdit, boolean enable, int index) {
		// The empty key is passed as the first argument to FieldEdit.setEnable, with the row
		// index.
		fieldEdit.setEnable("", enable, index);
	}
	
	public static void setAllRowFieldVisible(IFormView formView, boolean visible, String... fieldKey) {
		// Always works on the "expenseentryentity" card entry. With no rows the control is never
		// looked up; otherwise each row's child controls named in fieldKey get the same
		// visibility.
		int entryRowCount = formView.getModel().getEntryRowCount("expenseentryentity");
		if(entryRowCount>0) {
					CardEntry entry = (CardEntry) formView.getControl("expenseentryentity");
					IntStream.range(0, entryRowCount).forEach(i->{
						entry.setChildVisible(visible, i, fieldKey);
				});
		}
	}
	
}
