// Stand-in for the app's backend server (test side): the {code,msg,data} answer.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    public final int code;
    public final String msg;
    public final Object data;

    private Reply(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /** {"code":0,"msg":"success","data":data} */
    public static Reply ok(Object data) {
        return new Reply(0, "success", data);
    }

    /** {"code":code,"msg":msg,"data":null} */
    public static Reply fail(int code, String msg) {
        return new Reply(code, msg, null);
    }

    public static Reply of(int code, String msg, Object data) {
        return new Reply(code, msg, data);
    }

    public String toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", data);
        return JSON.toJSONString(m, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }
}
