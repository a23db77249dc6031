/*
 * Produces 21-character random ids. Each character is drawn on its own from a 64-symbol alphabet,
 * using one shared SecureRandom.
 */
package kd.fi.er.business.utils;

import java.security.SecureRandom;

/**
 * 生成短的随机唯一标识（NanoID 样式：21 位，字符取自 A-Za-z0-9_-），用作对话消息 id
 */
public class NanoIdGeneratorUtils {

    private static final char[] ALPHABET =
            "_-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int SIZE = 21;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Static helper only; no instances.
     */
    private NanoIdGeneratorUtils() {
    }

    public static String nanoId() {
        char[] id = new char[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // The alphabet has exactly 64 symbols, so every character is uniform and an id carries
            // 21 × 6 = 126 random bits.
            id[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return new String(id);
    }
}
