/* Stand-in for the host platform: attachment fields; an attachment is a row of the store's "bd_attachment". */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.AttachmentDto;

public class AttachmentFieldServiceHelper {
    private static final String ENTITY = "bd_attachment";

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPkId) {
        DynamicObject row = MemStore.get().find(ENTITY, attPkId);
        if (row == null) {
            return null;
        }
        AttachmentDto dto = new AttachmentDto();
        dto.setFilename(row.getString("name"));
        dto.setSize(row.getLong("size"));
        dto.setResourcePath(row.get("path") != null ? row.getString("path") : row.getString("url"));
        return dto;
    }

    /** Saves one attachment record per description and answers the saved records. */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> data : attachments) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            row.set("fbilltype", formId);
            row.set("creator_id", kd.bos.context.RequestContext.get().getCurrUserId());
            MemStore.get().save(row);
            saved.add(MemStore.get().load(MemStore.get().find(ENTITY, row.getPkValue())));
        }
        return saved;
    }
}
