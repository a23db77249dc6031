package kd.fi.er.business.travelmatch.buildtrip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.travelmatch.model.TravelRecord;

/**
 * 新构建的行程与单据已有行程的对照：按位置配对的部分（[新, 已有]），新行程多出的部分，已有行程多出的部分。
 */
public class TravelRecordMap implements Serializable {

    private static final long serialVersionUID = 1L;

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
                all.add(pair[0]);
            }
        }
        if (srcExtra != null) {
            all.addAll(srcExtra);
        }
        return all;
    }
}
