/*
 * Static helpers that move styles, products and customers between model objects and the SQLite
 * tables style_table, product_table and customer_table, reached through SqliteHelper. Methods
 * taking a Context build a new helper and open the database themselves. Overloads taking an
 * SQLiteDatabase use the caller's open handle and leave transactions and closing to it. This lets
 * the batch methods updateStyle(Context, StyleInfo) and updateCustomer(Context, List, String,
 * String) chain several existence checks, inserts and updates inside one transaction. Style
 * listings are scoped to the logged-in user's bgNodeID and customer listings to its sysNodeID,
 * both read from PreferencesUtil.getUserInfo.
 */
package com.galvotec.epos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvotec.epos.model.Customer;
import com.galvotec.epos.model.CustomerNotImagePath;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.model.StyleInfo;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataUtil {

	/**
	 * Joins image names with a comma after every element, including the last, so ["a.jpg","b.jpg"]
	 * becomes "a.jpg,b.jpg," and an empty list becomes "". A name that itself contains a comma
	 * cannot be split back apart by string2imageList.
	 */
	public static String imageList2String(List<String> imageList){
		StringBuilder sb = new StringBuilder();
		for(String image:imageList){
			
			sb.append(image).append(",");
		}
	
		return sb.toString();
	}
	
	/**
	 * Inverse of imageList2String: String.split drops trailing empty strings, so "a.jpg,b.jpg,"
	 * gives [a.jpg, b.jpg]. When TextUtil.isEmptyString reports the input empty, it returns null
	 * rather than an empty list, so readers of imageNames must check for null. The list comes from
	 * Arrays.asList, which is fixed-size, so add or remove on it throws.
	 */
	public static List<String> string2imageList(String image){
		if(TextUtil.isEmptyString(image))return null;
		String[] imageArr = image.split(",");
		
		return Arrays.asList(imageArr);
	}
	/**
	 * 根据关键字搜索 
	 * @param context
	 * @param key
	 * @return
	 */
	public static List<StyleDetail> searchStyleDetail(Context context,String key){
		// Returns on-sale styles of the current user's bgNodeID whose style_name contains key,
		// ordered by short_code. The correlated subquery counts each style's rows in
		// product_table, and a count of exactly one marks the style as single-SKU. The method
		// returns an empty list when nothing matches.
		List<StyleDetail> styleDetailList = new ArrayList<StyleDetail>();
		
		UserInfo userInfo = PreferencesUtil.getUserInfo(context);
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// The key is wrapped in % for a substring LIKE match, so % or _ typed by the user act as
		// wildcards. A null key is concatenated as the text "null" and searches for "%null%".
		String[] selectionArgs = new String[]{userInfo.bgNodeID, "%" + key + "%"};
		String sql = new StringBuilder("select s.*, ").
				append("(select count(id) from product_table as p where p.style_id=s.id) as pCount from ").
				append("style_table").append(" as s").
				append(" where ").
				append("s.").append("sys_node_id").append("=? and ").
				append("s.").append("is_sale").append("=1 and ").
				append("s.").append("style_name").append(" like ?").
				append(" order by ").
				append("s.").append("short_code").toString();
		Cursor c = db.rawQuery(sql, selectionArgs);
		
		// Column positions are resolved once, before the row loop. getColumnIndexOrThrow throws
		// IllegalArgumentException if the query lacks a column, so a renamed column fails here
		// rather than reading the wrong field.
		int classIDIndex = c.getColumnIndexOrThrow("class_id");
		int styleCodeIndex = c.getColumnIndexOrThrow("style_code");
		int classNameIndex = c.getColumnIndexOrThrow("class_name");
		int idIndex = c.getColumnIndexOrThrow("id");
		int imageNamesIndex = c.getColumnIndexOrThrow("image_names");
		int imagePathIndex = c.getColumnIndexOrThrow("image_path");
		int isSaleIndex = c.getColumnIndexOrThrow("is_sale");
		int priceIndex = c.getColumnIndexOrThrow("price");
		int shortCodeIndex = c.getColumnIndexOrThrow("short_code");
		int stockAmountIndex = c.getColumnIndexOrThrow("stock_amount");
		int styleNameIndex = c.getColumnIndexOrThrow("style_name");
		int sysNodeIdIndex = c.getColumnIndexOrThrow("sys_node_id");
		int pCountIndex = c.getColumnIndexOrThrow("pCount");
		while(c.moveToNext()){
			StyleDetail sd = new StyleDetail();
			sd.classID = c.getInt(classIDIndex);
			sd.styleCode = c.getString(styleCodeIndex);
			sd.className = c.getString(classNameIndex);
			sd.id = c.getString(idIndex);
			sd.imageNames = DataUtil.string2imageList(c.getString(imageNamesIndex));
			sd.imagePath = c.getString(imagePathIndex);
			// is_sale is stored as an integer, and only exactly 1 reads as true.
			sd.isSale = c.getInt(isSaleIndex) == 1 ? true : false;
			sd.price = c.getDouble(priceIndex);
			sd.shortCode = c.getString(shortCodeIndex);
			sd.stockAmount = c.getInt(stockAmountIndex);
			sd.styleName = c.getString(styleNameIndex);
			sd.sysNodeId = c.getString(sysNodeIdIndex);
			// pCount of 0 and pCount of 2 or more both leave isSingleSKU false; only a style with
			// exactly one product row counts as single-SKU.
			if(c.getInt(pCountIndex) == 1){
				sd.isSingleSKU = true;
			}else{
				sd.isSingleSKU = false;
			}
			styleDetailList.add(sd);
		}
		// The cursor is closed before the database that produced it.
		c.close();
		db.close();
		return styleDetailList;
	}
	/**
	 * Upserts every style in styleInfo and its products inside one transaction. Existing styles
	 * are updated, and their products are updated or inserted by id. New styles are inserted
	 * together with all their products. Every style row gets styleInfo.imagepath as its
	 * image_path, not the style's own imagePath. Product rows already stored but absent from the
	 * list are left in place.
	 */
	public static boolean updateStyle(Context context, StyleInfo styleInfo){
		List<StyleDetail> styleDetailList = styleInfo.getStyles();
		
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// The transaction begins before the try, so the finally block's endTransaction always
		// pairs with it.
		db.beginTransaction();
		try{
			// Any exception inside the loop, including a null style or product list met by a
			// for-each, skips setTransactionSuccessful. endTransaction in finally then rolls back
			// every style and product written so far, and the method returns false.
			for(StyleDetail styleDetail : styleDetailList){
				if(isStyleExist(db,styleDetail.id)){
					updateStyle(db, styleDetail,styleInfo.imagepath);
					List<Product> productList = styleDetail.products;
					for(Product product:productList){
						if(isProductExist(db, product.id)){
							updateProduct(db, product);
						}else{
							insertProduct(db, product);
						}
					}
				}else{
					// Products of a new style are inserted without an existence check. If
					// product_table rejects one, insertOrThrow throws and the whole batch is
					// rolled back.
					insertStyle(db, styleDetail,styleInfo.imagepath);
					List<Product> products = styleDetail.products;
					for(Product product : products){
						insertProduct(db, product);
					}
				}
			}
			
			
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			db.endTransaction();
			db.close();
		}
		
		return true;
	}
	/**
	 * Counts rows with the given id; any count of one or more reports the style as present.
	 */
	public static boolean isStyleExist(SQLiteDatabase db,String styleId){
		Cursor c = db.rawQuery("select count(*) from "+"style_table"+" where "+"id"+"=?",
				new String[]{styleId});
		int count = 0;
		if(c.moveToFirst()){
			count = c.getInt(0);
		}
		c.close();
		return count<=0?false:true;
	}
	/**
	 * Writes every style column except id from sd, including sd.imagePath. image_names is set only
	 * for a non-empty list, so a null or empty list keeps the stored names instead of clearing
	 * them. It returns true only when exactly one row matched the id.
	 */
	public static boolean updateStyle(SQLiteDatabase db,StyleDetail sd){
		
		ContentValues cv = new ContentValues();
		cv.put("style_code", sd.styleCode);
		cv.put("class_name", sd.className);
		cv.put("class_id", sd.classID);
		if(sd.imageNames!=null && sd.imageNames.size()>0){
			cv.put("image_names", DataUtil.imageList2String(sd.imageNames));
		}
		cv.put("image_path", sd.imagePath);
		// ContentValues stores the Boolean, and Android binds it as 1 or 0, matching the readers'
		// comparison with 1.
		cv.put("is_sale", sd.isSale);
		cv.put("price", sd.price);
		cv.put("short_code", sd.shortCode);
		cv.put("stock_amount", sd.stockAmount);
		cv.put("style_name", sd.styleName);
		cv.put("sys_node_id", sd.sysNodeId);
		int row = db.update("style_table", cv, "id"+"=?", new String[]{sd.id});
		if(row!=1){
			return false;
		}
		return true;
		
	}
	/**
	 * Same as updateStyle(SQLiteDatabase, StyleDetail), except image_path comes from the imagepath
	 * argument. updateStyle(Context, StyleInfo) uses this overload to apply the batch-wide path.
	 */
	public static boolean updateStyle(SQLiteDatabase db,StyleDetail sd,String imagepath){
		
		ContentValues cv = new ContentValues();
		cv.put("style_code", sd.styleCode);
		cv.put("class_name", sd.className);
		cv.put("class_id", sd.classID);
		if(sd.imageNames!=null && sd.imageNames.size()>0){
			cv.put("image_names", DataUtil.imageList2String(sd.imageNames));
		}
		cv.put("image_path", imagepath);
		cv.put("is_sale", sd.isSale);
		cv.put("price", sd.price);
		cv.put("short_code", sd.shortCode);
		cv.put("stock_amount", sd.stockAmount);
		cv.put("style_name", sd.styleName);
		cv.put("sys_node_id", sd.sysNodeId);
		int row = db.update("style_table", cv, "id"+"=?", new String[]{sd.id});
		if(row!=1){
			return false;
		}
		return true;
		
	}
	/**
	 * Updates one style row through updateStyle(SQLiteDatabase, StyleDetail), so the style's own
	 * imagePath is used. It then inserts or updates each of its products by id in one transaction.
	 * A null or empty product list updates only the style row.
	 */
	public static boolean updateStyle(Context context,StyleDetail style){
		
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			db.beginTransaction();
			updateStyle(db, style);
			List<Product> productList = style.products;
			if(productList!=null&&productList.size()>0){
				for(Product product : productList){
					if(isProductExist(db,  product.id)){
						updateProduct(db, product);
					}else{
						insertProduct(db, product);
					}
				}
			
			}
			// Reached only when no step threw. An exception skips this line, and endTransaction
			// rolls back the style update together with the product changes.
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			
		}finally{
			db.endTransaction();
			db.close();
		}
		
		return true;
	}
	/**
	 * Inserts one style row including its id. Failures surface as an SQLException from
	 * insertOrThrow, which the batch caller catches to roll back.
	 */
	public static boolean insertStyle(SQLiteDatabase db,
			StyleDetail sd ){
		

		ContentValues cv = new ContentValues();
		cv.put("id", sd.id);
		cv.put("style_code", sd.styleCode);
		cv.put("class_name", sd.className);
		cv.put("class_id", sd.classID);
		if(sd.imageNames!=null && sd.imageNames.size()>0){
			cv.put("image_names", DataUtil.imageList2String(sd.imageNames));
		}
		cv.put("image_path", sd.imagePath);
		cv.put("is_sale", sd.isSale);
		cv.put("price", sd.price);
		cv.put("short_code", sd.shortCode);
		cv.put("stock_amount", sd.stockAmount);
		cv.put("style_name", sd.styleName);
		cv.put("sys_node_id", sd.sysNodeId);
		long row = db.insertOrThrow("style_table", null, cv);
		return row==-1?false:true;
	}

	/**
	 * Same as insertStyle(SQLiteDatabase, StyleDetail), but image_path comes from the imagepath
	 * argument rather than sd.imagePath.
	 */
	public static boolean insertStyle(SQLiteDatabase db,
			StyleDetail sd,String imagepath ){
		

		ContentValues cv = new ContentValues();
		cv.put("id", sd.id);
		cv.put("style_code", sd.styleCode);
		cv.put("class_name", sd.className);
		cv.put("class_id", sd.classID);
		if(sd.imageNames!=null && sd.imageNames.size()>0){
			cv.put("image_names", DataUtil.imageList2String(sd.imageNames));
		}
		cv.put("image_path", imagepath);
		cv.put("is_sale", sd.isSale);
		cv.put("price", sd.price);
		cv.put("short_code", sd.shortCode);
		cv.put("stock_amount", sd.stockAmount);
		cv.put("style_name", sd.styleName);
		cv.put("sys_node_id", sd.sysNodeId);
		long row = db.insertOrThrow("style_table", null, cv);
		return row==-1?false:true;
	}
	/**
	 * Inserts a style and its products on the helper's database with no transaction, so each row
	 * commits on its own. An exception from insertOrThrow leaves already inserted rows in place
	 * and propagates to the caller.
	 */
	public static boolean insertStyle(Context context,
			StyleDetail sd ){
		
		boolean result = true;
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", sd.id);
		cv.put("style_code", sd.styleCode);
		cv.put("class_name", sd.className);
		cv.put("class_id", sd.classID);
		if(sd.imageNames!=null && sd.imageNames.size()>0){
			cv.put("image_names", DataUtil.imageList2String(sd.imageNames));
		}
		cv.put("image_path", sd.imagePath);
		cv.put("is_sale", sd.isSale);
		cv.put("price", sd.price);
		cv.put("short_code", sd.shortCode);
		cv.put("stock_amount", sd.stockAmount);
		cv.put("style_name", sd.styleName);
		cv.put("sys_node_id", sd.sysNodeId);
		long row = db.insertOrThrow("style_table", null, cv);
		List<Product> productList = sd.products;
		// The result is true only when the style was inserted and every product insert succeeded.
		// For example, a style with 3 products of which 2 insert gives proRow 2, not 3, so false
		// is returned.
		if(productList!=null&&productList.size()>0){
			int proRow = 0;
			for(Product p:productList){
				if(insertProduct(db, p)){
					proRow++;
				}
			}
			boolean insertProSucc = false;
			if(productList.size() == proRow){
				insertProSucc = true;
			}
			if(row==-1||!insertProSucc){
				result = false;
			}
		}else{
			// A style with a null or empty product list yields false even though its style row has
			// been written.
			result = false;
		}
		return result;
	}
	/**
	 * Deletes each listed style and all products carrying its id in one transaction. The result is
	 * true only when the count of deleted style rows equals the list size. For 3 ids with one not
	 * stored, 2 is not 3, so it returns false, though the other two deletions still commit. A
	 * duplicated id in the list has the same effect, because its second delete removes nothing.
	 */
	public static boolean deleteStyle(Context context,
			List<StyleDetail> styleList){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int row = 0;
		try{
			db.beginTransaction();
			for(StyleDetail styleDetail : styleList){
				row += db.delete("style_table", "id"+"=?", new String[]{styleDetail.id});
				deleteProductByStyleId(db, styleDetail.id);
			}
		 db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
			db.close();
		}
		
		
		return row!=styleList.size()?false:true;
	}
	/**
	 * Deletes one style and its products without a transaction. The product delete runs even if no
	 * style row matched, and the result is true only when exactly one style row was removed.
	 */
	public static boolean deleteStyle(Context context,
			String id){
		
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int row = db.delete("style_table", "id"+"=?", new String[]{id});
		deleteProductByStyleId(db, id);
		db.close();
		return row == 1?true:false;
	}
	/**
	 * Removes every product row whose style_id matches, returning nothing; a style with no
	 * products deletes zero rows without error.
	 */
	public static void deleteProductByStyleId(SQLiteDatabase db,String styleId){
		db.delete("product_table", "style_id"+"=?", new String[]{styleId});
	}
	/**
	 * Setting is_sale to 0 hides the style from searchStyleDetail, getStyleListByNodeId(Context)
	 * and getStyleListByNodeId(Context, true). The row and its products remain stored. The result
	 * is true only when exactly one row matched.
	 */
	public static boolean soldOutStyle(Context context,String id){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("is_sale", 0);
		int row = db.update("style_table", cv, "id"+"=?", new String[]{id});
		db.close();
		return row==1?true:false;
	}
	/**
	 * Marks every listed style not for sale in one transaction. Ids with no stored row are skipped
	 * silently, because the update counts are not checked.
	 */
	public static boolean soldOutStyle(Context context, List<StyleDetail> styleList){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			db.beginTransaction();
			for(StyleDetail styleDetail : styleList){
				ContentValues cv = new ContentValues();
				cv.put("is_sale", 0);
				db.update("style_table", cv, "id"+"=?", new String[]{styleDetail.id});
			}
			// The return inside try still runs the finally block, so endTransaction commits the
			// marked rows before the method exits.
			db.setTransactionSuccessful();
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
			db.close();
		}
		return true;
	}
	/**
	 * Sets is_sale back to 1 for one style, so it reappears in the on-sale listings and search.
	 */
	public static boolean soldUpStyle(Context context,StyleDetail style){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			ContentValues cv = new ContentValues();
			cv.put("is_sale", 1);
			db.update("style_table", cv, "id"+"=?", new String[]{style.id});
		}catch(Exception e){
			e.printStackTrace();
		}finally{ 
			db.close();
		}
		return true;
	}
	/**
	 * Batch form of soldUpStyle in one transaction, counterpart of soldOutStyle(Context, List);
	 * ids without a stored row are skipped.
	 */
	public  static boolean soldUpStyle(Context context, List<StyleDetail> styleList){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			db.beginTransaction();
			for(StyleDetail styleDetail : styleList){
				ContentValues cv = new ContentValues();
				cv.put("is_sale", 1);
				db.update("style_table", cv, "id"+"=?", new String[]{styleDetail.id});
			}
			db.setTransactionSuccessful();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			
		}finally{
			db.endTransaction();
			db.close();
		}
		
		return true;
	}
	/**
	 * Writes only style_name and short_code, taken as they stand on each StyleDetail, in one
	 * transaction; other columns are untouched. The result is true only when the total of updated
	 * rows equals the list size, as in deleteStyle(Context, List).
	 */
	public static boolean addPrefixStyle(Context context,List<StyleDetail> styleList){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int row = 0;
		try{
			db.beginTransaction();
			for(StyleDetail styleDetail : styleList){
				ContentValues cv = new ContentValues();
				cv.put("style_name", styleDetail.styleName);
				cv.put("short_code", styleDetail.shortCode);
				row += db.update("style_table", cv, "id"+"=?", new String[]{styleDetail.id});
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
			db.close();
		}
		return row!= styleList.size()?false:true;
	}
	/**
	 * Single-style form of addPrefixStyle. There is no transaction here, and the result is true
	 * when at least one row was updated.
	 */
	public static boolean addPrefixStyle(Context context,StyleDetail style){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int row = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put("style_name", style.styleName);
			cv.put("short_code", style.shortCode);
			row += db.update("style_table", cv, "id"+"=?", new String[]{style.id});
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.close();
		}
		return row>0?true:false;
	}
	/**
	 * Lists the user's styles with the given sale state, ordered by style_code, then short_code.
	 * Unlike searchStyleDetail, there is no product count, so isSingleSKU is not set on these
	 * objects.
	 */
	public static List<StyleDetail> getStyleListByNodeId(Context context,boolean isSale){
		List<StyleDetail> styleDetailList = new ArrayList<StyleDetail>();
		
		UserInfo userInfo = PreferencesUtil.getUserInfo(context);
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		// The boolean is written into the SQL as a literal 1 or 0. Only bgNodeID is passed as a
		// bound argument.
		String selection = new StringBuilder("sys_node_id").
				append("=? and ").append("is_sale").append("=").append(isSale?1:0).toString();
		String[] selectionArgs = new String[]{userInfo.bgNodeID};
		String sql = new StringBuilder("select * from ").
				append("style_table").
				append(" where ").
				append(selection).
				append(" order by ").
				append("style_code").append(",")
				.append("short_code").toString();
		Cursor c = db.rawQuery(sql, selectionArgs);
		
		int classIDIndex = c.getColumnIndexOrThrow("class_id");
		int styleCodeIndex = c.getColumnIndexOrThrow("style_code");
		int classNameIndex = c.getColumnIndexOrThrow("class_name");
		int idIndex = c.getColumnIndexOrThrow("id");
		int imageNamesIndex = c.getColumnIndexOrThrow("image_names");
		int imagePathIndex = c.getColumnIndexOrThrow("image_path");
		int isSaleIndex = c.getColumnIndexOrThrow("is_sale");
		int priceIndex = c.getColumnIndexOrThrow("price");
		int shortCodeIndex = c.getColumnIndexOrThrow("short_code");
		int stockAmountIndex = c.getColumnIndexOrThrow("stock_amount");
		int styleNameIndex = c.getColumnIndexOrThrow("style_name");
		int sysNodeIdIndex = c.getColumnIndexOrThrow("sys_node_id");
		
		while(c.moveToNext()){
			StyleDetail sd = new StyleDetail();
			sd.styleCode = c.getString(styleCodeIndex);
			sd.classID = c.getInt(classIDIndex);
			sd.className = c.getString(classNameIndex);
			sd.id = c.getString(idIndex);
			sd.imageNames = DataUtil.string2imageList(c.getString(imageNamesIndex));
			sd.imagePath = c.getString(imagePathIndex);
			sd.isSale = c.getInt(isSaleIndex) == 1 ? true : false;
			sd.price = c.getDouble(priceIndex);
			sd.shortCode = c.getString(shortCodeIndex);
			sd.stockAmount = c.getInt(stockAmountIndex);
			sd.styleName = c.getString(styleNameIndex);
			sd.sysNodeId = c.getString(sysNodeIdIndex);
			styleDetailList.add(sd);
		}
		c.close();
		db.close();
		return styleDetailList;
	}
	
	/**
	 * Lists every on-sale style of the user's bgNodeID without a name filter, ordered by
	 * style_code, then short_code. It fills the same fields as getStyleListByNodeId(Context,
	 * boolean).
	 */
	public static List<StyleDetail> getStyleListByNodeId(Context context){
		List<StyleDetail> styleDetailList = new ArrayList<StyleDetail>();
		
		UserInfo userInfo = PreferencesUtil.getUserInfo(context);
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		String[] selectionArgs = new String[]{userInfo.bgNodeID};
		String sql = new StringBuilder("select s.*, ").
				append("(select count(id) from product_table as p where p.style_id=s.id) as pCount from ").
				append("style_table").append(" as s").
				append(" where ").
				append("s.").append("sys_node_id").append("=? and ").
				append("s.").append("is_sale").append("=1").
				append(" order by ").
				append("s.").append("style_code").append(",")
				.append("short_code").toString();
		Cursor c = db.rawQuery(sql, selectionArgs);
		
		int classIDIndex = c.getColumnIndexOrThrow("class_id");
		int styleCodeIndex = c.getColumnIndexOrThrow("style_code");
		int classNameIndex = c.getColumnIndexOrThrow("class_name");
		int idIndex = c.getColumnIndexOrThrow("id");
		int imageNamesIndex = c.getColumnIndexOrThrow("image_names");
		int imagePathIndex = c.getColumnIndexOrThrow("image_path");
		int isSaleIndex = c.getColumnIndexOrThrow("is_sale");
		int priceIndex = c.getColumnIndexOrThrow("price");
		int shortCodeIndex = c.getColumnIndexOrThrow("short_code");
		int stockAmountIndex = c.getColumnIndexOrThrow("stock_amount");
		int styleNameIndex = c.getColumnIndexOrThrow("style_name");
		int sysNodeIdIndex = c.getColumnIndexOrThrow("sys_node_id");
		while(c.moveToNext()){
			StyleDetail sd = new StyleDetail();
			sd.styleCode = c.getString(styleCodeIndex);
			sd.classID = c.getInt(classIDIndex);
			sd.className = c.getString(classNameIndex);
			sd.id = c.getString(idIndex);
			sd.imageNames = DataUtil.string2imageList(c.getString(imageNamesIndex));
			sd.imagePath = c.getString(imagePathIndex);
			sd.isSale = c.getInt(isSaleIndex) == 1 ? true : false;
			sd.price = c.getDouble(priceIndex);
			sd.shortCode = c.getString(shortCodeIndex);
			sd.stockAmount = c.getInt(stockAmountIndex);
			sd.styleName = c.getString(styleNameIndex);
			sd.sysNodeId = c.getString(sysNodeIdIndex);
			styleDetailList.add(sd);
		}
		c.close();
		db.close();
		return styleDetailList;
	}
	

	/**
	 * Looks a style up by id alone, whatever its node or sale state. It returns null when no row
	 * matches and maps only the first row. The StyleDetail's products and isSingleSKU are not
	 * filled here.
	 */
	public static StyleDetail getStyleById(Context context,String id){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = "id"+"=?";
		String[] selectionArgs = new String[]{id};
		Cursor c = db.query("style_table", null, selection, selectionArgs, null, null, null);
		StyleDetail style = null;
		if(c.moveToFirst()){
			style = new StyleDetail();
			style.styleCode = c.getString(c.getColumnIndexOrThrow("style_code"));
			style.classID = c.getInt(c.getColumnIndexOrThrow("class_id"));
			style.className = c.getString(c.getColumnIndexOrThrow("class_name"));
			style.id = c.getString(c.getColumnIndexOrThrow("id"));
			style.imageNames = DataUtil.string2imageList(c.getString(c.getColumnIndexOrThrow("image_names")));
			style.imagePath = c.getString(c.getColumnIndexOrThrow("image_path"));
			style.isSale = c.getInt(c.getColumnIndexOrThrow("is_sale")) == 1 ? true : false;
			style.price = c.getDouble(c.getColumnIndexOrThrow("price"));
			style.shortCode = c.getString(c.getColumnIndexOrThrow("short_code"));
			style.stockAmount = c.getInt(c.getColumnIndexOrThrow("stock_amount"));
			style.styleName = c.getString(c.getColumnIndexOrThrow("style_name"));
			style.sysNodeId = c.getString(c.getColumnIndexOrThrow("sys_node_id"));
		}
		c.close();
		db.close();
		return style;
	}
	
	/**
	 * Returns the stored style_name, or "" when no style has this id, so callers cannot tell a
	 * missing style from an empty name.
	 */
	public static String getStyleNameById(Context context,String id){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[]{"style_name"};
		String selection = "id"+"=?";
		String[] selectionArgs = new String[]{id};
		Cursor c = db.query("style_table", columns, selection, selectionArgs, null, null, null);
		String styleName = "";
		if(c.moveToFirst()){
			styleName = c.getString(c.getColumnIndexOrThrow("style_name"));
		}
		
		c.close();
		db.close();
		return styleName;
	}
	/**
	 * Counts product rows with the given id; a count of one or more reports the product as
	 * present. updateStyle uses it to choose between updateProduct and insertProduct.
	 */
	public static boolean isProductExist(SQLiteDatabase db,String pId){

		Cursor c = db.rawQuery("select count(*) from "+"product_table"+" where "+"id"+"=?",
				new String[]{pId});
		int count = 0;
		if(c.moveToFirst()){
			count = c.getInt(0);
		}
		c.close();
		return count<=0?false:true;
	}
	/**
	 * Writes every product column except id, including style_id, so a product can be moved to
	 * another style this way. The result is true only when exactly one row matched.
	 */
	public static boolean updateProduct(SQLiteDatabase db,Product product){
		ContentValues cv = new ContentValues();
		cv.put("code_bar", product.codebar);
		cv.put("color_id", product.colorID);
		cv.put("color_name", product.colorName);
		cv.put("image", product.image);
		cv.put("price", product.price);
		cv.put("size_id", product.sizeID);
		cv.put("size_name", product.sizeName);
		cv.put("stock_amount", product.stockAmount);
		cv.put("style_id", product.styleId);
		
		int row = db.update("product_table", cv, "id"+"=?", new String[]{product.id});
		return row==1?true:false;
	}
	/**
	 * 更新商品库存
	 * @param shoppingCartList
	 * @return
	 */
	public static boolean updateProductStock(Context context,List<ShoppingCartItem> shoppingCartList){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try{
			for(ShoppingCartItem shoppingCartItem : shoppingCartList){
				ContentValues cv = new ContentValues();
				// The new stock is computed from the stockAmount held on the cart's Product, not
				// from the stored column. A product read with stock 10 and sold in amount 3 is
				// written as 7, even if the row changed since it was read. Nothing stops the
				// result going below zero: a stock of 2 with an amount of 3 stores -1.
				cv.put("stock_amount", shoppingCartItem.product.stockAmount - shoppingCartItem.amount);
				int row = db.update("product_table",cv , "id"+"=?", new String[]{shoppingCartItem.product.id});
				if(row>0){
					// The style's stock goes down by the amount, so every line of one style counts.
					// It is written only when the product row was actually updated.
					db.execSQL("update style_table set stock_amount = stock_amount - ? where id = ?",
							new Object[]{shoppingCartItem.amount, shoppingCartItem.product.styleId});
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			db.endTransaction();
			db.close();
		}
		
		return true;
 	}
	/**
	 * Inserts one product row including its id. insertOrThrow reports failure by throwing
	 * SQLException, which the transactional callers turn into a rollback.
	 */
	public static boolean insertProduct(SQLiteDatabase db,Product product) {
	

		ContentValues cv = new ContentValues();
		cv.put("id", product.id);
		cv.put("code_bar", product.codebar);
		cv.put("color_id", product.colorID);
		cv.put("color_name", product.colorName);
		cv.put("image", product.image);
		cv.put("price", product.price);
		cv.put("size_id", product.sizeID);
		cv.put("size_name", product.sizeName);
		cv.put("stock_amount", product.stockAmount);
		cv.put("style_id", product.styleId);
		long row = db.insertOrThrow("product_table", null, cv);
		
		return row==-1?false:true;
	}

	/**
	 * Returns all products of one style, or an empty list. No ORDER BY is given, so row order is
	 * whatever SQLite returns.
	 */
	public static List<Product> getProductListByStyleId(Context context,String styleId){
		List<Product> proList = new ArrayList<Product>();
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = "style_id"+"=?";
		String[] selectionArgs = new String[]{styleId};
		Cursor c = db.query("product_table", null, selection, selectionArgs, null, null, null);
		int codebarIndex          = c.getColumnIndexOrThrow("code_bar");
		int colorIdIndex          = c.getColumnIndexOrThrow("color_id");
		int colorNameIndex        = c.getColumnIndexOrThrow("color_name");
		int idIndex               = c.getColumnIndexOrThrow("id");
		int imageIndex            = c.getColumnIndexOrThrow("image");
		int priceIndex            = c.getColumnIndexOrThrow("price");
		int sizeIdIndex           = c.getColumnIndexOrThrow("size_id");
		int sizeNameIndex         = c.getColumnIndexOrThrow("size_name");
		int stockAmountIndex      = c.getColumnIndexOrThrow("stock_amount");
		int styleIdIndex          = c.getColumnIndexOrThrow("style_id");
		while(c.moveToNext()){
			Product pro = new Product();
			pro.codebar      = c.getString(codebarIndex);
			pro.colorID      = c.getInt(colorIdIndex);
			pro.colorName    = c.getString(colorNameIndex);
			pro.id           = c.getString(idIndex);
			pro.image        = c.getString(imageIndex);
			pro.price        = c.getDouble(priceIndex);
			pro.sizeID       = c.getInt(sizeIdIndex);
			pro.sizeName     = c.getString(sizeNameIndex);
			pro.stockAmount  = c.getInt(stockAmountIndex);
			pro.styleId      = c.getString(styleIdIndex);    
			
			proList.add(pro);
		}
		c.close();
		db.close();
		return proList;
		
	}
	/**
	 * Finds a product by code_bar. It returns null when none matches and maps only the first row
	 * if several share the code.
	 */
	public static Product getProductByBarCode(Context context,String barCode){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = "code_bar"+"=?";
		String[] selectionArgs = new String[]{barCode};
		Cursor c = db.query("product_table", null, selection, selectionArgs, null, null, null);
		Product pro = null;
		if(c.moveToFirst()){
			pro = new Product();
			pro.codebar      = c.getString(c.getColumnIndexOrThrow("code_bar"));
			pro.colorID      = c.getInt(c.getColumnIndexOrThrow("color_id"));
			pro.colorName    = c.getString(c.getColumnIndexOrThrow("color_name"));
			pro.id           = c.getString(c.getColumnIndexOrThrow("id"));
			pro.image        = c.getString(c.getColumnIndexOrThrow("image"));
			pro.price        = c.getDouble(c.getColumnIndexOrThrow("price"));
			pro.sizeID       = c.getInt(c.getColumnIndexOrThrow("size_id"));
			pro.sizeName     = c.getString(c.getColumnIndexOrThrow("size_name"));
			pro.stockAmount  = c.getInt(c.getColumnIndexOrThrow("stock_amount"));
			pro.styleId      = c.getString(c.getColumnIndexOrThrow("style_id"));    
		}
		c.close();
		db.close();
		return pro;
	}
	/**
	 * Inserts one customer under the sysNodeId passed in. getCustomerListBySysNodeId filters by
	 * the user's sysNodeID, so a customer stored under another id will not appear there.
	 */
	public static boolean insertCustomer(Context context,Customer customer,String sysNodeId){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", customer.id);
	    cv.put("birthDate", customer.birthDate);
	    cv.put("image_path", customer.imagepath);
	    cv.put("headImg", customer.headImg);
	    cv.put("memberCode", customer.memberCode);
	    cv.put("mobile", customer.mobile);
	    cv.put("name", customer.name);
	    cv.put("password", customer.password);
	    cv.put("sex", customer.sex);
	    cv.put("source", customer.source);
	    cv.put("totalInt", customer.totalInt);
	    cv.put("useInt", customer.useInt);
	    cv.put("weixin", customer.weixin);
	    cv.put("sys_node_id", sysNodeId);
	    cv.put("shortCode", customer.shortCode);
	    
	    long row = db.insertOrThrow("customer_table", null, cv);
	    db.close();
	    return row!=-1?true:false;
	}
	/**
	 * Lists the customers of the user's sysNodeID, ordered by shortCode, or returns an empty list.
	 * Sex, source, totalInt and useInt are read as ints.
	 */
	public static List<Customer> getCustomerListBySysNodeId(Context context){
		List<Customer> customerList = new ArrayList<Customer>();
		UserInfo userInfo = PreferencesUtil.getUserInfo(context);
		String sysNodeId = userInfo.sysNodeID;
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		String selection = "sys_node_id"+"=?";
		String[] selectionArgs = new String[]{sysNodeId};
		Cursor c = db.query("customer_table", null, selection, selectionArgs, null, null, "shortCode");
		int idIndex = c.getColumnIndexOrThrow("id");
		int birthDateIndex = c.getColumnIndexOrThrow("birthDate");
		int imagepathIndex = c.getColumnIndexOrThrow("image_path");
		int headImgIndex = c.getColumnIndexOrThrow("headImg");
		int memberCodeIndex = c.getColumnIndexOrThrow("memberCode");
		int mobileIndex = c.getColumnIndexOrThrow("mobile");
		int nameIndex = c.getColumnIndexOrThrow("name");
		int passwordIndex = c.getColumnIndexOrThrow("password");
		int sexIndex = c.getColumnIndexOrThrow("sex");
		int sourceIndex = c.getColumnIndexOrThrow("source");
		int totalIntIndex = c.getColumnIndexOrThrow("totalInt");
		int useIntIndex = c.getColumnIndexOrThrow("useInt");
		int weixinIndex = c.getColumnIndexOrThrow("weixin");
		int shortCodeIndex = c.getColumnIndexOrThrow("shortCode");
		while(c.moveToNext()){
			Customer customer = new Customer();
			customer.id = c.getString(idIndex);
			customer.birthDate = c.getString(birthDateIndex);
			customer.imagepath = c.getString(imagepathIndex);
			customer.headImg = c.getString(headImgIndex);
			customer.memberCode = c.getString(memberCodeIndex);
			customer.mobile = c.getString(mobileIndex);
			customer.name = c.getString(nameIndex);
			customer.password = c.getString(passwordIndex);
			customer.sex = c.getInt(sexIndex);
			customer.source = c.getInt(sourceIndex);
			customer.totalInt = c.getInt(totalIntIndex);
			customer.useInt = c.getInt(useIntIndex);
			customer.weixin = c.getString(weixinIndex);
			customer.shortCode = c.getString(shortCodeIndex);
			customerList.add(customer);
		}
		c.close();
		db.close();
		return customerList;
	}
	/**
	 * Deletes one customer by id; the result is true when at least one row was removed.
	 */
	public static boolean deleteCustomerById(Context context,String id){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete("customer_table", "id"+"=?", new String[]{id});
		db.close();
		return count>0?true:false;
	}
	/**
	 * Deletes the listed customers one by one without a transaction. The result is true if any row
	 * was removed, so 3 ids with only 1 stored still return true.
	 */
	public static boolean deleteCustomer(Context context,List<Customer> customerList){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		for(Customer customer:customerList){
			 count += db.delete("customer_table", "id"+"=?", new String[]{customer.id});
		}
		db.close();
		return count > 0 ? true:false;
	}
	/**
	 * Inserts or updates each customer by id in one transaction. The same imagePath and sysNodeId
	 * are written to every row. An exception skips setTransactionSuccessful, so endTransaction
	 * rolls back every customer written so far and false is returned.
	 */
	public static boolean updateCustomer(Context context,List<CustomerNotImagePath> customerList,String imagePath,String sysNodeId){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try{
			for(CustomerNotImagePath customer : customerList){
				if(!isCustomerExist(db, customer.id)){
					insertCustomer(db, customer,imagePath,sysNodeId);
				}else{
					updateCustomer(db, customer,imagePath,sysNodeId);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			db.endTransaction();
		}
		db.close();
		return true;
	}
	/**
	 * Writes every customer column except id. sys_node_id and image_path come from the arguments
	 * rather than the object, so an update can move a customer to another node. The result is true
	 * when at least one row matched.
	 */
	public static boolean updateCustomer(SQLiteDatabase db,CustomerNotImagePath customer,String imagePath,String sysNodeId) {
		int row = 0;
		ContentValues cv = new ContentValues();
		cv.put("birthDate", customer.birthDate);
	    cv.put("image_path", imagePath);
	    cv.put("headImg", customer.headImg);
	    cv.put("memberCode", customer.memberCode);
	    cv.put("mobile", customer.mobile);
	    cv.put("name", customer.name);
	    cv.put("password", customer.password);
	    cv.put("sex", customer.sex);
	    cv.put("source", customer.source);
	    cv.put("totalInt", customer.totalInt);
	    cv.put("useInt", customer.useInt);
	    cv.put("weixin", customer.weixin);
	    cv.put("sys_node_id", sysNodeId);
	    cv.put("shortCode", customer.shortCode);
	    
		row = db.update("customer_table", cv, "id"+"=?",
				new String[]{customer.id});
		return row > 0?true:false;
	}
	/**
	 * Unlike the batch overload, this leaves sys_node_id untouched, so the customer stays on its
	 * stored node. image_path comes from customer.imagepath. The result is true when at least one
	 * row matched.
	 */
	public static boolean updateCustomer(Context context,Customer customer){
		SqliteHelper helper = new SqliteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int row = 0;
		ContentValues cv = new ContentValues();
		cv.put("birthDate", customer.birthDate);
	    cv.put("image_path", customer.imagepath);
	    cv.put("headImg", customer.headImg);
	    cv.put("memberCode", customer.memberCode);
	    cv.put("mobile", customer.mobile);
	    cv.put("name", customer.name);
	    cv.put("password", customer.password);
	    cv.put("sex", customer.sex);
	    cv.put("source", customer.source);
	    cv.put("totalInt", customer.totalInt);
	    cv.put("useInt", customer.useInt);
	    cv.put("weixin", customer.weixin);
	    cv.put("shortCode", customer.shortCode);
		row = db.update("customer_table", cv, "id"+"=?",
				new String[]{customer.id});
		return row > 0?true:false;
	}
	/**
	 * Inserts a customer on the caller's handle with the given imagePath and sysNodeId. A rejected
	 * row throws SQLException from insertOrThrow, which makes updateCustomer(Context, List,
	 * String, String) roll back.
	 */
	public static boolean insertCustomer(SQLiteDatabase db,CustomerNotImagePath customer,String imagePath,String sysNodeId) {
		ContentValues cv = new ContentValues();
		cv.put("id", customer.id);
	    cv.put("birthDate", customer.birthDate);
	    cv.put("image_path", imagePath);
	    cv.put("headImg", customer.headImg);
	    cv.put("memberCode", customer.memberCode);
	    cv.put("mobile", customer.mobile);
	    cv.put("name", customer.name);
	    cv.put("password", customer.password);
	    cv.put("sex", customer.sex);
	    cv.put("source", customer.source);
	    cv.put("totalInt", customer.totalInt);
	    cv.put("useInt", customer.useInt);
	    cv.put("weixin", customer.weixin);
	    cv.put("sys_node_id", sysNodeId);
	    cv.put("shortCode", customer.shortCode);
	    
	    long row = db.insertOrThrow("customer_table", null, cv);
	    return row!=-1?true:false;
	}
	/**
	 * Counts customer rows with the given id; any count of one or more reports the customer as
	 * present, which decides between insert and update in the batch upsert.
	 */
	public static boolean isCustomerExist(SQLiteDatabase db,String cId){
		int count = 0;
		Cursor c = db.rawQuery("select count(*) from "+"customer_table"+" where "+"id"+"=?",
				new String[]{cId});
		if(c.moveToFirst()){
			count = c.getInt(0);
		}
		c.close();
		return count<=0?false:true;
	}

	
	
	
}
