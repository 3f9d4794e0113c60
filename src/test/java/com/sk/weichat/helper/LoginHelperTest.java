/*
 * Checks how LoginHelper stores an IM login reply and how prepareUser classifies the stored user
 * afterwards. setLoginUser2 reads the user fields from imdata.data in the reply, saves the user
 * through UserDao under its user id and sets mUserStatus. prepareUser then loads that user back
 * into IMAppHelper and returns a status that depends on whether a token is present.
 */
package com.sk.weichat.helper;

import static org.junit.Assert.*;

import android.content.Context;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.sk.weichat.IMAppHelper;
import com.sk.weichat.db.dao.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {
    /**
     * The reply nests the fields as imdata → data, the shape setLoginUser2 reads; a null token
     * still puts an "access_token" key into the map.
     */
    private static EntityBean reply(String token) {
        EntityBean data = new EntityBean();
        data.put("userid", "10001");
        data.put("nickname", "张三");
        data.put("access_token", token);
        data.put("expires_in", 7200);
        EntityBean imdata = new EntityBean();
        imdata.put("data", data);
        EntityBean bean = new EntityBean();
        bean.put("imdata", imdata);
        return bean;
    }

    @Test
    public void imLoginIsStoredAndPreparedAsFull() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(LoginHelper.setLoginUser2(ctx, "13800000000", "pw", reply("tok")));
        // The phone number passed in, not a field of the reply, becomes the stored telephone of
        // user 10001.
        assertEquals("13800000000", UserDao.getInstance().getUserByUserId("10001").getTelephone());
        assertEquals(LoginHelper.STATUS_USER_VALIDATION, IMAppHelper.getInstance().mUserStatus);

        // The token in memory is cleared, so the "tok" checked below can only come from
        // prepareUser loading the stored user.
        IMAppHelper.getInstance().mAccessToken = null;
        assertEquals(LoginHelper.STATUS_USER_FULL, LoginHelper.prepareUser(ctx));
        assertEquals("tok", IMAppHelper.getInstance().mAccessToken);
        assertEquals("张三", IMAppHelper.getInstance().mLoginUser.getNickName());
    }

    @Test
    public void missingTokenPreparesAsOverdue() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(LoginHelper.setLoginUser2(ctx, "13800000000", "pw", reply(null)));
        // A stored user without an access token is classed as overdue rather than full.
        assertEquals(LoginHelper.STATUS_USER_TOKEN_OVERDUE, LoginHelper.prepareUser(ctx));
    }

    @Test
    public void noStoredUserPreparesAsNoUser() {
        // Robolectric builds a new application for each test, so nothing stored by the other tests
        // is visible here.
        assertEquals(LoginHelper.STATUS_NO_USER, LoginHelper.prepareUser(RuntimeEnvironment.getApplication()));
    }
}
