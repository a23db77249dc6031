/* Stand-in for the host platform: the licence service. Every licence call refuses, and stays refusing. */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** The edition mode; 0 is none (not the light edition, which is 4). */
    public static int getModeType() {
        return 0;
    }

    /** The licensed modules of the tenant: none. */
    public static java.util.Set<String> getLicenseModules() {
        return new java.util.HashSet<>();
    }

    /** The seats a licence group holds: none. */
    public static int getTotalNumber(Long groupId) {
        return 0;
    }

    /** Reports the used seats of licence groups; recorded as a "licence" event, and refused. */
    public static boolean updateLicGroupAssignCount(java.util.Map<Long, Integer> groupIdAndCount) {
        java.util.Map<String, Object> e = new java.util.LinkedHashMap<>();
        e.put("call", "updateLicGroupAssignCount");
        e.put("groupIdAndCount", new java.util.LinkedHashMap<>(groupIdAndCount));
        e.put("accepted", false);
        kd.bos.host.MemStore.get().record("licence", e);
        return false;
    }

    /** Whether the tenant holds a licence module: no. */
    public static kd.bos.license.api.LicenseCheckResult checkLicenseModules(String moduleNumber) {
        return new kd.bos.license.api.LicenseCheckResult(false, "no licence for module " + moduleNumber);
    }

    /** Whether the tenant holds a capability (perform group) licence: no. */
    public static kd.bos.license.api.LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new kd.bos.license.api.LicenseCheckResult(false, "no licence for perform group " + groupNumber);
    }
}
