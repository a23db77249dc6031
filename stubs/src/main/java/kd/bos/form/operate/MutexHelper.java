/*
 * Stand-in for the host platform: the network mutex that guards a bill while a page edits it. No
 * page holds a bill across calls here, so releasing finds nothing held and succeeds.
 */
package kd.bos.form.operate;

public class MutexHelper {

    public static boolean release(String entityKey, String operationKey, String dataObjId) {
        return true;
    }
}
