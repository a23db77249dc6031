/*
 * Checks, by a case-insensitive match on the name's ending, whether a file should be unpacked; a
 * null name counts as not an archive.
 */
package kd.fi.er.common.archive;

import java.util.Locale;

/**
 * 可解压的压缩包类型：按文件名后缀判断，目前为 zip
 */
public final class ArchiveExtractorFactory {

    private static final String ZIP_SUFFIX = ".zip";

    private ArchiveExtractorFactory() {
    }

    /**
     * 文件名是否为可解压的压缩包
     */
    public static boolean isArchiveFile(String fileName) {
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(ZIP_SUFFIX);
    }
}
