/*
 * Stands in for the LEAP server's login services (app_areaSystemlogin, app_getUserInfo),
 * working on stubs/leap-data/users.json.
 */
package com.quarador.stub;

import java.util.Map;

class LoginMethods {

	static {
		LeapServer.register("app_areaSystemlogin", (server, session, args) -> {
			Map<String, Object> result = new java.util.LinkedHashMap<String, Object>();
			Map<String, Object> user = findUser(server, args.length > 0 ? args[0] : null);
			if (user != null && args.length > 1 && String.valueOf(user.get("password")).equalsIgnoreCase(args[1])) {
				session.put("user", user);
				result.put("result", 1);
				result.put("error", "");
			} else {
				result.put("result", 0);
				result.put("error", "用户名或密码错误");
			}
			return result;
		});
		LeapServer.register("app_getUserInfo", (server, session, args) -> {
			Map<String, Object> user = (Map<String, Object>) session.get("user");
			if (user == null) {
				return null;
			}
			Map<String, Object> info = new java.util.LinkedHashMap<String, Object>();
			info.put("detail", user.get("detail"));
			return info;
		});
	}

	static Map<String, Object> findUser(LeapServer server, String username) throws java.io.IOException {
		for (Map<String, Object> user : server.table("users.json")) {
			if (String.valueOf(user.get("username")).equals(username)) {
				return user;
			}
		}
		return null;
	}
}
