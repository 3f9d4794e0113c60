/*
 * Stands in for the LEAP server's start-video service (studiov2_app_searchStartVideo): the videos
 * listed for a resource name in startvideos.json, each with its url under files/ and the MD5 of
 * the file served there.
 */
package com.quarador.stub;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MediaMethods {

	static {
		LeapServer.register("studiov2_app_searchStartVideo", (server, session, args) -> {
			Map<String, List<Map<String, Object>>> map = server.read("startvideos.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
			List<Map<String, Object>> list = map == null ? null : map.get(args[0]);
			if (list == null) {
				return new ArrayList<Map<String, Object>>();
			}
			for (Map<String, Object> video : list) {
				Object file = video.remove("file");
				byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(server.getDataDir(), "files/" + file).toPath()));
				video.put("md5code", String.format("%032x", new BigInteger(1, md5)));
				video.put("url", "files/" + file);
			}
			return list;
		});
	}
}
