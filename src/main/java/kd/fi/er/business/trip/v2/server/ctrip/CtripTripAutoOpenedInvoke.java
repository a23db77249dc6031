/*
 * Extends the base pull flow for the er_trip_autoopen function type and adjusts the log data kept
 * in tripSyncLogParam. saveInfos masks the platform values in the logged request and stops with
 * status B when the first row has no appkey. Otherwise it copies platformsn and platformid from
 * the XIECHENG business record into that row, runs the base save, and on ErrorCode 0 writes one
 * er_corpaccountsetting record from the response. querycriteria changes the outgoing request by
 * appending a copy of the first CorpPushConfigList entry.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CtripTripAutoOpenedInvoke extends PullInvoke{

     private static final Log logger = LogFactory.getLog(CtripTripAutoOpenedInvoke.class);
    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        // Only the first element is read and changed below, while the whole input goes to the base
        // save.
        List<DynamicObject> needSaveData = (List<DynamicObject>)infos;
        // Empty or null input skips the log masking and status handling and leaves all the work to
        // the base implementation.
        if(CollectionUtils.isEmpty(needSaveData)){
            return super.saveInfos(infos);
        }
        DynamicObject serverData = needSaveData.get(0);
        String appkey = serverData.getString("appkey");
        // The status is read before the base save, so the check after the save tests the value the
        // pull call left, not whatever the status is after the save.
        String  result = tripSyncLogParam.getStatus();

        tripSyncLogParam.setFunctiontype("er_trip_autoopen");

        //返回数据
        Object responsedata = tripSyncLogParam.getResponsedata();
        //请求数据
        Object requestdata=tripSyncLogParam.getRequestdata();
        if(requestdata!=null){
            JSONObject jsonObject = JSONObject.parseObject(requestdata.toString());
            // Both keys must be present before they are replaced by asterisks and the masked
            // object is stored back as the logged request data. A request missing either key keeps
            // its original request data.
            if(jsonObject.containsKey("PlatformId") && jsonObject.containsKey("PlatformSN")){
                jsonObject.put("PlatformId","******");
                jsonObject.put("PlatformSN","******");
                tripSyncLogParam.setRequestdata(jsonObject);
            }
        }


        // Without an appkey nothing is saved and null is returned. The log gets status B, with the
        // response's Message field, or a fixed text when the response is null or empty.
        if(StringUtils.isEmpty(appkey)){
            String resultResponse = responsedata==null?"":responsedata.toString();
            tripSyncLogParam.setStatus("B");
            if(StringUtils.isEmpty(resultResponse)){
                tripSyncLogParam.setMessage(ResManager.loadKDString("响应数据中AppKey为空。", "CtripTripAutoOpenedInvoke_0", "fi-er-business", new Object[0]));
            }else{
                JSONObject jsonObject = JSONObject.parseObject(resultResponse);
                tripSyncLogParam.setMessage(jsonObject.getString("Message"));
            }
            //直接返回
            return null;
        }
        //是否设置成本归属被授权组织为子公司的根组织
        serverData.set("setcostorg",0);
        //申请单反写差旅报销单同步请求单据结算组织为子公司根组织。（0不反写，1为反写）
        serverData.set("syncreqbillsettleorg",0);

        //获取携程业务体系信息记录值
        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "platformsn,platformid",new QFilter[]{
                new QFilter("number", "=", "XIECHENG")
        });
        if(server!=null){
            serverData.set("platformsn",server.getString("platformsn"));
            serverData.set("platformid",server.getString("platformid"));
        }

        // The fields set on serverData above must be in place before this call so that the base
        // class saves them.
        List<DynamicObject> list = super.saveInfos(infos);

        logger.info("主账户创建{}",result);
        //响应信息中有AccountList信息
        if(responsedata!=null && StringUtils.isNotEmpty(result) && !"B".equals(result)){
            JSONObject jsonObject  = JSONObject.parseObject(responsedata.toString());
            // getIntValue yields 0 for a missing key, so a response without ErrorCode also takes
            // the success branch.
            if(jsonObject.getIntValue("ErrorCode")==0){
                //再保存携程主/子账户设置
                Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo("XIECHENG");
                if(corpMap==null){
                    logger.info("服务商数据为空,结束主账户的创建");
                    return list;
                }
                // With no filter, every er_corpaccountsetting record is loaded, but only the first
                // is reused. When none exists, a new object is built from the entity metadata.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("er_corpaccountsetting", "id,number,name,entryentity,entryentity.mainaccountname,entryentity.accountrelorg", null);
                DynamicObject dynamicObject=null;
                if(dynamicObjects==null||dynamicObjects.length==0){
                    MainEntityType type = EntityMetadataCache.getDataEntityType("er_corpaccountsetting");
                    dynamicObject= new DynamicObject(type);
                }else{
                    dynamicObject=dynamicObjects[0];
                }
                dynamicObject.set("number",jsonObject.get("CtripCorpID"));
                dynamicObject.set("name",ResManager.loadKDString("携程主/子账户设置", "CtripTripAutoOpenedInvoke_1", "fi-er-business", new Object[0]));
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // Old entry rows are dropped and exactly one new row is added. That row stays
                // empty when AccountList is missing or empty.
                if(CollectionUtils.isNotEmpty(entryentity)){
                    entryentity.clear();
                }
                DynamicObject entry = entryentity.addNew();
                JSONArray accountList = jsonObject.getJSONArray("AccountList");
                if(accountList!=null && accountList.size()>0){
                    // Only the first account is kept: AccountList
                    // [{AccountID:101},{AccountID:102}] stores 101.
                    JSONObject accountData = accountList.getJSONObject(0);
                    int accountID = accountData.getIntValue("AccountID");
                    entry.set("mainaccountname",accountID);
                    //默认根组织
                    long rootOrgId =  OrgRootOrgUtil.getDefaultRootOrgId(15l);
                    entry.set("accountrelorg",rootOrgId);
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }else{
                // A non-zero ErrorCode keeps the saved list but marks the log with status B and
                // the response's Message.
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(jsonObject.getString("Message"));
            }
        }
        return  list;
    }

    public Boolean businessIsContinue(){
        return Boolean.FALSE;
    }


    @Override// 复制CorpPushConfigList中第一条配置，以ConfigType 2追加
    protected JSONObject querycriteria(){
        JSONObject requestJson = super.querycriteria();

        JSONArray corpPushConfigList = requestJson.getJSONArray("CorpPushConfigList");
        if(corpPushConfigList!=null){
            JSONObject jsonObject = corpPushConfigList.getJSONObject(0);
            //深度copy
            JSONObject newJson = JSONObject.parseObject(JSONObject.toJSONString(jsonObject));
            newJson.put("ConfigType","2");
            corpPushConfigList.add(newJson);
        }

        return requestJson;
    }

}
