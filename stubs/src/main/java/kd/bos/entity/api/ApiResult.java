/* Stand-in for the host platform: the result of a web-API call (success, error code, message, data). */
package kd.bos.entity.api;

import java.util.Map;

public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    /** Reads "success", "errorCode", "message" and "data" from the map an API answered. */
    public static ApiResult fromMap(Map<?, ?> map) {
        ApiResult r = new ApiResult();
        if (map != null) {
            r.success = Boolean.TRUE.equals(map.get("success")) || "true".equals(String.valueOf(map.get("success")));
            r.errorCode = map.get("errorCode") == null ? null : String.valueOf(map.get("errorCode"));
            r.message = map.get("message") == null ? null : String.valueOf(map.get("message"));
            r.data = map.get("data");
        }
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
