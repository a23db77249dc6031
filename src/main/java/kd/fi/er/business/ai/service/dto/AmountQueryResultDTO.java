/*
 * Bundles the items, a summary text and a flag into one result object, and each setter stores its
 * value as given.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 金额查询结果
 * <p>
 * 封装金额查询的结果数据，包括：
 * <ul>
 *     <li>{@link #hasAmount} — 是否有金额</li>
 *     <li>{@link #items} — 金额项列表</li>
 *     <li>{@link #summary} — 总体金额说明</li>
 * </ul>
 */
public class AmountQueryResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 金额项列表
     */
    private List<AmountItemDTO> items;

    /**
     * 总体金额说明
     */
    private String summary;

    /**
     * 是否有金额
     */
    private boolean hasAmount;

    public List<AmountItemDTO> getItems() {
        return items;
    }

    public void setItems(List<AmountItemDTO> items) {
        this.items = items;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * The flag is set on its own and starts false. Nothing here ties it to items being non-null or
     * non-empty, so readers should not infer one from the other.
     */
    public boolean isHasAmount() {
        return hasAmount;
    }

    public void setHasAmount(boolean hasAmount) {
        this.hasAmount = hasAmount;
    }
}
