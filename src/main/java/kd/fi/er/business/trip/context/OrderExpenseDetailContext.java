/*
 * Carries the trip expense item data that is read once, so every order group building expense
 * details takes its items from the same TripItemData.
 */
package kd.fi.er.business.trip.context;

import kd.fi.er.business.trip.context.data.TripItemData;

/**
 * 订单生成费用明细时共用的上下文：一次读取的差旅费用项目，各订单组生成明细时从中取费用项目
 */
public class OrderExpenseDetailContext {

    private final TripItemData tripItems;

    public OrderExpenseDetailContext(TripItemData tripItems) {
        this.tripItems = tripItems;
    }

    public TripItemData getTripItems() {
        return this.tripItems;
    }
}
