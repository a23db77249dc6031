/*
 * Loads the trip-order records that already exist for a set of order numbers on the current
 * server, then writes them back in one transaction and sends notifications afterwards. A caller
 * fills allOrderFilter and orderFilter through the getters, runs query to populate the mappings,
 * changes the mapped objects, and then calls save. Save writes the all-order bills first, reloads
 * them, links each vehicle bill to its all-order record, and saves the typed bills and the
 * checking details. After the commit it updates order entries and sends change and confirmation
 * messages. The existAllOrderKey set, captured during query, decides which orders count as already
 * existing when messages are sent.
 */
package kd.fi.er.business.trip.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimUpdateOrderEntrysUtil;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.sdk.annotation.SdkDeprecated;

public class OrderExistDataModel extends ExistDataModel {
   private static final Log logger = LogFactory.getLog(OrderExistDataModel.class);
   /**
    * Maps an order number to its er_allorderbill record. If query returns two rows with the same
    * order number, the later row replaces the earlier one. Save overwrites these entries with the
    * reloaded, stored objects.
    */
   private Map<String, DynamicObject> allOrderMapping = new HashMap();
   /**
    * Maps an entity name to order numbers and their bills. The outer key also serves as the DAO
    * name, the metadata entity name and the message entity key.
    */
   private Map<String, Map<String, DynamicObject>> orderMapping = new HashMap();
   /**
    * Filled by query, but save never writes it.
    */
   private Map<String, DynamicObject> allcheckingMapping = new HashMap();
   /**
    * Holds the order numbers that already had an all-order record when query ran. Save never adds
    * to it, so it keeps describing the state before the save.
    */
   private Set<String> existAllOrderKey = new HashSet();
   private Set<String> allOrderFilter = new HashSet();
   /**
    * Maps an entity name to the order numbers to load for that entity. Each entry becomes one
    * query and one inner map of orderMapping.
    */
   private Map<String, Set<String>> orderFilter = new HashMap();
   /**
    * Maps an order number to a plane checking detail with operationtype 2. It holds at most one
    * detail per order number, and the last row loaded wins.
    */
   private Map<String, DynamicObject> checkingOrderMapping = new HashMap();

   /**
    * These getters return the live collections, not copies, so filters and edits made through them
    * are what query and save later see.
    */
   public Map<String, DynamicObject> getAllOrderMapping() {
      return this.allOrderMapping;
   }

   @SdkDeprecated
   public Map<String, Map<String, DynamicObject>> getOrderMapping() {
      return this.orderMapping;
   }

   public Map<String, DynamicObject> getAllCheckingMapping() {
      return this.allcheckingMapping;
   }

   public Set<String> getExistAllOrderKey() {
      return this.existAllOrderKey;
   }

   public Set<String> getAllOrderFilter() {
      return this.allOrderFilter;
   }

   public Map<String, Set<String>> getOrderFilter() {
      return this.orderFilter;
   }

   public Map<String, DynamicObject> getCheckingOrderMapping() {
      return this.checkingOrderMapping;
   }

   @Override
   @SdkDeprecated
   public void query() {
      super.query();
      IErDao allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
      // Filtering by both order number and server keeps out records with the same order number
      // from another supplier.
      DynamicObject[] allOrders = allOrderdao.query((new QFilter("ordernum", "in", this.allOrderFilter)).and(new QFilter("server", "=", this.getServer())));

      for (DynamicObject allOrder : allOrders) {
         this.allOrderMapping.put(allOrder.getString("ordernum"), allOrder);
         this.existAllOrderKey.add(allOrder.getString("ordernum"));
      }

      IErDao allCheckingdao = ErDaoFactory.getInstance("er_allcheckingbill");
      DynamicObject[] allCheckings = allCheckingdao.query((new QFilter("ordernum", "in", this.allOrderFilter)).and(new QFilter("server", "=", this.getServer())));

      for (DynamicObject allChecking : allCheckings) {
         this.allcheckingMapping.put(allChecking.getString("ordernum"), allChecking);
      }

      // Each entity name gets its own query. An inner map is created only when rows are found, so
      // entity types with no hits get no entry, and therefore no save or messages.
      this.orderFilter.forEach((k, v) -> {
         IErDao orderdao = ErDaoFactory.getInstance(k);
         DynamicObject[] orders = orderdao.query((new QFilter("ordernum", "in", v)).and(new QFilter("server", "=", this.getServer())));

         for (DynamicObject order : orders) {
            Map<String, DynamicObject> typeOrders = this.orderMapping.get(k);
            if (typeOrders == null) {
               typeOrders = new HashMap();
               this.orderMapping.put(k, typeOrders);
            }

            typeOrders.put(order.getString("ordernum"), order);
         }

      });
      // The ZHONGXING supplier skips loading the checking details, which leaves
      // checkingOrderMapping empty, so save has nothing of that kind to write.
      if (!Supplier.ZHONGXING.name().equalsIgnoreCase(this.getServer())) {
         QFilter checkingFilter = (new QFilter("orderNum", "in", this.allOrderFilter)).and(new QFilter("server", "=", this.getServer())).and(new QFilter("operationtype", "=", "2"));
         IErDao checkingDetailDao = ErDaoFactory.getInstance("er_planecheckingbill");
         // Only the listed fields are loaded into these detail objects.
         DynamicObject[] checkingDetailBillDynamics = checkingDetailDao.query("id, orderNum, ticketstatus,itinerarynum,itinerarydate,downloadlink,kddownloadlink", checkingFilter);

         for (DynamicObject checkingDetail : checkingDetailBillDynamics) {
            String orderNum = checkingDetail.getString("orderNum");
            this.checkingOrderMapping.put(orderNum, checkingDetail);
            logger.info("商旅集成,OrderExistDataModel query checkingOrderMapping:" + orderNum + "_" + checkingDetail.getPkValue());
         }
      }

   }

   @SdkDeprecated
   public void save() throws TripException {
      try {
         // Every write through the checking-detail save runs in one required transaction. Any
         // exception marks it for rollback and is rethrown wrapped, and the outer catch logs it
         // and wraps it again, so the post-commit steps below never run after a failure.
         TXHandle required = TX.required();
         Throwable primaryException = null;

         try {
            try {
               // The all-order bills are saved first because the vehicle bills below need their
               // primary keys.
               if (this.allOrderMapping != null && this.allOrderMapping.size() > 0) {
                  SaveServiceHelper.save(this.allOrderMapping.values().toArray(new DynamicObject[this.allOrderMapping.size()]));
               }

               IErDao allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
               if (this.allOrderMapping != null) {
                  // Reloading after the save replaces each in-memory object with the stored
                  // record, which is what supplies the primary key used at the linking step.
                  DynamicObject[] allOrders = allOrderdao.query((new QFilter("ordernum", "in", this.allOrderMapping.keySet())).and(new QFilter("server", "=", this.getServer())));

                  for (DynamicObject allOrder : allOrders) {
                     this.allOrderMapping.put(allOrder.getString("ordernum"), allOrder);
                  }
               }

               this.orderMapping.values().forEach((v) -> {
                  if (v != null) {
                     Collection<DynamicObject> values = v.values();
                     if (values.size() > 0) {
                        // only vehicle bills are linked to their all-order record
                        for (DynamicObject value : values) {
                           if (!"er_vehiclebill".equals(value.getDataEntityType().getName())) {
                              continue;
                           }

                           // The link depends on the reload above. Without it, the lookup would
                           // return the object that was passed to the save, not the reloaded one.
                           value.set("allorderbase_id", ErCommonUtils.getPk(this.allOrderMapping.get(value.get("ordernum"))));
                        }

                        // Every bill of the type is saved, whether or not it was linked.
                        SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                     }
                  }

               });
               if (this.checkingOrderMapping != null && this.checkingOrderMapping.size() > 0) {
                  SaveServiceHelper.save(this.checkingOrderMapping.values().toArray(new DynamicObject[this.checkingOrderMapping.size()]));
               }
            } catch (Exception saveException) {
               required.markRollback();
               throw new RuntimeException(saveException);
            }
         } catch (Throwable throwable) {
            // Recording the primary failure lets a later error from close be attached as
            // suppressed instead of hiding it.
            primaryException = throwable;
            throw throwable;
         } finally {
            if (required != null) {
               if (primaryException != null) {
                  try {
                     required.close();
                  } catch (Throwable closeException) {
                     primaryException.addSuppressed(closeException);
                  }
               } else {
                  required.close();
               }
            }

         }
      } catch (Exception e) {
         logger.error("数据保存失败:", e);
         throw new RuntimeException(e);
      }

      // This runs only after the transaction has closed without error, so a failure from here on
      // cannot roll back the saved orders.
      this.orderMapping.values().forEach((v) -> {
         if (v != null) {
            Collection<DynamicObject> values = v.values();
            if (values.size() > 0) {
               TripReimUpdateOrderEntrysUtil.updateOrderEntrys(values.toArray(new DynamicObject[values.size()]));
            }
         }

      });
      this.sendMessageToReimburser();
      this.sendConfrimMessage();
   }

   private void sendMessageToReimburser() {
      try {
         if (this.orderMapping == null || this.orderMapping.size() < 1) {
            return;
         }

         // The parameter is read from the default root org, and a null value is treated as "none",
         // which turns these messages off.
         String msgTime = (String)ErCommonUtils.getEMParameter(OrgRootOrgUtil.getDefaultRootOrgId(1L), "tripmsgtype");
         msgTime = msgTime == null ? "none" : msgTime;
         if (msgTime != null && !"none".equals(msgTime)) {
            for (Map.Entry<String, Map<String, DynamicObject>> orderMappingEntry : this.orderMapping.entrySet()) {
               Map<String, DynamicObject> orderBills = orderMappingEntry.getValue();
               logger.info("商旅集成,订单保存,发送消息的订单IDs:" + orderBills.keySet());

               for (Map.Entry<String, DynamicObject> orderBill : orderBills.entrySet()) {
                  // "update" notifies existing orders only, "addnew" notifies new orders only
                  if (!"update".equals(msgTime) || this.existAllOrderKey.contains(orderBill.getKey())) {
                     if (!"addnew".equals(msgTime) || !this.existAllOrderKey.contains(orderBill.getKey())) {
                        DynamicObject billDym = orderBill.getValue();
                        ErMessageServiceHelper.sendMessageByBillDO("trip_order_change", orderMappingEntry.getKey(), new DynamicObject[]{billDym}, "sourceBookedId");
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         // Failures are only logged, so messaging problems never undo or interrupt the save that
         // has already committed.
         logger.error("商旅集成,订单保存,发送消息失败:", e);
      }

   }

   private void sendConfrimMessage() {
      for (Map.Entry<String, Map<String, DynamicObject>> entry : this.orderMapping.entrySet()) {
         // By default every bill of the entity type is a candidate for confirmation.
         List<Object> ids = entry.getValue().values().stream().map((e) -> {
            return e.getPkValue();
         }).collect(Collectors.toList());
         String key = entry.getKey();
         // orders still holding the initial amount are not confirmed yet
         if ("er_planebill".equals(key) || "er_hotelbill".equals(key) || "er_vehiclebill".equals(key)) {
            // Bills with a null totalamount, or one equal to the value from getOrderAmountInit,
            // are dropped. BigDecimal compareTo ignores scale, so 0.0 and 0.00 count as equal.
            ids = entry.getValue().values().stream().filter((m) -> {
               return m.getBigDecimal("totalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(m.getBigDecimal("totalamount")) != 0;
            }).map((n) -> {
               return n.getPkValue();
            }).collect(Collectors.toList());
         }

         if (ids != null && ids.size() != 0) {
            // The bills are loaded again so that isconfirm and noticetimes reflect their stored
            // values.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()));
            List<DynamicObject> list = Arrays.stream(dynamicObjects).filter((e) -> {
               // Only bills that are unconfirmed and have never been noticed (noticetimes below 1)
               // are notified. Unlike sendMessageToReimburser, this method has no catch, so an
               // exception here leaves save after the data has already committed.
               return !e.getBoolean("isconfirm") && e.getInt("noticetimes") < 1;
            }).collect(Collectors.toList());
            if (list.size() > 0) {
               ErMessageServiceHelper.sendTripOrderConfrimMessage(list.toArray(new DynamicObject[0]), entry.getKey(), true, true);
            } else {
               logger.info("没有需要发送消息的订单");
            }
         }
      }
   }
}
