/*
 * Checks root-organization lookups against an org fixture. Runner.run loads the fixture's data
 * into MemStore, and the later static OrgRootOrgUtil calls read that store. For this reason the
 * default-root test runs the fixture first, then edits the store directly to see the result
 * change.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class OrgRootOrgUtilTest {

    @Test
    void expandsEveryRootIntoItsEnabledOrgs() throws Exception {
        // The result is the union of roots 100000 and 200000 and their enabled child orgs.
        JSONObject out = Runner.run(RunFiles.load("j121-root-org.json"));
        assertEquals(new HashSet<>(Arrays.asList(100000L, 100010L, 100011L, 200000L, 200010L)),
                new HashSet<>(out.getJSONArray("result").toJavaList(Long.class)));
    }

    @Test
    void disabledAndFrozenRootsOnlyWhenAskedFor() throws Exception {
        JSONObject input = RunFiles.load("j121-root-org.json");
        // A disabled root 300000 and a frozen root 400000 are added, and neither appears in the
        // default result.
        input.getJSONObject("data").getJSONArray("bos_org").add(JSON.parseObject("{\"id\": 300000, \"enable\": false}"));
        input.getJSONObject("data").getJSONArray("bos_org").add(JSON.parseObject("{\"id\": 400000, \"frozen\": true}"));
        JSONObject out = Runner.run(input);
        assertEquals(new HashSet<>(Arrays.asList(100000L, 100010L, 100011L, 200000L, 200010L)),
                new HashSet<>(out.getJSONArray("result").toJavaList(Long.class)));
        // The second argument adds disabled roots, and the third adds frozen roots.
        assertEquals(new HashSet<>(Arrays.asList(100000L, 200000L, 300000L)),
                new HashSet<>(OrgRootOrgUtil.getAllRootOrgIds(15, true, false)));
        assertEquals(new HashSet<>(Arrays.asList(100000L, 200000L, 400000L)),
                new HashSet<>(OrgRootOrgUtil.getAllRootOrgIds(15, false, true)));
    }

    @Test
    void defaultRootFollowsViewAndSetup() throws Exception {
        // This run only loads the fixture data into the store.
        Runner.run(RunFiles.load("j121-root-org.json"));
        assertTrue(OrgRootOrgUtil.isMultiRoot());
        // View 1 starts from the user's primary department, other views from the context org.
        assertEquals(100000L, OrgRootOrgUtil.getDefaultRootOrgId(1));
        assertEquals(200000L, OrgRootOrgUtil.getDefaultRootOrgId(15));
        assertEquals(new HashSet<>(Arrays.asList(100000L, 200000L)),
                new HashSet<>(OrgRootOrgUtil.getAllRootOrgIds(15)));
        assertTrue(OrgRootOrgUtil.isRootOrg(15, 200000L));
        assertFalse(OrgRootOrgUtil.isRootOrg(15, 200010L));
        // Id 0 is not treated as a root.
        assertFalse(OrgRootOrgUtil.isRootOrg(15, 0L));
        // With one root left the context org no longer matters.
        MemStore.get().table("bos_org").remove(200000L);
        assertFalse(OrgRootOrgUtil.isMultiRoot());
        assertEquals(100000L, OrgRootOrgUtil.getDefaultRootOrgId(15));
    }
}
