/*
 * Table and column names for the local SQLite database, with one nested class per table.
 * SqliteHelper builds its CREATE TABLE statements from them, so each string is the literal SQL
 * name, and any code that queries these tables must use the same constants.
 */
package com.galvotec.epos.data;

import android.provider.BaseColumns;

/**
 * 本地数据库的表名和列名
 */
public final class MetaDataContract {

	/**
	 * BaseColumns adds the _ID and _COUNT names, but the tables are created with ID ("id") as the
	 * primary key and no _id column.
	 */
	public static final class StyleContract implements BaseColumns {

		public static final String TABLE_NAME = "style_table";
		public static final String ID = "id";
		public static final String STYLE_CODE = "style_code";
		public static final String SYS_NODE_ID = "sys_node_id";
		public static final String CLASS_ID = "class_id";
		public static final String CLASS_NAME = "class_name";
		public static final String STYLE_NAME = "style_name";
		public static final String IS_SALE = "is_sale";
		public static final String IMAGE_PATH = "image_path";
		public static final String IMAGE_NAMES = "image_names";
		public static final String SHORT_CODE = "short_code";
		/**
		 * Created as VARCHAR, so SQLite stores prices as text and ORDER BY on this column compares
		 * strings, putting "10" before "9".
		 */
		public static final String PRICE = "price";
		public static final String STOCK_AMOUNT = "stock_amount";

	}

	public static final class ProductContract implements BaseColumns {
		public static final String TABLE_NAME = "product_table";
		public static final String ID = "id";
		/**
		 * Links a product row to a style row by id; SqliteHelper declares no foreign key, so only
		 * the code that writes rows keeps that link valid.
		 */
		public static final String STYLE_ID = "style_id";
		public static final String COLOR_ID = "color_id";
		public static final String COLOR_NAME = "color_name";
		public static final String PRICE = "price";
		public static final String SIZE_NAME = "size_name";
		public static final String IMAGE = "image";
		public static final String STOCK_AMOUNT = "stock_amount";
		public static final String SIZE_ID = "size_id";
		public static final String CODE_BAR = "code_bar";
	}

	public static final class CustomerContract implements BaseColumns {
		public static final String TABLE_NAME = "customer_table";
		public static final String ID = "id";
		public static final String BIRTH_DATE = "birthDate";
		public static final String HEAD_IMG = "headImg";
		public static final String MEMBER_CODE = "memberCode";
		public static final String MOBILE = "mobile";
		public static final String IMAGE_PATH = "image_path";
		public static final String NAME = "name";
		public static final String PASSWORD = "password";
		public static final String SEX = "sex";
		public static final String SOURCE = "source";
		public static final String TOTAL_INT = "totalInt";
		public static final String USE_INT = "useInt";
		public static final String SYS_NODE_ID = "sys_node_id";
		public static final String SHORT_CODE = "shortCode";
		public static final String WEIXIN = "weixin";
	}
}
