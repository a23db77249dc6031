/*
 * Sends message-center notifications about expense and trip bills by finding the delivery channels
 * for a template scene and posting one MessageInfo per channel. Every sender first asks
 * getChannelNos which enabled msg_channel records have a template for the scene and entity. It
 * then fills a MessageInfo per bill or per recipient set, stamps each channel number as the notify
 * type and calls MessageCenterServiceHelper.sendMessage. Send failures are logged and swallowed,
 * so one bad message does not stop the rest. The order-confirmation and checking-list senders also
 * build view links to the bill and record successful sends back on the bills, and the order path
 * checks per-company auto-send parameters chosen by getSysParamKey.
 */
package kd.fi.er.business.message;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members, and the private constructor blocks instances. The only shared state
 * is the read-only scene map, filled once when the class loads.
 */
public class ErMessageServiceHelper {
    private static final Log logger = LogFactory.getLog(ErMessageServiceHelper.class);
    /**
     * Template scene codes that callers pass as the scene argument; only the checking-list and
     * tripsync-log scenes are used directly by methods in this class.
     */
    public static final String ER_CAS_PAY_SCENE = "er_cas_pay";
    public static final String TRIP_ORDER_CHANGE_SCENE = "trip_order_change";
    public static final String TRIP_REQBILLSYNCMSG_SCENE = "trip_reqbillsyncmsg";
    public static final String TRIP_ORDER_NOTICE_CONFRIM_SCENE = "trip_order_notice_confrim";
    public static final String ER_CHECKING_EXP_LIST_MSG = "er_checking_exp_list_msg";
    public static final String ER_TRIPSYNC_LOG_YZJ = "er_tripsync_log_yzj";
    /**
     * Maps an order bill entity number to the template scene used by sendTripOrderConfrimMessage;
     * HashMap.get returns null for any entity number not listed here.
     */
    private static final Map<String, String> map = new HashMap<>(6);
    static {
        map.put("er_vehiclebill", "trip_order_notice_confrim_vehicle");
        map.put("er_hotelbill", "trip_order_notice_confrim_hotel");
        map.put("er_planebill", "trip_order_notice_confrim_plane");
        map.put("er_trainbill", "trip_order_notice_confrim_train");
        map.put("er_mealbill", "trip_order_notice_confrim_meal");
    }
    private ErMessageServiceHelper() {
    }

    /**
     * Sends one message per bill to the single user held in userPropertyName, on every channel
     * that has a template for the scene and entity.
     */
    public static void sendMessageByBillDO(String scene, String entityNumber,
                                           DynamicObject[] billArray, String userPropertyName) {
        // A null or empty array returns before any channel lookup is made.
        if (billArray != null && billArray.length >= 1) {
            // Channels are resolved once and reused for every bill in the array.
            Set<String> channelNos = getChannelNos(scene, entityNumber);
            if (channelNos != null && channelNos.size() >= 1) {
                for (DynamicObject billObj : billArray) {
                    Object user = billObj.get(userPropertyName);
                    Long userId = ErCommonUtils.getPk(user);
                    // Bills whose user field gives no primary key are skipped without a message or
                    // a log line.
                    if (userId != null) {
                        Long billId = (Long) billObj.getPkValue();
                        // A new one-element list per bill keeps each bill's message addressed only
                        // to its own user.
                        List<Long> userIds = new ArrayList();
                        userIds.add(userId);
                        logger.info(String.format("费控发送消息,消息场景为:%s,单据实体标识为:%s,单据ID为:%s,消息接收用户为:%s", scene, entityNumber, billId, userIds));
                        sendMsg(channelNos, scene, entityNumber, billId, userIds);
                    }
                }
            }
        }
    }

    /**
     * Sends every bill id to the same recipient list; the log line runs before validation, so
     * calls with no bills are still recorded.
     */
    public static void sendMessageByBillId(String scene, String entityNumber, Set<Long> billIds, List<Long> userIds) {
        logger.info(String.format("费控发送消息,消息场景为:%s,单据实体标识为:%s,单据IDs为:%s,消息接收用户为:%s", scene, entityNumber, billIds, userIds));
        if (billIds != null && billIds.size() >= 1) {
            Set<String> channelNos = getChannelNos(scene, entityNumber);
            if (channelNos != null && channelNos.size() >= 1) {
                // Each bill fans out to all resolved channels, so 3 bills on 2 channels produce 6
                // sendMessage calls.
                for (Long billId : billIds) {
                    sendMsg(channelNos, scene, entityNumber, billId, userIds);
                }
            }
        }
    }

    /**
     * Builds and posts one status-reminder message per channel for a single bill; shared by both
     * public bill-based senders.
     */
    private static void sendMsg(Set<String> channelNos, String scene, String entityNumber,
                                Long billId, List<Long> userIds) {
        // With no recipients nothing is sent and no channel lookup happens.
        if (userIds != null && userIds.size() >= 1) {
            // Resolves the channels itself when the caller passes a null or empty set; the public
            // callers here always pass a non-empty set.
            if (channelNos == null || channelNos.size() < 1) {
                channelNos = getChannelNos(scene, entityNumber);
            }

            if (channelNos != null && channelNos.size() >= 1) {
                for (String channelNo : channelNos) {
                    MessageInfo msg = new MessageInfo();
                    msg.setBizDataId(billId);
                    msg.setEntityNumber(entityNumber);
                    msg.setTplScene(scene);
                    msg.setTitle(ResManager.loadKDString("费用单据状态提醒", "ErMessageServiceHelper_0", "fi-er-business", new Object[0]));
                    msg.setUserIds(userIds);
                    msg.setType("message");
                    msg.setPubaccNumber("flowassist");
                    msg.setSource(ResManager.loadKDString("人人费用", "ErMessageServiceHelper_1", "fi-er-business", new Object[0]));
                    // The channel number becomes the notify type, which is how one bill reaches
                    // several channels.
                    msg.setNotifyType(channelNo);
                    logger.info("Send meassage info:" + msg);

                    // Only KDException is caught; any other runtime exception ends the loop and
                    // skips the remaining channels.
                    try {
                        MessageCenterServiceHelper.sendMessage(msg);
                    } catch (KDException e) {
                        logger.info("发送消息为：" + msg + ",excepMessage:" + e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * Returns the numbers of enabled channels that have at least one "message" template for this
     * scene and entity. The result is a new set and is empty rather than null when nothing
     * matches.
     */
    private static Set<String> getChannelNos(String scene, String entityNumber) {
        // Reads the enabled msg_channel records through the cache, loading only the number field.
        Map<Object, DynamicObject> channelMap = BusinessDataServiceHelper.loadFromCache("msg_channel", "number", new QFilter[]{new QFilter("enable", "=", true)});
        Set<String> channelNos = new HashSet();
        channelMap.forEach((k, v) -> {
            String chNumber = v.getString("number");
            // A channel counts only if the template lookup by type, channel, scene and entity
            // returns a non-empty list.
            List<String> templateList = MessageCenterServiceHelper.getMessageTemplateByFilters("message", chNumber, scene, entityNumber);
            if (!templateList.isEmpty()) {
                channelNos.add(chNumber);
            }

        });
        return channelNos;
    }

    /**
     * Older sender that queries the channels directly and addresses each message to the bill's
     * creator as well as the user in userPropertyName.
     */
    @Deprecated
    public static void sendMessage(DynamicObject[] billArray, String entityNumber, String userPropertyName, String scene) {
        // Uses an uncached query here, unlike getChannelNos.
        DynamicObject[] channels = (DynamicObject[])QueryServiceHelper.query("msg_channel", "number", new QFilter[]{new QFilter("enable", "=", true)}).toArray(new DynamicObject[0]);
        Map<String, List<String>> msgTplGroupByChannel = getMessageTemplateGroupByChannel(entityNumber, scene, channels);
        // When no channel has a template, the bills are not read at all.
        if (msgTplGroupByChannel.size() > 0) {
            logger.info("Meassage tpl info:" + msgTplGroupByChannel);
            // Channels form the outer loop and bills the inner loop, so the recipient list is
            // rebuilt for every channel and bill pair.
            for (Map.Entry<String, List<String>> entry : msgTplGroupByChannel.entrySet()) {
                for (DynamicObject billObj : billArray) {
                    MessageInfo msg = new MessageInfo();
                    List<Long> userIds = new ArrayList();
                    Object user = billObj.get(userPropertyName);
                    // The creator is only read when the bill's metadata defines a creator
                    // property.
                    IDataEntityProperty creatorDPT = (IDataEntityProperty)billObj.getDataEntityType().getProperties().get("creator");
                    if (creatorDPT != null) {
                        Object creator = billObj.get("creator");
                        // The creator may be stored as a raw Long id or as a loaded DynamicObject;
                        // both resolve to a Long id.
                        if (creator instanceof Long) {
                            userIds.add((Long)creator);
                        } else {
                            if (!(creator instanceof DynamicObject)) {
                                logger.info("ErMessageServiceHelper>>>creator类型匹配失败" + creator);
                                // A creator of any other type skips this bill for this channel
                                // entirely, even if the user field is valid.
                                continue;
                            }

                            userIds.add((Long)((DynamicObject)creator).getPkValue());
                        }
                    }

                    // The user id is appended after the creator id, so the same id appears twice
                    // when the creator and the user are one person.
                    if (user instanceof Long) {
                        userIds.add((Long)user);
                    } else {
                        if (!(user instanceof DynamicObject)) {
                            logger.info("ErMessageServiceHelper>>>user类型匹配失败" + user);
                            // An unrecognised user type also skips the bill, after the creator id
                            // has been collected.
                            continue;
                        }

                        userIds.add((Long)((DynamicObject)user).getPkValue());
                    }

                    msg.setBizDataId((Long)billObj.getPkValue());
                    msg.setEntityNumber(entityNumber);
                    msg.setTplScene(scene);
                    msg.setTitle(ResManager.loadKDString("费用单据状态提醒", "ErMessageServiceHelper_0", "fi-er-business", new Object[0]));
                    msg.setUserIds(userIds);
                    msg.setType("message");
                    msg.setPubaccNumber("flowassist");
                    msg.setSource(ResManager.loadKDString("人人费用", "ErMessageServiceHelper_1", "fi-er-business", new Object[0]));
                    // The map key is the channel number, used as the notify type.
                    msg.setNotifyType(String.valueOf(entry.getKey()));
                    logger.info("Send meassage info:" + msg);

                    try {
                        MessageCenterServiceHelper.sendMessage(msg);
                    } catch (Exception e) {
                        logger.info("发送消息为：" + msg + ",excepMessage:" + e.getMessage());
                    }
                }
            }
        }
    }

    @Deprecated
    private static Map<String, List<String>> getMessageTemplateGroupByChannel(String entityNumber, String scene, DynamicObject[] channels) {
        Map<String, List<String>> messageTemplGroupByChannel = new HashMap();
        for (DynamicObject channel : channels) {
            String chNumber = channel.getString("number");
            List<String> templateList = MessageCenterServiceHelper.getMessageTemplateByFilters("message", chNumber, scene, entityNumber);
            if (!templateList.isEmpty()) {
                messageTemplGroupByChannel.put(chNumber, templateList);
            }
        }

        return messageTemplGroupByChannel;
    }

    /**
     * 发送订单确认消息
     */
    public static List<MessageInfo> sendTripOrderConfrimMessage(DynamicObject[] billArray, String entityNumber,
                                                                boolean check, boolean save) {
        // Groups bills by parameter key plus company id. For example, a hotel bill and a plane
        // bill of company 100 both map to "phtautosend100" and share one auto-send check.
        Map<String, List<DynamicObject>> orderMap = Arrays.stream(billArray).collect(Collectors.groupingBy(e -> {
            return getSysParamKey(e)
                    + ErCommonUtils.getPk(e.get("company"));
        }));
        // Both collections are sized to the input, since each bill yields at most one message and
        // one snapshot.
        List<MessageInfo> messageInfoList = new ArrayList<>(billArray.length);
        Map<Long, DynamicObject> saveOrderMap = new HashMap<>(billArray.length);
        logger.info("发送订单确认消息orderMap {}", orderMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : orderMap.entrySet()) {
            // The company and parameter key are read from the first bill, which is valid because
            // every bill in the group shares both.
            Long companyId = ErCommonUtils.getPk(entry.getValue().get(0).get("company"));
            // Despite its name, isautoSend is true when auto-send is not enabled. With check set,
            // such a group is skipped entirely; with check unset, every group is sent.
            Boolean isautoSend = !autoSend(companyId, entry.getValue().get(0));
            // 需要校验且未开启自动发送时不发送
            if (check && isautoSend) {
                logger.info("不发送消息过滤：{},{}", check, isautoSend);
                continue;
            }
            for (DynamicObject d : entry.getValue()) {
                // 更新dy数据
                if (save) {
                    // Snapshots just the id and the current noticetimes in a new object of the
                    // same type, keyed by primary key, so later sends can increment the count
                    // before one batch update.
                    DynamicObject saved = new DynamicObject(d.getDynamicObjectType());
                    saved.set("id", d.getLong("id"));
                    saved.set("noticetimes", d.getLong("noticetimes"));
                    saveOrderMap.put(Long.valueOf(d.getPkValue().toString()), saved);
                }

                MessageInfo message = new MessageInfo();
                // 消息标题
                ILocaleString title = new LocaleString();
                String titleName = ResManager.loadKDString("订单需要进行确认，请尽快处理。", "ErMessageServiceHelper_3", "fi-er-business", new Object[0]);
                title.setLocaleValue_en(titleName);
                title.setLocaleValue_zh_CN(titleName);
                // The traditional Chinese text is left empty, while English and simplified Chinese
                // get the same loaded string.
                title.setLocaleValue_zh_TW("");
                message.setMessageTitle(title);
                // 消息内容
                ILocaleString content = new LocaleString();
                String contentName = ResManager.loadKDString("订单需要进行确认，请尽快处理。", "ErMessageServiceHelper_3", "fi-er-business", new Object[0]);
                content.setLocaleValue_en(contentName);
                content.setLocaleValue_zh_CN(contentName);
                content.setLocaleValue_zh_TW("");
                message.setMessageContent(content);
                // 消息标签
                ILocaleString tag = new LocaleString();
                tag.setLocaleValue(ResManager.loadKDString("订单确认通知", "ErMessageServiceHelper_2", "fi-er-business", new Object[0]));
                message.setMessageTag(tag);
                // 消息接收人
                List<Long> userIds = new ArrayList<>(1);
                // The only recipient is the user referenced by sourcebookedid.
                userIds.add(ErCommonUtils.getPk(d.get("sourcebookedid")));
                message.setUserIds(userIds);
                // 消息发送时间
                message.setSendTime(new Date(System.currentTimeMillis()));
                // 消息url
                Map<String, Object> param = new HashMap<>(1);
                param.put("app", "tra");
                // Asks the message center for a link that opens the bill on the PC form or its
                // "_mob" mobile form, with app=tra as an extra parameter.
                Map<String, Object> urlMap = MessageCenterServiceHelper.builMessageUrl(entityNumber, entityNumber + "_mob", Long.valueOf(d.getPkValue().toString()), param);
                logger.info("构建消息平台url :{}", JSON.toJSONString(urlMap));
                String url = "";
                // Without both code and data in the reply, a mobile link is built by hand. For
                // example, er_hotelbill with primary key 42 gives
                // ".../mobile.html?accountId=<account>#/form/er_hotelbill_mob?pkId=42&app=tra".
                if (null != urlMap && null != urlMap.get("code") && null != urlMap.get("data")) {
                    url = urlMap.get("data").toString();
                } else {
                    String accountId = RequestContext.get().getAccountId();
                    url = String.format("%s/mobile.html?accountId=%s#/form/%s_mob?pkId=%s&app=tra", UrlService.getDomainContextUrl(), accountId, entityNumber, d.getPkValue());
                }
                message.setContentUrl(url);
                message.setMobContentUrl(url);
                // 消息数据id和单据标识
                message.setBizDataId(Long.valueOf(d.getPkValue().toString()));
                message.setEntityNumber(entityNumber);
                message.setOperation("view");
                messageInfoList.add(message);
            }
        }
        // 获取消息模板通道
        Set<String> channelNos = getChannelNos(map.get(entityNumber), entityNumber);
        if (null != channelNos && null != messageInfoList) {
            // Each MessageInfo is reused for every channel, and its notify type and scene are
            // overwritten before each send. The returned list therefore carries the values of the
            // last channel processed.
            channelNos.stream().forEach(e -> {
                messageInfoList.forEach(m -> {
                    m.setNotifyType(e);
                    m.setTplScene(map.get(entityNumber));
                    // 发送消息
                    try {
                        MessageCenterServiceHelper.sendMessage(m);
                        logger.info("订单通知消息：{}",JSON.toJSONString(m));
                        // Only successful sends raise the count, once per channel; a bill sent on
                        // 2 channels gains 2 notices.
                        DynamicObject order = saveOrderMap.get(m.getBizDataId());
                        if (null != order) {
                            order.set("noticetimes", order.getInt("noticetimes") + 1);
                        }
                    } catch (Exception ex) {
                        logger.info("发送消息为：" + JSON.toJSONString(m) + ",excepMessage:" + ex.getMessage());
                    }
                });
            });
            // Runs a single batch update of the snapshots, and only on this branch; snapshots
            // whose sends all failed are still written back with unchanged counts.
            if (saveOrderMap.size() > 0) {
                SaveServiceHelper.update(saveOrderMap.values().toArray(new DynamicObject[0]));
            }
        } else {
            logger.info("订单通知消息,消息渠道为空：{} 或消息为空：{}",null == channelNos, null == messageInfoList);
        }
        // Returns the built messages, which is an empty list when every group was filtered out by
        // the auto-send check.
        return messageInfoList;
    }

    /**
     * 发送部门费用消息
     *
     * @param billArray    费用清单
     * @param entityNumber 实体标识
     */
    public static List<MessageInfo> sendMsgOfcheckingExpList(DynamicObject[] billArray, String entityNumber) {
        // Builds one message per checking-list bill for all users listed on it, sends it on every
        // matching channel and raises the bill's msgcount after each successful send.
        List<MessageInfo> messageInfoList = new ArrayList<>(billArray.length);
        for (DynamicObject dynamicObject : billArray) {
            logger.info("部门费用消息推送:{}", dynamicObject.getString("billno"));
            // Bills whose needsend flag is off are skipped and produce no message.
            if (!dynamicObject.getBoolean("needsend")) {
                logger.info("部门费用消息推送，该单据关闭了是否需要推送按钮，{}", dynamicObject.getString("billno"));
                continue;
            }
            // 1.费用清单消息构建
            DynamicObjectCollection users = dynamicObject.getDynamicObjectCollection("user");
            // 部门
            String costdeptName = dynamicObject.getDynamicObject("costdept").getString("name");
            // 会计期间
            Date period = dynamicObject.getDate("period");
            String formid = dynamicObject.getString("formid");
            // 费用类型
            String formname = ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business", new Object[0]);
            switch (formid) {
                case "er_vehiclecheckingbill":
                    // 用车
                    formname = ResManager.loadKDString("用车", "ErMessageServiceHelper_11", "fi-er-business", new Object[0]);
                    break;
                case "er_hotelcheckingbill":
                    // 酒店
                    formname = ResManager.loadKDString("酒店", "ErMessageServiceHelper_12", "fi-er-business", new Object[0]);
                    break;
                case "er_traincheckingbill":
                    // 火车
                    formname = ResManager.loadKDString("火车", "ErMessageServiceHelper_13", "fi-er-business", new Object[0]);
                    break;
                case "er_planecheckingbill":
                    // 机票
                    formname = ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business", new Object[0]);
                    break;
                default:
                    break;
            }

            Long id = dynamicObject.getLong("id");
            // 消息接收人
            List<Long> userIds = new ArrayList<>(users.size());
            for (DynamicObject user : users) {
                userIds.add(Long.valueOf(Long.parseLong(user.getDynamicObject("fbasedataid").getPkValue().toString())));
            }
            MessageInfo message = new MessageInfo();
            // 消息标题
            ILocaleString title = new LocaleString();
            // The title joins the period formatted as year-month, the cost department name, the
            // expense type label and the checking-list label.
            String titleName = String.format("%1$s%2$s%3$s%4$s",
                    TripCommonUtil.date2TimeStamp(period, "yyyy-MM"), costdeptName,
                    formname, ResManager.loadKDString("费用清单", "ErMessageServiceHelper_15", "fi-er-business", new Object[0])
                    , ResManager.loadKDString("请尽快查阅。", "ErMessageServiceHelper_16", "fi-er-business", new Object[0]));
            title.setLocaleValue_en(titleName);
            title.setLocaleValue_zh_CN(titleName);
            title.setLocaleValue_zh_TW("");
            message.setMessageTitle(title);
            // 消息内容
            ILocaleString content = new LocaleString();
            content.setLocaleValue_en(ResManager.loadKDString("请尽快查阅。", "ErMessageServiceHelper_16", "fi-er-business", new Object[0]));
            content.setLocaleValue_zh_CN(ResManager.loadKDString("请尽快查阅。", "ErMessageServiceHelper_16", "fi-er-business", new Object[0]));
            content.setLocaleValue_zh_TW("");
            message.setMessageContent(content);
            // 消息标签
            ILocaleString tag = new LocaleString();
            // The tag reuses the full title text.
            tag.setLocaleValue(titleName);
            message.setMessageTag(tag);
            // 消息接收人
            message.setUserIds(userIds);
            // 消息发送时间
            message.setSendTime(new Date(System.currentTimeMillis()));
            // 消息url
            Map<String, Object> param = new HashMap<>(1);
            param.put("app", "tra");
            Map<String, Object> urlMap =
                    MessageCenterServiceHelper.builMessageUrl(entityNumber, entityNumber + "_mob", id, param);
            logger.info("构建消息平台url :{}", JSON.toJSONString(urlMap));
            String url = "";
            // Uses the same link fallback as the order sender, keyed here by the bill's id field.
            if (null != urlMap && null != urlMap.get("code") && null != urlMap.get("data")) {
                url = urlMap.get("data").toString();
            } else {
                String accountId = RequestContext.get().getAccountId();
                url = String.format("%s/mobile.html?accountId=%s#/form/%s_mob?pkId=%s&app=tra",
                        UrlService.getDomainContextUrl(), accountId, entityNumber, id);
            }
            message.setContentUrl(url);
            message.setMobContentUrl(url);
            // 消息数据id和单据标识
            message.setBizDataId(id);
            message.setType("message");
            message.setEntityNumber(entityNumber);
            message.setOperation("view");
            messageInfoList.add(message);
        }
        logger.info("部门费用消息推送 messageInfoList:{}", JSON.toJSONString(messageInfoList));
        // 获取消息模板通道
        Set<String> channelNos = getChannelNos(ER_CHECKING_EXP_LIST_MSG, entityNumber);
        // Every message goes out on every channel, and notify type and scene are overwritten on
        // the shared MessageInfo before each send.
        channelNos.stream().forEach(e -> {
            messageInfoList.forEach(m -> {
                m.setNotifyType(e);
                m.setTplScene(ER_CHECKING_EXP_LIST_MSG);
                // 发送消息
                try {
                    MessageCenterServiceHelper.sendMessage(m);
                    logger.info(String.format("当前登录人%1$s,部门费用清单消息：%2$s",
                            RequestContext.get().getUserId(), JSON.toJSONString(m)));
                    // 次数+1 并且保存单据
                    for (DynamicObject dynamicObject : billArray) {
                        if (m.getBizDataId().equals(dynamicObject.getLong("id"))) {
                            dynamicObject.set("msgcount", dynamicObject.getInt("msgcount") + 1);
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                } catch (Exception ex) {
                    logger.info("发送消息为：" + JSON.toJSONString(m) + ",excepMessage:" + ex.getMessage());
                }
            });
        });


        return messageInfoList;
    }

    /**
     * Returns true only when a non-null company has a parameter key for this bill type and that
     * company's parameter equals the string "1"; any other value, including a non-string 1, gives
     * false.
     */
    public static boolean autoSend(Long companyId, DynamicObject dynamicObject) {
        String paramKey = "";
        // The empty-string initial value is replaced at once by the key lookup.
        paramKey = getSysParamKey(dynamicObject);
        if (StringUtils.isBlank(paramKey) || companyId == null) {
            return false;
        }
        Object value = ErCommonUtils.getEMParameter(companyId, paramKey);
        if ("1".equals(value)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the company parameter that controls auto-sending for the bill's entity type, or an
     * empty string for any other type.
     */
    public static String getSysParamKey(DynamicObject dynamicObject) {
        String type = dynamicObject.getDataEntityType().getName();
        String paramKey = "";
        // Hotel, plane and train bills share one parameter.
        if (Arrays.asList("er_hotelbill", "er_planebill", "er_trainbill").contains(type)) {
            paramKey = "phtautosend";
        } else if ("er_vehiclebill".equals(type) && CarTypeEnum.TRAVEL.getCode().equals(dynamicObject.getString("vehicletype"))) {
            paramKey = "tripvehicleautosend";
        } else if ("er_vehiclebill".equals(type)) {
            paramKey = "dailyvehicleautosend";
        } else if ("er_mealbill".equals(type)) {
            paramKey = "mealeautosend";
        }
        return paramKey;
    }

    /**
     * Sends one alert about failed trip sync log records to all given users, on every channel that
     * has a template for the tripsync-log scene.
     */
    public static List<MessageInfo> sendMsgById(List<Long> userIds, String entityNumber) {
        List<MessageInfo> messageInfoList = new ArrayList<>(1);
            MessageInfo message = new MessageInfo();
            // 消息标题
            ILocaleString title = new LocaleString();
            String titleName = ResManager.loadKDString("商旅集成日志异常信息", "ErMessageServiceHelper_17", "fi-er-business", new Object[0]);
            title.setLocaleValue_en(titleName);
            title.setLocaleValue_zh_CN(titleName);
            // Unlike the other builders, all three locales get the same text, including
            // traditional Chinese.
            title.setLocaleValue_zh_TW(titleName);
            message.setMessageTitle(title);
            // 消息内容
            String contents = ResManager.loadKDString("商旅集成日志存在失败记录，请登录系统进行查阅。", "ErMessageServiceHelper_18", "fi-er-business", new Object[0]);
            ILocaleString content = new LocaleString();
            content.setLocaleValue_en(contents);
            content.setLocaleValue_zh_CN(contents);
            content.setLocaleValue_zh_TW(contents);
            message.setMessageContent(content);
            // 消息标签
            ILocaleString tag = new LocaleString();
            tag.setLocaleValue(titleName);
            // No link is attached, because the message points to no single bill.
            message.setContentUrl("");
            message.setMobContentUrl("");
            message.setMessageTag(tag);
            message.setUserIds(userIds);
            message.setSendTime(new Date(System.currentTimeMillis()));
            // The current time in milliseconds stands as the business data id, so each call gets a
            // distinct id rather than a bill reference.
            message.setBizDataId(System.currentTimeMillis());
            message.setType("message");
            message.setEntityNumber(entityNumber);
            message.setOperation("view");
            messageInfoList.add(message);
        // 获取消息模板通道
        Set<String> channelNos = getChannelNos(ER_TRIPSYNC_LOG_YZJ, entityNumber);
        channelNos.stream().forEach(e -> {
            messageInfoList.forEach(m -> {
                m.setNotifyType(e);
                m.setTplScene(ER_TRIPSYNC_LOG_YZJ);
                // 发送消息
                try {
                    MessageCenterServiceHelper.sendMessage(m);
                } catch (Exception ex) {
                    logger.info("发送消息为：" + JSON.toJSONString(m) + ",excepMessage:" + ex.getMessage());
                }
            });
        });
        // Returns the single built message whether or not any channel matched or a send failed.
        return messageInfoList;
    }
}
