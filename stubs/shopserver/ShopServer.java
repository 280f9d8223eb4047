/*
 * Parameters from the query string and the form body are merged into one map, where a body key
 * replaces a query key of the same name, and reply runs under the instance lock because users,
 * orders and nextOrder are shared by all requests. Replies are JSON built by hand with obj, arr
 * and json, mostly wrapped as {"Labels":{...}} by labels. The constructor sorts catalogue rows by
 * their first tab-separated field and fills parentOf, so that isUnder can climb from a product's
 * category through its city to its province. The start method keeps one instance per process in
 * running and sets it even when the port was taken.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the shop's server, which can't be had. It answers `/api?mtd=NAME&...`, its
 * parameters in the address or in a form-encoded POST body, with JSON computed from the request,
 * keeps users and orders in memory, reads its catalogue from stubs/catalogue.tsv (or the system
 * property shop.catalogue) and serves every other path as a plain PNG of one colour. It listens
 * on 127.0.0.1:8642, where base_url points.
 */
public class ShopServer {

	public static final int PORT = 8642;
	private static ShopServer running;

	final List<String> featured = new ArrayList<String>();
	final List<String[]> provinces = new ArrayList<String[]>(), cities = new ArrayList<String[]>(),
			categories = new ArrayList<String[]>(), products = new ArrayList<String[]>();
	final Map<String, String> parentOf = new HashMap<String, String>();
	final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
	int nextOrder = 1001;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Shop server on http://127.0.0.1:" + PORT + "/");
	}

	/** Starts the server once; a port that is already taken is taken to be this server. */
	public static synchronized void start() throws IOException {
		if (running != null) {
			return;
		}
		ShopServer shop = new ShopServer(System.getProperty("shop.catalogue", "stubs/catalogue.tsv"));
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", shop::handle);
			server.start();
		} catch (BindException e) {
			System.out.println("Port " + PORT + " is taken already: " + e.getMessage());
		}
		running = shop;
	}

	ShopServer(String catalogue) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("featured")) {
				featured.add(f[1]);
			} else if (f[0].equals("province")) {
				provinces.add(f);
			} else if (f[0].equals("city")) {
				cities.add(f);
			} else if (f[0].equals("category")) {
				categories.add(f);
			} else if (f[0].equals("product")) {
				products.add(f);
			}
		}
		// A city's parent is its province's category, a category's parent is its city.
		for (String[] city : cities) {
			for (String[] province : provinces) {
				if (province[1].equals(city[1])) {
					parentOf.put(city[2], province[2]);
				}
			}
		}
		for (String[] category : categories) {
			parentOf.put(category[2], category[1]);
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json";
		if (exchange.getRequestURI().getPath().equals("/api")) {
			Map<String, String> q = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			synchronized (this) {
				body = reply(q).getBytes(StandardCharsets.UTF_8);
			}
		} else {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new Color(exchange.getRequestURI().getPath().hashCode() & 0xFFFFFF));
			g.fillRect(0, 0, 64, 64);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
			type = "image/png";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	String reply(Map<String, String> q) {
		String mtd = String.valueOf(q.get("mtd"));
		if (mtd.equals("HomeSearch")) {
			return homeSearch();
		} else if (mtd.equals("HomeSearchProducts")) {
			List<Object> found = new ArrayList<Object>();
			for (String[] p : products) {
				if (isUnder(p[2], q.get("category")) && priceFits(p[4], q.get("price"))) {
					found.add(obj("product_id", p[1], "name", p[3], "image", p[9], "price", p[4]));
				}
			}
			return obj("Labels", arr(found)).toString();
		} else if (mtd.equals("perticularProductDetail")) {
			String[] p = product(q.get("product_id"));
			if (p == null) {
				return labels("message", "No product with this id");
			}
			return labels("product_id", p[1], "image", p[9], "price", p[4], "name", p[3], "description", p[10],
					"weight", p[5], "length", p[6], "width", p[7], "height", p[8]);
		} else if (mtd.equals("UserSignUp")) {
			return signUp(q);
		} else if (mtd.equals("UserLogin")) {
			Map<String, String> user = q.containsKey("social_id") ? find(users, "social_id", q.get("social_id"))
					: find(users, "email", q.get("email"));
			if (user == null) {
				return labels("message", q.containsKey("social_id") ? "No user with this social id" : "No user with this email");
			} else if (!q.containsKey("social_id") && !user.get("password").equals(q.get("password"))) {
				return labels("message", "Wrong password");
			}
			return userLabels("Login successfull", user);
		} else if (mtd.equals("ForgotPass")) {
			Map<String, String> user = find(users, "email", q.get("email"));
			if (user == null) {
				return labels("message", "No user with this email");
			}
			String password = Integer.toString(100000 + new Random().nextInt(900000));
			user.put("password", password);
			System.out.println("New password for " + user.get("email") + ": " + password);
			return labels("message", "A new password has been sent to " + user.get("email"));
		} else if (mtd.equals("orderProductFormSubmit")) {
			return placeOrder(q);
		} else if (mtd.equals("ordersListing")) {
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, String> o : orders) {
				if (o.get("customer_id").equals(q.get("customer_id"))) {
					rows.add(obj("order_id", o.get("order_id"), "status", o.get("status"), "image", o.get("image"),
							"item", o.get("product_id"), "receipent", o.get("attention_to")));
				}
			}
			return rows.isEmpty() ? labels("message", "No orders found") : obj("Labels", arr(rows)).toString();
		} else if (mtd.equals("orderDetail")) {
			Map<String, String> o = find(orders, "order_id", q.get("order_id"));
			if (o == null || !o.get("product_id").equals(q.get("product_id"))) {
				return labels("msg", "No such order");
			}
			return labels("order_id", o.get("order_id"), "product_id", o.get("product_id"), "name", o.get("name"),
					"image", o.get("image"), "status", o.get("status"), "receipent", o.get("attention_to"),
					"d_date", o.get("d_date"), "d_time", o.get("d_time"), "delivery_add", o.get("delivery_add"),
					"delivery_city", o.get("delivery_city"), "sender", o.get("sender"), "t_msg", o.get("t_msg"),
					"c_msg", o.get("c_msg"), "total", o.get("total"));
		} else if (mtd.equals("deleteOrder") || mtd.equals("deleteAllOrder")) {
			int deleted = 0;
			for (Iterator<Map<String, String>> it = orders.iterator(); it.hasNext();) {
				Map<String, String> o = it.next();
				if (o.get("customer_id").equals(q.get("customer_id"))
						&& (mtd.equals("deleteAllOrder") || o.get("order_id").equals(q.get("order_id")))) {
					it.remove();
					deleted++;
				}
			}
			return labels("msg", deleted == 0 ? "No order to delete" : deleted + " order(s) deleted");
		} else if (mtd.equals("RegisterForBulk") || mtd.equals("DeRegisterFromBulk")) {
			Map<String, String> user = find(users, "ID", q.get("customer_id"));
			if (user != null) {
				user.put("notification_msg", mtd.equals("RegisterForBulk") ? "1" : "0");
			}
			return obj("success", user == null ? 0 : 1).toString();
		}
		return labels("message", "Unknown method " + mtd);
	}

	String homeSearch() {
		List<Object> provinceList = new ArrayList<Object>();
		List<Object> cityKeys = new ArrayList<Object>(), categoryKeys = new ArrayList<Object>();
		for (String[] province : provinces) {
			provinceList.add(obj("megamenu_id", province[1], "category_id", province[2], "title", province[3]));
			cityKeys.add(province[1]);
			cityKeys.add(children(cities, province[1]));
		}
		for (String[] city : cities) {
			categoryKeys.add(city[2]);
			categoryKeys.add(children(categories, city[2]));
		}
		return obj("labels", obj("featured", arr(new ArrayList<Object>(featured)), "provinces", arr(provinceList),
				"city", obj(cityKeys.toArray()), "category", obj(categoryKeys.toArray()))).toString();
	}

	StringBuilder children(List<String[]> level, String parent) {
		List<Object> list = new ArrayList<Object>();
		for (String[] row : level) {
			if (row[1].equals(parent)) {
				list.add(obj("category_id", row[2], "title", row[3]));
			}
		}
		return arr(list);
	}

	boolean isUnder(String category, String wanted) {
		for (String c = category; c != null; c = parentOf.get(c)) {
			if (c.equals(wanted)) {
				return true;
			}
		}
		return false;
	}

	static boolean priceFits(String price, String limit) {
		try {
			return Double.parseDouble(price) <= Double.parseDouble(limit);
		} catch (NumberFormatException | NullPointerException e) {
			return true;
		}
	}

	String[] product(String id) {
		for (String[] p : products) {
			if (p[1].equals(id)) {
				return p;
			}
		}
		return null;
	}

	String signUp(Map<String, String> q) {
		Map<String, String> user;
		if (q.containsKey("customer_id")) {
			user = find(users, "ID", q.get("customer_id"));
			if (user == null) {
				return labels("message", "No user with this id");
			}
		} else {
			if (find(users, "email", q.get("email")) != null
					|| (q.containsKey("social_id") && find(users, "social_id", q.get("social_id")) != null)) {
				return labels("message", "User already exist with this email");
			}
			user = new HashMap<String, String>();
			user.put("ID", Integer.toString(users.size() + 1));
			user.put("password", "");
			if (q.containsKey("social_id")) {
				user.put("social_id", q.get("social_id"));
			}
			user.put("notification_msg", "0");
			users.add(user);
		}
		user.put("email", q.get("email"));
		user.put("firstname", q.get("firstname"));
		user.put("lastname", q.get("lastname"));
		user.put("telephone", q.get("telephone"));
		if (q.containsKey("password")) {
			user.put("password", q.get("password"));
		}
		if (q.containsKey("customer_id")) {
			return userLabels("Update successfull", user);
		}
		return labels("message", "Register successfull", "display_name", user.get("firstname"));
	}

	String userLabels(String message, Map<String, String> user) {
		return obj("Labels", obj("message", message, "display_name", user.get("firstname"), "ID", user.get("ID"),
				"user_nicename", user.get("firstname") + " " + user.get("lastname"), "user_email", user.get("email"),
				"user_telephone", user.get("telephone"), "notification_msg", Integer.valueOf(user.get("notification_msg")),
				"notification_gcmid", "")).toString();
	}

	String placeOrder(Map<String, String> q) {
		String[] p = product(q.get("product_id"));
		if (find(users, "ID", q.get("customer_id")) == null) {
			return labels("msg", "Please login again");
		} else if (p == null) {
			return labels("msg", "No product with this id");
		} else if (String.valueOf(q.get("delivery_add")).isEmpty() || !String.valueOf(q.get("d_date")).matches("\\d{4}-\\d\\d-\\d\\d")
				|| !String.valueOf(q.get("d_time")).matches("\\d{1,2}:\\d\\d:00")) {
			return labels("msg", "Please give the delivery address, date and time");
		}
		Map<String, String> order = new HashMap<String, String>(q);
		order.put("order_id", Integer.toString(nextOrder++));
		order.put("status", "Pending");
		order.put("name", p[3]);
		order.put("image", p[9]);
		orders.add(order);
		return labels("order_id", order.get("order_id"), "msg", "Your order " + order.get("order_id") + " is placed");
	}

	static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> row : rows) {
			if (row.get(key) != null && row.get(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	static String labels(Object... keysAndValues) {
		return obj("Labels", obj(keysAndValues)).toString();
	}

	/** A JSON object of keys and values; a String value is quoted, any other is written as it is. */
	static StringBuilder obj(Object... keysAndValues) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			b.append(i == 0 ? "" : ",").append(json(keysAndValues[i])).append(':').append(json(keysAndValues[i + 1]));
		}
		return b.append('}');
	}

	static StringBuilder arr(List<Object> values) {
		StringBuilder b = new StringBuilder("[");
		for (Object value : values) {
			b.append(b.length() == 1 ? "" : ",").append(json(value));
		}
		return b.append(']');
	}

	static String json(Object value) {
		if (!(value instanceof String)) {
			return String.valueOf(value);
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : ((String) value).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < ' ') {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
