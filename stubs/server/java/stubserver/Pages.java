/*
 * Stands in for the app's backend: the pages it opens by URL rather than through the API - the
 * apppost.php help articles (files beside the server), the report pages named by rptpanel
 * (computed from the stored invoices) and the APK that system/version points to.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Pages {
	/** path under /rpt/ and name of each report */
	static final String[][] REPORTS = { { "day", "每日销售" }, { "product", "商品销量" } };

	static byte[] help(File dir, String aid) throws IOException {
		File f = new File(dir, aid + ".html");
		return aid != null && aid.matches("\\d+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Sales of a shop totalled by day ("day") or by product ("product"), newest day / best seller first. */
	static String report(Store store, String nodeId, String kind) {
		boolean byDay = "day".equals(kind);
		if (!byDay && !"product".equals(kind) || !store.nodes.containsKey(nodeId))
			return null;
		Map<String, double[]> rows = new LinkedHashMap<>(); // key -> {invoices, amount, money}
		for (JSONObject inv : store.invoices) {
			if (!nodeId.equals(inv.getString("nodeId")))
				continue;
			if (byDay) {
				double[] t = rows.computeIfAbsent(inv.getString("time").substring(0, 10), k -> new double[3]);
				t[0]++;
				t[1] += inv.getIntValue("totalAmount");
				t[2] += inv.getDoubleValue("totalMoney");
			} else
				for (Object o : inv.getJSONArray("lines")) {
					JSONObject l = (JSONObject) o;
					double[] t = rows.computeIfAbsent(l.getString("styleName"), k -> new double[3]);
					t[0]++;
					t[1] += l.getIntValue("amount");
					t[2] += l.getDoubleValue("money");
				}
		}
		List<Map.Entry<String, double[]>> list = new ArrayList<>(rows.entrySet());
		list.sort(byDay ? (a, b) -> b.getKey().compareTo(a.getKey()) : (a, b) -> Double.compare(b.getValue()[2], a.getValue()[2]));
		String title = byDay ? REPORTS[0][1] : REPORTS[1][1];
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h3>"
				+ esc(store.nodes.get(nodeId).getString("nodeName")) + " - " + title + "</h3><table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr><th>"
				+ (byDay ? "日期" : "商品") + "</th><th>" + (byDay ? "单数" : "笔数") + "</th><th>数量</th><th>金额</th></tr>");
		double amount = 0, money = 0;
		for (Map.Entry<String, double[]> e : list) {
			double[] t = e.getValue();
			sb.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append((int) t[0]).append("</td><td>")
					.append((int) t[1]).append("</td><td>").append(String.format("%.2f", t[2])).append("</td></tr>");
			amount += t[1];
			money += t[2];
		}
		if (list.isEmpty())
			sb.append("<tr><td colspan=\"4\">暂无销售数据</td></tr>");
		sb.append("<tr><th>合计</th><td></td><td>").append((int) amount).append("</td><td>")
				.append(String.format("%.2f", money)).append("</td></tr></table></body></html>");
		return sb.toString();
	}

	/** A small stand-in package file: a zip (as an APK is) naming the version. */
	static byte[] apk(String version) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			ZipEntry entry = new ZipEntry("version.txt");
			entry.setTime(0); // the same bytes at every download of one version
			zip.putNextEntry(entry);
			zip.write(("开单 " + version + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
