// Stand-in: a small Ansible Tower REST API (/api/v2) for unnamed.AnsibleTowerTest, as no Tower can
// be had here. It serves the records of a JSON state file, read again on every request, checks the
// Basic credentials against the state's user and password, computes the dashboard from the
// records and serves filtered, paged lists and single records.
package tower;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TowerStandIn
{
	private static final String API = "/api/v2/";

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("Usage: tower.TowerStandIn <port> <state file>");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Tower stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", state " + args[1]);
	}

	/**
	 * Serves the state file on the loopback address; port 0 takes a free port.
	 */
	public static HttpServer start(int port, final File stateFile) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> handle(exchange, stateFile));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File stateFile) throws IOException
	{
		int status = 200;
		Object body;
		try (Reader in = new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8))
		{
			JSONObject state = (JSONObject) new JSONParser().parse(in);
			String auth = state.get("user") + ":" + state.get("password");
			String expected = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
			JSONArray records = parts.length == 0 ? null : (JSONArray) state.get(parts[0]);
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				status = 401;
				body = detail("Authentication credentials were not provided or are invalid.");
			}
			else if (!"GET".equals(exchange.getRequestMethod()))
			{
				// Every method but GET gets 405 in this stub, whereas the real Tower API also
				// accepts POST, PUT, PATCH and DELETE on many endpoints.
				status = 405;
				body = detail("Method not allowed.");
			}
			else if (path.equals(API + "dashboard/"))
			{
				body = dashboard(state);
			}
			else if (records != null && parts.length == 1)
			{
				body = list(parts[0], records, parseQuery(exchange.getRequestURI().getRawQuery()));
			}
			else if (records != null && parts.length == 2 && (body = byId(records, parts[1])) != null)
			{
				// one record, whatever the query
			}
			else
			{
				status = 404;
				body = detail("Not found.");
			}
		}
		catch (Exception e)
		{
			status = 500;
			body = detail(e.toString());
		}
		byte[] bytes = JSONValue.toJSONString(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static JSONObject detail(String text)
	{
		JSONObject body = new JSONObject();
		body.put("detail", text);
		return body;
	}

	/**
	 * The sections the dashboard shows, counted from the records with the same filters that the
	 * failure URLs carry.
	 */
	private static JSONObject dashboard(JSONObject state) throws Exception
	{
		// Only a few of the real dashboard's sections are built here; the real dashboard also
		// reports others, such as users, organizations, teams and job templates.
		JSONObject dashboard = new JSONObject();
		dashboard.put("credentials", section(state, "credentials", "", null, null));
		dashboard.put("inventories", section(state, "inventories", "", null, null));
		JSONObject sources = new JSONObject();
		sources.put("ec2", section(state, "inventory_sources", "source=ec2", "failures_url", "source=ec2&status=failed"));
		dashboard.put("inventory_sources", sources);
		dashboard.put("projects", section(state, "projects", "", "failures_url", "status=failed"));
		dashboard.put("hosts", section(state, "hosts", "", "failures_url", "has_active_failures=true"));
		dashboard.put("jobs", section(state, "jobs", "", "failure_url", "status=failed"));
		return dashboard;
	}

	private static JSONObject section(JSONObject state, String kind, String query, String failuresKey, String failuresQuery) throws Exception
	{
		JSONObject section = new JSONObject();
		section.put("total", count(state, kind, query));
		section.put("url", API + kind + "/" + (query.length() > 0 ? "?" + query : ""));
		if (failuresKey != null)
		{
			section.put("failed", count(state, kind, failuresQuery));
			section.put(failuresKey, API + kind + "/?" + failuresQuery);
		}
		return section;
	}

	private static long count(JSONObject state, String kind, String query) throws Exception
	{
		JSONArray records = (JSONArray) state.get(kind);
		return records == null ? 0 : ((Long) list(kind, records, parseQuery(query)).get("count")).longValue();
	}

	/**
	 * The records whose fields equal every query parameter but page and page_size, one page of
	 * them, with the relative URL of the next page (same filters) or null.
	 */
	private static JSONObject list(String kind, JSONArray records, List<String[]> query) throws Exception
	{
		int page = 1;
		int pageSize = 25;
		StringBuilder filters = new StringBuilder();
		List<String[]> conditions = new ArrayList<String[]>();
		for (String[] pair : query)
		{
			if (pair[0].equals("page"))
			{
				page = Integer.parseInt(pair[1]);
			}
			else if (pair[0].equals("page_size"))
			{
				pageSize = Integer.parseInt(pair[1]);
			}
			else
			{
				// Each parameter other than page and page_size must equal a field value exactly,
				// so lookups such as name__icontains, or order_by, which Tower honours, filter
				// here on a field of that literal name.
				conditions.add(pair);
				filters.append(URLEncoder.encode(pair[0], "UTF-8")).append('=').append(URLEncoder.encode(pair[1], "UTF-8")).append('&');
			}
		}
		JSONArray matched = new JSONArray();
		for (Iterator it = records.iterator(); it.hasNext();)
		{
			JSONObject record = (JSONObject) it.next();
			boolean match = true;
			for (String[] condition : conditions)
			{
				match = match && condition[1].equals(String.valueOf(record.get(condition[0])));
			}
			if (match)
			{
				matched.add(record);
			}
		}
		// A page past the end gives an empty results list in this stub, whereas Tower answers 404.
		int from = Math.min((page - 1) * pageSize, matched.size());
		int to = Math.min(from + pageSize, matched.size());
		JSONObject body = new JSONObject();
		body.put("count", Long.valueOf(matched.size()));
		// No "previous" link is given, unlike Tower's list responses, which carry count, next,
		// previous and results.
		body.put("next", to < matched.size() ? API + kind + "/?" + filters + "page=" + (page + 1) + "&page_size=" + pageSize : null);
		JSONArray results = new JSONArray();
		results.addAll(matched.subList(from, to));
		body.put("results", results);
		return body;
	}

	private static JSONObject byId(JSONArray records, String id)
	{
		for (Iterator it = records.iterator(); it.hasNext();)
		{
			JSONObject record = (JSONObject) it.next();
			if (id.equals(String.valueOf(record.get("id"))))
			{
				return record;
			}
		}
		return null;
	}

	private static List<String[]> parseQuery(String rawQuery) throws Exception
	{
		List<String[]> pairs = new ArrayList<String[]>();
		for (String item : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			if (item.length() > 0)
			{
				int eq = item.indexOf('=');
				String name = eq < 0 ? item : item.substring(0, eq);
				String value = eq < 0 ? "" : item.substring(eq + 1);
				pairs.add(new String[] {URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
			}
		}
		return pairs;
	}
}
