/*
 * Describes one row of an attachment panel, with field names matching the panel's attachment data
 * so values can be copied across by name: identity, owning bill and entity, file name, type,
 * address, size, upload client, status and two timestamps. It is a plain Serializable bean with no
 * logic.
 */
package kd.fi.er.common.model.attachment;

import java.io.Serializable;

/**
 * 附件面板的一条附件数据（上传到附件面板的行，与附件面板 getAttachmentData 的字段同名）
 */
public class AttachmentData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 附件唯一标识 */
    private String uid;
    /** 所属单据id */
    private String billPkId;
    /** 所属单据的实体编码 */
    private String entityNum;
    /** 文件名 */
    private String name;
    /** 文件类型 */
    private String type;
    /** 文件地址 */
    private String url;
    /** 文件大小(byte) */
    private long size;
    /** 上传端：web、mobile */
    private String client;
    /** 上传状态：success */
    private String status;
    /** 最后修改时间(ms) */
    private long lastModified;
    /** 创建时间(ms) */
    private long createdate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A primitive long, so an unset size reads 0, the same as an empty file; 2048 means 2 KB.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Milliseconds in a primitive long, so an unset value reads 0; dividing by 1000 gives seconds,
     * for example 90000 gives 90.
     */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * createdate is all lower case, so its bean property is createdate, unlike the camel-case
     * lastModified; name-based copying must use that spelling.
     */
    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
