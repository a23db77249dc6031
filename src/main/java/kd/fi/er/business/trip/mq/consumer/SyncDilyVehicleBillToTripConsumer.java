/*
 * Consumes a queue message naming one daily vehicle request bill and pushes that bill to every
 * enabled trip supplier. The message is a map carrying billId, operationType and syncStatus. The
 * bill is read from er_dailyvehiclebill, the set of supplier names is built once from the Supplier
 * constants, and the bill is then pushed once per supplier through
 * CommonServiceHelper.dailyVehicleBillPush. A message with no body or no billId is discarded; a
 * missing bill, no qualifying supplier, a filtered submit or a rejected supplier ends processing
 * with a log line and an acknowledgement.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class SyncDilyVehicleBillToTripConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(SyncDilyVehicleBillToTripConsumer.class);

    /**
     * Operation types that may trigger a sync; an operationType outside this list leaves the
     * supplier set empty, so nothing is pushed.
     */
    static final List<String> operationTypeList = new ArrayList<>(2);
    /**
     * Accepted syncStatus values, applied with the same all-or-nothing rule as operationTypeList.
     */
    static final List<String> syncStatusList = new ArrayList<>(2);

    static {
        operationTypeList.add("audit");
        operationTypeList.add("unsubmit");
        operationTypeList.add("submit");
        operationTypeList.add("noapprive");

        syncStatusList.add("1");
        syncStatusList.add("2");
    }

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        if (msgBody == null) {
            ack.discard(msgId);
            return;
        }
        logger.info("商旅集成,用车申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
        // The body must be a Map, billId must be a Long, and operationType and syncStatus must be
        // Strings, or the casts below throw.
        Map<String, Object> msgMap = (Map) msgBody;
        if (msgMap.get("billId") == null) {
            ack.discard(msgId);
            return;
        }
        Long paramBillId = (Long) msgMap.get("billId");
        String operationType = (String) msgMap.get("operationType");
        String syncStatus = (String) msgMap.get("syncStatus");
        Set<Long> vehicleBillIds = new HashSet<>();
        vehicleBillIds.add(paramBillId);

        // The id set holds only the message's single id, so at most one bill is expected back.
        QFilter qFilter = new QFilter("id", "in", vehicleBillIds);
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_dailyvehiclebill",
                "id,billno,applier,org,company", new QFilter[]{qFilter});
        if (vehicleBills == null || vehicleBills.size() == 0) {
            logger.info("商旅集成,用车申请单同步,用车申请单不存在:" + JSON.toJSONString(msgBody));
            ack.ack(msgId);
            return;
        }

        // The operation and status checks do not depend on the supplier, so either every enabled
        // supplier is kept or none is, and the empty-set branch below logs and returns.
        Set<String> serverSet = new HashSet<>();
        for (Supplier supplier : Supplier.values()) {
            String server = supplier.name();
            if (TripCommonUtil.isEnbleServer(server) && operationTypeList.contains(operationType)
                    && syncStatusList.contains(syncStatus)) {
                serverSet.add(server);
            }
        }

        if (serverSet.isEmpty()) {
            logger.info("商旅集成,用车申请单同步,没有启用的服务商");
            ack.ack(msgId);
            return;
        }
        // Shared across bills and suppliers: orgId and companyId are overwritten before each
        // checkIsNeedBill call, so it always carries the current bill's values.
        Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
        for (final DynamicObject vehicle : vehicleBills) {
            final String billNo = vehicle.getString("billno");
            final String billId = vehicle.getString("id");
            final Long userId = vehicle.getLong("applier");
            final Long orgId = vehicle.getLong("org");
            final Long companyId = vehicle.getLong("company");
            // 参数为空或为0时，提交操作只同步申请人在免审批白名单内的单据
            final Object paramValue = ErCommonUtils.getEMParameter(companyId,
                    "syncvehiclebilltotrip");
            // Only submit is filtered here; audit, unsubmit and noapprive pass regardless of the
            // parameter, and a nonzero parameter value lets every submit through.
            if ((paramValue == null || "0".equals(paramValue.toString())) && "submit".equals(operationType)) {
                Boolean isNoApprove = CommonServiceHelper.noApprovaWhiteList(userId, "1");
                if (!isNoApprove) {
                    continue;//非免审批提交的，不同步
                }
            }
            serverSet.forEach(serverName -> {
                String server = serverName;
                orgIdAndCompanyIdMap.put("orgId", orgId);
                orgIdAndCompanyIdMap.put("companyId", companyId);
                if (!TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap, "er_dailyvehiclebill")) {
                    logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", billNo, server);
                    // Returning from the lambda skips only this supplier; the remaining suppliers
                    // are still checked.
                    return;
                }
                // Each push is caught on its own, so one supplier's failure is logged and does not
                // stop pushes to the others.
                try {
                    CommonServiceHelper.dailyVehicleBillPush(userId, billNo, billId, server, syncStatus);
                } catch (Exception ex) {
                    logger.error("商旅集成,用车申请单同步,MQ执行失败,当前服务商:" + server, ex);
                }
            });

        }
        logger.info("商旅集成,用车申请单同步,MQ执行结束");
        ack.ack(msgId);
    }
}
