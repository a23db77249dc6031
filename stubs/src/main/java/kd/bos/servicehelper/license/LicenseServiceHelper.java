/* Stand-in for the host platform: the licence service. Every licence call refuses, and stays refusing. */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** The edition mode; 0 is none (not the light edition, which is 4). */
    public static int getModeType() {
        return 0;
    }
}
