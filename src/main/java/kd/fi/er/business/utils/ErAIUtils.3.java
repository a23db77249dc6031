package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.model.attachment.AttachmentData;
import org.apache.commons.lang3.StringUtils;

public class ErAIUtils {

    private static final Log logger = LogFactory.getLog(ErAIUtils.class);

    public static void saveFile(String entityId, DynamicObject chatbill, String key, Map<String, Object> params, RefObject<JSONArray> refObject) {
        Date createtime = new Date();   //消息新建时间
        String messageId = (String)params.getOrDefault("messageId", "");
        String skillId = (String)params.getOrDefault("skillId", "0");
        String skillType = (String)params.getOrDefault("skillType", "");
        String input = (String)params.getOrDefault("input", "");
        JSONArray fileArray = (JSONArray)params.getOrDefault("file",null);
        String msgsStr = "";
        String msgsStr_short = "";
        JSONArray msgJsonArray = new JSONArray();
        if(!StringUtils.isBlank(input)){
            msgJsonArray.add(getChatMsgJson("markdown", input));
        }

        if(fileArray != null && fileArray.size()>0){


            Map<String,String> attachTypeMap = new HashMap<>(1);
            //上传附件到bos
            List<Map<String, Object>> newAttachmentDatas = buildAttachmentData(entityId, chatbill.getPkValue(), fileArray,attachTypeMap);
            AttachmentServiceHelper.upload(entityId, chatbill.getPkValue(), key, newAttachmentDatas);

            //获取附件访问地址
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId, chatbill.getPkValue(), key);
            Map<String,String> attachUrlMap = new HashMap<>(1);
            for (int i = 0; i < attachments.size(); i++) {
                attachUrlMap.put((String) attachments.get(i).get("uid"), (String) attachments.get(i).get("downloadFilePath"));
            }

            DynamicObjectCollection bosAttachment = QueryServiceHelper.query("bos_attachment","id,fnumber,fattachmentname,fattachmentsize,ffileid",new QFilter[]{new QFilter("finterid", "=", chatbill.getPkValue().toString()),
                    new QFilter("fbilltype", "=", "er_chat_history"), new QFilter("fnumber", "in", newAttachmentDatas.stream().map(m->m.get("uid")).collect(Collectors.toSet()))});
            if(bosAttachment != null && bosAttachment.size()>0){
                JSONArray contentArray = new JSONArray();

                for (int i = 0; i < bosAttachment.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", bosAttachment.get(i).getLong("id"));
                    jsonObject.put("name", bosAttachment.get(i).getString("fattachmentname"));
                    jsonObject.put("size", Long.parseLong(!StringUtils.isBlank(bosAttachment.get(i).getString("fattachmentsize"))
                            ? bosAttachment.get(i).getString("fattachmentsize"):"0"));
                    jsonObject.put("type", attachTypeMap.get(bosAttachment.get(i).getString("fnumber")));
                    String fileUrl = attachUrlMap.get(bosAttachment.get(i).getString("fnumber"))!=null?
                            UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode()) + "/"+attachUrlMap.get(bosAttachment.get(i).getString("fnumber")):"";
                    jsonObject.put("url",fileUrl);
                    jsonObject.put("ffileid",bosAttachment.get(i).getString("ffileid"));
                    contentArray.add(jsonObject);
                }
                msgJsonArray.add(getChatMsgJson("file", contentArray));
                refObject.setValue(contentArray);
            }
        }
        if(!msgJsonArray.isEmpty()){
            try (TXHandle txHandle = TX.required()){
                try {
                    int size = chatbill.getDynamicObjectCollection("entryentity") != null
                            ? chatbill.getDynamicObjectCollection("entryentity").size() : 0;
                    long[] pkids = DB.genLongIds("t_er_chat_content", 1);
                    msgsStr =  msgJsonArray.toJSONString();
                    msgsStr_short = msgsStr.length() > 50 ? msgsStr.substring(0, 50) + "..." : msgsStr;
                    List<Object[]> insertList = new LinkedList<>();

                    insertList.add(new Object[] {chatbill.getPkValue(),pkids[0],++size,"user",msgsStr_short,msgsStr,"0",
                            messageId,Long.valueOf(skillId),skillType,"done","",createtime,createtime});

                    String insertSql = "INSERT INTO t_er_chat_content(fid,fentryid,fseq,ftype,fcontent,fcontent_tag,fcomment,fmessageid,fskillid,fskilltype,fmsgtype,fparentid,fcreatetime,fchatmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("er"), insertSql, insertList);

                    List<Object[]> updateList = new LinkedList<>();
                    updateList.add(new Object[] {createtime,chatbill.getPkValue()});
                    String updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                } catch (Exception e1) {
                    txHandle.markRollback();
                    throw new RuntimeException(e1);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 构建附件数据
     */
    public static List<Map<String, Object>> buildAttachmentData(String entityId, Object id, JSONArray fileArray,Map<String,String> attachTypeMap) {
        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject requestData = fileArray.getJSONObject(i);

            String fileUrl = !StringUtils.isBlank(requestData.getString("url")) ? requestData.getString("url") : "";
            String fileName = !StringUtils.isBlank(requestData.getString("name")) ? requestData.getString("name") : "";
            int fileSize = requestData.get("size") != null ? requestData.getInteger("size") : 0;
            String fileType = !StringUtils.isBlank(requestData.getString("type")) ? requestData.getString("type") : "";

            AttachmentData attachmentDataForUpload = new AttachmentData();
            String uid = AttachmentServiceHelper.generateUid();
            attachTypeMap.put(uid,fileType);
            attachmentDataForUpload.setClient("web");
            attachmentDataForUpload.setUid(uid);
            attachmentDataForUpload.setEntityNum(entityId);
            attachmentDataForUpload.setStatus("success");
            attachmentDataForUpload.setLastModified(UserServiceHelper.getCurrentUserId());
            attachmentDataForUpload.setCreatedate(new Date().getTime());
            attachmentDataForUpload.setName(fileName);
            if (fileUrl.contains("tempfile/download.do?configKey")) { // 临时区文件
                String uuid = UUID.randomUUID().toString().replace("-", "");
                if (fileName.contains(".")) {
                    uuid += fileName.substring(fileName.lastIndexOf('.'));
                }
                fileUrl = AttachmentUtils.uploadTempfile(fileUrl,uuid);
                attachmentDataForUpload.setUrl(fileUrl);
                attachmentDataForUpload.setSize(fileSize);
            } else {
                byte[] bytes = new byte[0];
                logger.info("历史对话文件上传-->文件原地址：{}", fileUrl);
                try {
                    Map<String, Object> data = HttpServiceHelper.doGetInputStream(fileUrl);
                    InputStream inputStream = (InputStream)data.get("in");
                    if(inputStream == null){
                        logger.info("历史对话附件反写异常 no stream");
                        continue;
                    }
                    String type = URLConnection.guessContentTypeFromStream(inputStream);
                    attachmentDataForUpload.setType(type);
                    bytes = ByteStreams.toByteArray(inputStream);
                } catch (Exception exception) {
                    logger.info("{}历史对话附件信息上传异常：{}", id, exception.getMessage());
                }
                TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String filePath = tempFile.saveAsFullUrl(fileName, new ByteArrayInputStream(bytes),30000);
                filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", entityId, id, fileName);
                logger.info("历史对话附件信息上传地址：{}", filePath);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
            }

            logger.info("历史对话附件信息上传文件：{}",JSON.toJSON(attachmentDataForUpload));
            newAttachmentDatas.add((Map) JSON.toJSON(attachmentDataForUpload));
        }
        return newAttachmentDatas;
    }

    /**
     * 给gpt control输送数据
     * @param method
     * @param data
     * @param view
     */
    public static void setErgptData(String method, Object data, IFormView view) {
        CustomControl er_gpt = (CustomControl) view.getControl("er_gpt");
        if (er_gpt != null) {
            Map<String, Object> wsParams = new HashMap<>(2);
            wsParams.put("method", method);
            wsParams.put("data", data);
            wsParams.put("random",System.currentTimeMillis());
            er_gpt.setData(wsParams);
            logger.info("setErgptData方法执行：{}",method);
        }
    }

    /**
     * 构建历史对话信息
     * @param params
     */
    public static void chatHistory(JSONObject params){
        try (TXHandle txHandle = TX.required()){
            try {
                String sessionId = params.getString("id");

                if(!StringUtils.isBlank(sessionId)){

                    JSONObject chatjson = params.getJSONObject("chat");
                    if(chatjson == null){
                        logger.info("sessionId为" + sessionId + "的对话，传过来的记录为空");
                        return;
                    }
                    String messageId = chatjson.getString("id");    //消息唯一标识

                    DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history", new QFilter[]{new QFilter("number", "=", sessionId)});
                    if(chatBill != null){
                        JSONObject likeObject = chatjson.getJSONObject("like");     //点赞对象
                        JSONObject disLikeObject = chatjson.getJSONObject("dislike");   //踩
                        JSONArray msgs = chatjson.getJSONArray("msg");
                        String comment = "0";   //消息评价 0未评价1点赞2踩
                        String msgsStr = "";    //消息结构
                        String msgsStr_short = "";    //消息概述

                        if(msgs != null){
                            msgsStr = msgs.toString();
                            msgsStr_short = msgsStr.length() > 50 ? msgsStr.substring(0, 50) + "..." : msgsStr;
                        }

                        if(likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value")) ){
                            comment = "1";
                        }else if(disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))){
                            comment = "2";
                        }

                        DynamicObjectCollection entryentity = chatBill.getDynamicObjectCollection("entryentity");
                        if(entryentity != null && entryentity.size() != 0 && entryentity.stream().anyMatch(v->messageId.equals(v.getString("messageid")))){

                            List<Object[]> updateList = new LinkedList<>();
                            updateList.add(new Object[] {chatjson.getString("type"),msgsStr_short,msgsStr,comment,
                                    Long.valueOf(StringUtils.isBlank(chatjson.getString("skillId"))?"0": chatjson.getString("skillId")),StringUtils.isBlank(chatjson.getString("skilltype"))? "" : chatjson.getString("skilltype"),chatjson.getString("msgType")
                                    ,chatjson.getString("parentId"),new Date(chatjson.getLong("createAt")),new Date(chatjson.getLong("updateAt")),chatBill.getPkValue(),messageId});
                            String updateSql = "update t_er_chat_content set ftype = ?,fcontent = ?,fcontent_tag= ?,fcomment = ?,fskillid = ?,fskilltype = ?,fmsgtype = ?,fparentid = ?,fcreatetime = ?,fchatmodifytime = ? where  fid = ? and fmessageid = ?";
                            DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                        } else {
                            int size = entryentity != null ? entryentity.size() : 0;
                            long[] pkids = DB.genLongIds("t_er_chat_content", 1);

                            List<Object[]> insertList = new LinkedList<>();
                            insertList.add(new Object[] {chatBill.getPkValue(),pkids[0],++size,chatjson.getString("type"),msgsStr_short,msgsStr,comment,
                                    messageId,Long.valueOf(StringUtils.isBlank(chatjson.getString("skillId"))?"0": chatjson.getString("skillId")),StringUtils.isBlank(chatjson.getString("skilltype"))? "" : chatjson.getString("skilltype"),
                                    chatjson.getString("msgType"),chatjson.getString("parentId"),new Date(chatjson.getLong("createAt")),new Date(chatjson.getLong("updateAt"))});

                            String insertSql = "INSERT INTO t_er_chat_content(fid,fentryid,fseq,ftype,fcontent,fcontent_tag,fcomment,fmessageid,fskillid,fskilltype,fmsgtype,fparentid,fcreatetime,fchatmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                            DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
                        }
                        List<Object[]> updateList = new LinkedList<>();
                        updateList.add(new Object[] {new Date(chatjson.getLong("updateAt")),chatBill.getPkValue()});
                        String updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                    }else{
                        MainEntityType type = EntityMetadataCache.getDataEntityType("er_chat_history");
                        chatBill = new DynamicObject(type);
                        // 构建历史对话账单实体对象
                        addChatHistoryBill(chatBill, sessionId, RequestContext.get().getCurrUserId(), chatjson, null);
                        SaveServiceHelper.save(new DynamicObject[]{chatBill});

                    }
                }else {
                    logger.info("chatHistory方法接收到的sessionId为空");
                }
            } catch (Exception e1) {
                txHandle.markRollback();
                throw new RuntimeException(e1);
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 拼接历史对话数据
     * @param chatUserId
     * @param view
     * @param params
     */
    public static void queryHistory(Long chatUserId, IFormView view, JSONObject params){
        Map<Object, DynamicObject> chatBills = BusinessDataServiceHelper.loadFromCache("er_chat_history", "id,name,number,operatetime", new QFilter[]{new QFilter("chatuser", "=", chatUserId)},"operatetime desc");
        Map<String,Object> data = new HashMap<>(1);
        List<Map<String,Object>> chatlist = new ArrayList<>(1);
        if(chatBills != null && !chatBills.isEmpty()){
            for (DynamicObject chatBill : chatBills.values()) {
                Map<String,Object> chat = new HashMap<>(2);
                chat.put("id",chatBill.getString("number"));
                chat.put("name",chatBill.getString("name"));
                chat.put("operatetime",chatBill.getDate("operatetime") != null ? chatBill.getDate("operatetime").getTime() : 0L);
                chatlist.add(chat);
            }
        }
        data.put("data",chatlist);
        data.put("status","success");
        ErAIUtils.setErgptData("queryHistory",data,view);
    }

    public static void feedback(JSONObject params){
        String sessionId = params.getString("id");
        if(!StringUtils.isBlank(sessionId)){
            List<Object[]> args = new LinkedList<>();
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history", "id", new QFilter[]{new QFilter("number", "=", sessionId)});
            JSONObject likeObject = params.getJSONObject("like");
            JSONObject disLikeObject = params.getJSONObject("dislike");

            String comment = "0",dislikecontent = (String)params.getOrDefault("content","");
            if(likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value"))){
                comment = "1";
            }else if(disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))){
                comment = "2";
            }

            if(chatBill!=null){
                Date modifyTime = new Date();
                args.add(new Object[] {
                        comment,
                        dislikecontent.length()>50?dislikecontent.substring(0,50):dislikecontent,
                        modifyTime,
                        params.getString("messageId"),
                        chatBill.getPkValue()
                });
                String updateSql = "update t_er_chat_content set fcomment = ?,fdislikecontent = ?,fchatmodifytime = ? where fmessageid = ? and fid = ?";
                DB.executeBatch(DBRoute.of("er"), updateSql, args);

                args = new LinkedList<>();
                updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                args.add(new Object[] {
                        modifyTime,
                        chatBill.getPkValue()
                });
                DB.executeBatch(DBRoute.of("er"), updateSql, args);

            }
        }
    }
}
