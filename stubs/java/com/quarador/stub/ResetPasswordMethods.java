/*
 * Stands in for the LEAP server's reset-password services: the image code (app_getValidateCode,
 * kept per session, DES-encrypted), the SMS code (app_sendValidateCode; with no phone here it is
 * kept in stubs/leap-data/smscodes.json) and the reset (app_resetPassword2, into users.json).
 * The codes' lifetimes are in validatecode.json.
 */
package com.quarador.stub;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class ResetPasswordMethods {

	private static final String DES_KEY = "quarador";
	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	static {
		LeapServer.register("app_getValidateCode", (server, session, args) -> {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
			}
			long timeout = timeout(server, "timeout");
			session.put("imagecode", code.toString());
			session.put("imagecodetime", System.currentTimeMillis() + timeout);
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("code", des(Cipher.ENCRYPT_MODE, code.toString()));
			result.put("timeout", timeout);
			return result;
		});
		LeapServer.register("app_sendValidateCode", (server, session, args) -> {
			String error = checkImageCode(server, session, args[0], args[1]);
			if (error != null) {
				return error(error);
			}
			long timeout = timeout(server, "smstimeout");
			Map<String, Object> sms = new LinkedHashMap<String, Object>();
			sms.put("code", String.format("%06d", RANDOM.nextInt(1000000)));
			sms.put("time", System.currentTimeMillis() + timeout);
			Map<String, Object> store = server.read("smscodes.json", Map.class);
			store = store == null ? new LinkedHashMap<String, Object>() : store;
			store.put(args[0], sms);
			server.write("smscodes.json", store);
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("code", 1);
			result.put("timeout", timeout);
			return result;
		});
		LeapServer.register("app_resetPassword2", (server, session, args) -> {
			String error = checkImageCode(server, session, args[0], args[2]);
			if (error != null) {
				return error(error);
			}
			Map<String, Object> store = server.read("smscodes.json", Map.class);
			Map<String, Object> sms = store == null ? null : (Map<String, Object>) store.get(args[0]);
			if (sms == null || !String.valueOf(sms.get("code")).equals(args[3])) {
				return error("短信验证码错误");
			}
			if (System.currentTimeMillis() > ((Number) sms.get("time")).longValue()) {
				return error("短信验证码超时");
			}
			String password = des(Cipher.DECRYPT_MODE, args[1]);
			if (password == null || password.isEmpty()) {
				return error("密码错误");
			}
			List<Map<String, Object>> users = server.table("users.json");
			for (Map<String, Object> user : users) {
				if (args[0].equals(user.get("username"))) {
					user.put("password", md5(password));
				}
			}
			server.write("users.json", users);
			store.remove(args[0]);
			server.write("smscodes.json", store);
			session.remove("imagecode");
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("code", 1);
			return result;
		});
	}

	private static String checkImageCode(LeapServer server, Map<String, Object> session, String username, String code) throws Exception {
		if (LoginMethods.findUser(server, username) == null) {
			return "用户不存在";
		}
		Object kept = session.get("imagecode");
		if (kept == null || !String.valueOf(kept).equalsIgnoreCase(code)) {
			return "验证码错误";
		}
		if (System.currentTimeMillis() > (Long) session.get("imagecodetime")) {
			return "验证码超时";
		}
		return null;
	}

	private static long timeout(LeapServer server, String name) throws Exception {
		Map<String, Object> config = server.read("validatecode.json", Map.class);
		return ((Number) config.get(name)).longValue();
	}

	private static Map<String, Object> error(String text) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("error", text);
		return result;
	}

	private static String des(int mode, String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
