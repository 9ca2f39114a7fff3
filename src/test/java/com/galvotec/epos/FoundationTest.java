/*
 * Checks, without any server, the pieces the screens build on: JsonUtil reading replies that end
 * with a trailing <cookies> part, DataUtil writing synced styles, products and members to SQLite
 * and reading them back, and the cart kept in MyApplication merging lines of the same product. The
 * helpers style, product and item build fixed records, so each test sets only what it checks.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.model.Customer;
import com.galvotec.epos.model.CustomerNotImagePath;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.ResponseJson;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.model.StyleInfo;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.ui.MyApplication;
import com.galvotec.epos.util.JsonUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: the server's envelope, the local tables, the app's cart. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	@Test
	public void jsonUtilReadsTheEnvelopeAndIgnoresTheCookieSuffix() {
		// The reply ends with a <cookies> part after the JSON, and every read below must ignore
		// it; the numeric resultcode comes back as the string 1001.
		String reply = "{\"resultcode\":1001,\"resultmsg\":\"ok\",\"data\":{\"filename\":\"a.jpg\",\"rights\":[\"StyleBB_add\"]}}"
				+ "<cookies>JSESSIONID=ABC";
		assertEquals("1001", JsonUtil.getJsonValueByKey(reply, "resultcode"));
		String data = JsonUtil.getJsonValueByKey(reply, "data");
		assertEquals(Arrays.asList("StyleBB_add"), JsonUtil.toJsonStrList(JsonUtil.getJsonValueByKey(data, "rights")));
		assertEquals("1.2.0", JsonUtil.toObject("{\"version\":\"1.2.0\"}<cookies>x", ResponseJson.class).version);
		// A literal null body gives no object, the <session_time_out> marker gives no data value,
		// and a null list input gives an empty list rather than null.
		assertNull(JsonUtil.toObject("null", UserInfo.class));
		assertNull(JsonUtil.getJsonValueByKey("<session_time_out>", "data"));
		assertTrue(JsonUtil.toObjectList(null, Product.class).isEmpty());
	}

	@Test
	public void syncedStylesProductsAndMembersRoundTripThroughSqlite() {
		Context ctx = RuntimeEnvironment.getApplication();
		UserInfo user = new UserInfo();
		// Node ids are saved first, because the style and member reads below are given only the
		// context.
		user.bgNodeID = user.sysNodeID = "N1";
		PreferencesUtil.saveUserInfo(ctx, user);
		StyleInfo page = new StyleInfo();
		page.imagepath = "http://host/img/";
		page.styles = Arrays.asList(style("S1", "T恤", true, product("P1", "S1", "690001", 5)),
				style("S2", "裙子", false, product("P2", "S2", "690002", 3)));
		assertTrue(DataUtil.updateStyle(ctx, page));
		// a second sync updates rows in place: new stock, name and sale state
		page.styles.get(0).styleName = "长T恤";
		page.styles.get(0).products.get(0).stockAmount = 4;
		// The second sync must also report success even though every row already exists.
		assertTrue(DataUtil.updateStyle(ctx, page));

		// A single on-sale row for S1 showing the new name proves the second sync replaced rows
		// rather than adding them; S2 is off sale, so it appears only in the false list.
		List<StyleDetail> onSale = DataUtil.getStyleListByNodeId(ctx, true);
		assertEquals(1, onSale.size());
		assertEquals("长T恤", onSale.get(0).styleName);
		// Image names must come back as the same one-entry list.
		assertEquals(Arrays.asList("a.jpg"), onSale.get(0).imageNames);
		assertEquals("S2", DataUtil.getStyleListByNodeId(ctx, false).get(0).id);
		Product p = DataUtil.getProductByBarCode(ctx, "690001");
		assertEquals(4, p.stockAmount);
		assertEquals("红色", p.colorName);
		// An unknown bar code gives null rather than an empty product.
		assertNull(DataUtil.getProductByBarCode(ctx, "000"));

		CustomerNotImagePath m = new CustomerNotImagePath();
		m.id = "M1";
		m.name = "张三";
		m.mobile = "13900000000";
		m.shortCode = "ZS";
		m.totalInt = 10;
		// The same member written twice, with 10 and then 25 points, must leave one row holding
		// 25.
		assertTrue(DataUtil.updateCustomer(ctx, Arrays.asList(m), "http://host/img/", "N1"));
		m.totalInt = 25;
		assertTrue(DataUtil.updateCustomer(ctx, Arrays.asList(m), "http://host/img/", "N1"));
		List<Customer> members = DataUtil.getCustomerListBySysNodeId(ctx);
		assertEquals(1, members.size());
		assertEquals(25, members.get(0).totalInt);
	}

	@Test
	public void appCartKeepsOneLinePerProduct() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		ShoppingCartItem first = item("P1", 2), again = item("P1", 3), other = item("P2", 1);
		// Both adds report true. The second has the same product as the first, so it folds into
		// that line: amount 2 + 3 = 5, and the line total is 50.0, five units at salePrice 10.
		assertTrue(app.addToShoppingCartList(first));
		assertTrue(app.addToShoppingCartList(again));
		app.addAllToShoppingCartList(Arrays.asList(other));
		assertEquals(2, app.getShoppingCartList().size());
		assertEquals(5, app.get(app.indexOf(again)).amount);
		assertEquals(50.0, app.get(0).titalPrice, 0.001);
		// Removal matches on product, not amount: a P1 item of amount 1 takes away the whole P1
		// line, leaving only P2.
		assertTrue(app.removeShoppingCartItem(item("P1", 1)));
		assertEquals(Arrays.asList(other), app.getShoppingCartList());
	}

	private static ShoppingCartItem item(String productId, int amount) {
		ShoppingCartItem i = new ShoppingCartItem();
		i.product = product(productId, "S1", "", 9);
		i.amount = amount;
		i.salePrice = 10;
		// The total is amount times salePrice 10, so an amount of 2 gives 20, matching what the
		// cart checks.
		i.titalPrice = amount * 10;
		return i;
	}

	private static StyleDetail style(String id, String name, boolean isSale, Product p) {
		StyleDetail s = new StyleDetail();
		s.id = id;
		s.styleName = name;
		s.styleCode = id;
		s.shortCode = id;
		s.sysNodeId = "N1";
		s.isSale = isSale;
		s.price = 99;
		s.imageNames = Arrays.asList("a.jpg");
		s.products = Arrays.asList(p);
		return s;
	}

	private static Product product(String id, String styleId, String codebar, int stock) {
		Product p = new Product();
		p.id = id;
		p.styleId = styleId;
		p.codebar = codebar;
		p.colorID = 1;
		p.colorName = "红色";
		p.sizeID = 2;
		p.sizeName = "M";
		p.price = 99;
		p.stockAmount = stock;
		return p;
	}
}
