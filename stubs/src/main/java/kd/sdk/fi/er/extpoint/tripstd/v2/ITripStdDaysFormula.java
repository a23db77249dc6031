/*
 * Stand-in for the host platform's SDK: extension point that may replace the standard days worked
 * out for a trip expense detail row.
 */
package kd.sdk.fi.er.extpoint.tripstd.v2;

import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public interface ITripStdDaysFormula {
    double calculateStdDays(DetailEntryDynamicObjectWrapper detailEntry, double stdDays);
}
