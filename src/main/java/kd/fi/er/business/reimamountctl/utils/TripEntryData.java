/*
 * Immutable bundle of a travel bill's expanded trip data, built once and handed around the
 * package. tripSeg and travelList line up by index. The two maps are keyed by travel rows:
 * TripGroupKeyBuilder reads travelToTripExpItemMap when grouping and travelToTripEntryMap when
 * counting trips per group.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 差旅报销单展开后的行程数据：差旅明细、与之一一对应的行程段编码、行程及差旅明细到行程/费用项目的映射
 */
class TripEntryData {

    final ArrayList<Integer> tripSeg;

    final DynamicObjectCollection travelList;

    final DynamicObjectCollection tripEntries;

    final Map<DynamicObject, DynamicObject> travelToTripExpItemMap;

    final Map<DynamicObject, DynamicObject> travelToTripEntryMap;

    TripEntryData(ArrayList<Integer> tripSeg, DynamicObjectCollection travelList, DynamicObjectCollection tripEntries,
            Map<DynamicObject, DynamicObject> travelToTripExpItemMap,
            Map<DynamicObject, DynamicObject> travelToTripEntryMap) {
        this.tripSeg = tripSeg;
        this.travelList = travelList;
        this.tripEntries = tripEntries;
        this.travelToTripExpItemMap = travelToTripExpItemMap;
        this.travelToTripEntryMap = travelToTripEntryMap;
    }
}
