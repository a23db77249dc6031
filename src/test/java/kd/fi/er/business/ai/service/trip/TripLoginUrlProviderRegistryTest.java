package kd.fi.er.business.ai.service.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripLoginUrlProviderRegistryTest {

    private static Map<String, Object> params(String supplier, String bizType, boolean pc) {
        return ((V2LoginUrlProvider) TripLoginUrlProviderRegistry.getProvider(supplier)).buildParams(bizType, pc);
    }

    @Test
    void providerOfASupplier() throws Exception {
        JSONObject provider = Runner.run(RunFiles.load("j13-login-providers.json")).getJSONObject("result");
        assertEquals("ALI", provider.getString("supplierCode"));
        assertEquals("er_triplogin", provider.getString("formId"));
        assertEquals(6, provider.getJSONArray("bizTypes").size());
    }

    @Test
    void registeredSuppliersAndTheirLoginParameters() {
        assertEquals(12, TripLoginUrlProviderRegistry.getSupportedSuppliers().size());
        assertNull(TripLoginUrlProviderRegistry.getProvider("NOPE"));
        assertEquals("CTripService",
                ((OldArchLoginUrlProvider) TripLoginUrlProviderRegistry.getProvider("XIECHENG")).getServiceName());
        assertTrue(TripLoginUrlProviderRegistry.getProvider("GAODE").getBizTypes().contains("car"));

        assertEquals("{action_type=10, type=3}", params("ALI", "hotel", true).toString());
        assertEquals("{action_type=1, type=4}", params("ALI", "car", true).toString());
        assertEquals("{action_type=14, type=1}", params("ALI", "orderlist", false).toString());
        assertEquals("{entrance=0}", params("TONGCHENG", "home", false).toString());
        assertEquals("{content.productType=sqt_home, key=mt_home}", params("MEITUAN_NEW", "home", true).toString());
        assertEquals("{device=MOBILE}", params("FANJIA", "home", false).toString());
    }
}
