/*
 * Turns the seat text printed on a train ticket into a standard grade by scanning an ordered
 * keyword table.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 火车票座位等级映射：发票上的座位写法（如"新空调硬卧"、"二等"）转为标准座位等级。
 */
public class TrainSeatGradeMap {

    /** 关键字 -> 标准座位等级，按顺序匹配，先匹配更具体的写法 */
    private static final Map<String, String> KEYWORD_GRADES = new LinkedHashMap<>();

    static {
        KEYWORD_GRADES.put("商务", "商务座");
        KEYWORD_GRADES.put("特等", "特等座");
        KEYWORD_GRADES.put("一等", "一等座");
        KEYWORD_GRADES.put("二等", "二等座");
        // Placed before the plain soft-sleeper keyword so that text containing the longer keyword
        // matches it first.
        KEYWORD_GRADES.put("高级软卧", "高级软卧");
        KEYWORD_GRADES.put("软卧", "软卧");
        KEYWORD_GRADES.put("硬卧", "硬卧");
        KEYWORD_GRADES.put("软座", "软座");
        KEYWORD_GRADES.put("硬座", "硬座");
        KEYWORD_GRADES.put("无座", "无座");
    }

    private TrainSeatGradeMap() {
    }

    /**
     * 取标准座位等级；没有可识别的关键字时原样返回。
     */
    public static String getTargetSeatGrade(String seatGrade) {
        // The first hit in insertion order wins; for example, a seat text containing 二等 returns
        // 二等座. A null input throws.
        for (Map.Entry<String, String> e : KEYWORD_GRADES.entrySet()) {
            if (seatGrade.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return seatGrade;
    }
}
