/* Stand-in for the host platform: makes the arguments of a push. */
package kd.bos.entity.botp.runtime.args;

import kd.bos.entity.botp.runtime.PushArgs;

public class PushArgsFactory {

    public static PushArgs newInstances() {
        return new PushArgs();
    }
}
