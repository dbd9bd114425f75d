// Stand-in for the app's backend server (test side): one parsed HTTP request.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Req {
    public String method, path, tail;
    /** parsed JSON body ({} when none) */
    public JSONObject json = new JSONObject();
    /** query params + urlencoded/multipart text fields */
    public Map<String, String> form = new LinkedHashMap<>();
    /** multipart files by field name */
    public Map<String, byte[]> files = new LinkedHashMap<>();
    /** multipart file names by field name */
    public Map<String, String> fileNames = new LinkedHashMap<>();
    /** from the "Authorization" token header; null if missing/invalid */
    public String userId;

    /** json value as text, else form value, else null */
    public String str(String key) {
        Object v = json == null ? null : json.get(key);
        if (v != null) return v instanceof String ? (String) v : JSONObject.toJSONString(v);
        return form.get(key);
    }

    /** str(key) as an int, or def when missing or not a number */
    public int num(String key, int def) {
        String s = str(key);
        if (s == null) return def;
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
