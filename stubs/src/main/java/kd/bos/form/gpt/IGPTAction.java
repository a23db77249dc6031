/* Stand-in for the host platform: an action the AI assistant calls with text parameters. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
