/*
 * Resolves a user's travel standards (reimbursement level, vehicle and cabin standards,
 * accommodation standards, trip areas) for a company. Most lookups first map the user and company
 * to a standards organization through the company's tripstdorgtype parameter. They then prefer
 * records listed for the user in er_include_employee and otherwise use standards tied to the
 * user's reimbursement level. An optional StdPreCalContext, passed in or read from ThreadCache,
 * supplies preloaded users, departments, companies and levels in place of database queries.
 * Results are memoized in ActionLocalCache regions and ThreadCache keys, so repeated calls in one
 * action reuse earlier queries.
 */
package kd.fi.er.business.tripstd.service.imp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.model.TripStandardModel;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 标准服务
 *
 */
public class ErTripStdServiceImp implements IErTripStdService {

    /**
     * Shared logger; several lookups log at info level when a user has no audited level or a level
     * has no standards.
     */
    private static final Log log = LogFactory.getLog(ErTripStdServiceImp.class);

    /**
     * ActionLocalCache region holding, per user id, the set of company ids that the user's
     * department postings belong to.
     */
    public static final String USER_COMPANYS = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_COMPANYS";

    /**
     * ActionLocalCache region mapping a department id to the id of the company that the department
     * belongs to.
     */
    public static final String ORG_COMPANY = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.ORG_COMPANY";

    /**
     * ActionLocalCache region shared by city-based and country-based trip area lookups; the key
     * formats are distinct so the two kinds of entries never collide.
     */
    public static final String CITY_TRIP_AREA = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.CITY_TRIP_AREA";


    /**
     * 差旅标准-交通工具
     */
    private static final String USER_TRIP_STANDARD_VEHICLE = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_TRIP_STANDARD_VEHICLE";
    /**
     * 人员与对应的特殊标准
     */
    private static final String USER_TRIP_INCLUDE_EMPLOYEE = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_TRIP_INCLUDE_EMPLOYEE";

    /**
     * 用户与对应的报销级别
     */
    private static final String USER_REIM_LEVEL = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_REIM_LEVEL";

    /**
     * Legacy lookup that ignores the company: it matches the er_reimbursesetting row whose id is
     * the user id.
     */
    @Deprecated
    public DynamicObject getReimburseLevelByUserId(final Long userId) {
        if (userId == null) {
            return null;
        }
        // The row must be audited (status C), enabled and carry a non-zero level.
        IErDao reimburseLevelSettingDao = ErDaoFactory.getInstance("er_reimbursesetting");
        DynamicObject reimburseLevel = reimburseLevelSettingDao.queryOne(QFilter.of("id=? and auditstatus='C' and reimburselevel is not null and reimburselevel != 0 and enable ='1'", userId));
        // When no such row exists, one fixed er_reimburselevel record is loaded by its hard-coded
        // id, so a null userId is the only input that returns null here.
        if (reimburseLevel == null) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", 587648782179519488L)};
            return BusinessDataServiceHelper.loadSingle("er_reimburselevel", "masterid,name,number", filters);
        }
        return reimburseLevel.getDynamicObject("reimburselevel");
    }

    /**
     * Convenience overload with no preloaded context, so the level is resolved through database
     * queries.
     */
    public DynamicObject getReimburseLevelByUserId(final Long userId, final Long orgId) {
        return getReimburseLevelByUserId(userId, orgId, null);
    }

    /**
     * Returns null when either id is null. Otherwise the level is looked up in the USER_REIM_LEVEL
     * region and is computed only on a miss.
     */
    public DynamicObject getReimburseLevelByUserId(final Long userId, final Long orgId,
                                                   final StdPreCalContext stdPreCalContext) {
        if (userId == null || orgId == null) {
            return null;
        }
        // The key uses the caller's orgId, for example "1001,2002". The organization actually
        // queried is derived inside the lambda, and the context is not part of the key.
        String cacheKey = String.format("%s,%s", userId, orgId);
        DynamicObject reimburseLevel = (DynamicObject) ActionLocalCache.get().get(USER_REIM_LEVEL, cacheKey, () -> {
            // The level is stored per company derived from the user's department rather than per
            // the given org, except when the org parameter is "2" and the user holds a post in
            // orgId.
            Long orgId2 = getTripStdOrg4ReimburseLevel(userId, orgId, stdPreCalContext);
            return queryReimburseLevel(userId, orgId2, stdPreCalContext);
        });
        return reimburseLevel;
    }

    /**
     * Overload without a context, which always takes the database join path.
     */
    public DynamicObject queryReimburseLevel(final Long userId, final Long orgId) {
        return queryReimburseLevel(userId, orgId, null);
    }

    /**
     * Finds the level that er_reimbursesetting_rel assigns to the user for orgId. If nothing
     * matches, it falls through to the fixed fallback record at the end.
     */
    public DynamicObject queryReimburseLevel(final Long userId, final Long orgId,
                                             final StdPreCalContext stdPreCalContext) {
        // Without a context, two datasets are joined in the query engine. The first holds the
        // audited, enabled setting rows for the user id. The second holds relation rows for that
        // user and company.
        if (stdPreCalContext == null) {
            log.debug("process stdPreCalContext == null");
            QFilter q1 = QFilter.of("id=? and auditstatus='C' and enable ='1'", userId);
            QFilter q2 = QFilter.of("user=? and company =?", userId, orgId);
            // Each DataSet is opened in try-with-resources so it is closed even on the early
            // return inside.
            try (DataSet userDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1",
                    "er_reimbursesetting", "id", new QFilter[]{q1}, "id")) {
                try (DataSet relDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2",
                        "er_reimbursesetting_rel", "user,reimburselevel", new QFilter[]{q2}, "user")) {
                    try (DataSet lst = userDs.join(relDs).on("id", "user").select(new String[]{"reimburselevel"}).finish()) {
                        // 只取第一行
                        if (lst.hasNext()) {
                            // Only the first joined row is used; additional rows for the same user
                            // and company are ignored.
                            Object entrylevel = lst.next().get("reimburselevel");
                            if (entrylevel != null) {
                                log.debug("entrylevel :" + entrylevel);
                                return BusinessDataServiceHelper.loadSingleFromCache(entrylevel,
                                        "er_reimburselevel");
                            }
                        }
                    }
                }
            }
        } else {
            log.debug("process stdPreCalContext != null");
            // With a context, the level comes from a preloaded map keyed by user id and then by
            // org id. A missing user yields an empty inner map, so the value is null and the
            // fallback record is used.
            Object entrylevel = stdPreCalContext.getUserComReimLevelObj().getUserComReimLevelMap()
                    .getOrDefault(userId, new HashMap<>(0)).get(orgId);
            if (entrylevel != null) {
                log.debug("entrylevel :" + entrylevel);
                return BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
            }
        }
        log.debug("return default: reimburselevel");
        // Both paths end here when no level was found. They load the same fixed record by id, so
        // callers get a non-null level unless that record itself is absent.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", 587648782179519488L)};
        return BusinessDataServiceHelper.loadSingle("er_reimburselevel", "masterid,name,number", filters);
    }

    /**
     * Picks up any StdPreCalContext that an earlier step placed in ThreadCache under
     * "stdPreCalContext"; when none is there, null sends the lookup down the query path.
     */
    @Override
    public DynamicObject getVehicleStdByUserIdAndVehicleType(final Long userId, final String vehicleType, final Long companyId) {
        StdPreCalContext stdPreCalContext = (StdPreCalContext) ThreadCache.get("stdPreCalContext");
        return getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId, stdPreCalContext);
    }

    /**
     * Returns one er_tripstandard_vehicle record for the user, vehicle type and company, or null.
     * A standard listed for the user in er_include_employee wins. Otherwise the level-based
     * standards are ranked.
     */
    public DynamicObject getVehicleStdByUserIdAndVehicleType(final Long userId, final String vehicleType, Long companyId, final StdPreCalContext stdPreCalContext) {
        IErDao vehicleStdDao = ErDaoFactory.getInstance("er_tripstandard_vehicle");
        // The company is replaced by the standards organization first, so all later filters, cache
        // keys and the ranking use that organization rather than the caller's company.
        companyId = getUserTripStdMainOrgByCompany(userId, companyId, stdPreCalContext);
        final Long companyId2 = companyId;
        List<DynamicObject> includeEmployees = new ArrayList<>(0);
        // The include list comes from the context's preloaded map when available; otherwise it
        // comes from a cached er_include_employee query.
        if (stdPreCalContext != null) {
            includeEmployees = stdPreCalContext.getIncludeEmployeeObj().getInCludeEmployeesByStand("er_tripstandard_vehicle").getOrDefault(userId, new ArrayList<DynamicObject>(0));
        } else {
            includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userId, "er_tripstandard_vehicle");
        }
        if (includeEmployees != null && !includeEmployees.isEmpty()) {
            // The key includes the user, so, for example, "1001,er_tripstandard_vehicle,air,2002"
            // caches the include result only for that user.
            String cacheKey = String.format("%s,%s,%s,%s", userId, "er_tripstandard_vehicle", vehicleType, companyId);
            List<DynamicObject> finalIncludeEmployees = includeEmployees;
            DynamicObject vehicleStd = (DynamicObject) ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, cacheKey, () -> {
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", companyId2);
                // The filter restricts ids to the tripstandard values of the include rows. It also
                // matches the vehicle type, the organization's base data scope and enabled
                // records, and keeps the first match.
                QFilter q1 = new QFilter("id", "in", finalIncludeEmployees.stream().map(includeEmployee -> includeEmployee.get("tripstandard")).collect(Collectors.toList()));
                return vehicleStdDao.queryOne(q1.and(new QFilter("standardtype", "=", vehicleType).and(baseDataFilter).and(new QFilter("enable", "=", Boolean.TRUE))));
            });
            if (vehicleStd != null) {
                log.info("此用户" + userId + "处在机票报销标准的例外中(机票标准id=" + vehicleStd.getPkValue() + ")");
                return vehicleStd;
            }
        }
        // Reached when the user has no include rows or none of them matched. The level is resolved
        // with the original company argument already replaced by the standards organization.
        DynamicObject reimburseLevel = getReimburseLevelByUserId(userId, companyId, stdPreCalContext);
        if (reimburseLevel == null) {
            log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
        } else {
            DynamicObject[] vehicleStds = new DynamicObject[0];
            Object reimLevelId = reimburseLevel.getPkValue();
            // Keyed by level rather than by user, for example
            // "reimLevel:300,er_tripstandard_vehicle,air,2002", so users sharing a level reuse one
            // query; the prefix keeps these keys apart from the user-keyed ones.
            String cacheKey = String.format("reimLevel:%s,%s,%s,%s", reimLevelId, "er_tripstandard_vehicle", vehicleType, companyId);
            DynamicObject[] vehicleStds2 = (DynamicObject[]) ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, cacheKey, () -> {
                DynamicObject[] vehicleStds3 = null;
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", companyId2);
                // When the platform provides a base data scope filter, it is extended in place
                // with the level, enabled flag and vehicle type.
                if (baseDataFilter != null) {
                    baseDataFilter.and(new QFilter("reimburselevel.fbasedataid_id", "=", reimburseLevel.getPkValue()));
                    baseDataFilter.and(new QFilter("enable", "=", "1"));
                    baseDataFilter.and(new QFilter("standardtype", "=", vehicleType));
                    log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
                    vehicleStds3 = vehicleStdDao.query(baseDataFilter);
                } else {
                    // Without a scope filter, the query matches useorg directly against the
                    // standards organization.
                    vehicleStds3 = vehicleStdDao.query(QFilter.of("reimburselevel.fbasedataid_id=? and useorg =? and enable =? and standardtype =?", reimburseLevel.getPkValue(), companyId2, "1", vehicleType));
                }
                return vehicleStds3;
            });
            if (vehicleStds2 != null) {
                vehicleStds = vehicleStds2;
            }
            // A null cached value is treated as an empty array, so only a non-empty result reaches
            // the ranking.
            if (vehicleStds.length == 0) {
                log.info("该报销级别（id=" + reimburseLevel.getPkValue() + "）未设置差旅标准_交通工具(" + vehicleType + ")");
            } else {
                Set<DynamicObject> result = null;
                for (DynamicObject tripStandInfo : vehicleStds) {
                    if (result == null) {
                        // The ranking puts records created by the standards organization first
                        // and, within each group, newer modifytime first.
                        result = Sets.newTreeSet((o1, o2) -> {
                            boolean o1CreateOrg = companyId2.equals(o1.getDynamicObject("createorg").getPkValue());
                            boolean o2CreateOrg = companyId2.equals(o2.getDynamicObject("createorg").getPkValue());
                            if (o1CreateOrg == o2CreateOrg) {
                                // The comparator never returns 0, so two records with equal keys
                                // are never merged by the TreeSet. With modify times 2000 and 1000
                                // in one group, 2000 sorts first.
                                return o1.getDate("modifytime").getTime() - o2.getDate("modifytime").getTime() > 0 ? -1 : 1;
                            }
                            return o1CreateOrg ? -1 : 1;
                        });
                    }
                    result.add(tripStandInfo);
                }
                // The first element of the sorted set is the chosen standard; result is only null
                // if the loop did not run.
                return result == null ? null : result.iterator().next();
            }
        }
        return null;
    }

    /**
     * Returns every accommodation standard that applies to the user: include-list standards plus
     * level-based ones, merged by union.
     */
    @Override
    public DynamicObject[] getAccmodationStdByUserId(final Long userId, final Long companyId) {
        IErDao tripStdDao = ErDaoFactory.getInstance("er_tripstand_accmodation");
        Long mainOrg = getUserTripStdMainOrgByCompany(userId, companyId);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", mainOrg);
        List<DynamicObject> includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userId, "er_tripstand_accmodation");
        DynamicObject[] includeAccmodationStds = null;
        // Include-list standards are queried only when the user has include rows; otherwise the
        // include array stays null and union returns just the level-based standards.
        if (!includeEmployees.isEmpty()) {
            QFilter q1 = new QFilter("id", "in", includeEmployees.stream().map(includeEmployee -> includeEmployee.get("tripstandard")).collect(Collectors.toList())).and(baseDataFilter).and(new QFilter("enable", "=", Boolean.TRUE));
            includeAccmodationStds = tripStdDao.query(q1);
        }

        DynamicObject[] normalAccmodationStds = null;

        // The level is resolved against the caller's company, while the standards filters use the
        // standards organization computed above.
        DynamicObject reimburseLevel = getReimburseLevelByUserId(userId, companyId);
        if (reimburseLevel == null) {
            log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
            normalAccmodationStds = new DynamicObject[0];
        } else {
            DynamicObject[] tripstdAccmods;
            if (baseDataFilter != null) {
                baseDataFilter.and(new QFilter("reimburselevel.fbasedataid_id", "=", reimburseLevel.getPkValue()));
                baseDataFilter.and(new QFilter("enable", "=", "1"));
                log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
                tripstdAccmods = tripStdDao.query(baseDataFilter);
            } else {
                tripstdAccmods = tripStdDao.query(QFilter.of("reimburselevel.fbasedataid_id=? and useorg =? and enable =?", reimburseLevel.getPkValue(), mainOrg, "1"));
            }
            normalAccmodationStds = tripstdAccmods;
        }

        // When include standards exist, their first record comes back carrying the level-based
        // entries that are not duplicated by an include entry.
        return union(includeAccmodationStds, normalAccmodationStds);
    }

    /**
     * With no include standards, the normal array is returned unchanged and may be empty.
     */
    private DynamicObject[] union(DynamicObject[] includeAccmodationStds, DynamicObject[] normalAccmodationStds) {
        if (includeAccmodationStds == null || includeAccmodationStds.length == 0) {
            return normalAccmodationStds;
        }
        List<DynamicObject> normal = duplicateRemove(includeAccmodationStds, normalAccmodationStds);
        // Appends into the first include record's own entryentity collection, so the returned
        // records hold the merged rows in memory.
        includeAccmodationStds[0].getDynamicObjectCollection("entryentity").addAll(normal);
        return includeAccmodationStds;
    }

    /**
     * Flattens both arrays to their entryentity rows and drops normal rows whose currency, trip
     * area and standard type triple already occurs.
     */
    private List<DynamicObject> duplicateRemove(DynamicObject[] includeAccmodationStds, DynamicObject[] normalAccmodationStds) {
        List<DynamicObject> include = Stream.of(includeAccmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        List<DynamicObject> normal = Stream.of(normalAccmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        // The set is seeded from include rows first, so include rows always win. Because normal
        // rows are added as they pass, a repeated triple among normal rows also keeps only its
        // first occurrence.
        Set<String> set = new HashSet<>(include.size());
        for (DynamicObject tripStdEntry : include) {
            set.add(getHash(tripStdEntry));
        }
        Iterator<DynamicObject> iterator = normal.iterator();
        while (iterator.hasNext()) {
            DynamicObject tripStdEntry = iterator.next();
            // Set.add returns false for a triple already seen; for example a normal row "1,5,7" is
            // dropped when an include row or earlier normal row has "1,5,7".
            if (!set.add(getHash(tripStdEntry))) {
                iterator.remove();
            }
        }
        return normal;
    }

    /**
     * Identity of an entry row for de-duplication, built from the three reference ids, such as
     * "1,5,7".
     */
    private String getHash(DynamicObject tripStdEntry) {
        return String.format("%s,%s,%s", tripStdEntry.get("currency_id"), tripStdEntry.get("triparea_id"), tripStdEntry.get("tripstandardtype_id"));
    }

    /**
     * Returns the user's er_include_employee records for one standard bill type, never null. The
     * result is cached under "userId,sourceBillType", so an empty result is also remembered.
     */
    public List<DynamicObject> getIncludeEmployeeByUserIdAndSourceBillType(final Long userId, final String sourceBillType) {
        String cacheKey = String.format("%s,%s", userId, sourceBillType);
        List<DynamicObject> includeEmployeeLst = (List<DynamicObject>) ActionLocalCache.get().get(USER_TRIP_INCLUDE_EMPLOYEE, cacheKey, () -> {
            IErDao includeEmployeeDao = ErDaoFactory.getInstance("er_include_employee");
            DynamicObject[] includeEmployees = includeEmployeeDao.query(QFilter.of("entryentity.user=? and sourcebilltype=?", userId, sourceBillType));
            // Both a null result and an empty array become an empty mutable list.
            if (includeEmployees == null || includeEmployees.length < 1) {
                return new ArrayList<>();
            } else {
                return Arrays.stream(includeEmployees).collect(Collectors.toList());
            }
        });
        return includeEmployeeLst;
    }

    /**
     * Returns the first er_expenseitemedit record with exactly this name, as queryOne yields it.
     */
    public DynamicObject getExpenseItemByName(final String name) {
        return ErDaoFactory.getInstance("er_expenseitemedit").queryOne(QFilter.of("name=?", name));
    }

    /**
     * Composes the detail list for the user and company with a first-match lookup by city, expense
     * item and currency; the result is zero when nothing matches.
     */
    @SdkDeprecated
    public BigDecimal getTripStandardAmount(final Long userId,
                                            final String cityId,
                                            final String expenseItemId,
                                            final String currencyId,
                                            final Long companyId) {
        List<TripStandardDetail> tripStandardDetailList = this.getTripStandardDetailList(userId, companyId);
        return getTripStandardAmountByStandardDetail(cityId, expenseItemId, currencyId, tripStandardDetailList);
    }

    /**
     * Turns every accommodation entry row of the user into a TripStandardDetail. The detail
     * carries currency, standard type, amount, trip area, that area's city ids and whether the
     * user is listed for over-standard control.
     */
    @Override
    public List<TripStandardDetail> getTripStandardDetailList(final Long userId, final Long companyId) {
        log.info("报销人id为：" + userId + ",公司为：" + companyId);
        List<TripStandardDetail> tripStandardDetails = Lists.newArrayList();
        DynamicObject[] accmodations = getAccmodationStdByUserId(userId, companyId);
        if (accmodations != null && accmodations.length > 0) {
            log.info("报销人id：" + userId + ",查询到补助标准：" + SerializationUtils.toJsonString(accmodations));
            // Entries from all records are flattened in array order, which includes the merged
            // rows that union appended to the first include record.
            List<DynamicObject> coll = Stream.of(accmodations).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
            if (coll != null && !coll.isEmpty()) {
                coll.forEach(v -> {
                    TripStandardDetail detail = new TripStandardDetail();

                    detail.setCurrency(v.getDynamicObject("currency").getPkValue().toString());
                    detail.setTripstandardtype(v.getDynamicObject("tripstandardtype").getPkValue().toString());
                    detail.setStandardamount(v.getBigDecimal("standardamount"));
                    detail.setUserId(userId);
                    DynamicObject tripareaObj = v.getDynamicObject("triparea");

                    // 当前用户是否在超标管控人员中
                    Set<Long> userSet = v.getDynamicObjectCollection("outtripstdctrluser")
                            .stream().filter(traveler -> traveler.get("fbasedataid") != null)
                            .map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    // The flag is true only when the user id appears among non-empty
                    // outtripstdctrluser rows of this entry.
                    if (userSet.contains(userId)) {
                        detail.setUserOutStdCtrl(Boolean.TRUE);
                    } else {
                        detail.setUserOutStdCtrl(Boolean.FALSE);
                    }

                    if (tripareaObj != null) {
                        Object tripAreaPk = tripareaObj.getPkValue();
                        detail.setTripArea(String.valueOf(tripAreaPk));
                        // The trip area is loaded from the business data cache to read its city
                        // rows. Rows with a null city_id are skipped, and an entry without a trip
                        // area keeps no city list.
                        DynamicObject tripArea = BusinessDataServiceHelper.loadSingleFromCache(tripAreaPk, "er_triparea");
                        DynamicObjectCollection citys = tripArea.getDynamicObjectCollection("entryentity");

                        List<String> cityIds = Lists.newArrayList();
                        if (citys != null && !citys.isEmpty()) {
                            citys.forEach(city -> {
                                Long citypkId = city.getLong("city_id");
                                if (citypkId != null) {
                                    cityIds.add(String.valueOf(citypkId));
                                }
                            });
                        }
                        detail.setCityIds(cityIds);
                    }

                    tripStandardDetails.add(detail);
                });
            }
        } else {
            log.info("报销人id：" + userId + "未查询到补助标准");
        }

        return tripStandardDetails;
    }

    /**
     * Reads any StdPreCalContext that was placed in ThreadCache, then does the single-standard
     * lookup.
     */
    @SdkDeprecated
    public DynamicObject getAccmodationStd(final Long userId, final Long companyId, final Object currencyId, final Object tripAreaId, final Object tripExpenseItemId) {
        StdPreCalContext stdPreCalContext = (StdPreCalContext) ThreadCache.get("stdPreCalContext");
        return getAccmodationStd(userId, companyId, currencyId, tripAreaId, tripExpenseItemId, stdPreCalContext);
    }

    /**
     * Returns one accommodation standard matching the currency, trip area and standard type for
     * the user, or null. An include-list match is returned as is; otherwise level-based records
     * are ranked by creating organization and modify time.
     */
    @SdkDeprecated
    public DynamicObject getAccmodationStd(final Long userId, final Long companyId, final Object currencyId,
                                           final Object tripAreaId, final Object tripExpenseItemId, final StdPreCalContext stdPreCalContext) {
        IErDao tripStdDao = ErDaoFactory.getInstance("er_tripstand_accmodation");
        Long mainOrg = getUserTripStdMainOrgByCompany(userId, companyId, stdPreCalContext);
        // A null standards organization ends the lookup before any filter is built.
        if (mainOrg == null) {
            return null;
        }
        // 1. 优化差标组织与基础资料
        String filterSerStr = (String) ThreadCache.get("filterAccmStd" + mainOrg);
        // The scope filter is cached per organization as a serialized string. Each use
        // deserializes a fresh QFilter, so the later and calls never change the cached filter.
        if (filterSerStr == null) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", mainOrg);
            if (baseDataFilter == null) {
                baseDataFilter = new QFilter("useorg", "=", mainOrg);
            }
            filterSerStr = baseDataFilter.toSerializedString();
            ThreadCache.put("filterAccmStd" + mainOrg, filterSerStr);
        }

        // 2. 优化特殊标准
        List<DynamicObject> includeEmployees = new ArrayList<DynamicObject>(0);
        log.debug("stdPreCalContext !=null : " + (stdPreCalContext != null));
        if (stdPreCalContext != null) {
            // With a context, include rows come from its preloaded map; a user without rows gets
            // an empty list.
            includeEmployees = stdPreCalContext.getIncludeEmployeeObj()
                    .getInCludeEmployeesByStand("er_tripstand_accmodation")
                    .getOrDefault(userId, new ArrayList<DynamicObject>(0));
        } else {
            includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userId,
                    "er_tripstand_accmodation");
        }
        DynamicObject[] includeAccmodationStds = null;

        // Entry conditions match one entryentity row on standard type, trip area and currency
        // together with the enabled flag.
        QFilter stdFilter = QFilter.fromSerializedString(filterSerStr)
                .and(new QFilter("entryentity.tripstandardtype", "=", tripExpenseItemId))
                .and(new QFilter("entryentity.triparea", "=", tripAreaId))
                .and(new QFilter("entryentity.currency", "=", currencyId))
                .and(new QFilter("enable", "=", Boolean.TRUE));
        if (!includeEmployees.isEmpty()) {
            log.debug("query includeEmployees tripstandard");
            QFilter includeFilter = new QFilter("id", "in", includeEmployees.stream()
                    .map(includeEmployee -> includeEmployee.get("tripstandard")).collect(Collectors.toList()));
            includeFilter = includeFilter.and(stdFilter);
            includeAccmodationStds = tripStdDao.query(includeFilter);
        }
        // The first include-list record from the query is returned without ranking.
        if (includeAccmodationStds != null && includeAccmodationStds.length > 0) {
            log.debug("return includeEmployees tripstandard");
            return includeAccmodationStds[0];
        }

        // The level is resolved against the caller's company; a null level ends the lookup with
        // null.
        DynamicObject reimburseLevel = getReimburseLevelByUserId(userId, companyId, stdPreCalContext);
        if (reimburseLevel == null) {
            log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
            return null;
        } else {
            // With a context, one broad query per organization and level is cached and filtered in
            // memory, so repeated calls for other currencies or areas reuse it. Without one, a
            // direct query is run for each call.
            if (stdPreCalContext != null) {
                return getAccmodationStdFromBroadCache(tripStdDao, filterSerStr, mainOrg, reimburseLevel, currencyId,
                        tripAreaId, tripExpenseItemId);
            } else {
                log.debug("reimburseLevel.getPkValue():" + reimburseLevel.getPkValue());
                // Narrows the entry-level filter to the user's level before the direct query.
                stdFilter = stdFilter.and(new QFilter("reimburselevel.fbasedataid_id", "=", reimburseLevel.getPkValue()));
                log.info(String.format("accmod查询条件：%s", stdFilter.toString()));
                DynamicObject[] normalAccmodationStds = tripStdDao.query(stdFilter);
                log.debug("normalAccmodationStds != null && normalAccmodationStds.length > 0 : " + (normalAccmodationStds != null && normalAccmodationStds.length > 0));
                // Ranks the matches as the vehicle lookup does and returns the first, or null when
                // there are none.
                return sortAndGetFirst(normalAccmodationStds, mainOrg);
            }
        }
    }

    /**
     * 从全量广播缓存中过滤出匹配的住宿标准。
     * 全量缓存以组织+报销级别为维度缓存DB查询结果，过滤维度（币种/地区/消费标准）在内存中匹配。
     */
    private DynamicObject getAccmodationStdFromBroadCache(IErDao tripStdDao, String filterSerStr, Long mainOrg,
                                                          DynamicObject reimburseLevel, Object currencyId, Object tripAreaId,
                                                          Object tripExpenseItemId) {
        // The ThreadCache key combines organization and level, for example "accStdBroad_2002_300".
        Object reimLevelPk = reimburseLevel.getPkValue();
        String broadCacheKey = "accStdBroad_" + mainOrg + "_" + reimLevelPk;
        DynamicObject[] broadResults = (DynamicObject[]) ThreadCache.get(broadCacheKey);
        // Null means not yet cached. The empty array stored below for a query with no rows counts
        // as cached, so that query is not repeated.
        if (broadResults == null) {
            QFilter broadFilter = QFilter.fromSerializedString(filterSerStr);
            broadFilter.and(new QFilter("reimburselevel.fbasedataid_id", "=", reimLevelPk))
                    .and(new QFilter("enable", "=", Boolean.TRUE));
            DynamicObject[] queryResult = tripStdDao.query(broadFilter);
            // A null query result is normalised to an empty array before caching.
            broadResults = queryResult != null ? queryResult : new DynamicObject[0];
            ThreadCache.put(broadCacheKey, broadResults);
        }
        // 内存过滤
        return filterAndSortFromBroadCache(broadResults, currencyId, tripAreaId, tripExpenseItemId, mainOrg);
    }

    /**
     * 从广播缓存结果中，过滤币种/地区/消费标准条件匹配的标准，并按优先级排序后返回第一条。
     */
    private DynamicObject filterAndSortFromBroadCache(DynamicObject[] broadResults, Object currencyId,
                                                       Object tripAreaId, Object tripExpenseItemId, Long mainOrg) {
        // Nothing to filter when the cached query returned no records.
        if (broadResults == null || broadResults.length == 0) {
            return null;
        }
        Set<DynamicObject> matched = null;
        for (DynamicObject tripStandInfo : broadResults) {
            DynamicObjectCollection entries = tripStandInfo.getDynamicObjectCollection("entryentity");
            if (entries == null) {
                continue;
            }
            // 检查分录中是否有匹配的币种+地区+消费标准
            boolean hasMatch = false;
            // A record qualifies when any one of its entry rows matches all three ids. The
            // comparison uses equals against Long values, so the ids must compare equal as Long
            // objects.
            for (DynamicObject entryRow : entries) {
                if (currencyId.equals(entryRow.getLong("currency_id"))
                        && tripAreaId.equals(entryRow.getLong("triparea_id"))
                        && tripExpenseItemId.equals(entryRow.getLong("tripstandardtype_id"))) {
                    hasMatch = true;
                    break;
                }
            }
            if (hasMatch) {
                matched = addToSortedSet(matched, tripStandInfo, mainOrg);
            }
        }
        // The ranked set is only created once a record matches, so null means no record matched.
        return matched == null ? null : matched.iterator().next();
    }

    /**
     * Feeds every record into the shared ranking and returns the top one; a null or empty array
     * gives null.
     */
    private DynamicObject sortAndGetFirst(DynamicObject[] normalAccmodationStds, Long mainOrg) {
        Set<DynamicObject> result = null;
        if (normalAccmodationStds != null && normalAccmodationStds.length > 0) {
            for (DynamicObject tripStandInfo : normalAccmodationStds) {
                result = addToSortedSet(result, tripStandInfo, mainOrg);
            }
        }
        return result == null ? null : result.iterator().next();
    }

    /**
     * Creates the ranked set lazily on the first record and returns it, so callers keep
     * reassigning the returned reference.
     */
    private Set<DynamicObject> addToSortedSet(Set<DynamicObject> sortedSet, DynamicObject tripStandInfo, Long mainOrg) {
        if (sortedSet == null) {
            sortedSet = Sets.newTreeSet((o1, o2) -> {
                boolean o1CreateOrg = mainOrg.equals(o1.getDynamicObject("createorg").getPkValue());
                boolean o2CreateOrg = mainOrg.equals(o2.getDynamicObject("createorg").getPkValue());
                if (o1CreateOrg == o2CreateOrg) {
                    // Within the same creating-organization group, the later modifytime sorts
                    // first; for example 5000 comes before 4000.
                    return o1.getDate("modifytime").getTime() - o2.getDate("modifytime").getTime() > 0 ? -1 : 1;
                }
                return o1CreateOrg ? -1 : 1;
            });
        }
        sortedSet.add(tripStandInfo);
        return sortedSet;
    }

    /**
     * Returns the standard amount of the first detail whose standard type and currency match
     * ignoring case and whose city list contains cityId, or zero when none match.
     */
    public BigDecimal getTripStandardAmountByStandardDetail(final String cityId,
                                                            final String expenseItemId,
                                                            final String currencyId,
                                                            final List<TripStandardDetail> details) {
        BigDecimal tripSTDAmount = BigDecimal.ZERO;
        // Details without city ids never match, even when type and currency agree.
        for (TripStandardDetail detail : details) {
            if (StringUtils.equalsIgnoreCase(detail.getTripstandardtype(), expenseItemId)
                    && StringUtils.equalsIgnoreCase(detail.getCurrency(), currencyId)
                    && !CollectionUtils.isEmpty(detail.getCityIds()) && detail.getCityIds().contains(cityId)) {
                tripSTDAmount = detail.getStandardamount();
                break;
            }
        }
        return tripSTDAmount;
    }

    /**
     * Looks up the domestic trip area for a city, using the non-international flag, cached under
     * "cityId,companyId".
     */
    @SdkDeprecated
    public DynamicObject getTripAreaByCityIdAndCompanyId(final Long cityId, final Long companyId) {
        String key2 = String.format("%s,%s", cityId, companyId);
        return (DynamicObject) ActionLocalCache.get().get(CITY_TRIP_AREA, key2,
                () -> _getTripAreaByCityIdAndCompanyId(cityId, companyId, false));

    }

    /**
     * 获取国家非默认地区
     */
    @Override
    public DynamicObject getTripAreaByCountryIdAndCompanyId(final Long countryId, final Long companyId) {
        // The "countryId" prefix keeps these keys apart from the city-based keys in the same
        // CITY_TRIP_AREA region. The query matches an enabled area flagged isothercity that lists
        // the country.
        String key2 = String.format("countryId%s,%s", countryId, companyId);
        return (DynamicObject) ActionLocalCache.get().get(CITY_TRIP_AREA, key2, () -> {
            QFilter filter = new QFilter("countrys.fbasedataid_id", "=", countryId);
            filter.and(new QFilter("enable", "=", true));
            filter.and(new QFilter("isothercity", "=", true));
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId);
            if (null != baseFilter) {
                filter.and(baseFilter);
            }
            IErDao erDao = ErDaoFactory.getInstance("er_triparea");
            DynamicObject dobject = erDao.queryOne(filter);
            return dobject;
        });
    }


    /**
     * Finds the first enabled trip area whose entry rows contain the city and whose international
     * flag equals the argument. It is scoped by the company's base data filter when the platform
     * returns one.
     */
    private DynamicObject _getTripAreaByCityIdAndCompanyId(final Long cityId, final Long companyId,
                                                           final boolean isinternational) {
        QFilter filter = new QFilter("entryentity.city.id", "=", cityId);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        filter.and(new QFilter("isinternational", "=", isinternational));
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId);
        if (null != baseFilter) {
            filter.and(baseFilter);
        }

        IErDao erDao = ErDaoFactory.getInstance("er_triparea");
        DynamicObject dobject = erDao.queryOne(filter);
        return dobject;
    }

    /**
     * Cached under "cityId,companyId,flag", so domestic and international lookups for the same
     * city are stored separately.
     */
    @Override
    public DynamicObject getNationalTripAreaByCityIdAndCompanyId(final Long cityId,
                                                                 final Long companyId,
                                                                 final boolean isinternational) {
        String key2 = String.format("%s,%s,%s", cityId, companyId, isinternational);
        return (DynamicObject) ActionLocalCache.get().get(CITY_TRIP_AREA, key2,
                () -> _getTripAreaByCityIdAndCompanyId(cityId, companyId, isinternational));

    }

    /**
     * Lists the seat names of the resolved vehicle standard's entry rows, in row order. It returns
     * an empty list when no standard applies.
     */
    public List<String> getAllowedCabinsByVehicleType(final Long userId, final Long companyId, final String vehicleType) {
        DynamicObject vehicleStd = getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
        if (vehicleStd == null) {
            return new ArrayList<String>();
        }
        // Rows without a seat, or whose seat name reads as null, are filtered out before the names
        // are collected.
        List<String> cabins = vehicleStd.getDynamicObjectCollection("entry").stream().filter(o -> o != null && o.get("seat") != null).filter(o -> o.getLocaleString("seat.name") != null && o.getString("seat.name") != null).map(x -> x.getString("seat.name")).collect(Collectors.toList());
        if (cabins == null || cabins.isEmpty()) {
            return new ArrayList<String>();
        } else {
            return cabins;
        }
    }

    /**
     * Returns the first allowed cabin in entry order, or an empty string when there is none.
     */
    public String getHighestLevelCabinByVehicleType(final Long userId, final Long companyId, final String vehicleType) {
        List<String> allowedCabins = getAllowedCabinsByVehicleType(userId, companyId, vehicleType);
        if (allowedCabins.isEmpty()) {
            return "";
        } else {
            return allowedCabins.get(0);
        }
    }


    /**
     * Flattens the entry rows of all accommodation standards, including rows merged by union, into
     * one list; it is empty when there are none.
     */
    public List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(final Long userId, final Long companyId) {
        List<DynamicObject> entrys = new ArrayList<>();
        DynamicObject[] accmodationStds = getAccmodationStdByUserId(userId, companyId);
        if (accmodationStds != null && accmodationStds.length > 0) {
            return Arrays.stream(accmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        }
        return entrys;
    }

    /**
     * Builds a model holding the largest accommodation amount over the given cities and the
     * allowed air cabins.
     */
    public TripStandardModel getUserTripStandard(final Long userId, final Long companyId, final List<String> cityIds, final String currencyId) {
        TripStandardModel model = new TripStandardModel();
        IErDao erDao = ErDaoFactory.getInstance("er_expenseitemedit");
        // The expense item is read by its number from er_expenseitemedit; its id is the standard
        // type matched in the details.
        DynamicObject obj = erDao.queryOne("id", new QFilter("number", "=", "002"));
        //取最高
        List<TripStandardDetail> tripStandardDetailList = this.getTripStandardDetailList(userId, companyId);
        BigDecimal tripStandardAmount = BigDecimal.ZERO;
        // Keeps the maximum: for amounts 300, 450 and 0 across three cities the model gets 450. It
        // stays zero when cityIds is empty or nothing matches.
        for (String cityId : cityIds) {
            BigDecimal tempAmount = getTripStandardAmountByStandardDetail(cityId, obj.getPkValue().toString(), currencyId, tripStandardDetailList);
            int compareResult = tripStandardAmount.compareTo(tempAmount);
            if (compareResult < 0) {
                tripStandardAmount = tempAmount;
            }
        }
        List<String> allowedCabinsByVehicleType = this.getAllowedCabinsByVehicleType(userId, companyId, "air");

        model.setAmount(tripStandardAmount);
        // The cabin list is stored as its Arrays.toString form, for example "[X, Y]", or "[]" when
        // none are allowed.
        model.setPlaneType(Arrays.toString(allowedCabinsByVehicleType.toArray()));
        return model;
    }

    /**
     * Returns zero when no detail matches the area, standard type and currency.
     */
    @Override
    public BigDecimal getTripStandardAmountByTripArea(String tripAreaId, String expenseitemId, String currencyId, List<TripStandardDetail> tripStandardDetails) {
        TripStandardDetail tripStdDetail = getTripStandardByTripArea(tripAreaId, expenseitemId, currencyId, tripStandardDetails);
        return tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
    }

    /**
     * Returns the first detail whose standard type, currency and trip area all equal the arguments
     * ignoring case, or null.
     */
    public TripStandardDetail getTripStandardByTripArea(String tripAreaId, String expenseitemId, String currencyId, List<TripStandardDetail> tripStandardDetails) {
        for (TripStandardDetail detail : tripStandardDetails) {
            if (StringUtils.equalsIgnoreCase(detail.getTripstandardtype(), expenseitemId)
                    && StringUtils.equalsIgnoreCase(detail.getCurrency(), currencyId)
                    && StringUtils.equalsIgnoreCase(detail.getTripArea(), tripAreaId)

            ) {
                return detail;
            }
        }
        return null;
    }

    /**
     * Overload without a context, resolving the user and organization through services.
     */
    public static Long getUserTripStdMainOrgByCompany(final Long userId, final Long companyId) {
        return getUserTripStdMainOrgByCompany(userId, companyId, null);
    }

    /**
     * Picks the organization whose standards apply, driven by the company's tripstdorgtype
     * parameter.
     */
    public static Long getUserTripStdMainOrgByCompany(final Long userId, final Long companyId, StdPreCalContext stdPreCalContext) {
        Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
        // A missing parameter or "0" maps the user's department to its company, through the
        // context when given.
        if (tripStdOrgType == null || "0".equals(tripStdOrgType)) { // 默认比对部门
            Object dept = CommonServiceHelper.getUserMap(userId, null, true, stdPreCalContext).get("org");
            if (stdPreCalContext != null) {
                return (Long) stdPreCalContext.getDepCompanyObj().getComByOrgs(ErCommonUtils.getPk(dept)).get("id");
            }
            return (Long) OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept)).get("id");
        } else if ("1".equals(tripStdOrgType)) {// 人员所属部门
            DynamicObject org = (DynamicObject) CommonServiceHelper.getUserMap(userId, null, true, stdPreCalContext).get("org");
            return ErCommonUtils.getPk(org);
        } else if ("2".equals(tripStdOrgType)) {// 公司： 上班地点
            boolean takeOff = takeOfficeImCompany(userId, companyId, stdPreCalContext);
            if (!takeOff) {
                if (stdPreCalContext != null) {
                    return CommonServiceHelper.getCompanyIdByUserId(userId, stdPreCalContext);
                }
                return CommonServiceHelper.getCompanyIdByUserId(userId);
            }
        }
        // Any other parameter value, and "2" when the user does hold a post in companyId, fall
        // through to the given company.
        return companyId;
    }

    /**
     * Public overload without a context.
     */
    public static Long getTripStdOrg4ReimburseLevel(final Long userId, Long companyId) {
        return getTripStdOrg4ReimburseLevel(userId, companyId, null);
    }

    /**
     * - 查询人员的报销级别的时候orgId--以人所属的部门所属公司为依据
     */
    private static Long getTripStdOrg4ReimburseLevel(final Long userId, Long companyId, StdPreCalContext stdPreCalContext) {
        // The organization for reimbursement levels is the company of the user's department. The
        // only exception is parameter "2" or another value when the user holds a post in
        // companyId.
        Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
        // The || chain short-circuits, so takeOfficeImCompany is only evaluated when the parameter
        // is neither null, "0" nor "1".
        if (tripStdOrgType == null ||
                "1".equals(tripStdOrgType) ||
                "0".equals(tripStdOrgType)
                || !takeOfficeImCompany(userId, companyId, stdPreCalContext)) {
            Object dept = CommonServiceHelper.getUserMap(userId, null, true, stdPreCalContext).get("org");
            Long deptId = ErCommonUtils.getPk(dept);
            if (stdPreCalContext != null)
                companyId = ErCommonUtils.getPk(stdPreCalContext.getDepCompanyObj().getComByOrgs(deptId).get("id"));
            else {
                // Without a context, the department-to-company mapping is cached in the
                // ORG_COMPANY region under the department id.
                companyId = (Long) ActionLocalCache.get().get(ORG_COMPANY, deptId, () -> {
                    return (Long) OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id");
                });
            }
            // A missing company id becomes 0L, so callers receive a non-null organization id.
            companyId = companyId == null ? 0L : companyId;
        }
        return companyId;
    }

    /**
     * 判断员工任职部门所属的公司中是否包含指定公司
     */
    private static boolean takeOfficeImCompany(final Long userId, final Long companyId) {
        // Overload without a context.
        return takeOfficeImCompany(userId, companyId, null);
    }

    /**
     * True only when companyId is among the companies of the user's department postings.
     */
    private static boolean takeOfficeImCompany(final Long userId, final Long companyId, final StdPreCalContext stdPreCalContext) {
        // The set is cached per user id alone, so it is computed once per user whether or not a
        // context is passed.
        Set<Long> companyIds = (Set<Long>) ActionLocalCache.get().get(USER_COMPANYS, userId, () -> {
            DynamicObject user = null;
            if (stdPreCalContext != null) {
                user = stdPreCalContext.getUserDynamicObj().getUserObjByUserId(userId);
            } else {
                user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt", new QFilter[]{QFilter.of("id=?", userId)});
            }
            if (user == null) {
                return new HashSet<>();
            }
            // Each entryentity row contributes its department id, and these are mapped to
            // companies.
            List<Long> orgs = user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getLong("dpt.id")).collect(Collectors.toList());

            return getCompanys(orgs, stdPreCalContext);
        });
        // A null cached value is treated as an empty set, which makes the result false.
        companyIds = companyIds == null ? new HashSet<>() : companyIds;
        return companyIds.contains(companyId);
    }

    /**
     * Overload without a context.
     */
    private static Set<Long> getCompanys(final List<Long> orgs) {
        return getCompanys(orgs, null);
    }

    /**
     * Maps department ids to the set of their company ids, so departments of the same company add
     * one element.
     */
    private static Set<Long> getCompanys(final List<Long> orgs, StdPreCalContext stdPreCalContext) {
        Set<Long> companys = new HashSet<>(orgs.size());
        orgs.forEach(org -> {
            Long companyId = null;
            Map<String, Object> companyByOrg = null;
            if (stdPreCalContext != null)
                companyByOrg = stdPreCalContext.getDepCompanyObj().getComByOrgs(org);
            else {
                companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(org);
            }
            if (companyByOrg != null) {
                // A mapping without an id contributes 0L, while a null mapping contributes
                // nothing.
                companyId = (Long) companyByOrg.getOrDefault("id", 0L);
                companys.add(companyId);
            }

        });

        return companys;
    }
}
