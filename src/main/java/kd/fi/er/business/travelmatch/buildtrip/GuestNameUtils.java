/*
 * Guest-name checks used in stay matching. A name counts as blank when it is null, whitespace, or
 * the text "null" in any case. Two names match only when both are non-blank and equal after
 * trimming, with case counted.
 */
package kd.fi.er.business.travelmatch.buildtrip;

/**
 * 住客/出行人姓名判定工具。
 */
public class GuestNameUtils {

    private GuestNameUtils() {
    }

    /**
     * 判断 guestName 是否为空，包含空串与字符串字面值 "null"
     */
    public static boolean isBlankGuest(String guestName) {
        return guestName == null
                || guestName.trim().isEmpty()
                || "null".equalsIgnoreCase(guestName.trim());
    }

    /**
     * 判断两个姓名是否同一人：任一方为空不视为同一人。
     */
    public static boolean isSameGuestName(String guest1, String guest2) {
        if (isBlankGuest(guest1) || isBlankGuest(guest2)) {
            return false;
        }
        return guest1.trim().equals(guest2.trim());
    }
}
