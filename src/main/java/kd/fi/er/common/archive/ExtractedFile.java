/*
 * A serializable pair of one unpacked file's name and its bytes, set once in the constructor and
 * read back through the getters.
 */
package kd.fi.er.common.archive;

import java.io.Serializable;

/**
 * 从压缩包中解出的一个文件：文件名（不含包内目录）与内容
 */
public class ExtractedFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fileName;

    private final byte[] bytes;

    public ExtractedFile(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
