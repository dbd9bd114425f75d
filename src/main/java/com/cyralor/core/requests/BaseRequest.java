/*
 * Sends HTTP requests for subclasses through OkHttpUtils, adding an Authorization header from
 * LocalData once a token is present. Parameters collect per object; the POST paths serialize them
 * into a JSON body on the builder postInit creates, while postFiles sends them as form fields with
 * files. initOkHttpClient must run before any request, and postInit must run before the POST paths
 * because call starts null. checkToken shares refresh state across all instances through a static
 * flag.
 */
package com.cyralor.core.requests;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cyralor.core.LocalData;
import com.cyralor.core.async.TokenException;
import com.cyralor.core.network.Constants;
import com.cyralor.core.utils.LocalStoreUtils;
import com.cyralor.core.widget.Md5Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.https.HttpsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class BaseRequest {
    /**
     * Static, so each postInit call replaces the context for every instance; checkToken reads the
     * user id and secret through it.
     */
    protected static Context mContext;

    protected PostStringBuilder call;
    protected MyRequestParameters myRequestParameters = new MyRequestParameters();
    protected String finalParam;
    /**
     * Set while one thread posts the token refresh; volatile so the wait loop in checkToken sees
     * another thread's change without taking the lock.
     */
    private static volatile boolean bIsGettingToken = false;

    /**
     * Builds one client that trusts the certificates read from cert and installs it in
     * OkHttpUtils, so every builder created afterwards shares its timeouts and pool. The pool
     * keeps up to 32 idle connections, each evicted after 5 idle seconds.
     */
    public static void initOkHttpClient(InputStream cert) {

        HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(new InputStream[]{cert}, null, null);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                .connectionPool(new ConnectionPool(32, 5, TimeUnit.SECONDS))
                .build();

        OkHttpUtils.initClient(okHttpClient);
    }

    /**
     * The builder made here is reused by every later getResult call on this object.
     */
    protected void postInit (Context Context){
        mContext = Context;
        call = OkHttpUtils.postString();
        call.mediaType(MediaType.parse("application/json; charset=utf-8"));
    }

    public String getFinalParams(MyRequestParameters myRequestParameters){
        finalParam =  myRequestParameters.MaptoJSONStringtest();
        return finalParam;
    }

    /**
     * The overload is chosen by static type: a value declared as String goes to put, while
     * anything else, including a String held in an Object variable, goes to putToUrlParams, the
     * map postFiles reads.
     */
    protected void setParameter(String Key, String Values){
        myRequestParameters.put(Key, Values);
    }
    protected void setParameter(String Key, Object Values){
        myRequestParameters.putToUrlParams(Key, Values);
    }
    protected void removeParameter(String Key){
        myRequestParameters.remove(Key);
    }
    protected String getResult() throws IOException {
        return getResult();
    }
    protected String getResult(String url) throws IOException {
        getFinalParams(myRequestParameters);
        Response response = call.url(url).content(finalParam).build().execute();
        getServerDate(response);
        return response.body().string();
    }

    protected String getResult(String url, boolean withToken) throws IOException, TokenException {
        if (withToken){
            // The header has to be added after checkToken returns.
            checkToken();
            call.addHeader("Authorization",LocalData.getToken());
        }
        getFinalParams(myRequestParameters);
        Response res = call.url(url).content(finalParam).build().execute();
        getServerDate(res);
        return res.body().string();

    }
    /**
     * Always checks the token, and uses its own GetBuilder so the object's POST builder is left
     * untouched.
     */
    protected String getResultByGet(String url) throws IOException, TokenException {
        checkToken();
        GetBuilder call = OkHttpUtils.get();
        call.addHeader("Authorization",LocalData.getToken());
        getFinalParams(myRequestParameters);
        Response res = call.url(url).build().execute();
        getServerDate(res);
        return res.body().string();

    }

    /**
     * Each URL parameter becomes a form field through toString, and all files go under the form
     * name file; an empty map sends fields only. Failures return strings instead of throwing:
     * Response error when execute threw, Not Found on HTTP 404, and an empty string when the body
     * cannot be read.
     */
    public String postFiles(String Url, Map<String, File> mFiles) throws TokenException {
        checkToken();
        PostFormBuilder builder = OkHttpUtils.post();
        builder.addHeader("Authorization",LocalData.getToken());

        ConcurrentHashMap<String,String> mParams = new ConcurrentHashMap<>();
        for (String key : myRequestParameters.urlParams.keySet()) {
            mParams.put(key,myRequestParameters.urlParams.get(key).toString());
        }

        builder.params(mParams);

        builder.url(Url);

        if (mFiles.size() >0 ){
            builder.files("file", mFiles);
        }

        Response response = null;
        try {
            response = builder.build().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (response == null) return "Response error";
            else if (response.code() == 404) {
                response.body().close();
                return "Not Found";
            }
            else {
                getServerDate(response);
                return response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    void getServerDate(Response res){
    }
    /**
     * This waits for a refresh running on any object, up to 500 × 100 ms = 50 s, then throws
     * NeedReSignin. A refresh starts only when the stored token is empty and at least 60000 ms
     * have passed since the last token time.
     */
    void checkToken() throws TokenException {
        int count = 0;
        //若正在刷新Token，等待刷新完成
        while (bIsGettingToken) {
            count++;
            Log.i("TokenLog","Token刷新中，等待刷新完成");
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (count >= 500) throw new TokenException("NeedReSignin");
        }
        //检查本地token是否为空
        if ("".equals(LocalData.getToken())) {
            //检查本地token是否过期
            if (System.currentTimeMillis() - LocalData.getTokenTime() >= 60000) {
                // Reached only with an empty token at least 60000 ms after the stored token time;
                // an empty token only 30000 ms after skips this block and returns with no refresh
                // and no exception.
                Log.i("TokenLog","Token过期了，准备刷新");
                //设置获取token标志为正在获取
                boolean bOtherRefreshing;
                // Reading and setting the flag in one locked step lets only one thread refresh; a
                // thread that finds it already set recurses, waits in the loop above, then
                // rechecks the token.
                synchronized (BaseRequest.class) {
                    // The flag is static, so calls on every object wait for the refresh.
                    bOtherRefreshing = bIsGettingToken;
                    bIsGettingToken = true;
                }
                if (bOtherRefreshing) {
                    checkToken();
                    return;
                }
                // The caller's builder and parameters are parked so the refresh does not overwrite
                // the request being prepared; finally restores them on every exit.
                PostStringBuilder savedCall = call;
                MyRequestParameters savedParams = myRequestParameters;
                myRequestParameters = new MyRequestParameters();
                call = OkHttpUtils.postString();
                call.mediaType(MediaType.parse("application/json; charset=utf-8"));

                String t = "" + System.currentTimeMillis();
                //将userid、timestamp和密钥字符串拼接后MD5加密成签名
                setParameter("key", LocalStoreUtils.getInstance(mContext).getUserId());
                setParameter("t", t);
                // The signature is the MD5 of user id, secret and t concatenated in that order,
                // where t is the same epoch-millisecond string sent as parameter t.
                setParameter("sign", Md5Utils.md5(LocalStoreUtils.getInstance(mContext).getUserId() + LocalStoreUtils.getInstance(mContext).getSecret() + t));

                try {
                    // The refresh is posted through a temporary call builder and parameter set,
                    // so only key, t and sign form the JSON body.
                    JSONObject tokenreturn = JSONObject.parseObject(getResult(Constants.INSTANCE.getGET_TOKEN()));
                    // Code 0 stores the new token and resets the token time, code -1 throws
                    // NeedReSignin, and any other code only logs, leaving the token empty.
                    if (tokenreturn.getInteger("code") == 0){
                        LocalData.setToken(tokenreturn.getJSONObject("data").getString("currentToken"));
                        LocalData.setTokenTime(System.currentTimeMillis());
                        Log.i("TokenLog","Token刷新完成");
                    }else  {
                        if (tokenreturn.getInteger("code") == -1) {
                            Log.i("TokenLog","消息内容：" + tokenreturn.getString("msg") +" | t:" + t);
                            throw new TokenException("NeedReSignin");
                        } else {
                            Log.i("TokenLog","消息内容：" + tokenreturn.getString("msg") + " | t:" + t);
                        }
                    }
                } catch (IOException e) {
                    // A network failure is logged and swallowed, so checkToken returns normally
                    // with the token still empty.
                    e.printStackTrace();
                } finally {
                    call = savedCall;
                    myRequestParameters = savedParams;
                    // Cleared under the same lock and inside finally, so waiting threads are
                    // released even when TokenException is thrown.
                    synchronized (BaseRequest.class) {
                        bIsGettingToken = false;
                    }
                }
            }
        } else {
            Log.i("TokenLog","Token没过期，不需要刷新");
        }
    }
}
