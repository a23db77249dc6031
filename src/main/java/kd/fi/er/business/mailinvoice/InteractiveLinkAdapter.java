/*
 * Contract for platform-specific resolvers of share links, together with a small immutable pair
 * describing one download candidate.
 */
package kd.fi.er.business.mailinvoice;

import java.util.List;

/**
 * 交互式发票平台链接适配器：分享链接不能直接下载文件，需经平台页面/接口解析出真实下载地址。
 * 链接下载器按顺序选用第一个 canHandle 的适配器，并依次尝试其给出的下载记录，首个有效发票即止。
 */
public interface InteractiveLinkAdapter {

    /** 是否由本适配器处理该链接；null 返回 false。 */
    boolean canHandle(String url);

    /**
     * 解析分享链接得到候选下载记录（按优先顺序）。
     *
     * @return 下载记录，解析失败时为空列表，永不为 null
     */
    List<InvoiceDownload> resolveDownloads(String candidateUrl);

    /**
     * 一条候选下载：文件地址与建议文件名（扩展名以下载内容的真实类型为准）。
     */
    class InvoiceDownload {

        /**
         * Both values are final and set only by the constructor; neither is checked for null.
         */
        private final String url;
        private final String fileName;

        public InvoiceDownload(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
