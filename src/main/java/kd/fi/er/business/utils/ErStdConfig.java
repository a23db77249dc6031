/*
 * Reads named string settings from the er_stdconfig table and turns each into a typed setting with
 * its own default. Every accessor goes through get, which first checks a per-key ThreadCache entry
 * and only on a miss calls _get. _get checks the ErCacheUtils region, queries the table only when
 * the region has no usable value, and caches the outcome, recording absence as the marker string
 * NULL. Because _get turns missing and blank values into null, get returns either null or text
 * with non-whitespace content, so the many isBlank checks below behave as null checks. The only
 * write path is set, which works only during unit-test runs.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.common.invoice.utils.calFunction.InOutAmountFormula1Function;
import kd.fi.er.common.invoice.utils.calFunction.InOutAmountFormula2Function;
import kd.fi.er.common.invoice.utils.calFunction.PriceFormula1Function;
import kd.fi.er.common.invoice.utils.calFunction.PriceFormula2Function;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

public class ErStdConfig {

	/**
	 * Serves both as the ErCacheUtils region name and as the entity queried for rows with key and
	 * value fields.
	 */
	private static final String REGION = "er_stdconfig";

	/**
	 * cache可以保存null值,但是ThreadCache不允许保存null值,这里对ThreadCache封装一个空对象代替
	 */
	private static final Object NULL_OBJECT = new Object();
	/**
	 * Used only by get, to log values freshly loaded through _get.
	 */
	private static final Log log = LogFactory.getLog(ErStdConfig.class);

	/**
	 * Exported setting key; no method here reads it.
	 */
	public static final String REPAYMENTBILL_RELATE_CASRECBILL = "repaymentbill_relate_casrecbill";

	/**
	 * Returns the setting for key, or null when it is absent or blank. A thread-cache miss stores
	 * either the value or NULL_OBJECT, so later calls for the same key in the same thread never
	 * reach _get again, even for absent keys. The trace span gets the key as a tag, gets the value
	 * only in realtime mode, and is closed in finally on every path, including when _get throws.
	 */
	@SdkDeprecated
	public static String get(String key) {
		EntityTraceSpan span = EntityTracer.create("stdconfig", "get", new EntityTraceHint(false));
		try {
			span.addTag("key", key);
			// Each setting key gets its own entry; for key invoice.switch the entry is
			// kd.fi.er.business.utils.ErStdConfig.get(invoice.switch).
			String threadCacheKey = String.format("kd.fi.er.business.utils.ErStdConfig.get(%s)", key);
			String value = null; // local cache
			if (ThreadCache.exists(threadCacheKey)) {
				Object rawValue = ThreadCache.get(threadCacheKey);
				if (rawValue == NULL_OBJECT) {
					value = null; // cache hit (null)
				} else {
					value = (String)rawValue; // cache hit (not null)
				}
			} else {
				value = _get(key);
				if (value == null) {
					ThreadCache.put(threadCacheKey, NULL_OBJECT); // null
				} else {
					ThreadCache.put(threadCacheKey, value); // not null
				}
				// Logged only when the value was loaded, never on thread-cache hits; an absent
				// value logs as an empty string.
				log.debug("ErStdConfig--key:" + key + ",value:" + (value == null ? "" : value));
			}
			if (span.isRealtime()) {
				span.addTag("value", String.valueOf(value));
			}
			return value;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * 获取参数
	 * @param key
	 * @return
	 */
	private static String _get(String key) {
		// A value already in the region is returned when it is neither blank nor the marker. The
		// marker test ignores case, so a stored value of null, in any letter case, also reads as
		// absent.
		String value = (String) ErCacheUtils.get(REGION, key, String.class);
		if(StringUtils.equalsIgnoreCase(value, "NULL")) {
			return null;
		}
		if(StringUtils.isNotBlank(value)) {
			return value;
		}
		// Only the value field of the first row matching key is read. Absent rows and blank values
		// both store the marker, so the next lookup returns null from the region without querying;
		// for example an unknown key is queried once, NULL is cached, and later lookups stop at
		// the marker check above.
		DynamicObject queryOne = QueryServiceHelper.queryOne(REGION, "value", new QFilter[]{new QFilter("key", "=", key)});
		if (queryOne == null) {
			ErCacheUtils.put(REGION, key, "NULL");
			return null;
		}
		value = queryOne.getString("value");
        if(value== null || value.trim().equals(""))
        {
        	ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }
        ErCacheUtils.put(REGION, key, value);
        return value;
	}
	
	/**
	 * Does nothing outside unit-test runs, and only updates an existing row: when no row matches
	 * key, nothing is saved or cached. The region cache is overwritten after saving, but
	 * ThreadCache entries written by earlier get calls in this thread are not touched here, so
	 * such calls keep returning the earlier value.
	 */
	public static void set(String key,String value) {
		if(!isUnitTest()) {
			return;
		}
		DynamicObject[] configs = BusinessDataServiceHelper.load(REGION	, "value", new QFilter("key", "=", key).toArray());
		if(configs.length>0) {
			configs[0].set("value", value);
			SaveServiceHelper.save(configs);
			ErCacheUtils.put(REGION, key, value);
		} 
	}
	
	/**
	 * Only the text true, in any letter case, gives true; null, 1, yes and any other text give
	 * false.
	 */
	@SdkDeprecated
	public static boolean getBoolean(String key) {
		String value = get(key);
		if(value == null) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}
	
	@SdkDeprecated
	public static boolean isDev() {
		// Reads the intranet key; both import-simulator switches below require it to be true.
		return getBoolean("intranet");
	}
	
	/**
	 * 是否记录导入的日志.
	 * @return true:记录; false:不记录.
	 * */
	public static boolean isExportLog() {
		return getBoolean("isexportlog");
	}
	
	//Set to True if is unit test!
	public static boolean isUnitTest() {
		// A test run can opt out by setting disableUnitTest to true, which also turns set into a
		// no-op.
		return _isUnitTest() && !getBoolean("disableUnitTest");
	}
	
	private static boolean _isUnitTest() {
		//is unit test?
		StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
		// The last stack element is the frame that started the current thread, so only threads
		// whose root frame's string form starts with kd.bos.unittest count as unit tests; code
		// reached on a thread started elsewhere does not count.
		String rootTrace = stackTraces[stackTraces.length-1].toString();
		return rootTrace.indexOf("kd.bos.unittest")==0?Boolean.TRUE:Boolean.FALSE;
	}
	
	//电子发票环境是否为产品环境
	public static boolean isProduct() {
		// Treated as production unless the key parses as true: unset gives true, true gives false,
		// and yes gives true. isInvoiceCloudProd reads the same key and always yields the same
		// result.
		String notProduct = get("invoicecloud.not_prod");
		if(StringUtils.isBlank(notProduct)) {
			return true;
		}
		return !Boolean.parseBoolean(notProduct);
	}
	
	//单据发票显示参数,默认为1100
	public static String gridParam() {
		String defaultGridParam = "1100";
		// A stored value is returned trimmed; only an absent or blank setting gives 1100.
		String result = get("invoicecloud.gridParam");
		if(result != null) {
			return result.trim();
		} else {
			return defaultGridParam;
		}
	}
	
	//电票是否合并保存特殊发票:当特殊发票只包含费用项目和发票号时.
	public static boolean isMergedWhenSpecialInvoice() {
		// Merging is on by default: only a stored value other than true, ignoring case, turns it
		// off, e.g. false or no.
		String isMerged = get("invoicecloud.specialinvoicemerge");
		if(StringUtils.isBlank(isMerged)) {
			return true;
		}
		return Boolean.parseBoolean(isMerged);
	}
	
	//电票是否合并负数发票行项目
	public static boolean isMergeNegtiveInvoiceItem() {
		// Same rule as the special-invoice switch: unset means merge, any stored text other than
		// true means do not merge.
		String isMergeNegtiveItem = get("invoicecloud.mergenegtiveinvoiceitem");
		if(StringUtils.isBlank(isMergeNegtiveItem)) {
			return true;
		}
		return Boolean.parseBoolean(isMergeNegtiveItem);
	}
	
	//电票是否合并保存机票发票,默认为true
	public static boolean isMergedWhenAirplaneInvoice() {
		// Unset means merge; a stored value is parsed with Boolean.parseBoolean.
		String isMerged = get("invoicecloud.airplaneinvoicemerge");
		if(StringUtils.isBlank(isMerged)) {
			return true;
		}
		return Boolean.parseBoolean(isMerged);
	}	
	
	public static boolean isCompanyMultiReimburser() {
		// Uses the 0/1 convention of isValueTrue with false as the default.
		return isValueTrue("scope_of_multi_reimburser", false);
	}
	
	/**
	 * 取出0和1值，处理成boolean值
	 * @param key
	 * @param defaultValue 为空的默认值
	 * @return
	 */
	public static boolean isValueTrue(String key, boolean defaultValue) {
		String value = get(key);
		if(StringUtils.isBlank(value)) {
			return defaultValue;
		}
		
		// For example 1 gives true and 0 gives false, while true or 2 fall through to
		// defaultValue, exactly like an unset key.
		if("0".equalsIgnoreCase(value)) {
			return false;
		}
		
		if("1".equalsIgnoreCase(value)) {
			return true;
		}
		
		return defaultValue;
	}
	
	public static int getIntValue(String key, int defaultValue) {
		
		String intValue = get(key);
		
		if(StringUtils.isBlank(intValue)) {
			return defaultValue;
		}
		
		try {
			// Integer.parseInt does not trim, so " 5" with surrounding spaces, or a number beyond
			// int range, falls back to defaultValue like any other unparsable text.
			return Integer.parseInt(intValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}


	public static boolean isImageNotify() {
		String imageNotify = get("invoicecloud.imageNotify");
		// The comparison is case-sensitive: only lower-case true enables it, unlike getBoolean,
		// which ignores case.
		if(StringUtils.equals("true",imageNotify)){
			return true;
		}
		return false;
	}

	/**
	 * PC端 http or https访问, 默认https.
	 * @return
	 */
	public static String isHttpOfPC(){
		String httpOfPC = get("invoicecloud.httpOfPC");
		if(!StringUtils.isBlank(httpOfPC)){
			if(StringUtils.equals(httpOfPC,"http://")) return httpOfPC;
		}
		return "https://";
	}

	public static boolean getIncludeSubCompanyForReimburseAmount() {
		String includeSubCompany = get("er_reimburseamount.includeSubCompany");
		if(StringUtils.isBlank(includeSubCompany)) {
			return false;
		}
		return Boolean.parseBoolean(includeSubCompany);
	}

	@Deprecated
	public static String getInvoiceValidateUrl() {
		String domain = getInvoiceCloudApiDomain();
		return "https://" + domain + get("invoicecloud.validate.url");
	}
	
	public static String queryInvoic() {
		// Returned as stored, null when unset.
		return get("invoicecloud.queryInvoice");
	}
	
	//APP-发票-内嵌页面--是否在H5页面中打开.
	@SdkDeprecated
	public static boolean isShowInvoiceInH5() {
		// Unset means false; a stored value is parsed with Boolean.parseBoolean.
		String isShowInvoiceInH5Str = get("invoicecloud.isShowInvoiceInH5");
		
		if(StringUtils.isBlank(isShowInvoiceInH5Str)) {
			return false;
		}else {
			return Boolean.parseBoolean(isShowInvoiceInH5Str);			
		}
	}
	
    // 获取发展商提供的电子发票人员接口(测试|产品)地址
    public static String getInvoiceCloudApiDomain() {
    	// Picks the production or test key through isProduct; the mobile domain, auth code and
    	// unbind accessors below follow the same pattern.
    	if(isProduct()) {
    		return get("invoicecloud.domain_prod");
    	}
    	return get("invoicecloud.domain_test");
    }

	// 获取事件码地址
	public static String getEventCodeUrl() {
		// Delegates to AllInvoiceUrl rather than reading this table.
		return AllInvoiceUrl.eventCodeUrl();
	}
    // 获取发展商提供的电子发票(测试|产品)移动端地址
    public static String getInvoiceMobH5Domain() {
    	if(isProduct()) {
    		return get("invoicecloud.prod.mobh5.domain");
    	}
    	return get("invoicecloud.test.mobh5.domain");
    }

    public static String getShowInvoiceListInMobH5Url() {
    	String domain = getInvoiceMobH5Domain();
    	String relativeUrl = get("invoicecloud.mobh5.invoicelisturl");
    	// Concatenates the protocol from getInvoiceIframeUrlProtocal, the mobile domain and the
    	// relative path with no separator added, so the stored pieces have to carry their own
    	// slashes.
    	return getInvoiceIframeUrlProtocal()+domain+relativeUrl;
    }
    public static String getShowAllInvoiceListInMobH4Url() {
    	String domain = getInvoiceMobH5Domain();
    	String relativeUrl = get("invoicecloud.mobh5.allinvoicelisturl");
    	return getInvoiceIframeUrlProtocal()+domain+relativeUrl;
    }
    
    /**
     * 获取预算对接的预算扩展属性:客户定制私有扩展的值.
     * */
    public static String getBudgetPropExt() {
    	String budgetPropExt = get("budget_prop_ext");
    	// Never returns null: unset gives an empty string.
    	if(StringUtils.isBlank(budgetPropExt)) return "";
    	return budgetPropExt;
    }
    
    
    /**
     * 发票绑定授权码(产品-测试)
     * */
    public static String getInvoiceUnbindAuthCode() {
    	if(isProduct()) {
    		return get("invoicecloud_auth_code");
    	}
    	return get("invoicecloud_auth_code_test");
    }
    
    /**
     * 发票解除绑定授权(产品-测试)
     * */
    public static String getInvoiceUnbind() {
    	if(isProduct()) {
    		return get("invoicecloud_unbind_src");
    	}
    	return get("invoicecloud_unbind_src_test");
    }

   
    
    /**
     * 查询电票-是否查询抵扣标识.
     * */
    public static boolean getInvoiceCloudDeductible() {
    	String invoiceCloudDeductible =  get("invoicecloud.Deductible");
    	if(StringUtils.equals(invoiceCloudDeductible,"true")) {
    		return true;
    	}
    	return false;
    }

    /**
     * 获取发票代理-回写费用项目-列表选中.
     * */
    @Deprecated
    public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum) {
    	String otherCharge = get("invoicecloud.othercharges");
    	// Any non-blank value other than false is taken as an item number and looked up by
    	// itemEnum's numbering field together with enable = 1; the id of the first match is
    	// returned, or null when nothing matches or the setting is off.
    	if(StringUtils.isNotBlank(otherCharge) && !StringUtils.equals(otherCharge,"false")) {
    		QFilter qf1 = new QFilter(itemEnum.getNumberName(),"=", otherCharge);
    		QFilter qf2 = new QFilter("enable","=", "1");//是否启用
    		DynamicObjectCollection dc = QueryServiceHelper.query(itemEnum.getEntityName(),"id",new QFilter[] {qf1,qf2});
    		if(dc.size() > 0) {
    			DynamicObject dobj = dc.get(0);
    			return dobj.getLong("id");
    		}
    	}
    	return null;
    }

    /**
     * 获取发票代理-回写费用项目-列表选中. 支持不同单据回写指定不同的费用项目
     **/
    @Deprecated
    public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum,Long orgId) {
        // Uses er_tripreimbursebill as the entity type for the per-type lookup of the
        // three-argument overload.
        return getInvoiceCloudOtherCharges(itemEnum,orgId,"er_tripreimbursebill");
    }
    
    public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum,Long orgId,String entityType) {
		String configNum = get("invoicecloud.othercharges");
		String defaultItemNumber = null;
		try {
			// The setting may be a JSON object keyed by entity type, e.g.
			// {"er_tripreimbursebill":"A01"} gives A01 for that type and null for any other type.
			// When parsing or reading throws, the whole raw text becomes the item number, so a
			// plain value such as A01 applies to every type.
			JSONObject jsonObject = JSONObject.parseObject(configNum);
			defaultItemNumber = jsonObject.getString(entityType);
		} catch (Exception e) {
			defaultItemNumber = configNum;
		}
    	if(StringUtils.isNotBlank(defaultItemNumber) && !StringUtils.equals(defaultItemNumber,"false")) {
    		QFilter qf1 = new QFilter(itemEnum.getNumberName(),"=", defaultItemNumber);
    		QFilter qf2 = new QFilter("enable","=", "1");//是否启用
    		// Adds the base-data control filter for orgId, so only items that filter admits for
    		// that organisation can match.
    		QFilter qf3 = BaseDataServiceHelper.getBaseDataFilter(itemEnum.getEntityName(), orgId);//基础数据控制
    		DynamicObjectCollection dc = QueryServiceHelper.query(itemEnum.getEntityName(),"id",new QFilter[] {qf1,qf2,qf3});
    		if(dc.size() > 0) {
    			DynamicObject dobj = dc.get(0);
    			return dobj.getLong("id");
    		}
    	}
    	return null;
    }

    /**
     * app参数配置
     * */
    public static String getApp() {
    	// Blank or unset falls back to a fixed app name.
    	return (String)StringUtils.defaultIfBlank(get("invoicecloud.app"),"yunzhijia");
    }

	//使用内嵌页面,从云之家导入发票时，标准地址.
	public static String getImportInvoiceUrlInMobH5() {
		String domain = ErStdConfig.getInvoiceMobH5Domain();
		return ErStdConfig.getInvoiceIframeUrlProtocal()+domain+get("invoicecloud.mobh5.importinvoice");
	}

	//选择发票来源：选择发票包
	public static String getImportInvoiceFromInvoicePackage() {
		String domain = ErStdConfig.getInvoiceMobH5Domain();
		return ErStdConfig.getInvoiceIframeUrlProtocal()+domain+get("invoicecloud.mobh5.invoicePackage");
	}


    @SdkDeprecated
	public static PageSize getImportInvoicePageSize() {
    	String pageSize = get("invoicecloud.importinvoice.pagesize");
		// The setting holds width and height separated by a comma, e.g. 900,640, each part
		// trimmed; text without a comma or with a non-numeric part makes the parsing below throw.
		if(StringUtils.isBlank(pageSize))
			return DEFAULT_IMPORT_INVOICE_PAGESIZE;
    	if(pageSize==null)
    		return	new PageSize(0, 0);
		String[] pageSizeParam = pageSize.split(",");
		return	new PageSize(Integer.parseInt(pageSizeParam[0].trim()), Integer.parseInt(pageSizeParam[1].trim()));
	}
	/**
	 * Returned when the page-size setting is blank; as a static field it is set during class
	 * initialisation, before any call to the method above.
	 */
	public final static PageSize DEFAULT_IMPORT_INVOICE_PAGESIZE = new PageSize(900,640);

	public static boolean getInvoiceMustWithExpense() {
		String value = get("invoiceinfo.without.expenseitem.must");
		// Required unless the stored value is exactly false.
		if(StringUtils.equals(value,"false")) {
			return false;
		}
		return true;
	}
	
	//发票关联费用系数
	public static String getInvoiceRelationItemFactor() {
		// Returned as stored, null when unset.
		return get("invoice.relation.item.factor");
	}

	@SdkDeprecated
	/**
	 * 从平台配置参数获取代理服务器信息。格式为：hostname:port
	 * 
	 * @return 成功获取到参数为ProxyAddr对象，没有配置返回为null，参数格式错误抛异常
	 */
	public static ProxyAddr getHttpProxy() {

		// Unset or whitespace-only gives null, meaning no proxy.
		String httpProxy = get("httpProxy");
		if (httpProxy == null || httpProxy.trim().equals("")) {
			return null;
		}

		// Splits at every colon, so exactly one colon is allowed: host:8080 gives port 8080, a
		// value with two colons throws the localized RuntimeException, and a non-numeric port
		// throws NumberFormatException from parseInt.
		String[] values = httpProxy.trim().split(":");
		if (values.length != 2) {
			throw new RuntimeException(
					ResManager.loadKDString("er_stdconfig后台表中，httpProxy参数格式不对，应当为：hostname:port。",
							"ErStdConfig_0", "fi-er-business", new Object[0]));
		}

		ProxyAddr proxyAddr = new ProxyAddr(values[0], Integer.parseInt(values[1]));
		return proxyAddr;
	}
	
	/**
	 * 关联电子发票时, 是否必须与子业务单的发票类型相同.
	 * */
	public static boolean isMustSameInvoiceTypeInRelatingInvoice() {
		String isMustSameTypeStr = get("invoicecloud.isMustSameInvoiceTypeInRelatingInvoice");
		// Unset means false; a stored value is parsed with Boolean.parseBoolean.
		if(StringUtils.isBlank(isMustSameTypeStr)) {
			return false;
		}else {
			return Boolean.parseBoolean(isMustSameTypeStr);			
		}
	}

	//获取单据锁appid，多个用逗号分隔
	public static List<String> getBillLockAppId() {
		List<String> appId = new ArrayList<String>(2);
		String billlockappid = get("billlockappid");


		if(StringUtils.isNotBlank(billlockappid)) {
			// Splits on both the ASCII and the full-width comma, so a, b，c gives [a, b, c]; the
			// list is empty, never null, when unset.
			String[] appIdStrs = billlockappid.split(",|，");
			for(String appIdStr : appIdStrs) {
				appId.add(appIdStr.trim());
			}
			return appId;
		}
		return appId;
	}

	
	//判断行程编辑是否为网格编辑类型
	@SdkDeprecated
	public static boolean isEnableGridStyleInTripReimMob() {
		// Reads the current user's trip reimbursement type through SystemParamterUtil instead of
		// this table.
		return StringUtils.equals(SystemParamterUtil.getTripReimburseTypeByCurrentUser(), "grid");
	}


	//差旅报销单定额为0时是否进行控制
	@SdkDeprecated
	public static boolean quotaZeroIsCtrl() {
		String style = get("reimctl.quotaIsZero.noCtrl");
		// True only when the stored text is exactly false; unset gives false.
		boolean result = StringUtils.equals(style, "false");
		return result;
	}

	/**
	 * 撤销提交时是否将电子发票状态置为未使用，默认true
	 * @return
	 */
	@SdkDeprecated
	public static boolean isSetInvoiceStatusUnusedWhenUnsubmit(){
		String isSetStr = get("invoicecloud.isSetInvoiceStatusUnusedWhenUnsubmit");

		// Unset means true; a stored value is parsed with Boolean.parseBoolean.
		if(StringUtils.isNotBlank(isSetStr)) {
			return Boolean.parseBoolean(isSetStr);
		}else {
			return true;
		}
	}

	/**
	 * 电子发票原价与不含税金额差异值存在误差, 误差值范围配置
	 * @return
	 */
	public static BigDecimal taxDifferenceClear() {
		String isTaxDifferenceValidate = get("invoice.tax.difference.clear");
		try {
			// An unset key reaches the constructor as null and, like non-numeric text, ends in the
			// catch, which gives zero.
			return new BigDecimal(isTaxDifferenceValidate);
		}catch (Exception e){
			return BigDecimal.ZERO;
		}
	}

	/**
	 * 电子发票原价与不含税金额差异值存在误差, 是否需要校验
	 * @return
	 */
	public static boolean isTaxDifferenceValidate() {
		String isTaxDifferenceValidate = get("invoice.tax.difference");
		if(StringUtils.equals("true",isTaxDifferenceValidate)){
			return true;
		}
		return false;
	}

	/**
	 * 税额分配方式
	 * 1 价税分离
	 * 2 去除传递的原价
	 * @return
	 */
	public static String taxShareType() {
		// Defaults to 1 when unset; a stored value is passed through without validation.
		String taxShareType = get("invoicecloud.tax.distribution");
		if(StringUtils.isBlank(taxShareType)) {
			return "1";
		}
		return taxShareType;
	}

	/**
	 * 关联申请单 新逻辑占用额度查询
	 * @return
	 */
	public static boolean standardQuotaQuery() {
		String standardQuotaQuery = get("Standardquotaquery");
		// True unless the stored value is exactly false.
		if(StringUtils.equals("false",standardQuotaQuery)){
			return false;
		}
		return true;
	}

	public static String getDockingMode() {
		String dockingMode = get("invoicecloud.mobh5.dockingMode");
		// A stored value is returned trimmed; unset gives the text false.
		if(dockingMode != null && !StringUtils.isBlank(dockingMode)) {
			return dockingMode.trim();
		}
		return "false";
	}
	
	/**
	 * 发票包是否包含微信卡包发票
	 * @return
	 */
	public static String includeWechatCardInInvoicePackage(){
		String includeWechatCard = get("invoicecloud.mobh5.wechatCard");
		// Same rule as getDockingMode: trimmed value or the text false.
		if(includeWechatCard != null && StringUtils.isNotBlank(includeWechatCard)) {
			return includeWechatCard.trim();
		}
		return "false";
	}

	//获取记录池，开具页抽取的过滤条件；0，1，2
	public static String getRecordPoolDrawFilter() {
		String value = get("record.pool.draw.filter");
		// Normalises the setting: only 1 and 2 pass through, and unset or any other value becomes
		// 0.
		if(StringUtils.equals(value,"1")) {
			return "1"; // 可以开具的发票
		}else if(StringUtils.equals(value,"2")) {
            return "2";// 不可满开的发票
		}
		return "0"; //全部
	}

	//内嵌跳转：前缀协议的url都没有指定协议类型的，都是根据该参数来处理
	public static String getInvoiceIframeUrlProtocal() {
		String protocol = get("invoicecloud.httpOfIframUrl");
		protocol = ((String)StringUtils.defaultIfBlank(protocol, "https://")).trim();
		return protocol;
	}

	//从h5内打开app导入发票，是否调用小程序，默认true(调用)
	public static Boolean isInvokeMiniProgramInImportInvoice() {
		String invokeMiniStr = get("invokeMiniProgram");
		// A trimmed value other than true, ignoring case, gives false; unset gives true.
		if(invokeMiniStr != null && !StringUtils.isBlank(invokeMiniStr)){
			return Boolean.valueOf(invokeMiniStr.trim());
		}
		return true;
	}

	// 获取扩展的表单标识, 未配置时返回传入的表单标识
	public static String getExtTripReimFormId(String formId) {
		// The form id itself is the setting key, so a row keyed by a form id redirects that form
		// to the stored id; without such a row the form id is returned unchanged.
		String extFormId = get(formId);
		if(StringUtils.isBlank(extFormId)) {
			return formId;
		}
		return extFormId;
	}

	/**
	 * 纳税人类型允许勾选抵扣设置
	 * @return
	 */
	public static String getDeductibleOfTaxPayerType() {
		// Unset gives all; a stored value is returned as is.
		String deductibleOfTaxPayerType = get("deductible.of.tax.payer.type");
		if(StringUtils.isBlank(deductibleOfTaxPayerType)) {
			return "all";
		}
		return deductibleOfTaxPayerType;
	}

	// 单据行的本位币分录差额范围
	public static BigDecimal getAccentryDiffRange(){
		String getAccentryDiffRange = get("accentryDiffRange");
		// No default applies: an unset key reaches the BigDecimal constructor as null and throws,
		// as does non-numeric text, whereas getSafeAccentryDiffRange falls back to 0.1.
		return new BigDecimal(getAccentryDiffRange);
	}

	/**
	 * 单据行的本位币分录差额安全范围，默认值为0.1
	 * @return
	 */
	public static BigDecimal getSafeAccentryDiffRange() {
		BigDecimal diff = new BigDecimal("0.1");
		String accentryDiffRange = get("accentryDiffRange");
		if (null != accentryDiffRange) {
			// NumberUtils.isNumber screens the text first, so abc keeps 0.1 while 0.05 gives 0.05.
			if (!StringUtils.isBlank(accentryDiffRange) && NumberUtils.isNumber(accentryDiffRange)) {
				diff = new BigDecimal(accentryDiffRange);
			}
		}
		return diff;
	}

	/**
	 *发票回写明细费用维护
	 * 1,先进先冲  2,按比例冲销  3:按剩余可冲销金额比例冲销
	 */
	@SdkDeprecated
	public static Integer getPostBackTeype(){
		String postBackTeype = get("invoice.postback.offsetamount");
		// Only 1 and 3 reach parseInt; unset or any other value, including 2, returns 2.
		if(!StringUtils.equals(postBackTeype, "3")&&
				!StringUtils.equals(postBackTeype, "1")){
			return 2;
		}
		return Integer.parseInt(postBackTeype);
	}

	//approvetax.formula 公式取值:
	//公式1: 不含税金额=价税合计金额/(1+税率)
	//公式2: 不含税金额=本次开票总金额-税额
	public static String getApproveTaxFormulaType() {
		return get("approvetax.formula");
	}
	//approvetax.formula 公式取值:
	//公式1: 不含税金额=价税合计金额/(1+税率)
	//公式2: 不含税金额=本次开票总金额-税额
	public static AmountFunction getApproveTaxFormulaFunction() {
		String formula = get("approvetax.formula");
		// Formula 1 only for the exact text 1; unset or any other value selects formula 2.
		if("1".equals(formula)) {
			return new PriceFormula1Function();
		}
		return new PriceFormula2Function();
	}

	//transferouttax.formula 公式取值:1为公式1，其他为公式2
	public static AmountFunction getInoutAmountFormulaFunction() {
		String formula = get("transferouttax.formula");
		// Same selection rule as the approve-tax formula: exact 1 picks formula 1, everything else
		// formula 2.
		if("1".equals(formula)) {
			return new InOutAmountFormula1Function();
		}
		return new InOutAmountFormula2Function();
	}

	/**
	 * 电票-金额为零发票,是否主动创建行项目
	 *
	 * @return
	 */
	public static String getInvoiceZeroAmountCreateItem() {
		String invoiceZeroAmountCreateItem = get("invoice.zeroamount.createitem");
		// Normalises to 1 or 0; any stored value other than 1 counts as 0.
		if (StringUtils.equals(invoiceZeroAmountCreateItem, "1")) {
			return invoiceZeroAmountCreateItem;
		}
		return "0";
	}

	@SdkDeprecated
	public static boolean getShowImportInvoiceDataSimulatorPC() {

		// Shown only when the intranet setting is true and this key is exactly true.
		boolean isDev = ErStdConfig.isDev();
		if(!isDev) {
			return false;
		}

		String invoiceShowSimulator = get("invoice.show.simulator.pc");
		if(StringUtils.equals("true",invoiceShowSimulator)){
			return true;
		}
		return false;
	}

	@SdkDeprecated
	public static boolean getShowImportInvoiceDataSimulatorMOB() {

		// Same two conditions as the PC switch, with the mobile key.
		boolean isDev = ErStdConfig.isDev();
		if(!isDev) {
			return false;
		}

		String invoiceShowSimulator = get("invoice.show.simulator.mob");
		if(StringUtils.equals("true",invoiceShowSimulator)){
			return true;
		}
		return false;
	}


	public static boolean getIsCoverAuditForReimburseAmount() {
		String iscover = get("er_reimburseamount.iscover");
		// Unset means false; a stored value is parsed with Boolean.parseBoolean.
		if(StringUtils.isBlank(iscover)) {
			return false;
		}
		return Boolean.parseBoolean(iscover);
	}


	public static int getNumCopyAccountEntry() {
		String copyNum = get("iscopyaccountentry");
		// Blank and unparsable values both give 1.
		if(StringUtils.isBlank(copyNum)) return 1;
		try {
			return Integer.parseInt(copyNum);
		}catch (Exception e){
			return 1;
		}
	}



	//开票贷方科目默认取发票对照里的值。默认为true
	public static final boolean getInvoicesCredits() {
		String invoicesCredits = get("Invoices.credits");
		// Unset means true; a stored value is parsed with Boolean.parseBoolean.
		if (StringUtils.isBlank(invoicesCredits)) {
			return true;
		}
		return Boolean.parseBoolean(invoicesCredits);
	}

	//费用日期取值默认为发票开票日期
	public static final Integer getExpenseDateValue() {
		String expenseDate = get("ExpenseDateValue");
		if (StringUtils.isBlank(expenseDate)) {
			// Blank and unparsable values both fall back to
			// StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE.
			return StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE;
		}
		try {
			return Integer.parseInt(expenseDate);
		} catch (Exception e) {
			return StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE;
		}
	}

	/**
	 * 获取是否申请单关联项目立项单进行反关联（后台逻辑）
	 * 1 不反关联  2 删除项目时反关联  3 关闭项目时反关联    4 项目关闭和删除时均会反关联
	 * @return
	 */
	@SdkDeprecated
	public static String getApplyprojectbillRelated() {
		String value = get("ApplyprojectbillRelated");
		// A stored value is trimmed; only an unset key gives 1.
		if(value != null) {
			return value.trim();
		} else {
			return "1";
		}
	}

	public static String getQuotaDateField() {
		String quotaDateField = "expenseentryentity.happendate";
		// The value 2 switches quota dates from the expense entry happen date to the bill's
		// bizdate; any other value keeps the entry field.
		if ("2".equals(get("quotaDateField"))) {
			quotaDateField = "bizdate";
		}
		return quotaDateField;
	}

	/**
	 *  是否启用 框架合同 下推 对公报销的开关,默认为false
	 */
	public static boolean getFrameworkcontractpushtopub(){
		String value= get("frameworkcontractpushtopub");
		// Only the exact lower-case text true enables it; this also holds for the two contract
		// switches below.
		if(StringUtils.equals(value,"true")){
			return true;
		}
		return false;
	}

	@SdkDeprecated
	public static boolean getContractDeadlineControl(){
		String value=get("contractdeadlinecontrol");
		if(StringUtils.equals(value,"true")){
			return true;
		}
		return false;
	}
	/**
	 *  合同isc字段保留开关,默认为false
	 */
	public static boolean getPurcontractIscErcontract(){
		String value=get("isreserveiscclounm_contract");
		if(StringUtils.equals(value,"true")){
			return true;
		}
		return false;
	}

	/**
	 * 扫码添加发票，是否保存图片至发票管理
	 * 即配置的,saveInvokeImage参数
	 * @return
	 */
	public static boolean isSaveInvokeImage() {
		String value=get("saveInvokeImage");
		// Any value other than exactly false keeps image saving on.
		if(StringUtils.equals(value,"false")){// 默认为true
			return false;
		}
		return true;
	}


	/**
	 * 关联单据时是否关联发票,参数为showBindingInvoice
	 * 默认为true
	 * @return
	 */
	public static boolean isShowBindingInvoice() {
		String value=get("showBindingInvoice");
		// Any value other than exactly false keeps binding on.
		if(StringUtils.equals(value,"false")){
			return false;
		}
		return true;
	}

	public static final Integer getSynImportInvoiceValue() {
		String synImportInvoiceValue = get("SynImportInvoiceValue");
		if (StringUtils.isBlank(synImportInvoiceValue)) {
			// Blank and unparsable values both give
			// StdConfigConstant.SYNIMPORT_INVOICE_VALUE_DEFAULT.
			return StdConfigConstant.SYNIMPORT_INVOICE_VALUE_DEFAULT;
		}
		try {
			return Integer.parseInt(synImportInvoiceValue);
		} catch (Exception e) {
			return StdConfigConstant.SYNIMPORT_INVOICE_VALUE_DEFAULT;
		}
	}

	public static String getExtInvoiceServiceClass() {
		String extInvoiceServiceClass = get("invoice.service.ext.class");
		return extInvoiceServiceClass;
	}

	public  static String getExtInvoiceMappingBizItemServiceClass(){
		return get("invoice.mapping.bizitem.ext.class");
	}


	public static boolean getInvoiceAutoMappingItem() {
		String autoMapping = get("MappingItem.AutoExpenseitem");
		// Only the value 2 turns automatic mapping on.
		if (StringUtils.equals(autoMapping, "2")) {
			return true;
		}
		return false;

	}

	public static boolean getImportInvoiceOutLog() {
		String autoMapping = get("import.invoice.out.log");
		// Logging stays on unless the value is exactly false.
		if (StringUtils.equals(autoMapping, "false")) {
			return false;
		}
		return true;

	}

	/**
	 * 导入发票行项目是否使用dataModel处理
	 * 默认true
	 * @return
	 */
	public static boolean getImportInvoiceItemUseDataModel() {
		String value = get("import.invoice.item.use.datamodel");
		if (StringUtils.equals(value, "false")) {
			return false;
		}
		return true;

	}

	/**
	 * 是否允许输出发票日志的SDK插件类白名单
	 * invoicelog.class.whitelist
	 * 为空则全部允许，否则只允许该列表中的类
	 * @param className 类名
	 * @return 如果允许写入日志返回true，否则返回false
	 */
	public static boolean isInvoiceLogClassAllowed(String className) {
		// Each entry is trimmed, and matching is exact and case-sensitive: a whitelist of com.a.X,
		// com.b.Y allows com.b.Y but not com.b.y.
		String whitelist = get("invoicelog.class.whitelist");

		// 如果参数为null或未配置，允许所有类
		if (whitelist == null) {
			return true;
		}

		// 如果参数为空字符串，允许所有类
		if (StringUtils.isBlank(whitelist)) {
			return true;
		}

		// 将逗号分隔的字符串转换为Set，去除空格
		Set<String> allowedClasses = Arrays.stream(whitelist.split(","))
				.map(String::trim)
				.collect(Collectors.toSet());

		// 检查类名是否在白名单中
		return allowedClasses.contains(className);
	}


	public static boolean getInvoiceConfigFrom() {
		String InvoiceConfigureValue = get("InvoiceConfigureValue");
		// True only for the exact text 2.
		return StringUtils.isNotBlank(InvoiceConfigureValue) &&
				StringUtils.equals("2",InvoiceConfigureValue);
	}


	/**
	 * 源单来源：获取费用分摊分录来源单据类型
	 * @return
	 */
	public static List<String> getSourceOfUpstreamBill() {
		String sourceOfUpstreamBill = get("SourceOfUpstreamBill");

		if(StringUtils.isNotBlank(sourceOfUpstreamBill) && null != sourceOfUpstreamBill) {
			// Entries are not trimmed, so "a, b" yields a and " b"; the list from Arrays.asList is
			// fixed-size, while the unset case returns a new ArrayList.
			return Arrays.asList(sourceOfUpstreamBill.split(","));
		}

		return new ArrayList<>();
	}

	public static boolean isSyncAttach() {
		return getBoolean("invoicecloud.syncattachmenttobill");
	}

	public static boolean isSyncPoolAttach() {
		return getBoolean("invoicecloud.pool.syncattachmenttobill");
	}

	public static boolean isSyncUnboundAttach() {
		return getBoolean("invoicecloud.syncunboundattach");
	}

	/**
	 * 多维度分摊：1可以录入费用项目，2不可以录入费用项目
	 *
	 * @return 默认2
	 */
	public static String getMultDimension() {
		String value = get("invoice.mult.dimension");
		// Normalises the setting: only 1 passes as 1, and everything else, including unset, gives
		// 2.
		if ("1".equals(value)) {
			return "1";
		}
		if ("2".equals(value)) {
			return "2";
		}
		return "2";
	}

	/**
	 * 不参与抵扣：发票金额页签-金额合计校验按计税金额
	 *
	 * @return 1：价税合计  2：计税合计
	 */
	public static String getInvoiceAmountCheck() {
		String value = get("InvoiceAmountCheck");
		// Only 1 and 2 pass through; unset or any other value gives 1.
		if (!StringUtils.equals(value, "1") && !StringUtils.equals(value, "2")) {
			return "1";
		}
		return value;
	}

	/**
	 * 发票金额合计校验：1金额合计参与校验 2金额合计不参与校验
	 * 
	 * @return 默认1
	 */
	public static String getInvoiceTotalAmountCheck() {
		String value = get("invoice.totalAmount.check");
		
		// Only the exact text 2 gives 2.
		return "2".equals(value) ? "2" : "1";
	}

	public static final Integer getBankAccountValueControl() {
		String bankAccountValueControl = get("BankAccountValueControl");
		if (StringUtils.isBlank(bankAccountValueControl)){
			// Blank and unparsable values both give
			// StdConfigConstant.BANK_ACCOUNT_VALUE_CONTROL_DEFAULT.
			return StdConfigConstant.BANK_ACCOUNT_VALUE_CONTROL_DEFAULT;
		}
		try {
			return Integer.parseInt(bankAccountValueControl);
		} catch (Exception e) {
			return StdConfigConstant.BANK_ACCOUNT_VALUE_CONTROL_DEFAULT;
		}
	}

	/**
	 * 是否保存下游单据
	 * @return
	 */
	public static boolean isSaveDownstreamVoucher() {
		return getBoolean("invoicecloud.saveDownstreamVoucher");
	}

	/**
	 * 网关切换
	 * @return
	 */
	public static String getInvoiceSwitch() {
		String switchType = get("invoice.switch");
		// The comparison ignores case, so NEW also selects new; anything else, including unset,
		// gives old.
		if("new".equalsIgnoreCase(switchType)) {
			return "new";
		} else {
			return "old";
		}
	}

	/**
	 * 单据分录导入的时候，导入的最大行数
	 */
	public static final Integer getEntryImportMaxValue() {
		String entryImportMaxValue = get("EntryImportMaxValue");
		if (StringUtils.isBlank(entryImportMaxValue)){
			// Blank and unparsable values both give the constant default.
			return StdConfigConstant.ENTRY_IMPORT_MAX_VALUE_DEFAULT;
		}
		try {
			return Integer.parseInt(entryImportMaxValue);
		} catch (Exception e) {
			return StdConfigConstant.ENTRY_IMPORT_MAX_VALUE_DEFAULT;
		}
	}

	/**
	 * 单据费用分摊分录，可录入的最大行数
	 */
	public static final Integer getShareDetailEntryMaxValue() {
		String shareDetailEntryMaxValue = get("ShareDetailEntryMaxValue");
		if (StringUtils.isBlank(shareDetailEntryMaxValue)){
			// Blank and unparsable values both give the constant default.
			return StdConfigConstant.SHAREDETAIL_ENTRY_MAX_VALUE_DEFAULT;
		}
		try {
			return Integer.parseInt(shareDetailEntryMaxValue);
		} catch (Exception e) {
			return StdConfigConstant.SHAREDETAIL_ENTRY_MAX_VALUE_DEFAULT;
		}
	}



	public static String getCosmicTripReqForecast() {
		String value = get("cosmic.reqforecast");
		// Values 1 to 4 pass through; unset or anything else gives 3.
		if(!StringUtils.equals(value,"1") && !StringUtils.equals(value,"2") && !StringUtils.equals(value,"3") && !StringUtils.equals(value,"4")) {
			return "3";
        } else {
			return value;
		}
	}

	/**
	 * 清除差异的操作列表，默认为空
	 */
	public static final Set<String> getClearDifOp() {
		String invoiceClearDifOp = get("invoice.clear.dif.op");
		// Returns a fresh mutable set each call; entries are not trimmed, so "a, b" gives a and "
		// b".
		if (invoiceClearDifOp == null || invoiceClearDifOp.isEmpty()) {
            return new HashSet<>();
		}

		Set<String> opSet = Arrays.stream(invoiceClearDifOp.split(","))
				.collect(Collectors.toSet());
		return opSet;
	}

	/**
	 * 发票附件个数统计方式：
	 * 0:实际张数
	 * 1:计税张数
	 * @return
	 */
	public static final int getInvoiceAttachmentCountType() {
		// Unset or unparsable values give 0 through getIntValue.
		int countType = getIntValue("invoice.attachment.count.type", 0);
		return countType;
	}

	//税率变化的行项目参数，默认false
	public static final boolean isItemChangeTaxRate() {
		return getBoolean("item.change.taxrate");
	}

	public static final boolean isInvoiceCloudProd() {
		// Reads the same key as isProduct and gives the same answer.
		boolean isNotProd = getBoolean("invoicecloud.not_prod");
		return !isNotProd;
	}

	public static final boolean isInvoiceCloudXH() {
		return getBoolean("invoicecloud.invoicecloudxh");
	}

	/**
	 * 关联合同时, 合同金额的取值方式, 默认为1
	 */
	public static String getReimbursementRelatedContractAmount() {
		String value = get("ReimbursementRelatedContractAmount");
		// A stored value is trimmed; only an unset key gives 1.
		if(value != null) {
			return value.trim();
		} else {
			return "1";
		}
	}


	/**
	 *  是否启用辅助字段, 默认false
	 */
	public static boolean isEnableAssistField(){
		String value= get("PermissionControl.isEnableAssistField");
		// Unset means false; a stored value is parsed with Boolean.parseBoolean.
		if (value == null){
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	public static String getInvoiceCloudConfigPattern(){
		return get("invoicecloud.configpattern");
	}

	/**
	 * 收款人数据隔离
	 * 未配置时：新架构下默认为false，传统架构下默认为true
	 * */
	public static boolean getPayeerDataSegregation(){
		// The default when unset depends on ErCommonUtils.isXkModeType: true when it returns false
		// and false when it returns true; a stored value is parsed with Boolean.parseBoolean in
		// both branches.
		if(!ErCommonUtils.isXkModeType()){ //传统架构未配置时默认为true
			String value = get("PayeerDataSegregation");
			if (value == null){
				return true;
			}
			return Boolean.parseBoolean(value);
		}else{
			String value = get("PayeerDataSegregation");
			if (value == null){
				return false;
			}
			return Boolean.parseBoolean(value);
		}
	}

	/**
	 * 扫码是否使用CVP OCR, 默认false
	 * */
	public static boolean getEnableOcr(){
		String value = get("EnableCvpOcr");
		if (value == null){
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * 逆向识别使用
	 * @return
	 */
    public static String getCLSNumber() {
		String value=get("CLSNumber");

		// Unset gives a fixed fallback text; a stored value is returned as is.
		if(value==null){
			return "CLS-PLACEHOLDER";
		}

		return value;
    }

	//智能票夹生成时，开启的单据范围：默认为对公报销单
	public static Set<String> getSupportBillingPoolEntity() {
		String supportEntity = get("billingpool.support.entity");

		// Unset gives a new set holding er_publicreimbursebill; configured entries are not
		// trimmed.
		if (supportEntity == null || supportEntity.isEmpty()) {
			return Sets.newHashSet("er_publicreimbursebill");
		} else {
			Set<String> entitySet = Arrays.stream(supportEntity.split(","))
					.collect(Collectors.toSet());
			return entitySet;

		}
	}

	public static boolean isSupportCalInvoiceAmount(){
		return getBoolean("support.cal.invoice.amount");
	}

	

	public static boolean getMutexModify(){
		String value= get("MutexModify");
		// Unset means false; a stored value is parsed with Boolean.parseBoolean.
		if(value==null){
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	//是否支持多税率业务的税额自动分配
	public static boolean isSupportMultiTaxDistribution() {
		return getBoolean("invoicecloud.multitax.distribution");
	}

	//获取扩展接口的服务类路径
	public static String getDistributeExtService() {

		return get("invoicecloud.distribution.ext.service");
	}

	public static String getRelateExtService() {

		return get("invoicecloud.relate.ext.service");
	}

	//获取微软邮箱图映射的 outlook api
	public static String getOutlookGraphBase() {
		return get("outlook.graph_base");
	}
	
	//获取微软邮箱地址
	public static String getOutlookEmail() {
		return get("outlook.email");
	}
	
	//获取微软访问令牌
	public static String getOutlookAccessToken() {
		return get("outlook.access_token");
	}
	
	//获取微软刷新令牌
	public static String getOutlookRefreshToken() {
		return get("outlook.refresh_token");
	}

	//获取qq邮箱账号
	public static String getQqMailEmail() {
		return get("qqmail.email");
	}

	//获取qq邮箱授权码
	public static String getQqMailAuthCode() {
		return get("qqmail.auth_code");
	}

	public static final boolean isTravelDailyControlled() {
		return getBoolean("TravelDailyControlled");
	}


	/**
	 * 是否支持扩展功能
	 * @return
	 */
	public static boolean isSupportHisuoExt(){
		return getBoolean("SupportHisuoExt");
	}

	/**
	 * 是否启用masterId过滤
	 * @return
	 */

	public static boolean isUseMasterIdFilter(){
		return getBoolean("isUseMasterIdFilter");
	}

	/**
	 * 发票入账，是否开启外国语言发票识别
	 * @return
	 */
	public static boolean isForeignRecognitionEnabled() {
		return getBoolean("invoicecloud.foreign.recognition.enabled");
	}

	/**
	 * 报销单和申请单的费用承担部门和费用承担公司的提示信息
	 * @return
	 */
	public static String costCenterAndCostCompanyTips(){
		return get("costCenterAndCostCompanyTips");
	}

	// 默认上传允许的扩展名集合
	private static final Set<String> DEFAULT_UPLOAD_ALLOWED_EXTENSIONS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList(
					".pdf", ".jpg", ".jpeg", ".png", ".ofd", ".bmp",
					".tiff", ".tif", ".gif", ".xlsx", ".xls", ".zip",
					".7z", ".rar", ".tar", ".doc", ".docx", ".ppt",
					".pptx", ".txt"
			))
	);

	// 默认仅允许归档到附件的扩展名
	private static final Set<String> DEFAULT_ATTACHMENT_ONLY_EXTENSIONS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList(
					".xlsx", ".xls", ".zip", ".7z", ".rar", ".tar",
					".doc", ".docx", ".ppt", ".pptx", ".txt"
			))
	);

	// 默认下载重试延迟（毫秒）
	private static final long[] DEFAULT_DOWNLOAD_RETRY_DELAYS = {1000, 3000, 5000};

	/**
	 * 上传允许的扩展名集合
	 * 参数 key: openapi.upload.allowed.extensions
	 */
	public static Set<String> getUploadAllowedExtensions() {
		// Entries are trimmed and lower-cased and empty ones dropped, so " .PDF, .Jpg ," gives
		// {.pdf, .jpg}; no leading dot is added. The defaults are unmodifiable, while a configured
		// value yields a new mutable set.
		String value = get("openapi.upload.allowed.extensions");
		if (value != null && !value.trim().isEmpty()) {
			return Arrays.stream(value.split(","))
					.map(s -> s.trim().toLowerCase())
					.filter(s -> !s.isEmpty())
					.collect(Collectors.toSet());
		}
		return DEFAULT_UPLOAD_ALLOWED_EXTENSIONS;
	}

	/**
	 * 仅归档附件的扩展名集合
	 * 参数 key: openapi.upload.attachment.only.extensions
	 */
	public static Set<String> getAttachmentOnlyExtensions() {
		// Same parsing as getUploadAllowedExtensions, with its own key and default set.
		String value = get("openapi.upload.attachment.only.extensions");
		if (value != null && !value.trim().isEmpty()) {
			return Arrays.stream(value.split(","))
					.map(s -> s.trim().toLowerCase())
					.filter(s -> !s.isEmpty())
					.collect(Collectors.toSet());
		}
		return DEFAULT_ATTACHMENT_ONLY_EXTENSIONS;
	}

	/**
	 * 文件下载重试延迟 (毫秒)，忽略无效值和负数
	 * 参数 key: openapi.upload.download.retry.delays
	 */
	public static long[] getUploadDownloadRetryDelays() {
		String value = get("openapi.upload.download.retry.delays");
		if (value != null && !value.trim().isEmpty()) {
			// Keeps parseable non-negative values in order, so 500, -1, x, 2000 gives [500, 2000];
			// parsed is sized to the number of parts and cut to count by copyOf. When nothing
			// survives, the default delays are returned.
			String[] parts = value.split(",");
			long[] parsed = new long[parts.length];
			int count = 0;
			for (String part : parts) {
				String trimmed = part.trim();
				if (!trimmed.isEmpty()) {
					try {
						long delay = Long.parseLong(trimmed);
						if (delay >= 0) {
							parsed[count++] = delay;
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}
			if (count == 0) {
				return DEFAULT_DOWNLOAD_RETRY_DELAYS;
			}
			return java.util.Arrays.copyOf(parsed, count);
		}
		return DEFAULT_DOWNLOAD_RETRY_DELAYS;
	}

	//审核不通过的操作.
	private final static Set<String> DEFAULT_AUDIT_NOT_PASS_OPS = Sets.newHashSet("noapprive","noapproval");

	/**
	 * 获取审核不通过的操作类型
	 * @return
	 */
	public static Set<String> getAuditNotPassOps(){
		String value = get("billingpool.auditnotpass.ops");
		// Configured operations are trimmed and blank ones dropped; unset gives the default set.
		if(StringUtils.isBlank(value) || value == null){
			return DEFAULT_AUDIT_NOT_PASS_OPS;
		}else{
			return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
		}
	}

	/**
	 * 是否为审核不通过的操作
	 * @return
	 */

	public static boolean isAuditNotPassOp(String operationNo){
		// Blank operation numbers never match; otherwise the comparison is exact, and the setting
		// is read through get on each call.
		if(StringUtils.isBlank(operationNo)) return false;
		return getAuditNotPassOps().contains(operationNo);
	}
}
