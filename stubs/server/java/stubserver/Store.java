/*
 * Stands in for the app's backend (the EposServer behind ServerURL.bgServerUrl and the login host
 * ServerURL.serverKorderHost): the in-memory state the stub server keeps. Entities are fastjson
 * objects whose keys are the JSON keys the app reads, so replies are built straight from them.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
	/** The APPConstant RIGHT_* names; a shop owner holds them all. */
	public static final List<String> ALL_RIGHTS = Arrays.asList("StyleBB_query", "StyleBB_add", "StyleBB_edit",
			"StyleBB_delete", "NodeBB_add", "NodeBB_edit", "dataDicBB_add", "dataDicBB_edit", "dataDicBB_delete",
			"newAddSaleInvoiceBB_delete", "MemberBB_add", "MemberBB_delete", "printInvoiceCustomBB_edit");

	/** mobile -> {mobile, password (MD5 hex as sent), tpassId, nodeId ("" = no shop), userstatus, rights} */
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	/** cookie token -> {mobile (absent for a not-logged-in session), device fields of the last login} */
	public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
	/** mobile -> last security code sent ("text message") */
	public final Map<String, String> codes = new LinkedHashMap<>();
	/** mobiles whose code was verified and that may now register */
	public final Set<String> verified = new LinkedHashSet<>();
	/** nodeId -> {nodeId, nodeName, memo, imageNames[], alipayqr, latitude, longitude, owner} */
	public final Map<String, JSONObject> nodes = new LinkedHashMap<>();
	/** style id -> {id, sysNodeId, styleCode, styleName, shortCode, isSale, price, classID, className, imageNames[], products[]} */
	public final Map<String, JSONObject> styles = new LinkedHashMap<>();
	/** member id -> Customer fields + sysNodeId, discount, latitude, longitude */
	public final Map<String, JSONObject> members = new LinkedHashMap<>();
	/** nodeId + "/" + dataClassCode -> entries {dataCode, dataName, dataClassCode, parentDataCode} */
	public final Map<String, List<JSONObject>> dics = new LinkedHashMap<>();
	/** stored invoices: {invoiceNo, nodeId, saller, memberId, time, day, totalAmount, totalMoney, integral, lines[]} */
	public final List<JSONObject> invoices = new ArrayList<>();
	/** nodeId -> receipt print settings (ReceiptDisplay fields) */
	public final Map<String, JSONObject> prints = new LinkedHashMap<>();
	/** uploaded file name -> bytes */
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	/** requstid -> {appId, nodeId, kind (member|product), type, acked} */
	public final Map<String, JSONObject> syncs = new LinkedHashMap<>();
	/** the shop server that loginBefore names (bgServerUrl); null names this server */
	public volatile String backend;
	/** styles per product/pagelist page */
	public volatile int pageSize = 2;
	/** version answered by system/version; the app's own versionName by default, so it is up to date */
	public volatile String version = "1.0.0";

	private int seq = 1000;
	private final Map<String, Integer> lastCode = new LinkedHashMap<>();

	public synchronized String nextId(String prefix) {
		return prefix + (++seq);
	}

	public List<JSONObject> dic(String nodeId, String classCode) {
		return dics.computeIfAbsent(nodeId + "/" + classCode, k -> new ArrayList<>());
	}

	public JSONObject addDic(String nodeId, String classCode, String name) {
		// codes are never reused (SKUs keep the codes of deleted entries) and never 0 ("default / none")
		int code = lastCode.getOrDefault(nodeId + "/" + classCode, 0);
		for (JSONObject d : dic(nodeId, classCode))
			code = Math.max(code, d.getIntValue("dataCode"));
		lastCode.put(nodeId + "/" + classCode, ++code);
		JSONObject d = new JSONObject(true);
		d.put("dataCode", code);
		d.put("dataName", name);
		d.put("dataClassCode", classCode);
		d.put("parentDataCode", "0");
		dic(nodeId, classCode).add(d);
		return d;
	}

	public JSONObject findDic(String nodeId, String classCode, int code) {
		for (JSONObject d : dic(nodeId, classCode))
			if (d.getIntValue("dataCode") == code)
				return d;
		return null;
	}

	/** A new shop starts with categories (the app cannot create them) and a few colours and sizes. */
	public void seedDics(String nodeId) {
		for (String s : new String[] { "上衣", "裤子", "裙子", "鞋子", "配饰" })
			addDic(nodeId, "1_CLASS", s);
		for (String s : new String[] { "红色", "黑色", "白色" })
			addDic(nodeId, "1_COLOR", s);
		for (String s : new String[] { "S", "M", "L", "XL" })
			addDic(nodeId, "1_SIZE", s);
	}

	public JSONObject printSettings(String nodeId) {
		return prints.computeIfAbsent(nodeId, k -> {
			JSONObject p = new JSONObject(true);
			for (String f : new String[] { "amountDisplayed", "moneyDisplayed", "codebarDisplayed",
					"productNameDispleayed", "priceDisplayed", "discountDisplayed", "payMoneyDisplayed",
					"salerDisplayed", "nodeNameDisplayed", "memberDisplayed", "telDisplayed", "footerDisplayed",
					"websiteDisplayed", "addressDisplayed", "returnMoneyDisplayed", "paymentDisplayed",
					"totalAmountDisplayed", "totalMoneyDisplayed", "invoiceNoDisplayed", "shopNoDisplaed" })
				p.put(f, true);
			JSONObject node = nodes.get(nodeId);
			p.put("pageHead", node == null ? "" : node.getString("nodeName"));
			for (String f : new String[] { "address", "tel", "footer", "website" })
				p.put(f, "");
			p.put("footer", "谢谢惠顾，欢迎再次光临！");
			p.put("sysNodeID", nodeId);
			p.put("id", "R" + nodeId);
			return p;
		});
	}

	/** A product (SKU) of this shop by its id, or null. */
	public JSONObject product(String nodeId, String productId) {
		for (JSONObject s : styles.values())
			if (nodeId.equals(s.getString("sysNodeId")))
				for (Object o : s.getJSONArray("products"))
					if (productId.equals(((JSONObject) o).getString("id")))
						return (JSONObject) o;
		return null;
	}

	/** A style as every reader of it wants it: stock summed, image base under both spellings. */
	public JSONObject styleView(JSONObject s, String imagepath) {
		JSONObject v = s.clone();
		int stock = 0;
		for (Object o : s.getJSONArray("products"))
			stock += ((JSONObject) o).getIntValue("stockAmount");
		v.put("stockAmount", stock);
		v.put("imagepath", imagepath);
		v.put("imagePath", imagepath);
		return v;
	}

	public JSONObject memberView(JSONObject m, String imagepath) {
		JSONObject v = m.clone();
		v.put("imagepath", imagepath);
		return v;
	}

	public static JSONArray names(JSONArray in) {
		JSONArray out = new JSONArray();
		if (in != null)
			for (Object o : in)
				if (o != null && !"".equals(o.toString()))
					out.add(o.toString());
		return out;
	}

	private static final int[] GB_START = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062,
			49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290 };
	private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	/**
	 * Upper-case initials of a name: letters and digits as they are, common Chinese characters by
	 * the initial of their pinyin (GB2312 level 1 is ordered by pinyin). "~" when nothing is left.
	 */
	public static String shortCode(String name) {
		StringBuilder sb = new StringBuilder();
		if (name != null)
			for (char c : name.toCharArray()) {
				if (c < 128) {
					if (Character.isLetterOrDigit(c))
						sb.append(Character.toUpperCase(c));
					continue;
				}
				byte[] b = String.valueOf(c).getBytes(Charset.forName("GB2312"));
				if (b.length != 2)
					continue;
				int code = (b[0] & 0xff) << 8 | (b[1] & 0xff);
				for (int i = 0; i < GB_LETTERS.length(); i++)
					if (code >= GB_START[i] && code < GB_START[i + 1]) {
						sb.append(GB_LETTERS.charAt(i));
						break;
					}
			}
		return sb.length() == 0 ? "~" : sb.toString();
	}

	/** Metres between two positions (haversine). */
	public static int distance(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}
}
