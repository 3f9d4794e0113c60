/*
 * Tracks the signed-in chat user. setLoginUser2 takes a server login response, fills the shared
 * login User held by IMAppHelper, stores its token, expiry and offline time, saves them to the
 * database and UserSp, and marks the status as validated. On a later start, prepareUser rebuilds
 * that state from UserSp and UserDao and returns a STATUS_ code, which it also stores in
 * IMAppHelper.mUserStatus. The five broadcast helpers each send one ACTION_ constant, and
 * getLogInOutActionFilter matches all five.
 */
package com.sk.weichat.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.User;
import com.sk.weichat.db.dao.UserDao;
import com.sk.weichat.sp.UserSp;
import com.sk.weichat.util.Constants;
import com.sk.weichat.util.PreferenceUtils;
import com.sk.weichat.util.TimeUtils;

public class LoginHelper {

    public static final String ACTION_LOGIN = "com.sk.weichat.action.login";// 用户登录完毕
    public static final String ACTION_LOGOUT = "com.sk.weichat.action.logout";// 用户注销操作
    public static final String ACTION_CONFLICT = "com.sk.weichat.action.conflict";// 新设备登录了
    public static final String ACTION_NEED_UPDATE = "com.sk.weichat.action.need_update";// 需要更新用户信息
    public static final String ACTION_LOGIN_GIVE_UP = "com.sk.weichat.action.login_give_up";// 登录放弃

    public static final int STATUS_NO_USER = 0;//没有账号
    public static final int STATUS_USER_SIMPLE_TELPHONE = 1;//只有手机号
    public static final int STATUS_USER_TOKEN_OVERDUE = 2;// token失效
    public static final int STATUS_USER_NO_UPDATE = 3;//无需更新
    public static final int STATUS_USER_TOKEN_CHANGE = 4;
    public static final int STATUS_USER_FULL = 5;//账号密码完备
    public static final int STATUS_USER_VALIDATION = 6;//登录信息已验证并保存

    public static boolean setLoginUser2(Context ctx, String account, String password, EntityBean bean) {
        if (bean == null) {
            return false;
        }

        if (bean.getBean("imdata") == null) {
            return false;
        }

        if (bean.getBean("imdata").getBean("data") == null) {
            return false;
        }


        // Save the Login User Info.
        User user = IMAppHelper.getInstance().mLoginUser;

        user.setTelephone(account);
        user.setPassword(password);

        user.setUserId(bean.getBean("imdata").getBean("data").getString("userid"));
        user.setNickName(bean.getBean("imdata").getBean("data").getString("nickname"));

        // The user must have a userid, nickname, phone number and password, or the token is never
        // stored.
        if (!isUserValidation(user)) {
            return false;
        }

        // Save the Token.
        IMAppHelper.getInstance().mAccessToken = bean.getBean("imdata").getBean("data").getString("access_token");
        // expires_in is taken as seconds and turned into an absolute epoch time in milliseconds.
        // For example, 7200 becomes now plus 7,200,000 ms. The 1000L makes the product long, so a
        // large int value cannot overflow.
        long expiresIn = bean.getBean("imdata").getBean("data").getInt("expires_in") * 1000L + System.currentTimeMillis();
        IMAppHelper.getInstance().mExpiresIn = expiresIn;
        long offlinetime = PreferenceUtils.getLong(ctx, Constants.OFFLINE_TIME, 0);
        // The offline time is only seeded when nothing above zero is stored. It then becomes the
        // current time minus 259,200 seconds (three days) and is stored, so later logins reuse it.
        if (offlinetime <= 0) {
            // Default to three days ago (in seconds)
            offlinetime = TimeUtils.sk_time_current_time() - (3L * 24 * 60 * 60);
            PreferenceUtils.putLong(IMAppHelper.getInstance().getContext(), Constants.OFFLINE_TIME, offlinetime);
        }

        user.setOfflineTime(offlinetime);
        // If the database save fails, the method returns before UserSp or the status is written.
        // The in-memory token and expiry set above stay in place.
        if (!UserDao.getInstance().saveUserLogin(user)) {
            return false;
        }

        UserSp.getInstance(IMAppHelper.getInstance().getContext()).setUserId(bean.getBean("imdata").getBean("data").getString("userid"));
        UserSp.getInstance(IMAppHelper.getInstance().getContext()).setTelephone(account);
        UserSp.getInstance(IMAppHelper.getInstance().getContext()).setAccessToken(bean.getBean("imdata").getBean("data").getString("access_token"));
        UserSp.getInstance(IMAppHelper.getInstance().getContext()).setExpiresIn(expiresIn);
        // The status is set only after both the database and the preferences hold the login.
        IMAppHelper.getInstance().mUserStatusChecked = true;
        IMAppHelper.getInstance().mUserStatus = STATUS_USER_VALIDATION;
        return true;
    }

    /**
     * userId and phone both stored: the user is loaded from the database, then its fields and
     * token decide the status. userId empty: STATUS_NO_USER, whatever the phone holds. userId
     * stored but phone empty: STATUS_USER_SIMPLE_TELPHONE.
     */
    public static int prepareUser(Context ctx) {
        boolean account_is_null = TextUtils.isEmpty(UserSp.getInstance(ctx).getUserId(""));
        boolean telephone_is_null = TextUtils.isEmpty(UserSp.getInstance(ctx).getTelephone(null));
        if (!account_is_null && !telephone_is_null) {
            // If both the user id and the telephone are stored in sp.
            String account = UserSp.getInstance(ctx).getUserId("");
            User user = UserDao.getInstance().getUserByUserId(account);
            // A database row that is missing or has an empty field falls back to STATUS_NO_USER,
            // even though UserSp holds ids.
            if (isUserValidation(user)) {
                IMAppHelper.getInstance().mLoginUser = user;
                IMAppHelper.getInstance().mAccessToken = UserSp.getInstance(ctx).getAccessToken(null);
                IMAppHelper.getInstance().mExpiresIn = UserSp.getInstance(ctx).getExpiresIn(0L);
                if (isTokenValidation()) {
                    // isUpdate defaults to true, so a missing flag gives STATUS_USER_FULL rather
                    // than STATUS_USER_NO_UPDATE.
                    IMAppHelper.getInstance().mUserStatus = UserSp.getInstance(ctx).isUpdate(true) ? STATUS_USER_FULL : STATUS_USER_NO_UPDATE;
                } else {
                    IMAppHelper.getInstance().mUserStatus = STATUS_USER_TOKEN_OVERDUE;
                }
            } else {
                IMAppHelper.getInstance().mUserStatus = STATUS_NO_USER;
            }

        } else {
            if (account_is_null) {
                IMAppHelper.getInstance().mUserStatus = STATUS_NO_USER;
            } else {
                IMAppHelper.getInstance().mUserStatus = STATUS_USER_SIMPLE_TELPHONE;
            }
        }
        return IMAppHelper.getInstance().mUserStatus;
    }

    /**
     * Null-safe. It returns true only when userId, telephone, password and nickname are all
     * non-empty.
     */
    public static boolean isUserValidation(User loginUser) {
        if (loginUser == null) {
            return false;
        }
        if (TextUtils.isEmpty(loginUser.getUserId())) {
            return false;
        }

        if (TextUtils.isEmpty(loginUser.getTelephone())) {
            return false;
        }

        if (TextUtils.isEmpty(loginUser.getPassword())) {
            return false;
        }

        if (TextUtils.isEmpty(loginUser.getNickName())) {
            return false;
        }

        return true;
    }

    public static void checkStatusForUpdate(Context ctx, OnCheckedFailedListener listener) {
    }

    /**
     * This only checks that the in-memory token is non-empty. mExpiresIn is never compared with
     * the clock here.
     */
    public static boolean isTokenValidation() {
        return !TextUtils.isEmpty(IMAppHelper.getInstance().mAccessToken);
    }

    /**
     * A null ctx falls back to the application context from IMAppHelper. The other four broadcast
     * helpers below do the same.
     */
    public static void broadcastLogin(Context ctx) {
        if (ctx == null) {
            ctx = IMAppHelper.getInstance().getContext();
        }
        ctx.sendBroadcast(new Intent(ACTION_LOGIN));
    }

    public static void broadcastLogout(Context ctx) {
        if (ctx == null) {
            ctx = IMAppHelper.getInstance().getContext();
        }
        ctx.sendBroadcast(new Intent(ACTION_LOGOUT));
    }

    public static void broadcastLoginGiveUp(Context ctx) {
        if (ctx == null) {
            ctx = IMAppHelper.getInstance().getContext();
        }
        ctx.sendBroadcast(new Intent(ACTION_LOGIN_GIVE_UP));
    }

    public static void broadcastConflict(Context ctx) {
        if (ctx == null) {
            ctx = IMAppHelper.getInstance().getContext();
        }
        ctx.sendBroadcast(new Intent(ACTION_CONFLICT));
    }

    public static void broadcastNeedUpdate(Context ctx) {
        if (ctx == null) {
            ctx = IMAppHelper.getInstance().getContext();
        }
        ctx.sendBroadcast(new Intent(ACTION_NEED_UPDATE));
    }

    public interface OnCheckedFailedListener {
        void onCheckFailed();
    }

    /**
     * A new filter is built on each call and matches every action the broadcast helpers send.
     */
    public static IntentFilter getLogInOutActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOGIN);
        filter.addAction(ACTION_LOGOUT);
        filter.addAction(ACTION_CONFLICT);
        filter.addAction(ACTION_NEED_UPDATE);
        filter.addAction(ACTION_LOGIN_GIVE_UP);
        return filter;
    }

}
