// Stands in for the vendor's servers, which can't be had here: a small working replacement of the
// API server (GetVIPInfo, UpdateVIPPhone, UpdateVIPInfo at AppConfig ServerPath) and, as a billing
// stand-in, the pay server (/payservice.asmx/WxPayNew and AliPayNew), which only makes orders: no
// payment is ever made. Each device's VIP record is kept in memory, seeded from vendor-data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorServer implements HttpHandler {
	private final HttpServer server;
	private final JSONObject logins;
	private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	/** The pay orders made, each as the form it was made from. */
	public final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();

	public VendorServer(File data) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		logins = seed.getJSONObject("logins");
		JSONArray list = seed.getJSONArray("devices");
		for (int i = 0; i < list.length(); i++)
			devices.put(list.getJSONObject(i).getString("DeviceId"), list.getJSONObject(i));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		String body;
		try {
			JSONObject reply = path.startsWith("/payservice.asmx/") ? pay(method, form) : api(method, form);
			if (reply == null)
				status = 404;
			body = reply == null ? "no such method: " + method : reply.toString();
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The device's record when the login is right and owns the device, else null. */
	private JSONObject device(Map<String, String> form) throws Exception {
		String name = form.get("LoginName");
		JSONObject device = devices.get(form.get("DeviceId"));
		boolean owner = name != null && logins.optString(name, "").equals(form.get("Password"))
				&& device != null && device.getString("Owner").equals(name);
		return owner ? device : null;
	}

	private JSONObject api(String method, Map<String, String> form) throws Exception {
		JSONObject device = device(form);
		if (device == null)
			return new JSONObject().put("state", 1001);
		switch (method) {
		case "GetVIPInfo":
			JSONObject reply = new JSONObject(device.toString()).put("state", 0);
			reply.remove("Owner");
			return reply;
		case "UpdateVIPPhone":
			device.put("VIPPhone", form.get("VIPPhone")).put("VIPWarnSet", form.get("VIPWarnSet"));
			return new JSONObject().put("state", 2005);
		case "UpdateVIPInfo":
			String methodType = form.get("MethodType");
			if (!"0".equals(methodType) && !"1".equals(methodType))
				return new JSONObject().put("state", 1002);
			device.put("0".equals(methodType) ? "VIPAddress" : "VIPUpload", form.get("VIPParameter"));
			return new JSONObject().put("state", 2005);
		default:
			return null;
		}
	}

	private JSONObject pay(String method, Map<String, String> form) throws Exception {
		boolean wechat = method.equals("WxPayNew");
		if (!wechat && !method.equals("AliPayNew"))
			return null;
		if (device(form) == null)
			return new JSONObject().put("Code", 1).put("Message", "登录信息有误");
		String fee = form.get(wechat ? "TotalFee" : "WIDtotal_fee");
		if (fee == null || !(Double.parseDouble(fee) > 0))
			return new JSONObject().put("Code", 2).put("Message", "支付金额有误");
		orders.add(form);
		String orderNo = form.get("DeviceId") + "-" + orders.size();
		if (!wechat)
			return new JSONObject().put("Code", 0).put("result", "out_trade_no=\"" + orderNo + "\"&subject=\""
					+ form.get("WIDsubject") + "\"&total_fee=\"" + fee + "\"&body=\"" + form.get("SimNum") + "\"");
		Map<String, String> order = new TreeMap<String, String>();
		order.put("partnerid", "stubmerchant");
		order.put("prepay_id", "wx" + orderNo);
		order.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
		order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		order.put("package", "Sign=WXPay");
		StringBuilder hex = new StringBuilder();
		// The sign is uppercase MD5 hex of the sorted map's toString text, in the form
		// {nonce_str=..., package=Sign=WXPay, partnerid=stubmerchant, ...}, with no appid and no
		// merchant key in it. WeChat Pay signs differently: it sorts the key=value pairs, joins
		// them with &, appends the merchant key and hashes that string.
		for (byte b : MessageDigest.getInstance("MD5").digest(order.toString().getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02X", b));
		return new JSONObject(order).put("sign", hex.toString()).put("Code", 0);
	}
}
