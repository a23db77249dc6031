/*
 * Builds a fixed lookup from supplier code to the provider that produces a trip login URL, filled
 * once in the static block when the class is initialised. Each entry is either an
 * OldArchLoginUrlProvider or a V2LoginUrlProvider. An OldArchLoginUrlProvider is given a service
 * name string and the business types it accepts. A V2LoginUrlProvider is given a form id or a
 * mapping number code, its business types and usually a lambda that adds supplier-specific request
 * parameters from the business type and a PC flag. Callers look up a provider with getProvider and
 * list the registered codes with getSupportedSuppliers, and nothing is added after class
 * initialisation.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;

/**
 * Provider 注册表
 */
public class TripLoginUrlProviderRegistry {

    /**
     * Keyed by each provider's own supplier code; written only by register during static
     * initialisation and only read after that.
     */
    private static final Map<String, TripLoginUrlProvider> PROVIDERS = new HashMap<>(16);

    static {
        // 1. 滴滴
        register(new DiDiLoginUrlProvider());

        // 2. 柴旅易号 (Old Arch: TTripService)
        register(new OldArchLoginUrlProvider(Supplier.CHAILVYIHAO.getValue(), "TTripService",
                Arrays.asList("home", "domair", "hotel", "car", "train", "meal", "orderlist", "guide")
        ));

        // 3. 携程 (Old Arch: CTripService)
        register(new OldArchLoginUrlProvider(Supplier.XIECHENG.getValue(), "CTripService",
                Arrays.asList("home", "domair", "intair", "hotel", "inthotel", "car", "train", "starai"),
                true
        ));

        // 4. 同程 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.TONGCHENG.getValue(),
                null,
                TripMappingNumber.DTG_LOGIN.getCode(),
                Arrays.asList("home", "domair", "intair", "hotel", "inthotel", "train", "car", "orderlist"),
                (params, btype, pc) -> {
                    // Stays 0 for "home" and for any business type without a case below, so the
                    // entrance parameter is always written; e.g. "hotel" sends entrance 33 and
                    // "home" sends 0.
                    int entrance = 0;
                    switch (btype) {
                        case "domair":
                            entrance = 11;
                            break;
                        case "intair":
                            entrance = 22;
                            break;
                        case "hotel":
                            entrance = 33;
                            break;
                        case "inthotel":
                            entrance = 44;
                            break;
                        case "train":
                            entrance = 55;
                            break;
                        case "car":
                            entrance = 66;
                            break;
                        case "orderlist":
                            entrance = 80;
                            break;
                        default:
                            break;
                    }
                    params.put("entrance", entrance);
                }
        ));

        // 5. 阿里 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.ALI.getValue(),
                "er_triplogin",
                null,
                Arrays.asList("home", "domair", "hotel", "train", "car", "orderlist"),
                (params, btype, pc) -> {
                    // 默认 H5 (非PC) vs PC
                    // PC: action_type=7, type=1
                    // H5: action_type=4, type=1
                    int actionType = pc ? 7 : 4;
                    // The defaults cover "home": action_type 7 on PC or 4 on H5, with type 1.
                    // Flight, hotel and train switch action_type to 10 on PC or 1 on H5 and set
                    // their own type, so "hotel" on PC yields action_type 10 and type 3.
                    int type = 1;

                    switch (btype) {
                        case "domair":
                            actionType = pc ? 10 : 1;
                            type = 1;
                            break;
                        case "hotel":
                            actionType = pc ? 10 : 1;
                            type = 3;
                            break;
                        case "train":
                            actionType = pc ? 10 : 1;
                            type = 2;
                            break;
                        case "car":
                            // Car ignores the PC flag and always sends action_type 1 with type 4.
                            actionType = 1;
                            type = 4;
                            break;
                        case "orderlist":
                            // Order list changes only action_type, to 14, and keeps the default
                            // type 1.
                            actionType = 14;
                            break;
                        default:
                            break;
                    }
                    params.put("action_type", actionType);
                    params.put("type", type);
                }
        ));

        // 6. 美亚 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.MEIYA.getValue(),
                "er_triplogin",
                null,
                Arrays.asList("home", "domair", "hotel", "train", "orderlist"),
                (params, btype, pc) -> {
                    // The page code depends on the PC flag except for home ("I") and order list
                    // ("L"); e.g. "train" gives "TI" on PC and "T" on H5.
                    String pageCode = "I"; // 默认首页
                    switch (btype) {
                        case "domair":
                            pageCode = pc ? "FI" : "F";
                            break;
                        case "hotel":
                            pageCode = pc ? "HC" : "H";
                            break;
                        case "train":
                            pageCode = pc ? "TI" : "T";
                            break; // PC TI, H5 T
                        case "orderlist":
                            pageCode = "L";
                            break;
                        default:
                            break;
                    }
                    params.put("pageCode", pageCode);
                }
        ));

        // 7. 美团 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.MEITUAN_NEW.getValue(),
                "er_triplogin",
                null,
                Arrays.asList("home", "domair", "hotel", "train"),
                (params, btype, pc) -> {
                    // Unmatched types, including "home", keep sqt_home, which is why this switch
                    // needs no default branch.
                    String productType = "sqt_home";
                    switch (btype) {
                        case "domair":
                            productType = "mt_plane";
                            break;
                        case "hotel":
                            productType = "mt_hotel";
                            break;
                        case "train":
                            productType = "mt_train";
                            break;
                    }
                    params.put("content.productType", productType);
                    // The key is always built from the raw business type, independent of
                    // productType, so "hotel" gives "mt_hotel" and "home" gives "mt_home".
                    params.put("key", "mt_" + btype);
                }
        ));

        // 8. Trip.biz (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.TRIPBIZ.getValue(),
                null,
                TripMappingNumber.TripBiz_LOGIN.getCode(),
                Arrays.asList("home", "domair", "hotel"),
                (params, btype, pc) -> {
                    // Only flight and hotel have their own start page; every other accepted type,
                    // here only "home", opens "Home".
                    String initPage = "Home";
                    switch (btype) {
                        case "domair":
                            initPage = "Flight";
                            break;
                        case "hotel":
                            initPage = "Hotel";
                            break;
                        default:
                            break;
                    }
                    params.put("InitPage", initPage);
                }
        ));

        // 9. 橙犀 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.CHENGXI.getValue(),
                null,
                TripMappingNumber.CX_LOGIN.getCode(),
                Arrays.asList("home", "domair", "intair", "hotel", "inthotel", "train", "car"),
                (params, btype, pc) -> {
                    // Each accepted type except "home" maps to its own start page, and anything
                    // unmatched falls back to "Home".
                    String initPage = "Home";
                    switch (btype) {
                        case "domair":
                            initPage = "FlightHome";
                            break;
                        case "intair":
                            initPage = "FlightIntlHome";
                            break;
                        case "hotel":
                            initPage = "HotelHome";
                            break;
                        case "inthotel":
                            initPage = "HotelIntlHome";
                            break;
                        case "train":
                            initPage = "TrainHome";
                            break;
                        case "car":
                            initPage = "CarHome";
                            break;
                        default:
                            break;
                    }
                    params.put("InitPage", initPage);
                }
        ));

        // 10. 高德 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.GAODE.getValue(),
                null,
                "G_Vehicle_Login",
                Collections.singletonList("car") // 仅用车
        ));

        // 11. 启程 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.QICHENG.getValue(),
                "er_triplogin",
                null,
                Arrays.asList("home", "domair", "intair", "hotel", "train", "car"),
                (params, btype, pc) -> {
                    // 从 RequestContext 获取 client
                    String clientId = RequestContext.get().getClient();
                    // The client id is read from the current request context each time the lambda
                    // runs, not when the provider is registered, so it follows the calling
                    // request; the business type and PC flag are not used.
                    params.put("client", clientId);
                }
        ));

        // 12. 凡家 (V2 Arch)
        register(new V2LoginUrlProvider(
                Supplier.FANJIA.getValue(),
                "er_triplogin",
                null,
                Arrays.asList("domair", "hotel", "train", "car"),
                (params, btype, pc) -> {
                    // Flight types share "FLIGHT". The page stays null for types without a case,
                    // and then no page parameter is sent, while device is always sent as "PC" or
                    // "MOBILE" according to the flag.
                    String page = null;
                    switch (btype) {
                        case "domair":
                        case "intair":
                            page = "FLIGHT";
                            break;
                        case "hotel":
                            page = "HOTEL";
                            break;
                        case "train":
                            page = "TRAIN";
                            break;
                        case "car":
                            page = "CAR";
                            break;
                    }
                    if (page != null) {
                        params.put("page", page);
                    }
                    params.put("device", pc ? "PC" : "MOBILE");
                }
        ));
    }

    /**
     * A second provider with the same supplier code replaces the first, because HashMap.put
     * overwrites an existing key.
     */
    private static void register(TripLoginUrlProvider provider) {
        PROVIDERS.put(provider.getSupplierCode(), provider);
    }

    /**
     * Returns null when the code was never registered, so callers must check the result before
     * using it.
     */
    public static TripLoginUrlProvider getProvider(String supplierCode) {
        return PROVIDERS.get(supplierCode);
    }

    public static Set<String> getSupportedSuppliers() {
        // A read-only view over the map's keys, not a copy; callers cannot add or remove suppliers
        // through it.
        return Collections.unmodifiableSet(PROVIDERS.keySet());
    }
}
