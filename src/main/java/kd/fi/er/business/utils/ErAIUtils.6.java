package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.workbenches.WorkBenchesMyBillUtil;
import kd.fi.er.common.enums.MyBillQueryTypeEnum;

public class ErAIUtils {

	private static final Log logger = LogFactory.getLog(ErAIUtils.class);

	/**
	 * The result has one key, "data", holding menu maps in memugroupList order. A group name
	 * outside the known ones still adds a map holding only its "id". The quickiniate, query and
	 * trip groups are left out entirely when they have no settings or when every item is filtered
	 * away. variableMap must not be null; it supplies hasmore, showcolor and maxmenusize.
	 */
	public static Map<String,Object> workbench(Long userId, List<String> memugroupList, Map<String,String> variableMap){
		long starttime = System.currentTimeMillis();
		Map<String,Object> data=new HashMap<>(1);
		// Keeps enabled business records whose hotline is not a single space; these become the
		// label/phone pairs offered for the trip group.
		QFilter qFilter = new QFilter("enable", "=", "1")
				.and(new QFilter("customerhotline", "<>", " "));
		Map<Object, DynamicObject> bizInfoMap = BusinessDataServiceHelper.loadFromCache(
				"er_biz_info",
				"number, name, customerhotline"
				, new QFilter[]{qFilter});
		// Keyed by business number and matched against each item's supplier code. The merge
		// function keeps the first record when two share a number, so toMap does not throw on
		// duplicates.
		Map<String, Tuple> supplierMap = bizInfoMap.values().stream().collect(Collectors.toMap(
				m -> m.getString("number"),
				m -> new Tuple(m.getString("name"), m.getString("customerhotline")),
				(x,y)->x));
		// Declared outside the group loop, so it gathers hotlines from items shown in every group
		// processed before and including trip, not only from trip's own items.
		Set<Tuple> supplierPhone = new HashSet<>(supplierMap.size());
		List<Map<String,Object>> menulist = new ArrayList<>(1);
		// Maps each supplier to an enabled flag. Only an explicit FALSE hides a supplier's items;
		// a supplier missing from the map stays visible.
		Map<String, Boolean> booleanMap = TripCommonUtil.isEnbleServer(getSupplierKeyList());
		// Keyed by getControlKey(supplier, operationtype). As with booleanMap, only an explicit
		// FALSE hides an item.
		Map<String, Boolean>  functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId,false);
		// hasmore is true unless the variable is exactly "false", so a missing value counts as
		// true.
		boolean hasmore = !"false".equals(variableMap.get("hasmore"));
		for (int i = 0;i < memugroupList.size(); i++){
			String memugroup = memugroupList.get(i);
			// With hasmore off, both lookups stay null. Items then come only from allcustomItems
			// in their stored order, and no allItems groups are built.
			Map<Object,DynamicObject> userMenuItems = hasmore ? BusinessDataServiceHelper.loadFromCache(
					"er_memu_user_relsetting",
					"id,menu,user,menugroup,menuorder", new QFilter[]{new QFilter("user", "=", userId),
							new QFilter("menugroup", "=", memugroup)}, "menuorder") : null;
			Map<Object,DynamicObject> allMenuItems = hasmore ? BusinessDataServiceHelper.loadFromCache(
					"er_workbench_setting",
					"id,number,name,status,enable,menugroup,menugroupname,menutype,menuorder,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname",
					new QFilter[]{new QFilter("enable", "=", true),new QFilter("menugroup", "=", memugroup)}) : null;

			// The preset list: enabled, visible items of this group. It is used whenever the user
			// has no usable picks of their own.
			Map<Object,DynamicObject> allcustomItems = BusinessDataServiceHelper.loadFromCache(
					"er_workbench_setting",
					"id,number,name,status,enable,menugroup,menugroupname,menutype,menuorder,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname",
					new QFilter[]{new QFilter("enable", "=", true),new QFilter("isvisible", "=", true), new QFilter("menugroup", "=", memugroup)});

			Map<Object, DynamicObject> customItems = allcustomItems;
			Set idSet = null;
			boolean ispresetIndex = false;
			Map<Long,Integer> userMenuOrderMap = null;
			if (userMenuItems != null && !userMenuItems.isEmpty()) {
				// Collects the primary keys of the menu items the user picked, skipping rows whose
				// menu reference is empty.
				idSet = userMenuItems.values().stream().filter(item ->
						item.get("menu")!= null).map(item -> ((DynamicObject)item.get("menu")).getPkValue()).collect(Collectors.toSet());
				// Maps each picked item's key to the user's menuorder; this map later decides
				// display order.
				userMenuOrderMap = userMenuItems.values().stream().filter(item ->
						item.get("menu")!= null).collect(Collectors.toMap(item ->  (Long) ((DynamicObject)item.get("menu")).getPkValue(),
						item -> item.getInt("menuorder")));
			}
			if (idSet != null && !idSet.isEmpty()) {
				customItems = BusinessDataServiceHelper.loadFromCache(
						"er_workbench_setting", new QFilter[]{new QFilter("enable", "=", true),new QFilter("id", "in", idSet)});
				// When none of the picked ids are still enabled, the preset list is used instead.
				// ispresetIndex then makes the user's order be ignored.
				if (customItems == null || customItems.isEmpty()) {
					customItems = allcustomItems;
					ispresetIndex = true;
				}
			}
			Map<String,Object> menu = new HashMap<>(3);
			menu.put("id",memugroup);
			if("quickiniate".equals(memugroup)||"query".equals(memugroup)||"trip".equals(memugroup)) {
				long st = System.currentTimeMillis();
				// continue skips menulist.add, so a group with no settings at all does not appear
				// in the output.
				if ((allMenuItems == null || allMenuItems.isEmpty()) && (allcustomItems == null || allcustomItems.isEmpty()))
					continue;
				menu.put("type","menu");
				Map<String,Object> dataMap = new HashMap<>(5);
				dataMap.put("title","");
				dataMap.put("hasMore",hasmore);
				// showcolor "false" forces white. Otherwise trip uses its own purple and the other
				// menu groups use blue.
				if ("false".equals(variableMap.get("showcolor"))){
					dataMap.put("color","#FFFFFF");
				}else if ("trip".equals(memugroup)){
					dataMap.put("color","#9B66F5");
				}else
					dataMap.put("color","#276FF5");
				List<Map<String,Object>> itemList = new ArrayList<>();
				if (customItems != null && !customItems.isEmpty()) {
					DynamicObject[] customItemValueArray = customItems.values().toArray(new DynamicObject[customItems.size()]);
					List<DynamicObject> customItemList = Lists.newArrayList();
					// The user's order applies only when picks were loaded and their order map is
					// non-empty; otherwise the map's value order is kept as is.
					if (ispresetIndex || userMenuOrderMap == null || userMenuOrderMap.isEmpty()) {
						customItemList = Arrays.asList(customItemValueArray);
					} else {
						// keep the user's own menu order
						List<Map.Entry<Long, Integer>> list = new ArrayList<>(userMenuOrderMap.entrySet());
						// Sorts picks by menuorder ascending, then walks the loaded items once per
						// pick. For example, orders {101→2, 205→1} give [205, 101]. A picked id
						// that no longer loads simply produces nothing.
						list.sort(Comparator.comparing(Map.Entry::getValue));

						for (Map.Entry<Long, Integer> entry : list) {
							for (DynamicObject customItem : customItemValueArray) {
								// Compares the keys as Long values, so item primary keys must be
								// Long for the cast to hold.
								if (((Long) customItem.getPkValue()).compareTo(entry.getKey()) == 0) {
									customItemList.add(customItem);
								}
							}
						}
					}

					// Caps the loop at maxmenusize, which must parse as an int whenever items
					// exist. Items filtered out below still use up slots: with 12 items, a cap of
					// 8 and two hidden, only 6 entries show.
					int customItemSize = customItemList.size() > Integer.parseInt(variableMap.get("maxmenusize")) ? Integer.parseInt(variableMap.get("maxmenusize")) : customItemList.size();
					// The title was set to "" just above, so this branch always runs. It uses the
					// first item's localised menugroupname, or the plain value when the localised
					// text is empty.
					if (dataMap.get("title") == null || org.apache.commons.lang3.StringUtils.isBlank(dataMap.get("title").toString()))
						dataMap.put("title",
								customItemList.get(0).getLocaleString("menugroupname") != null && !org.apache.commons.lang3.StringUtils.isEmpty(customItemList.get(0).getLocaleString("menugroupname").getLocaleValue()) ?
										customItemList.get(0).getLocaleString("menugroupname").getLocaleValue() : customItemList.get(0).getString("menugroupname"));
					itemList = new ArrayList<>(customItemSize);
					logger.info("ZHIFUBAO:{}",JSON.toJSONString(functionMap));
					for (int j = 0; j < customItemSize; j++) {
						String menutype = customItemList.get(j).getString("menutype");
						String supplier = customItemList.get(j).getString("supplier");
						// Only type "2" entries from the listed suppliers are checked. They are
						// skipped when the supplier is disabled or the item's function key is
						// denied.
						if ("2".equals(menutype) && org.apache.commons.lang3.StringUtils.equalsAny(supplier, "ALIQIYEMA", "CHAILVYIHAO", "TONGCHENG", "XIECHENG", "ALI", "QICHENG", "MEIYA", "MEITUAN_NEW", "FANJIA","DIDI","GAODE")) {
							String key = getControlKey(supplier,customItemList.get(j).getString("operationtype"));
							if ((booleanMap.containsKey(supplier) && Boolean.FALSE.equals(booleanMap.get(supplier))) || (functionMap.containsKey(key) && Boolean.FALSE.equals(functionMap.get(key)))) {
								continue;
							}
						}
						logger.info("ZHIFUBAO:{}",supplier);
						Map<String,Object> itemMap = new HashMap<>(4);
						itemMap.put("id", customItemList.get(j).getPkValue().toString());
						itemMap.put("name", customItemList.get(j).getLocaleString("name")!=null && !org.apache.commons.lang3.StringUtils.isEmpty(customItemList.get(j).getLocaleString("name").getLocaleValue()) ?
								customItemList.get(j).getLocaleString("name").getLocaleValue():customItemList.get(j).getString("name"));
						itemMap.put("icon", getIconUrl(customItemList.get(j).getString("icon")));

						// A hotline is recorded only for items that pass the filter, so a hidden
						// supplier's number does not reach customerPhone.
						Tuple tuple = supplierMap.get(supplier);
						if(tuple != null)supplierPhone.add(tuple);
						// ALIQIYEMA items are flagged with alipays and get an empty url. Other
						// items get a workbench url only when menutype is "1", and "" otherwise.
						if("ALIQIYEMA".equalsIgnoreCase(supplier)){
							itemMap.put("alipays", true);
							itemMap.put("url", "");
							logger.info("ZHIFUBAO ALIQIYEMA:{}",supplier);
						}else
						itemMap.put("url", "1".equals(menutype) ?
								getWorkbenchUrl(customItemList.get(j).getDynamicObject("formid") != null ? customItemList.get(j).getDynamicObject("formid").getString("number" ): "", customItemList.get(j).getBoolean("ismobile"), customItemList.get(j).getString("opentype"), customItemList.get(j).getString("parameter"),customItemList.get(j).getDynamicObject("formid") != null ?customItemList.get(j).getDynamicObject("formid").getString("modeltype" ):""):"");
						itemList.add(itemMap);
					}
				}
				dataMap.put("items",itemList);
				logger.info("ZHIFUBAO:{}",JSON.toJSONString(dataMap));
				// When every candidate was filtered out, the whole group is dropped, even if the
				// full list below would have had entries.
				if (itemList.isEmpty())
					continue;
				List<Map<String,Object>> allItemList = new ArrayList<>();
				if (allMenuItems != null && !allMenuItems.isEmpty() && hasmore) {
					DynamicObject[] allMenuItemValues = allMenuItems.values().toArray(new DynamicObject[allMenuItems.size()]);
					// Overwrites the title with the first full-list entry's group name, so the
					// full list wins over the custom list for the heading.
					dataMap.put("title",allMenuItemValues[0].getLocaleString("menugroupname") != null &&
							!org.apache.commons.lang3.StringUtils.isEmpty(allMenuItemValues[0].getLocaleString("menugroupname").getLocaleValue()) ? allMenuItemValues[0].getLocaleString("menugroupname").getLocaleValue():allMenuItemValues[0].getString("menugroupname"));
					// Groups the full list by appnum, giving one sub-card per appnum titled by its
					// first entry's appnumname. The map is a HashMap, so sub-card order is not
					// fixed.
					Map<String, List<DynamicObject>> allMenuItemGroup = Arrays.stream(allMenuItemValues)
							.collect(Collectors.groupingBy(v -> v.getString("appnum")));
					allItemList = new ArrayList<>(allMenuItemGroup.size());
					Iterator<Map.Entry<String, List<DynamicObject>>> iterator = allMenuItemGroup.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String,List<DynamicObject>> allitem = iterator.next();
						if(allitem.getValue() == null || allitem.getValue().isEmpty())  continue;
						Map<String,Object> allitemMap = new HashMap<>(3);
						allitemMap.put("title",allitem.getValue().get(0).getLocaleString("appnumname") != null &&
								!org.apache.commons.lang3.StringUtils.isEmpty(allitem.getValue().get(0).getLocaleString("appnumname").getLocaleValue()) ? allitem.getValue().get(0).getLocaleString("appnumname").getLocaleValue():allitem.getValue().get(0).getString("appnumname"));
						if ("false".equals(variableMap.get("showcolor"))){
							allitemMap.put("color","#FFFFFF");
						}else
							allitemMap.put("color","#276FF5");
						List<Map<String,Object>> allitemGroupList = new ArrayList<>(allitem.getValue().size());
						for (DynamicObject itemEntry: allitem.getValue()) {
							Map<String,Object> allItemEntryMap = new HashMap<>(4);
							String menutype = itemEntry.getString("menutype");
							String supplier = itemEntry.getString("supplier");
							// Applies the same supplier and permission filter as the custom list,
							// so both lists hide the same entries.
							if("2".equals(menutype) && org.apache.commons.lang3.StringUtils.equalsAny(supplier,"ALIQIYEMA","CHAILVYIHAO","TONGCHENG","XIECHENG","ALI","QICHENG","MEIYA","MEITUAN_NEW","FANJIA","DIDI","GAODE")){
								String key = getControlKey(supplier,itemEntry.getString("operationtype"));
								if ((booleanMap.containsKey(supplier) && Boolean.FALSE.equals(booleanMap.get(supplier))) || (functionMap.containsKey(key) && Boolean.FALSE.equals(functionMap.get(key)))) {
									continue;
								}
							}
							allItemEntryMap.put("id",itemEntry.getPkValue().toString());
							allItemEntryMap.put("name",itemEntry.getLocaleString("name") !=null &&
									!org.apache.commons.lang3.StringUtils.isEmpty(itemEntry.getLocaleString("name").getLocaleValue()) ? itemEntry.getLocaleString("name").getLocaleValue():itemEntry.getString("name"));
							// Unlike the custom list, the url is set before the ALIQIYEMA check,
							// so those entries here keep any computed url next to the alipays
							// flag.
							allItemEntryMap.put("url", "1".equals(menutype) ? getWorkbenchUrl(itemEntry.getDynamicObject("formid") != null ?
									itemEntry.getDynamicObject("formid").getString("number") : "", itemEntry.getBoolean("ismobile"), itemEntry.getString("opentype"),
									itemEntry.getString("parameter"),itemEntry.getDynamicObject("formid") != null ?
											itemEntry.getDynamicObject("formid").getString("modeltype" ):""):"");
							allItemEntryMap.put("icon",getIconUrl(itemEntry.getString("icon")));
							if("ALIQIYEMA".equalsIgnoreCase(supplier)){
								allItemEntryMap.put("alipays",true);
								logger.info("ZHIFUBAO ALIQIYEMA:{}",supplier);
							}
							allitemGroupList.add(allItemEntryMap);
						}
						allitemMap.put("items",allitemGroupList);
						allItemList.add(allitemMap);
					}
				}
				logger.info("ZHIFUBAO:{}",JSON.toJSONString(allItemList));
				dataMap.put("allItems",allItemList);
				menu.put("data",dataMap);
				// The hotline block is attached only to trip and only when at least one matching
				// supplier item was shown in this or an earlier group.
				if(("trip".equals(memugroup)) && supplierPhone.size() > 0){
					JSONObject customerPhone = new JSONObject(2);
					customerPhone.put("title", ResManager.loadKDString("客服电话","EXP-P-325437",
							"fi-er-business"));
					JSONArray phoneArray = new JSONArray(supplierPhone.size());
					customerPhone.put("list", phoneArray);
					for(Tuple tuple : supplierPhone){
						JSONObject phoneEle = new JSONObject(4);
						phoneEle.put("label", tuple.item1);
						phoneEle.put("phone", tuple.item2);
						phoneArray.add(phoneEle);
					}
					dataMap.put("customerPhone", customerPhone);
				}

			} else if("todo".equals(memugroup)) {
				todoMenu(variableMap, menu);
				
			} else if("todoCard".equals(memugroup)) {
				menu.put("type","todoCard");
				Map<String, Object> dataMap = new HashMap<>(4);
				dataMap.put("title", ResManager.loadKDString("我的单据", "EXP-P-187388", "fi-er-business"));
				if ("false".equals(variableMap.get("showcolor"))){
					dataMap.put("color","");
				}else
					dataMap.put("color","red");
				menu.put("data",dataMap);
			} else if("overdue".equals(memugroup)) {
				overdueMenu(variableMap, menu);
			} 
			menulist.add(menu);
		}

		data.put("data",menulist);
		logger.info("workbench data:耗时 {}ms ", System.currentTimeMillis()-starttime);
		return data;
	}

	private static void todoMenu(Map<String, String> variableMap, Map<String, Object> menu) {
		menu.put("type","todo");
		Map<String, Object> dataMap = new HashMap<>(1);
		dataMap.put("title", ResManager.loadKDString("待办事项","ER-P-243758",
				"fi-er-business"));
		if ("false".equals(variableMap.get("showcolor"))){
			dataMap.put("color","#FFFFFF");
		}else
			dataMap.put("color","#276FF5");
		menu.put("data",dataMap);
	}

	@Deprecated
	public static List<Map<String, Object>> getTodoList (Long userId) {
		return new ArrayList<>(0);
	}

	public static List<Map<String, Object>> getTodoList (IFormView view, Long userId) {
		JSONObject params = new JSONObject(4);
		params.put("status", "1");
		Map<String, Object> result = WorkBenchesMyBillUtil.getMyBillList(view,RequestContext.get().getCurrUserId(),params.toString(),
				MyBillQueryTypeEnum.UNDOLIST, true);
		// Taken as is from the result's "total" entry; if that key is missing, null is stored as
		// the count.
		Object notReimbursenum = result.get("total");
		Long notApprovenum = getToHandleTaskCountByUserId(userId);
		String todoInVisibleItem = ErStdConfig.get("er.workbench.todo.itemInVisible");
		List<String> todoInVisibleItemList  = Lists.newArrayList();
		try {
			if (org.apache.commons.lang3.StringUtils.isNotBlank(todoInVisibleItem)) {
				String temp = todoInVisibleItem.replace("，", ",");
				todoInVisibleItemList = Arrays.asList(temp.split(","));
			}	
		} catch (Exception e) {
			logger.error("待办项不可见参数配置错误", e);
		}
		
		List<Map<String, Object>> todoList = new ArrayList<>(2);
        Map<String, Object> todoItem = new HashMap<>(4);
        if (!todoInVisibleItemList.contains("todo1")) {
	        todoItem.put("id", "todo1");
			todoItem.put("name", ResManager.loadKDString("待报销","TripMainPagePlugin_6",
					"fi-er-formplugin",new Object[0]));
			todoItem.put("num", notReimbursenum);
			todoItem.put("url", "");
			// The background falls back to "" when the config entry is empty or absent.
			todoItem.put("background", org.apache.commons.lang3.StringUtils.isEmpty(ErStdConfig.get("reimbursebackground")) ? "":ErStdConfig.get("reimbursebackground"));
			todoList.add(todoItem);
        }
		
        if (!todoInVisibleItemList.contains("todo2")) {
		 todoItem = new HashMap<>(4);
			todoItem.put("id", "todo2");
			todoItem.put("name", ResManager.loadKDString("待审批","HotelOrderModel_0",
					"fi-er-business",new Object[0]));
			todoItem.put("num", notApprovenum);
			String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
			String domainContextUrl = getMobPageDomainContextUrl();
			// The link is the mobile page domain context url followed by the workflow mobile list
			// path, so the context url must end where that path can be appended.
			todoItem.put("url", domainContextUrl+suffixUrl);
			todoItem.put("background", org.apache.commons.lang3.StringUtils.isEmpty(ErStdConfig.get("approvebackground")) ? "":ErStdConfig.get("approvebackground"));
			todoList.add(todoItem);
        }
		return todoList;
	}

	/**
	 * Fills menu in place with type "overdue", a localised title and a colour: "" when showcolor
	 * is "false", "red" otherwise.
	 */
	private static void overdueMenu(Map<String, String> variableMap, Map<String, Object> menu) {
		menu.put("type","overdue");
		Map<String, Object> dataMap = new HashMap<>(3);
		menu.put("data",dataMap);
		dataMap.put("title", ResManager.loadKDString("超期提醒", "ER-P-178824",
				"fi-er-business"));
		if ("false".equals(variableMap.get("showcolor"))){
			dataMap.put("color", "");
		}else
			dataMap.put("color", "red");
	}
}
