/*
 * Stores the logged-in user's id, telephone, access token and its expiry under fixed keys in the
 * private preference file login_user_info, through one shared instance.
 */
package com.sk.weichat.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSp {
    private static final String SP_NAME = "login_user_info";
    private static UserSp INSTANCE;
    private SharedPreferences mSp;

    private UserSp(Context ctx) {
        // The application context is used so the instance does not keep an activity alive.
        mSp = ctx.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static UserSp getInstance(Context ctx) {
        // The instance is rebuilt when none exists, or when the preferences returned for the name
        // are not the object it holds.
        if (INSTANCE == null || INSTANCE.mSp != ctx.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)) {
            INSTANCE = new UserSp(ctx);
        }
        return INSTANCE;
    }

    public String getUserId(String defaultValue) {
        return mSp.getString("user_id", defaultValue);
    }

    public void setUserId(String value) {
        // commit writes to disk before returning, so these setters block the calling thread.
        mSp.edit().putString("user_id", value).commit();
    }

    public String getTelephone(String defaultValue) {
        return mSp.getString("telephone", defaultValue);
    }

    public void setTelephone(String value) {
        mSp.edit().putString("telephone", value).commit();
    }

    public String getAccessToken(String defaultValue) {
        return mSp.getString("access_token", defaultValue);
    }

    public void setAccessToken(String value) {
        mSp.edit().putString("access_token", value).commit();
    }

    public long getExpiresIn(long defaultValue) {
        return mSp.getLong("expires_in", defaultValue);
    }

    public void setExpiresIn(long value) {
        mSp.edit().putLong("expires_in", value).commit();
    }

    public boolean isUpdate(boolean defaultValue) {
        // Returns the default when the update key has not been stored.
        return mSp.getBoolean("update", defaultValue);
    }
}
