/*
 * Stands in for the LEAP server's app services the login and main screens call: the system config
 * (app_searchSystemConfig), resource definitions (studiov2_app_searchMaxDefineTime,
 * studiov2_app_searchDefine, whose "file" entries get their url and md5 from files/), a
 * resource's install info (studiov2_app_searchProjectResource, from its definition and the
 * definition's "project" entry: basemodulename, classpath, datasource, loginparameter, s2) and the
 * device check (app_checkDevice: the device id is in devices.json, which allows none as shipped),
 * working on stubs/leap-data.
 */
package com.quarador.stub;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AppMethods {

	static {
		LeapServer.register("app_searchSystemConfig", (server, session, args) -> server.read("systemconfig.json", Map.class));
		LeapServer.register("studiov2_app_searchDefine", (server, session, args) -> definitions(server, args[0]));
		LeapServer.register("studiov2_app_searchMaxDefineTime", (server, session, args) -> {
			long max = 0L;
			for (Map<String, Object> def : definitions(server, args[0])) {
				max = Math.max(max, ((Number) def.get("datatime")).longValue());
			}
			return max;
		});
		LeapServer.register("studiov2_app_searchProjectResource", (server, session, args) -> {
			for (List<Map<String, Object>> group : groups(server).values()) {
				for (Map<String, Object> def : group) {
					if (def.get("name").equals(args[0])) {
						Map<String, Object> res = new LinkedHashMap<String, Object>();
						res.put("name", def.get("name"));
						res.put("showname", def.get("showname"));
						res.put("title", def.get("showname"));
						res.put("mainmodulename", def.get("name"));
						res.put("basemodulename", "");
						if (def.get("project") != null)
							res.putAll((Map<String, Object>) def.get("project"));
						return res;
					}
				}
			}
			return null;
		});
		LeapServer.register("app_checkDevice", (server, session, args) -> {
			List<String> devices = server.read("devices.json", new TypeToken<List<String>>() {}.getType());
			return devices != null && devices.contains(args[0]);
		});
	}

	private static Map<String, List<Map<String, Object>>> groups(LeapServer server) throws Exception {
		Map<String, List<Map<String, Object>>> map = server.read("definitions.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
		return map == null ? new LinkedHashMap<String, List<Map<String, Object>>>() : map;
	}

	private static List<Map<String, Object>> definitions(LeapServer server, String name) throws Exception {
		List<Map<String, Object>> list = groups(server).get(name);
		if (list == null) {
			return new ArrayList<Map<String, Object>>();
		}
		for (Map<String, Object> def : list) {
			Object file = def.remove("file");
			if (file != null) {
				byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(server.getDataDir(), "files/" + file).toPath()));
				StringBuilder sb = new StringBuilder();
				for (byte b : md5) {
					sb.append(String.format("%02x", b));
				}
				def.put("url", "files/" + file);
				def.put("vercode", sb.toString());
			}
		}
		return list;
	}
}
