/*
 * Unpacks a zip archive into its plain files, recursing into entries that ArchiveExtractorFactory
 * classes as archives and dropping directory paths from names. Limits on nesting depth, file count
 * and total bytes hold across the whole tree through two instance counters, which
 * extractRecursively resets before each run. Because the counters live on the instance, concurrent
 * calls on one instance would share them.
 */
package kd.fi.er.common.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包递归解压：包内的压缩包继续解开，返回其中所有的普通文件（文件名去掉包内目录）
 */
public class ArchiveExtractService {

    /** 压缩包最多嵌套的层数 */
    private static final int MAX_DEPTH = 5;

    /** 解压出的文件（含嵌套压缩包）最多的个数 */
    private static final int MAX_ENTRIES = 1000;

    /** 解压出的内容（含嵌套压缩包）最多的字节数 */
    private static final long MAX_TOTAL_BYTES = 50L * 1024 * 1024;

    /** 本次解压已读出的文件个数与字节数 */
    private int entryCount;
    private long totalBytes;

    /**
     * 递归解压
     *
     * @param bytes    压缩包内容
     * @param fileName 压缩包文件名
     * @return 包内（含嵌套压缩包内）的普通文件，按包内顺序
     * @throws ArchiveExtractException 内容不是可读的压缩包、包内没有文件、嵌套超过层数或解压出的文件过多、过大
     */
    public List<ExtractedFile> extractRecursively(byte[] bytes, String fileName) throws ArchiveExtractException {
        List<ExtractedFile> result = new ArrayList<>();
        // The counters are reset here and not in extract, so nested archives add to the same
        // totals as their parent.
        entryCount = 0;
        totalBytes = 0;
        extract(bytes, fileName, 1, result);
        return result;
    }

    private void extract(byte[] bytes, String fileName, int depth, List<ExtractedFile> result)
            throws ArchiveExtractException {
        // The top level is depth 1, so archives nested up to five deep are opened and a sixth
        // level throws.
        if (depth > MAX_DEPTH) {
            throw new ArchiveExtractException("archive nested deeper than " + MAX_DEPTH + ": " + fileName);
        }
        // Snapshot taken so that counts from a failed UTF-8 pass are discarded before the GBK pass
        // reads the same entries again.
        int countBefore = entryCount;
        long bytesBefore = totalBytes;
        // ZipInputStream throws IllegalArgumentException when an entry name cannot be decoded in
        // the given charset; readZip turns that into null, which triggers the retry.
        List<ExtractedFile> entries = readZip(bytes, fileName, StandardCharsets.UTF_8);
        if (entries == null) {
            entryCount = countBefore;
            totalBytes = bytesBefore;
            // 中文系统打包的 zip 常以 GBK 记文件名
            entries = readZip(bytes, fileName, Charset.forName("GBK"));
        }
        // Null here means both charsets failed; an archive holding only directories gives an empty
        // list; both cases throw.
        if (entries == null || entries.isEmpty()) {
            throw new ArchiveExtractException("no file in archive " + fileName);
        }
        for (ExtractedFile entry : entries) {
            if (ArchiveExtractorFactory.isArchiveFile(entry.getFileName())) {
                // The nested archive's bytes and its entry were already counted while reading the
                // outer zip, so its contents add to the totals a second time.
                extract(entry.getBytes(), entry.getFileName(), depth + 1, result);
            } else {
                result.add(entry);
            }
        }
    }

    /** 包内的文件；文件名不能以该字符集读出时为 null */
    private List<ExtractedFile> readZip(byte[] bytes, String fileName, Charset charset) throws ArchiveExtractException {
        List<ExtractedFile> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes), charset)) {
            // Directory entries are skipped before counting, so they never use up the file limit.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Counting happens before reading, so the 1001st file entry throws even if it is
                // empty; nested archives count as entries too.
                if (++entryCount > MAX_ENTRIES) {
                    throw new ArchiveExtractException("more than " + MAX_ENTRIES + " files in archive " + fileName);
                }
                String name = entry.getName();
                // Keeps only the part after the last slash or backslash, so "dir/sub\inv.pdf"
                // gives "inv.pdf"; entries sharing a base name are all kept.
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = zip.read(buf)) > 0; ) {
                    totalBytes += n;
                    // Checked after each chunk of up to 8192 bytes, so the limit of 52,428,800
                    // bytes is crossed by at most one chunk before the exception.
                    if (totalBytes > MAX_TOTAL_BYTES) {
                        throw new ArchiveExtractException("archive " + fileName + " extracts to more than " + MAX_TOTAL_BYTES + " bytes");
                    }
                    out.write(buf, 0, n);
                }
                // A name ending in a separator but not marked as a directory becomes empty and is
                // dropped, after its bytes have already been counted.
                if (!name.isEmpty()) {
                    entries.add(new ExtractedFile(name, out.toByteArray()));
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IOException e) {
            // Other read failures are wrapped with the archive name and rethrown, so no charset
            // retry is made for them.
            throw new ArchiveExtractException("cannot read archive " + fileName + ": " + e.getMessage(), e);
        }
        return entries;
    }
}
