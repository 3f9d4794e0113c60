/*
 * Stands in for the LEAP server's push-message and agreement services the main screen calls:
 * studiov2_app_messageRead (message ids kept in messagesread.json) and the terms agreement per
 * device, studiov6_app_searchAgreeMent / studiov6_app_saveAgreeMent (agreement.json), working on
 * stubs/leap-data.
 */
package com.quarador.stub;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ModuleMethods {

	static {
		LeapServer.register("studiov2_app_messageRead", (server, session, args) -> {
			List<String> read = server.read("messagesread.json", new TypeToken<List<String>>() {}.getType());
			if (read == null) {
				read = new ArrayList<String>();
			}
			if (!read.contains(args[0])) {
				read.add(args[0]);
				server.write("messagesread.json", read);
			}
			return true;
		});
		LeapServer.register("studiov6_app_searchAgreeMent", (server, session, args) -> {
			Map<String, Object> agreement = agreement(server);
			Map<String, Object> res = new LinkedHashMap<String, Object>();
			res.put("hasread", ((List<?>) agreement.get("read")).contains(String.valueOf(args[2])) ? 1 : 0);
			res.put("htmlurl", agreement.get("htmlurl"));
			res.put("url", agreement.get("url"));
			return res;
		});
		LeapServer.register("studiov6_app_saveAgreeMent", (server, session, args) -> {
			Map<String, Object> agreement = agreement(server);
			List<String> read = (List<String>) agreement.get("read");
			if (!read.contains(String.valueOf(args[0]))) {
				read.add(String.valueOf(args[0]));
				server.write("agreement.json", agreement);
			}
			return true;
		});
	}

	private static Map<String, Object> agreement(LeapServer server) throws Exception {
		return server.read("agreement.json", new TypeToken<Map<String, Object>>() {}.getType());
	}
}
