/*
 * Wraps one private SharedPreferences file as a process-wide singleton holding the token, user id,
 * secret, device id, account, user data and two flags. Each setter writes through apply, and each
 * string getter returns an empty string for a missing key, so absent and empty values look the
 * same to callers such as the token refresh in BaseRequest.
 */
package com.cyralor.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyralor.core.async.AsyncManager;

/**
 * Context.MODE_PRIVATE 该文件只能被当前程序读写
 * Context.MODE_APPEND   检查文件是否存在。如果存在，就往文件追加内容，否则就创建新文件
 * Context.MODE_WORLD_READABLE  表示当前文件可以被其他应用读取
 * Context.MODE_WORLD_WRITEABLE  表示当前文件可以被其他应用写入
 */
public class LocalStoreUtils {
    private SharedPreferences preferences;
    private Context mContext;

    /**
     * Created lazily by getInstance; volatile so the unlocked first check sees a fully built
     * object.
     */
    private static volatile LocalStoreUtils mLocalStoreUtils;

    public LocalStoreUtils(Context context) {

        mContext = context;
        preferences = mContext.getSharedPreferences("ai.spirits.bamboo.android", Context.MODE_PRIVATE);
    }


    /**
     * Only the first caller's context is kept and later arguments are ignored. The constructor is
     * public, so other instances reading the same file can still exist.
     */
    public static LocalStoreUtils getInstance(Context mContext) {

        if (mLocalStoreUtils == null) {
            synchronized (AsyncManager.class) {
                if (mLocalStoreUtils == null) {
                    mLocalStoreUtils = new LocalStoreUtils(mContext);
                }
            }
        }

        return mLocalStoreUtils;

    }

    public void setString(String key,String value){

        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        editor.apply();
    }

    public String getString(String key){

        return preferences.getString(key, "");//默认为空
    }

    /**
     * True until setFirstRun has been called once, since a missing key defaults to true.
     */
    public boolean isFirstRun() {

        return preferences.getBoolean("isFirstRun", true);
    }

    public void setFirstRun() {

        preferences.edit().putBoolean("isFirstRun", false).apply();
    }

    public void setToken(String token) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.apply();
    }

    public String getToken() {

        return preferences.getString("token", "");//默认为空
    }

    public void setUserData(String data) {

        preferences.edit().putString("UserData", data).apply();
    }

    public String getUserData() {

        return preferences.getString("UserData", "");//默认为空
    }

    public void setUserId(String data) {

        preferences.edit().putString("UserID", data).apply();
    }

    public String getUserId() {

        return preferences.getString("UserID", "");//默认为空
    }

    public void setDeviceId(String deviceId) {

        preferences.edit().putString("DeviceID", deviceId).apply();
    }
    public String getDeviceId() {

        return preferences.getString("DeviceID", "");//默认为空
    }

    public void setUserAccount(String data) {

        preferences.edit().putString("UserAccount", data).apply();
    }

    public String getUserAccount() {

        return preferences.getString("UserAccount", "");//默认为空
    }

    public void setSigned(boolean isSigned) {
        preferences.edit().putBoolean("WXSigned", isSigned).apply();
    }

    public boolean getSigned() {

        return preferences.getBoolean("WXSigned", false);
    }

    public void setSecret(String secret) {
        preferences.edit().putString("MySecret", secret).apply();
    }

    public String getSecret() {

        return preferences.getString("MySecret", "");
    }

}
