package com.cyralor.core.requests;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's parameters: the JSON body of a POST and the form fields of an upload alike.
 */
public class MyRequestParameters {
    public final Map<String, Object> urlParams = new LinkedHashMap<>();

    public void put(String key, String value) {
        urlParams.put(key, value);
    }

    public void putToUrlParams(String key, Object value) {
        urlParams.put(key, value);
    }

    public void remove(String key) {
        urlParams.remove(key);
    }

    /** The parameters as one JSON object. */
    public String MaptoJSONStringtest() {
        return JSON.toJSONString(urlParams);
    }
}
