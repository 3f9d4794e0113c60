/*
 * Stands in for the LEAP server's start-image service (studiov2_app_searchAllStartImages): the
 * start images of a resource listed in stubs/leap-data/startimages.json, each served from files/
 * with its url and md5code.
 */
package com.quarador.stub;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LaunchMethods {

	static {
		LeapServer.register("studiov2_app_searchAllStartImages", (server, session, args) -> {
			Map<String, List<Map<String, Object>>> all = server.read("startimages.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
			List<Map<String, Object>> list = all == null || args.length == 0 ? null : all.get(args[0]);
			if (list == null) {
				return new ArrayList<Map<String, Object>>();
			}
			for (Map<String, Object> image : list) {
				Object file = image.remove("file");
				byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(server.getDataDir(), "files/" + file).toPath()));
				StringBuilder sb = new StringBuilder();
				for (byte b : md5) {
					sb.append(String.format("%02x", b));
				}
				image.put("url", "files/" + file);
				image.put("md5code", sb.toString());
			}
			return list;
		});
	}
}
