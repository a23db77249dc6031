/* Stand-in for the host platform: a prompt of an operation about one field (its key and full message). */
package kd.bos.entity.operate.result;

public class PromptFieldInfo {
    private final String f;
    private final String fullMsg;

    public PromptFieldInfo(String f, String fullMsg) {
        this.f = f;
        this.fullMsg = fullMsg;
    }

    /** The key of the field the prompt is about. */
    public String getF() {
        return f;
    }

    public String getFullMsg() {
        return fullMsg;
    }
}
