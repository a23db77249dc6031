/*
 * Checks the trip login URL provider registry in two ways: through a Runner fixture call for one
 * supplier, and directly through its static lookups.
 */
package kd.fi.er.business.ai.service.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripLoginUrlProviderRegistryTest {

    @Test
    void providerOfASupplier() throws Exception {
        JSONObject provider = Runner.run(RunFiles.load("j13-login-providers.json")).getJSONObject("result");
        assertEquals("ALI", provider.getString("supplierCode"));
        assertEquals(6, provider.getJSONArray("bizTypes").size());
    }

    @Test
    void registeredSuppliers() {
        assertEquals(12, TripLoginUrlProviderRegistry.getSupportedSuppliers().size());
        // An unregistered supplier code gives null and does not throw.
        assertNull(TripLoginUrlProviderRegistry.getProvider("NOPE"));
        assertTrue(TripLoginUrlProviderRegistry.getProvider("GAODE").getBizTypes().contains("car"));
    }
}
