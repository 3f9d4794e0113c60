/*
 * Stands in for the LEAP server's search services of the AI / voice search form: menu resources by
 * name (studiov2_app_searchMenuResource) and people of the address book by name, paged
 * (studiov2_searchBookUsersByname), over stubs/leap-data/menuresources.json and addressbook.json.
 */
package com.quarador.stub;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AiMethods {

	static {
		LeapServer.register("studiov2_app_searchMenuResource", (server, session, args) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> menu : server.table("menuresources.json")) {
				if (args.length > 1 && args[1] != null && String.valueOf(menu.get("showname")).contains(args[1])) {
					list.add(menu);
				}
			}
			return list;
		});
		LeapServer.register("studiov2_searchBookUsersByname", (server, session, args) -> {
			Map<?, ?> sb = new Gson().fromJson(args[0], Map.class);
			String name = String.valueOf(((Map<?, ?>) sb.get("parameters")).get("name"));
			int pageNum = ((Number) sb.get("pageNum")).intValue();
			int pageSize = ((Number) sb.get("pageSize")).intValue();
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> user : server.table("addressbook.json")) {
				if (String.valueOf(user.get("name")).contains(name)) {
					found.add(user);
				}
			}
			Map<String, Object> set = new LinkedHashMap<String, Object>();
			set.put("pageCount", (found.size() + pageSize - 1) / pageSize);
			set.put("result", found.subList(Math.min(found.size(), (pageNum - 1) * pageSize), Math.min(found.size(), pageNum * pageSize)));
			return set;
		});
	}
}
