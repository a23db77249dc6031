/*
 * Holds the result of matching newly built trips against a bill's existing ones as three lists.
 * From them it derives the trips that take effect and the pairs where a new trip replaces an
 * existing one. compareDetail is a separate static test of whether two trips share route and days.
 * Any of the three lists may be null and is then treated as empty.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.fi.er.business.travelmatch.model.TravelRecord;

/**
 * 新构建的行程与单据已有行程的对照：按位置配对的部分（[新, 已有]），新行程多出的部分，已有行程多出的部分。
 */
public class TravelRecordMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each pair is [new, existing]; the existing side may be null.
     */
    private final List<TravelRecord[]> commonPart;
    private final List<TravelRecord> srcExtra;
    private final List<TravelRecord> tarExtra;

    public TravelRecordMap(List<TravelRecord[]> commonPart, List<TravelRecord> srcExtra, List<TravelRecord> tarExtra) {
        this.commonPart = commonPart;
        this.srcExtra = srcExtra;
        this.tarExtra = tarExtra;
    }

    /**
     * 生效的行程：配对部分取新行程，后接新行程多出的部分；已有行程多出的部分不在其中。
     */
    public List<TravelRecord> getAllRecord() {
        List<TravelRecord> all = new ArrayList<>();
        if (commonPart != null) {
            for (TravelRecord[] pair : commonPart) {
                // Only the new side of each pair is taken, and tarExtra is never added, so
                // existing-only trips drop out.
                all.add(pair[0]);
            }
        }
        if (srcExtra != null) {
            all.addAll(srcExtra);
        }
        return all;
    }

    /**
     * 替换了已有行程的配对（[新, 已有]）：已有行程一侧为空的、新旧是同一条行程的（没有新行程时已有行程与自身配对）不算。
     */
    public List<TravelRecord[]> getUpdateRecord() {
        List<TravelRecord[]> updates = new ArrayList<>();
        if (commonPart != null) {
            for (TravelRecord[] pair : commonPart) {
                // This is an identity check, so a pair holding the same object on both sides is
                // not an update.
                if (pair[1] != null && pair[0] != pair[1]) {
                    updates.add(pair);
                }
            }
        }
        return updates;
    }

    /**
     * 两条行程的明细是否相同：出发地、目的地相同，开始、结束在同一天（时刻不比较）。两条都为空时相同，只有一条为空时不同。
     */
    public static boolean compareDetail(TravelRecord src, TravelRecord tar) {
        if (src == null || tar == null) {
            // Returns true only when both are null.
            return src == tar;
        }
        return Objects.equals(src.getFromCity(), tar.getFromCity())
                && Objects.equals(src.getToCity(), tar.getToCity())
                && Objects.equals(day(src.getStartDate()), day(tar.getStartDate()))
                && Objects.equals(day(src.getEndDate()), day(tar.getEndDate()));
    }

    private static Object day(Date date) {
        // Reduced to a LocalDate in the default zone: 08:00 and 22:30 on one calendar day compare
        // equal, while 23:59 and 00:01 of the next day do not.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
