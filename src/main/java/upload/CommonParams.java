/*
 * Process-wide singleton holding query parameters; merged entries persist across uploads, and
 * FileUploader adds uid before appending all non-null entries to the token URL.
 */
package upload;

import java.util.HashMap;

public class CommonParams {

    public static final CommonParams INSTANCE = new CommonParams();

    public static CommonParams getInstance() {
        return INSTANCE;
    }

    public HashMap<String, String> params = new HashMap<>();

    public void putUid(String uid) {
        params.put("uid", uid);
    }

    public void putParams(HashMap<String, String> newParams) {
        params.putAll(newParams);
    }

    public HashMap<String, String> getParams() {
        return params;
    }
}
