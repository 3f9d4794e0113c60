/*
 * Checks that EntityBean's typed getters convert loosely typed JSON values from the server, using
 * a bean deserialized by LSerializeHelper and run under Robolectric.
 */
package com.quarador.LEAP.Base.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.quarador.android.LSerializeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityBeanTest {

	@Test
	public void typedGettersTolerateWhatTheServerSends() {
		EntityBean bean = LSerializeHelper.getInstance().DeSerialize(
				"{\"result\":1,\"code\":\"12\",\"rate\":2.5,\"bad\":\"x\",\"begintime\":\"2026-01-02 03:04:05\",\"endtime\":1767225600000,\"imdata\":{\"data\":{\"userid\":7}}}",
				EntityBean.class);
		assertEquals(1, bean.getInt("result"));
		assertEquals(12, bean.getInt("code"));
		// 2.5 is cut to 2, not rounded.
		assertEquals(2, bean.getInt("rate"));
		// A non-numeric string falls back to the given default; without a default, a missing key
		// gives 0 for numbers and null for strings.
		assertEquals(-1, bean.getInt("bad", -1));
		assertEquals(0, bean.getInt("missing"));
		assertEquals("def", bean.getString("missing", "def"));
		assertNull(bean.getString("missing"));
		assertEquals("1", bean.getString("result"));
		assertEquals(1767225600000L, bean.getTime("endtime").getTime());
		// Date.getYear counts from 1900, so 126 is the year in the begintime string less 1900.
		assertEquals(126, bean.getTime("begintime").getYear());
		assertEquals("7", bean.getBean("imdata").getBean("data").getString("userid"));
		// A one-key bean turned into a result set has a single column named after the key.
		assertEquals(Arrays.asList("code"), Arrays.asList(oneKey("code").toResultSet().getMetaData()[0].getName()));
	}

	private EntityBean oneKey(String key) {
		EntityBean bean = new EntityBean();
		bean.put(key, 1);
		return bean;
	}
}
