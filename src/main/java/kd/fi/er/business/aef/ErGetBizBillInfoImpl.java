/*
 * Collects invoice details for reimbursement and payment-check bills for an accounting
 * electronic-archive caller, and per ticket type for a general-ledger caller. On the bill path,
 * the invoice entry rows of the requested bills are read and each row becomes one JSON object
 * through build (mixed-case keys) or buildNew (lowercase keys). The serial numbers are then
 * grouped by cost-bearing company, and each company's invoices are fetched from the invoice
 * service to add numbers, file URLs and XBRL links. On the ledger path, getSeqNoAndJson regroups
 * the caller's serial numbers by company, fetches the invoices, and turns each one into a JSON
 * keyed by serial number. Both paths read er_aeftickettype to match invoice type numbers to ticket
 * types, and a company without invoice-cloud configuration aborts the whole call.
 */
package kd.fi.er.business.aef;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.aef.GetBizBillInfoImpl;
import kd.bos.ext.fi.aef.TicketType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 会计电子档案接口查询费用发票信息接口实现
 */
public class ErGetBizBillInfoImpl extends GetBizBillInfoImpl {
	/**
	 * Passed as the algorithm key to every queryDataSet call in this class.
	 */
	private static final String ALGO = ErGetBizBillInfoImpl.class.getName();
	private static final Log logger = LogFactory.getLog(ErGetBizBillInfoImpl.class);

	/**
	 * 会计电子档案服务内部使用-旧接口
	 *
	 * @param billType 单据标识
	 * @param billIds  主键
	 * @return {@link java.util.Map <java.lang.Long,java.util.List<com.alibaba.fastjson.JSONObject>>}
	 */
	public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
		// Delegates with oldInterface true, so the JSON uses keys such as UniqueCodeOfInvoice and
		// seqNo.
		return this.getBizBillTicketList(billType, billIds, true);
	}

	/**
	 * 会计电子档案服务内部使用-新接口
	 *
	 * @param billType 单据标识
	 * @param billIds  主键
	 * @return {@link java.util.Map <java.lang.Long,java.util.List<com.alibaba.fastjson.JSONObject>>}
	 */
	public Map<Long, List<JSONObject>> getBizBillTicketListNew(String billType, Set<Long> billIds) {
		// Delegates with oldInterface false, so the JSON uses lowercase keys and also carries
		// billid and seqno.
		return this.getBizBillTicketList(billType, billIds, false);
	}

	/**
	 * 会计电子档案服务内部使用。
	 *
	 * @param billType     单据标识
	 * @param billIds      单据ID列表
	 * @param oldInterface true-旧接口，false-新接口
	 */
	public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds, boolean oldInterface) {
		// The call is logged and written to the invoice log before the bill type is checked, so
		// rejected calls are still recorded.
		logger.info(String.format("会计电子档案费用处理调入，billType=%1$s, billIds=%2$s", billType, billIds));
		Map<String, Object> param = new HashMap<>(2);
		param.put("billType", billType);
		param.put("billIds", billIds);
		String desc = ResManager.loadKDString("会计电子档案费用处理，调用参数：%1$s。", "EM-D-424448", "fi-er-business");
		InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_BIZ_BILL_TICKET, "",
				ResManager.loadKDString("调用参数", "EM-D-287852", "fi-er-business"), String.format(desc, JSON.toJSONString(param)));
		// Only public, trip and daily reimbursement bills and checking-pay bills are accepted; any
		// other type throws before any query runs.
		if (!ErEntityTypeUtils.isPublicReimburseBill(billType)
				&& !ErEntityTypeUtils.isTripReimburseBill(billType)
				&& !ErEntityTypeUtils.isDailyReimburseBill(billType)
				&& !ErEntityTypeUtils.isCheckingpayBill(billType)) {
			throw new KDBizException(String.format(ResManager.loadKDString("未知的单据类型：%1$s",
					"ErGetBizBillInfoImpl_0", "fi-er-business"), billType));
		}
		// A bill appears as a key only if at least one of its invoice entries has a type listed in
		// er_aeftickettype; bills without such entries are simply absent.
		Map<Long, List<JSONObject>> result = this._getBizBillInvoiceLst(billType, billIds, oldInterface);
		if (ErEntityTypeUtils.isPublicReimburseBill(billType)) {
			// One row is returned per expense entry, aliased so that the contract number is read
			// back as "contractno".
			String selectFields = "id, expenseentryentity.entrycontractno contractno";
			// Restricting to result.keySet() means every bill collected below already has a ticket
			// list, so result.get never returns null in the loop further down.
			QFilter[] filters = new QFilter("id", "in", result.keySet()).toArray();
			Map<Long, Set<String>> contractNoBillMap = Maps.newHashMapWithExpectedSize(8);
			// A bill with several expense entries yields several rows, which are folded into one
			// set per bill id.
			try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, billType, selectFields, filters, "id asc")) {
				for (Row row : ds) {
					Long billId = row.getLong("id");
					Set<String> contractNos = contractNoBillMap.get(billId);
					if (contractNos == null) {
						contractNos = Sets.newHashSetWithExpectedSize(8);
						contractNoBillMap.put(billId, contractNos);
					}

					// The set removes duplicates, so two entries that carry the same contract
					// number contribute it only once.
					contractNos.add(row.getString("contractno"));
				}
			}

			// 公共报销单带合同编号(逗号分隔的)
			for (Map.Entry<Long, Set<String>> mapEntry : contractNoBillMap.entrySet()) {
				// The numbers are joined in HashSet iteration order, not entry order; for example,
				// contracts C1 and C2 give either "C1,C2" or "C2,C1".
				String contractNoStr = ErCommonUtils.join(mapEntry.getValue(), ",");
				// 关联合同字段
				List<JSONObject> ticketLst = result.get(mapEntry.getKey());
				// Every ticket of the bill receives the same joined string, whatever the entry
				// each invoice came from.
				for (JSONObject ticket : ticketLst) {
					ticket.put("ContractNumber", contractNoStr);
				}
			}
		}
		// The whole result is logged, so large bill sets produce large log lines.
		logger.info("传递回会计电子档案的数据：" + JSONObject.toJSONString(result));
		return result;
	}


	/**
	 * 获取会计电子档案的返回信息
	 *
	 * @param oldInterface true-旧接口，false-新接口
	 */
	private Map<Long, List<JSONObject>> _getBizBillInvoiceLst(String billType, Set<Long> billIds, boolean oldInterface) {
		// 字段定义
		String costCompanyField = null;
		String serialNoField = null;
		String invoiceCodeField = null;
		String invoiceNoField = null;
		String validatestField = null;
		String inoutamountField = null;
		String redField = null;
		String billStatusField = null;
		String invoiceTypeField = null;
		String xbrlField = null;
		String invoicedateField = "invoiceentry.invoicedate";
		String totalamountField = "invoiceentry.totalamount";

		// These are paths into the bill and its invoiceentry entry. Each path is given a fixed
		// alias in the select below, so code that reads the row does not depend on the path.
		costCompanyField = "costcompany";
		serialNoField = "invoiceentry.serialno";
		invoiceCodeField = "invoiceentry.invoicecode";
		invoiceNoField = "invoiceentry.invoiceno";
		validatestField = "invoiceentry.ie_validatest";
		inoutamountField = "invoiceentry.inoutamount";
		redField = "invoiceentry.isred";
		billStatusField = "billstatus";
		invoiceTypeField = "invoiceentry.invoicetype";
		xbrlField = "invoiceentry.isxbrl";

		// build, buildNew and buildEinvInfo read the row by these alias names (serialNoField,
		// invoiceCodeField and so on), so renaming an alias here needs the same change in those
		// reads.
		StringBuilder sb = new StringBuilder("id")
				.append(",").append(serialNoField).append(" serialNoField")
				.append(",").append(invoiceCodeField).append(" invoiceCodeField")
				.append(",").append(invoiceNoField).append(" invoiceNoField")
				.append(",").append(inoutamountField).append(" inoutamountField")
				.append(",").append(redField).append(" redField")
				.append(",").append(billStatusField).append(" billStatusField")
				.append(",").append(invoiceTypeField).append(" invoiceTypeField")
				.append(",").append(invoicedateField).append(" invoicedateField")
				.append(",").append(totalamountField).append(" totalamountField");
		// 付款核对单无验真字段，费用承担公司取 company
		if (ErEntityTypeUtils.isCheckingpayBill(billType)) {
			// For checking-pay bills the checked column is a blank constant, so the "1"
			// comparisons always give false, and the cost company is read from company instead.
			sb.append(",").append(" ' '  validatestField")
					.append(",").append("company costCompanyField");
		} else {
			sb.append(",").append(validatestField).append(" validatestField")
					.append(",").append(costCompanyField).append(" costCompanyField");
		}
        // These columns are only read by buildNew, buildEinvInfo and buildEinvInfoNew;
        // invoicecurrency is aliased to currency for buildNew.
        sb.append(", invoiceentry.makeoutcompname as  makeoutcompname , invoiceentry.salertaxno_h as salertaxno_h, " +
                        "invoiceentry.invoicenotaxamount as invoicenotaxamount, invoiceentry.taxamount_invoice as taxamount_invoice, " +
                        "invoiceentry.invoicecurrency as currency, bookeddate, bizdate "
        );
		String selectFields = sb.toString();
		// build ticketType
		String sel = "invoicetype.number no,tickettype";
		// Reads every ticket-type row except id 0 and maps each invoice type number to a ticket
		// type name; if a number appears twice, the later row wins.
		DynamicObjectCollection col = QueryServiceHelper.query("er_aeftickettype", sel, new QFilter("id", "!=", 0L).toArray());
		Map<String, String> invoiceTypeMap = new HashMap<>(col.size());
		for (DynamicObject ticketType : col) {
			invoiceTypeMap.put(ticketType.getString("no"), ticketType.getString("tickettype"));
		}

		// Only entries whose invoice type is a key of invoiceTypeMap are selected, so the map
		// lookup in build and buildNew always finds the row's type.
		QFilter[] filters = {
				new QFilter(invoiceTypeField, "in", invoiceTypeMap.keySet()),
				new QFilter("id", "in", billIds)};

		Map<Long, List<JSONObject>> result = Maps.newHashMapWithExpectedSize(8);
		//serialNo -> [{}]的map
		Map<String, List<JSONObject>> serialNoMap = Maps.newHashMapWithExpectedSize(8);
		Map<Long, Set<String>> costCompanyMap = Maps.newHashMapWithExpectedSize(8);
		// One row per invoice entry, ordered by bill id, so each bill's list keeps the order of
		// its entries.
		try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, billType, selectFields, filters, "id asc")) {
			for (Row row : ds) {
				Long billId = row.getLong("id");
				List<JSONObject> invoiceLst = result.get(billId);
				// The list is created on the first row of a bill and reused for that bill's later
				// rows.
				if (result.get(billId) == null) {
					invoiceLst = new ArrayList<>(8);
					result.put(billId, invoiceLst);
				}
				JSONObject jsonObject = new JSONObject();
				// The object is added before it is filled, and the same instance is shared with
				// serialNoMap, so every later put is visible in result.
				invoiceLst.add(jsonObject);

				// Serial numbers are grouped by cost company so that the invoice service is called
				// once per company rather than once per row.
				Long costCompanyId = row.getLong("costCompanyField");
				Set<String> serialNos = costCompanyMap.get(costCompanyId);
				if (serialNos == null) {
					serialNos = Sets.newHashSetWithExpectedSize(8);
					costCompanyMap.put(costCompanyId, serialNos);
				}
				jsonObject.put("costcompany", costCompanyId);

				String serialNo = row.getString("serialNoField");
				// The old interface uses the key seqNo; the new one uses seqno and also stores
				// billid.
				if (!oldInterface) {
					jsonObject.put("billid", billId);
					jsonObject.put("seqno", serialNo);
				} else {
					jsonObject.put("seqNo", serialNo);
				}

				serialNos.add(serialNo);
				List<JSONObject> jsonObjectLst = serialNoMap.get(serialNo);
				if (jsonObjectLst == null) {
					jsonObjectLst = new ArrayList<>(8);
					serialNoMap.put(serialNo, jsonObjectLst);
				}
				jsonObjectLst.add(jsonObject);

				if (oldInterface) {
					this.build(invoiceTypeMap, row, jsonObject);
				} else {
					this.buildNew(invoiceTypeMap, row, jsonObject);
				}

				// Checking-pay bills have no checked column, so the checked flags written by
				// build, buildNew or buildEinvInfo are removed again.
				if (ErEntityTypeUtils.isCheckingpayBill(billType)) {
					jsonObject.remove("WhetherInvoiceHasBeenChecked");
					jsonObject.remove("hasbeenchecked");
					jsonObject.remove("WhetherEinvoiceHasBeenChecked");
				}
			}
		}

		// aws is true when isEnableXhInvoiceCloud is false; it decides below whether fileurl comes
		// from originalGraphUrl or downloadUrl.
		boolean aws = !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
		List<InvoiceVO> allInvoiceVOs = new ArrayList<>(8);
		// 根据costcompany分组
		for (Map.Entry<Long, Set<String>> mapEntry : costCompanyMap.entrySet()) {
			Long costCompanyId = mapEntry.getKey();
			Set<String> serialNos = mapEntry.getValue();
			// The first company without configuration throws, and every JSON object built so far
			// is discarded.
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
			// The organisation is loaded before the check because its name is needed for the error
			// message and its primary key for the request.
			DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(costCompanyId, "bos_org");
			if (config == null) {
				String orgName = costCompany.getString("name");
				String msg = String.format(ResManager.loadKDString("费用承担公司【%1$s】未启用发票云配置。",
						"ErGetBizBillInfoImpl_3", "fi-er-business"), orgName);
				String logMsg = String.format("%1$sserialNos=%2$s", msg, serialNos);
				logger.info(logMsg);
				throw new KDBizException(msg);
			}
			Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
			param.put("pluginName", this.getClass().getName());
			param.put("invoiceOrgId", ErCommonUtils.getPk(costCompany));
			param.put("serialNos", serialNos);
			// At most two attempts are made. The first failure is retried silently; the second is
			// logged and rethrown as a KDBizException carrying the cause text. A successful call
			// breaks out of the loop.
			int retryTime = 2;
			for (int i = 1; i <= retryTime; i++) {
				try {
					List<InvoiceVO> invoiceVOs = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(null, param);
					// Invoices from all companies are pooled in one list before they are matched
					// back by serial number.
					allInvoiceVOs.addAll(invoiceVOs);
					break;
				} catch (Exception e1) {
					if (i < retryTime) {
						continue;
					}
					logger.error("电子凭证调用发票云:", e1);
					throw new KDBizException(String.format(ResManager.loadKDString("费用会计电子档案，请求发票云失败: %1$s",
							"ErGetBizBillInfoImpl_2", "fi-er-business"), ThrowableHelper.toString(e1)));
				}
			}
		}

		// Each returned invoice is matched to the JSON objects that share its serial number;
		// invoices whose serial number is not known here are skipped.
		for (InvoiceVO invoiceVO : allInvoiceVOs) {
			String xbrlUrl = invoiceVO.getXbrlUrl();
			String originalGraphUrl = invoiceVO.getOriginalGraphUrl();
			String downloadUrl = invoiceVO.getDownloadUrl();
			String serialNo = invoiceVO.getSerialNo();
			List<JSONObject> jsonObjectLst = serialNoMap.get(serialNo);
			if (CollectionUtils.isEmpty(jsonObjectLst)) {
				continue;
			}
			for (JSONObject jsonObject : jsonObjectLst) {
				// tickettype holds the ticket type value written earlier by build or buildNew.
				String aefTicketType = (String) jsonObject.get("tickettype");
				if (oldInterface) {
					// Only air transport and railway tickets get a number from the service. For
					// railway tickets this replaces the number that build took from the row, and
					// getNumber is used instead of getInvoiceNo.
					if (TicketType.ATR_RECEIVER.getValue().equals(aefTicketType)) {
						jsonObject.put("ElectronicInvoiceAirTransportReceiptNumber", invoiceVO.getInvoiceNo());
					} else if (TicketType.RAI_RECEIVER.getValue().equals(aefTicketType)) {
						jsonObject.put("ElectronicInvoiceRailwayETicketNumber", invoiceVO.getNumber());
					}
				} else {
					if (TicketType.ATR_RECEIVER.getValue().equals(aefTicketType)) {
						jsonObject.put("invoicenumber", invoiceVO.getInvoiceNo());
					} else if (TicketType.RAI_RECEIVER.getValue().equals(aefTicketType)) {
						jsonObject.put("invoicenumber", invoiceVO.getNumber());
					}

					// In the new interface, fileurl takes originalGraphUrl when aws is true and
					// downloadUrl otherwise; if the chosen URL is null, no fileurl is written.
					if (originalGraphUrl != null && aws) {
						jsonObject.put("fileurl", originalGraphUrl);
					} else if (downloadUrl != null && !aws) {
						jsonObject.put("fileurl", downloadUrl);
					}
				}

				// The XBRL link is added for both interfaces whenever the service returns one.
				if (xbrlUrl != null) {
					jsonObject.put("xbrlUrl", xbrlUrl);
				}

			}
		}
		return result;
	}

	/**
	 * Fills the old-interface keys from one row. The unique code concatenates the code and the
	 * number with no separator; for example, code "044" and number "123" give "044123".
	 */
	private void build(Map<String, String> invoiceTypeMap, Row row, JSONObject jsonObject) {
		jsonObject.put("UniqueCodeOfInvoice", (row.getString("invoiceCodeField") + row.getString("invoiceNoField")));
		// Only the value "1" gives "true"; any other value, including null, gives "false".
		jsonObject.put("WhetherInvoiceHasBeenChecked", Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());
		BigDecimal inoutamountFieldValue = row.getBigDecimal("inoutamountField");
		// toPlainString avoids exponent notation; for example, 1E+2 is written as "100".
		jsonObject.put("AmountOfTransferredOutInputVat", inoutamountFieldValue.toPlainString());
		// The flag is true only for an amount strictly above zero, so 0.00 gives "false".
		jsonObject.put("WhetherInputVatHasBeenTransferredOut", Boolean.valueOf(inoutamountFieldValue.compareTo(BigDecimal.ZERO) > 0).toString());
		jsonObject.put("WhetherInvoiceIsRedInvoice", row.getBoolean("redField").toString());
		// The flag is "true" only when the bill status equals "G".
		jsonObject.put("WhetherInvoiceHasBeenPaid", Boolean.valueOf("G".equals(row.getString("billStatusField"))).toString());
		String invoiceTypeFieldValue = row.getString("invoiceTypeField");
		jsonObject.put("invoiceTypeFieldValue", invoiceTypeFieldValue);
		// The map turns the invoice type number into an enum constant name; Enum.valueOf throws
		// IllegalArgumentException if that name is not a TicketType constant.
		TicketType ticketType = TicketType.valueOf(invoiceTypeMap.get(invoiceTypeFieldValue));
		jsonObject.put("tickettype", ticketType.getValue());
		if (ticketType == TicketType.RAI_RECEIVER) {
			// 电子客票行程单
			jsonObject.put("ElectronicInvoiceRailwayETicketNumber", row.getString("invoiceNoField"));
		} else if (ticketType == TicketType.NTREV_GPM_RECEIVER) {
			// 医疗收费电票
			StringBuilder _sb = new StringBuilder();
			// The whole "code-no" text is reversed before it is stored; for example, code "12" and
			// number "34" give "12-34", which becomes "43-21". The StringBuilder itself is put
			// into the JSON.
			_sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
			jsonObject.put("EINVOICE_ID", _sb.reverse());
			// formate writes yyyy-MM-dd, or an empty string when the date is null.
			jsonObject.put("BILL_DATE", formate(row.getDate("invoicedateField")));
			jsonObject.put("PAID_AMT", row.getBigDecimal("totalamountField"));
		} else if(ticketType != null && Arrays.asList("EINV_ORD_RECEIVER","EINV_SPCL_RECEIVER").contains(ticketType.name())){
            //电票信息
            buildEinvInfo(row,jsonObject);
        }  else if (ticketType != null && ticketType == TicketType.EFI) {
			// 全电电子发票
			StringBuilder _sb = new StringBuilder();
			// Builds the same reversed "code-no" id as the medical branch above, but stores it
			// under different keys.
			_sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
			jsonObject.put("EInvoiceID", _sb.reverse());
			jsonObject.put("IssueDate", formate(row.getDate("invoicedateField")));
			jsonObject.put("TotalAmount", row.getBigDecimal("totalamountField"));
		}
	}

	/**
	 * Fills the new-interface keys from one row. bookdate is taken from bizdate, not from the
	 * bookeddate column, and org repeats the cost company id.
	 */
	private void buildNew(Map<String, String> invoiceTypeMap, Row row, JSONObject jsonObject) {

        jsonObject.put("currency", row.getLong("currency"));
        jsonObject.put("bookdate", row.get("bizdate"));
        jsonObject.put("org", row.getLong("costCompanyField"));

		// Gives "true" or "false" text, unlike the "1"/"0" flags below; buildEinvInfoNew later
		// overwrites it with "1"/"0" for e-invoices.
		jsonObject.put("hasbeenchecked", Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());
		BigDecimal inoutamountFieldValue = row.getBigDecimal("inoutamountField");
		jsonObject.put("transferredoutamount", inoutamountFieldValue.toPlainString());

		// Gives "1" only for an amount strictly above zero, otherwise "0".
		jsonObject.put("istransferredout", inoutamountFieldValue.compareTo(BigDecimal.ZERO) > 0 ? "1" : "0");
        jsonObject.put("isredinvoice", row.getBoolean("redField") ? "1" : "0");
        jsonObject.put("hasbeenpaid", "G".equals(row.getString("billStatusField")) ? "1" : "0");
		String invoiceTypeFieldValue = row.getString("invoiceTypeField");
		// Uses the same lookup as build, so the same enum-name rule applies.
		TicketType ticketType = TicketType.valueOf(invoiceTypeMap.get(invoiceTypeFieldValue));
		jsonObject.put("tickettype", ticketType.getValue());
		if (ticketType == TicketType.RAI_RECEIVER) {
			// 电子客票行程单
			jsonObject.put("invoicenumber", row.getString("invoiceNoField"));
		} else if (ticketType == TicketType.NTREV_GPM_RECEIVER) {
			// 医疗收费电票
			StringBuilder _sb = new StringBuilder();
			_sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
			// Reversed in the same way as in build; for example, "12-34" becomes "43-21".
			jsonObject.put("einvoiceid", _sb.reverse());
			jsonObject.put("billdate", formate(row.getDate("invoicedateField")));
			jsonObject.put("paidamt", row.getBigDecimal("totalamountField"));
		} else if (ticketType != null && Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER").contains(ticketType.name())) {
			//电票信息
			this.buildEinvInfoNew(row, jsonObject);
		} else if (ticketType == TicketType.EFI) {
			// 全电电子发票
			StringBuilder _sb = new StringBuilder();
			// EFI invoices use the same einvoiceid, billdate and paidamt keys as the medical
			// branch.
			_sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
			jsonObject.put("einvoiceid", _sb.reverse());
			jsonObject.put("billdate", formate(row.getDate("invoicedateField")));
			jsonObject.put("paidamt", row.getBigDecimal("totalamountField"));
		}
	}


	/**
	 * Adds the new-interface e-invoice fields. Unlike the other date fields, dateofissue stores
	 * the raw Date rather than formatted text.
	 */
	private void buildEinvInfoNew(Row row, JSONObject jsonObject) {
		jsonObject.put("invoicenumber", row.getString("invoiceNoField"));
		jsonObject.put("nameofseller", row.getString("makeoutcompname"));
		jsonObject.put("taxsocialcreditcode", row.getString("salertaxno_h"));
		jsonObject.put("totalamountexcludingtax", row.getBigDecimal("invoicenotaxamount"));
		jsonObject.put("totaltaxamount", row.getBigDecimal("taxamount_invoice"));
		jsonObject.put("taxincludedamountinfigure", row.getBigDecimal("totalamountField"));
		jsonObject.put("dateofissue", row.getDate("invoicedateField"));
		jsonObject.put("isredinvoice", row.getBoolean("redField") ? "1" : "0");
        // Replaces the "true"/"false" written by buildNew with "1" or "0".
        jsonObject.put("hasbeenchecked", "1".equals(row.getString("validatestField")) ? "1" : "0");
	}

	/**
	 * Builds a detail query holding the comma-joined serial numbers and the tax number and firm
	 * name from the company's configuration; it throws the same business exception as the bill
	 * path when no configuration exists.
	 */
	private QueryInvoiceDetailBO buildQueryInvoiceDetailBO(Long costCompanyId, Set<String> serialNos) {
		QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();

		// The numbers are joined in set iteration order; for example, {"A","B"} gives "A,B" or
		// "B,A".
		queryInvoiceDetailBO.setSerialNo(ErCommonUtils.join(serialNos, ","));
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
		if (config == null) {
			DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(costCompanyId, "bos_org");
			String orgName = costCompany.getString("name");
			String msg = String.format(ResManager.loadKDString("费用承担公司【%1$s】未启用发票云配置。",
					"ErGetBizBillInfoImpl_3", "fi-er-business"), orgName);
			String logMsg = String.format("%1$sserialNos=%2$s", msg, serialNos);
			logger.info(logMsg);
			throw new KDBizException(msg);
		}
		queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
		queryInvoiceDetailBO.setCompanyName(config.getFirmname());
		queryInvoiceDetailBO.setCostCompany(costCompanyId.toString());
		return queryInvoiceDetailBO;
	}

	/**
	 * Builds a request carrying the class name, a fixed fire key and the serial set. The
	 * configuration is only checked for presence, and none of its values are copied into the
	 * request.
	 */
	private QueryInvoiceReqExtParam buildQueryInvoiceReqParam(Long costCompanyId, Set<String> serialNos) {
		QueryInvoiceReqExtParam queryInvoiceDetailBO = new QueryInvoiceReqExtParam();
		queryInvoiceDetailBO.setCurrentPluginClassName(this.getClass().getName());
		queryInvoiceDetailBO.setFireKey("ErGetBizBillInfoImpl");
		queryInvoiceDetailBO.setSerialNos(serialNos);
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
		if (config == null) {
			DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(costCompanyId, "bos_org");
			String orgName = costCompany.getString("name");
			String msg = String.format(ResManager.loadKDString("费用承担公司【%1$s】未启用发票云配置。",
					"ErGetBizBillInfoImpl_3", "fi-er-business"), orgName);
			String logMsg = String.format("%1$sserialNos=%2$s", msg, serialNos);
			logger.info(logMsg);
			throw new KDBizException(msg);
		}
		return queryInvoiceDetailBO;
	}

	/**
	 * 获取发票推送总账，旧接口
	 */
	public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
		// Delegates with oldInterface true, so the mixed-case keys of buildOutParam are used.
		return this.getSeqNoAndJson(ticketTypeAndSeqNos, true);
	}

	/**
	 * 获取发票推送总账，新接口
	 */
	public Map<String, JSONObject> getSeqNoAndJsonNew(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
		// Delegates with oldInterface false, so the lowercase keys of buildNewOutParam are used.
		return this.getSeqNoAndJson(ticketTypeAndSeqNos, false);
	}

	/**
	 * 获取发票推送总账
	 *
	 * @param ticketTypeAndSeqNos 票据类型 -> 费用承担公司 -> 发票序列号
	 * @param oldInterface        true-旧接口，false-新接口
	 */
	public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos, boolean oldInterface) {
		// The input is shaped as ticket type, then cost company id, then serial numbers.
		logger.info("总账获取发票信息入参： {}", JSONObject.toJSONString(ticketTypeAndSeqNos));
		Map<String, Object> ticketType = new HashMap<>(1);
		ticketType.put("ticketType", ticketTypeAndSeqNos);
		String desc = ResManager.loadKDString("会计电子档案费用处理，调用参数：%1$s。", "EM-D-424448", "fi-er-business");
		InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_BIZ_BILL_TICKET, "",
				ResManager.loadKDString("调用参数", "EM-D-287852", "fi-er-business"), String.format(desc, JSON.toJSONString(ticketType)));

		List<JSONObject> invoiceIns = new ArrayList<>(10);
		// Flattens the nested map into one JSON object per pair of ticket type and company.
		for (Map.Entry<String, Map<Long, Set<String>>> entry : ticketTypeAndSeqNos.entrySet()) {
			for (Map.Entry<Long, Set<String>> ent : entry.getValue().entrySet()) {
				JSONObject j = new JSONObject();
				j.put("type", entry.getKey());
				j.put("costcompany", ent.getKey());
				j.put("serialno", ent.getValue());
				invoiceIns.add(j);
			}
		}
		// Regroups by company; getLong reads the id back from the JSON value.
		Map<Long, List<JSONObject>> costCompanyMap = invoiceIns.stream().collect(Collectors.groupingBy(m -> m.getLong("costcompany")));

		List<InvoiceVO> invoiceOuts = new ArrayList<>(invoiceIns.size());
		int retryTimes = 2;
		for (Map.Entry<Long, List<JSONObject>> mapEntry : costCompanyMap.entrySet()) {
			// Takes the union of the company's serial numbers across all ticket types, so each
			// company is queried only once.
			Set<String> serialNos = new HashSet<>(8);
			mapEntry.getValue().stream().forEach(m -> serialNos.addAll((Set<String>) m.get("serialno")));

			Long costCompanyId = mapEntry.getKey();
			// A company without configuration throws, and no invoice is returned for any company.
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
			DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(costCompanyId, "bos_org");
			if (config == null) {
				String orgName = costCompany.getString("name");
				String msg = String.format(ResManager.loadKDString("费用承担公司【%1$s】未启用发票云配置。",
						"ErGetBizBillInfoImpl_3", "fi-er-business"), orgName);
				String logMsg = String.format("%1$sserialNos=%2$s", msg, serialNos);
				logger.info(logMsg);
				throw new KDBizException(msg);
			}

			Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
			param.put("pluginName", this.getClass().getName());
			param.put("invoiceOrgId", ErCommonUtils.getPk(costCompany));
			param.put("serialNos", serialNos);
			// Two attempts are made. Unlike the bill path, a second failure is only logged, and
			// that company's invoices are left out of the result.
			for (int i = 1; i <= retryTimes; i++) {
				try {
					List<InvoiceVO> invoiceVOs = InvoiceSwitchService.getInstanceService()
							.queryInvoicesBySerialNos(null, param);
					invoiceOuts.addAll(invoiceVOs);
					break;
				} catch (Exception e) {
					if (i >= retryTimes) {
						logger.info(e.getMessage(), e);
					}
				}
			}

		}

		// build ticketType
		String sel = "invoicetype.number no,tickettype";
		// Reads the same table as the bill path but in reverse: each ticket type name is mapped to
		// the list of invoice type numbers that belong to it.
		DynamicObjectCollection col = QueryServiceHelper.query("er_aeftickettype", sel, new QFilter("id", "!=", 0L).toArray());
		Map<String, List<String>> map = col.stream().collect(Collectors.groupingBy(v -> v.getString("tickettype"), Collectors.mapping(v -> v.getString("no"), Collectors.toList())));

		// Only the first ten invoices are logged, which keeps the log line bounded.
		String invoiceInfo = invoiceOuts.size() > 10 ? JSONObject.toJSONString(invoiceOuts.subList(0, 10)) : JSONObject.toJSONString(invoiceOuts);
		logger.info("发票信息： {}", invoiceInfo);
		Map<String, JSONObject> result = null;
		// The flag only decides the key names and value formats; both builders key the result by
		// serial number.
		if (oldInterface) {
			result = this.buildOutParam(invoiceOuts, map);
		} else {
			result = this.buildNewOutParam(invoiceOuts, map);
		}
		return result;
	}

	/**
	 * Returns an empty list without calling the service when the list is null or empty. Otherwise
	 * it calls FpzsService.query in the imc/rim service with the list converted to JSON, and
	 * returns the data only when errcode is "0000"; any other code is logged and gives an empty
	 * list.
	 */
	public static List<InvoiceVO> queryInvoiceDetail(List list) {
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}
		logger.info("查询发票，请求参数：{}", JSON.toJSONString(list));
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "query", new Object[]{JSON.toJSON(list)});
		// Serialising the untyped map and parsing it back turns it into an InvoiceDetailRetrunVO.
		String respJson = JSON.toJSONString(result);
		logger.info("查询发票，返回的详细信息：{}", respJson);
		InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
		String errcode = invoiceDetailReturnVO.getErrcode();
		if (StringUtils.equals(errcode, "0000")) {
			return invoiceDetailReturnVO.getData();
		} else {
			logger.error("查询发票详情返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
			return Collections.emptyList();
		}
	}


	/**
	 * For each invoice, finds the ticket type whose number list contains the invoice's type, fills
	 * that type's keys, stores the JSON under the serial number and stops scanning. If an invoice
	 * matches no handled type, it is left out; if two invoices share a serial number, the later
	 * one replaces the earlier.
	 */
	private Map<String, JSONObject> buildOutParam(List<InvoiceVO> invoiceOuts, Map<String, List<String>> map) {
		Map<String, JSONObject> results = Maps.newHashMapWithExpectedSize(invoiceOuts.size());
		for (InvoiceVO vo : invoiceOuts) {
			JSONObject out = new JSONObject();
			for (Map.Entry<String, List<String>> entry : map.entrySet()) {
				String key = entry.getKey();
				List values = entry.getValue();
				out.put("invoicecode", vo.getInvoiceCode());
				if (values.contains(vo.getInvoiceType())) {
					logger.info("总账票据类型: {}, 费用票据类型： {}， 发票序列号： {}", key, vo.getInvoiceType(), vo.getSerialNo());
					if (TicketType.ATR_RECEIVER.name().equals(key)) {
						out.put("ElectronicInvoiceAirTransportReceiptNumber", vo.getInvoiceNo());
						out.put("Fare", vo.getAmount());
						out.put("IssueParty", vo.getFillingUnit());
						out.put("IssueDate", formate(vo.getInvoiceDate()));
						// hasBeenChecked gives "true" only when the value equals "1", so here it
						// also serves as the red-invoice flag.
						out.put("WhetherInvoiceIsRedInvoice", hasBeenChecked(vo.getType(), "1"));
						out.put("WhetherInvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
						results.put(vo.getSerialNo(), out);
						break;
					} else if (TicketType.RAI_RECEIVER.name().equals(key)) {
						// 电子客票行程单
						out.put("ElectronicInvoiceRailwayETicketNumber", vo.getInvoiceNo());
						out.put("DateOfIssue", formate(vo.getInvoiceDate()));
						// The total is written first and then replaced by total minus tax when
						// both amounts are present; for example, 109 and 9 give 100.
						out.put("TotalAmountExcludingTax", vo.getTotalAmount());
						if (!(vo.getTotalAmount() == null || vo.getTaxAmount() == null)) {
							out.put("TotalAmountExcludingTax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
						}
						out.put("TaxRate", vo.getTaxRate());
						out.put("TaxAmount", vo.getTaxAmount());
						results.put(vo.getSerialNo(), out);
						break;
					} else if (Arrays.asList(TicketType.INV_TLF_RECEIVER.name(), TicketType.INV_ORD_RECEIVER.name(),
							TicketType.INV_SPCL_RECEIVER.name()).
							contains(key)) {
						// 发票
						out.put("NameOfSeller", vo.getSalerName());
						out.put("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller", vo.getSalerTaxNo());
						out.put("TotalAmountExcludingTax", vo.getTotalAmount());
						if (!(vo.getTotalAmount() == null || vo.getTaxAmount() == null)) {
							out.put("TotalAmountExcludingTax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
						}
						out.put("TotalTaxAmount", vo.getTaxAmount());
						out.put("TaxIncludedAmountInFigures", vo.getTotalAmount());
						out.put("DateOfIssue", formate(vo.getInvoiceDate()));
						results.put(vo.getSerialNo(), out);
						break;
					} else if (Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER").contains(key)) {
						// 电票
						out.put("SellerName", vo.getSalerName());
						out.put("SellerIdNum", vo.getSalerTaxNo());
						// As in the branches above, the total is used when either amount is missing.
						out.put("TotalAmWithoutTax", vo.getTotalAmount() == null || vo.getTaxAmount() == null
								? vo.getTotalAmount() : vo.getTotalAmount().subtract(vo.getTaxAmount()));
						out.put("TotalTaxAmount", vo.getTaxAmount());
						out.put("TotalTax-includedAmount", vo.getTotalAmount());
						out.put("RequestTime", formate(vo.getInvoiceDate()));
						out.put("WhetherEinvoiceIsRedEinvoice", hasBeenChecked(vo.getType(), "1"));
						out.put("WhetherEinvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
						results.put(vo.getSerialNo(), out);
						break;
					} else if ("EFI".equals(key)) {
						// 全电
						out.put("IssueDate", formate(vo.getInvoiceDate()));
						out.put("TotalAmount", vo.getTotalAmount());
						out.put("WhetherInvoiceIsRedInvoice", hasBeenChecked(vo.getType(), "1"));
						out.put("WhetherInvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
						results.put(vo.getSerialNo(), out);
						break;
					}
				}
			}
		}
		return results;
	}

	/**
	 * Creates a new SimpleDateFormat on every call, so no formatter instance is shared between
	 * threads; a null date gives an empty string.
	 */
	private static String formate(Date date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	private static String hasBeenChecked(String value, String expectedY) {

		// equals is called on expectedY, so a null value gives "false" and never throws.
		if (expectedY.equals(value)) {
			return Boolean.TRUE.toString();
		}
		return Boolean.FALSE.toString();
	}



	/**
	 * Uses the same matching as buildOutParam but with lowercase keys. Dates are stored as
	 * returned by the service, and most flags are "1" or "0".
	 */
	private Map<String, JSONObject> buildNewOutParam(List<InvoiceVO> invoiceOuts, Map<String, List<String>> map) {
		Map<String, JSONObject> results = Maps.newHashMapWithExpectedSize(invoiceOuts.size());
		for (InvoiceVO vo : invoiceOuts) {
			JSONObject out = new JSONObject();
			for (Map.Entry<String, List<String>> entry : map.entrySet()) {
				String key = entry.getKey();
				List values = entry.getValue();
				out.put("invoicecode", vo.getInvoiceCode());
				if (values.contains(vo.getInvoiceType())) {
					logger.info("总账票据类型: {}, 费用票据类型： {}， 发票序列号： {}", key, vo.getInvoiceType(), vo.getSerialNo());
					if (TicketType.ATR_RECEIVER.name().equals(key)) {
						out.put("invoicenumber", vo.getInvoiceNo());
						out.put("fare", vo.getTicketPrice());
						out.put("IssueParty", vo.getFillingUnit());
						out.put("IssueDate", vo.getInvoiceDate());
						// For air tickets the raw type value is stored, not the "1"/"0" result of
						// valueToBoolean.
						out.put("isredinvoice", vo.getType());
						out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
						if (vo.getAuthenticateFlag() != null) {
							// hasbeendeducted is false for flags 0, 4 and 5 and true for 1, 2, 3,
							// 6 and 7. For a null flag or any other value the key is left out.
							if (vo.getAuthenticateFlag() == 0 || vo.getAuthenticateFlag() == 4 || vo.getAuthenticateFlag() == 5) {
								out.put("hasbeendeducted", false);
							} else if (vo.getAuthenticateFlag() == 1 || vo.getAuthenticateFlag() == 2 ||
									vo.getAuthenticateFlag() == 3 || vo.getAuthenticateFlag() == 6 || vo.getAuthenticateFlag() == 7) {
								out.put("hasbeendeducted", true);
							}
						}
						out.put("deductiontaxperiod", vo.getTaxPeriod());
						results.put(vo.getSerialNo(), out);
						break;
					} else if (TicketType.RAI_RECEIVER.name().equals(key)) {
						// 电子客票行程单
						out.put("invoicenumber", vo.getInvoiceNo());
						out.put("dateofissue", vo.getInvoiceDate());
						out.put("totalamountexcludingtax", vo.getTotalAmount());
						if (!(vo.getTotalAmount() == null || vo.getTaxAmount() == null)) {
							out.put("totalamountexcludingtax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
						}
						// The tax rate is sent as text, or as null when it is missing.
						out.put("taxrate", vo.getTaxRate() == null ? null : vo.getTaxRate().toString());
						out.put("taxamount", vo.getTaxAmount());
						out.put("isredinvoice", valueToBoolean(vo.getType()));
						out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
						if (vo.getAuthenticateFlag() != null) {
							if (vo.getAuthenticateFlag() == 0 || vo.getAuthenticateFlag() == 4 || vo.getAuthenticateFlag() == 5) {
								out.put("hasbeendeducted", false);
							} else if (vo.getAuthenticateFlag() == 1 || vo.getAuthenticateFlag() == 2 ||
									vo.getAuthenticateFlag() == 3 || vo.getAuthenticateFlag() == 6 || vo.getAuthenticateFlag() == 7) {
								out.put("hasbeendeducted", true);
							}
						}
						out.put("deductiontaxperiod", vo.getTaxPeriod());
						results.put(vo.getSerialNo(), out);
						break;
					} else if (Arrays.asList(TicketType.INV_TLF_RECEIVER.name(), TicketType.INV_ORD_RECEIVER.name(),
							TicketType.INV_SPCL_RECEIVER.name()).
							contains(key)) {
						// Ordinary and special invoices and telephone-fee invoices all share these
						// keys.
						out.put("invoicenumber", vo.getInvoiceNo());
						out.put("nameofseller", vo.getSalerName());
						out.put("taxsocialcreditcode", vo.getSalerTaxNo());
						out.put("totalamountexcludingtax", vo.getTotalAmount());
						if (!(vo.getTotalAmount() == null || vo.getTaxAmount() == null)) {
							out.put("totalamountexcludingtax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
						}
						out.put("totaltaxamount", vo.getTaxAmount());
						out.put("taxincludedamountinfigure", vo.getTotalAmount());
						out.put("dateofissue", vo.getInvoiceDate());
						out.put("isredinvoice", valueToBoolean(vo.getType()));
						out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
						results.put(vo.getSerialNo(), out);
						break;
					} else if (Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER").contains(key)) {
						out.put("invoicenumber", vo.getInvoiceNo());
						out.put("nameofseller", vo.getSalerName());
						out.put("taxsocialcreditcode", vo.getSalerTaxNo());
						// As in the railway and ordinary invoice branches, the total is used when
						// either amount is missing.
						out.put("totalamountexcludingtax", vo.getTotalAmount() == null || vo.getTaxAmount() == null
								? vo.getTotalAmount() : vo.getTotalAmount().subtract(vo.getTaxAmount()));
						out.put("totaltaxamount", vo.getTaxAmount());
						out.put("taxincludedamountinfigure", vo.getTotalAmount());
						out.put("dateofissue", vo.getInvoiceDate());
						out.put("isredinvoice", valueToBoolean(vo.getType()));
						out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
						results.put(vo.getSerialNo(), out);
						break;
					} else if (Arrays.asList("EFI", "NTREV_GPM_RECEIVER").contains(key)) {
						out.put("billdate", vo.getInvoiceDate());
						out.put("paidamt", vo.getTotalAmount());
						out.put("isredinvoice", valueToBoolean(vo.getType()));
						out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
						StringBuilder sb = new StringBuilder(vo.getInvoiceCode())
								.append("-").append(vo.getInvoiceNo());
						out.put("einvoiceid", sb.reverse());
						out.put("invoicenumber", vo.getInvoiceNo());
						out.put("xbrlType", vo.getXbrlType());
						results.put(vo.getSerialNo(), out);  //NTREV_GPM_RECEIVER(医疗收费电票)
						break;
					}
				}
			}
		}
		return results;
	}

	/**
	 * Gives "1" only for the value "1"; anything else, including null, gives "0".
	 */
	private static String valueToBoolean(String val) {
		return "1".equals(val) ? "1" : "0";
	}

	/**
	 * 组装电票数据
	 *
	 * @param row
	 * @param jsonObject
	 */
	private void buildEinvInfo(Row row, JSONObject jsonObject) {
		// Fills the old-interface e-invoice keys. TotalTaxAm and TotalTaxAmount both receive the
		// same tax amount, and the flags are written as "true"/"false" text.
		jsonObject.put("InvoiceNumber", row.getString("invoiceNoField"));
		jsonObject.put("SellerName", row.getString("makeoutcompname"));
		jsonObject.put("SellerIdNum", row.getString("salertaxno_h"));
		jsonObject.put("TotalAmWithoutTax", row.getBigDecimal("invoicenotaxamount"));
		jsonObject.put("TotalTaxAm", row.getBigDecimal("taxamount_invoice"));
		jsonObject.put("TotalTaxAmount", row.getBigDecimal("taxamount_invoice"));
		jsonObject.put("TotalTax-includedAmount", row.getBigDecimal("totalamountField"));
		jsonObject.put("RequestTime", formate(row.getDate("invoicedateField")));
		// Uses the same rules as build: the red flag comes from the stored Boolean, checked
		// requires "1", and paid requires bill status "G".
		jsonObject.put("WhetherEinvoiceIsRedEinvoice", row.getBoolean("redField").toString());
		jsonObject.put("WhetherEinvoiceHasBeenChecked",
				Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());
		jsonObject.put("WhetherEinvoiceHasBeenPaid", Boolean.valueOf("G".equals(row.getString("billStatusField"))).toString());
	}


}
