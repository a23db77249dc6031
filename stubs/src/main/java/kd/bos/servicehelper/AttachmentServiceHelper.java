/*
 * Stand-in for the host platform: attachment panels. An uploaded attachment is a row of the
 * store's "bos_attachment" (form, bill id, panel, uid, name, url, size, type, status, and the same
 * under the table's column names fnumber, fattachmentname, fattachmentsize, ffileid); a temp
 * file moved to the file service keeps its bytes under a new path.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.FileStore;
import kd.bos.host.MemStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    public static String generateUid() {
        return "rc-upload-" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
            String name) {
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + UUID.randomUUID() + "/" + name;
        String key = tempUrl;
        String base = kd.bos.context.RequestContext.get().getClientFullContextPath();
        if (FileStore.get(key) == null && key != null && key.startsWith(base)) {
            key = key.substring(base.length());
        }
        byte[] bytes = FileStore.get(key);
        if (bytes == null) {
            throw new IllegalArgumentException("no temp file at " + tempUrl);
        }
        FileStore.put(path, bytes);
        return path;
    }

    public static void upload(String formId, Object pkId, String panelKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> data : attachments) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            row.set("fbilltype", formId);
            row.set("finterid", String.valueOf(pkId));
            row.set("fattachmentpanel", panelKey);
            for (String k : new String[]{"uid", "name", "url", "size", "type", "status", "description"}) {
                row.set(k, data.get(k));
            }
            // The attachment table's own column names, as queries of bos_attachment read them.
            row.set("fnumber", data.get("uid"));
            row.set("fattachmentname", data.get("name"));
            row.set("fattachmentsize", data.get("size"));
            row.set("ffileid", data.get("url"));
            MemStore.get().save(row);
        }
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        QFilter f = new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pkId))
                .and("fattachmentpanel", "=", panelKey);
        for (DynamicObject row : kd.bos.host.Query.find(ENTITY, new QFilter[]{f}, "id")) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"uid", "name", "url", "size", "type", "status", "description"}) {
                m.put(k, row.get(k));
            }
            m.put("attPkId", row.getPkValue());
            m.put("downloadFilePath", "attachment/download.do?path=" + row.getString("url"));
            out.add(m);
        }
        return out;
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPkId) {
        DynamicObject row = MemStore.get().find(ENTITY, attPkId);
        if (row == null) {
            return null;
        }
        AttachmentDto dto = new AttachmentDto();
        dto.setFilename(row.getString("name"));
        dto.setSize(row.getLong("size"));
        dto.setResourcePath(row.getString("url"));
        return dto;
    }
}
