/*
 * Creates the local SQLite database holding the style, product and customer tables described in
 * MetaDataContract. The helper creates the file on the first request for a readable or writable
 * database, and onCreate then builds all three tables in one transaction. Schema changes have no
 * migration path, because onUpgrade does nothing.
 */
package com.galvotec.epos.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "EPos.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; that method is
	 * empty, so their tables keep the old columns.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Inserts must supply sys_node_id, style_name, is_sale, image_path and price, which are the
	 * NOT NULL columns. id is the text primary key, so a second row with the same id conflicts.
	 */
	private static final String CREATE_TABLE_STYLE = "CREATE TABLE "
			+ MetaDataContract.StyleContract.TABLE_NAME
			+ "("
			+ MetaDataContract.StyleContract.ID
			+ " VARCHAR PRIMARY KEY,"
			+ MetaDataContract.StyleContract.STYLE_CODE
			+ "  VARCHAR NULL,"
			+ MetaDataContract.StyleContract.SYS_NODE_ID
			+ " VARCHAR NOT NULL,"
			+ MetaDataContract.StyleContract.CLASS_ID
			+ " INTEGER　NULL,"
			+ MetaDataContract.StyleContract.CLASS_NAME
			+ " VARCHAR NULL,"
			+ MetaDataContract.StyleContract.STYLE_NAME
			+ " VARCHAR NOT NULL,"
			+ MetaDataContract.StyleContract.IS_SALE
			+ " INTEGER NOT NULL,"
			+ MetaDataContract.StyleContract.IMAGE_PATH
			+ " VARCHAR NOT NULL,"
			+ MetaDataContract.StyleContract.IMAGE_NAMES
			+ " VARCHAR NULL,"
			+ MetaDataContract.StyleContract.SHORT_CODE
			+ " VARCHAR NULL,"
			+ MetaDataContract.StyleContract.PRICE
			+ " VARCHAR NOT NULL,"
			+ MetaDataContract.StyleContract.STOCK_AMOUNT + " INTEGER　NULL)";
	private static final String CREATE_TABLE_PRODUCT = "CREATE TABLE "
			+ MetaDataContract.ProductContract.TABLE_NAME + "("
			+ MetaDataContract.ProductContract.ID + " VARCHAR PRIMARY KEY,"
			+ MetaDataContract.ProductContract.STYLE_ID
			+ " VARCHAR NOT NULL,"
			+ MetaDataContract.ProductContract.COLOR_ID
			+ " INTEGER　NULL,"
			+ MetaDataContract.ProductContract.COLOR_NAME
			+ " VARCHAR NULL,"
			+ MetaDataContract.ProductContract.PRICE
			+ " VARCHAR NOT NULL,"
			+ MetaDataContract.ProductContract.SIZE_NAME
			+ " VARCHAR NULL,"
			+ MetaDataContract.ProductContract.IMAGE
			+ " VARCHAR NULL,"
			+ MetaDataContract.ProductContract.STOCK_AMOUNT
			+ " INTEGER　NULL,"
			+ MetaDataContract.ProductContract.SIZE_ID
			+ " INTEGER　NULL,"
			+ MetaDataContract.ProductContract.CODE_BAR + " VARCHAR NULL)";

	/**
	 * sex, sys_node_id and shortCode are NOT NULL, so a customer row missing any of them fails to
	 * insert.
	 */
	private static final String CREATE_TABLE_CUSTOMER = "CREATE TABLE "
			+ MetaDataContract.CustomerContract.TABLE_NAME + "("
			+ MetaDataContract.CustomerContract.ID + " VARCHAR PRIMARY KEY,"
			+ MetaDataContract.CustomerContract.BIRTH_DATE
			+ " VARCHAR NULL,"
			+ MetaDataContract.CustomerContract.HEAD_IMG + " VARCHAR NULL,"
			+ MetaDataContract.CustomerContract.MEMBER_CODE
			+ " VARCHAR NULL,"
			+ MetaDataContract.CustomerContract.MOBILE + " VARCHAR NULL,"
			+ MetaDataContract.CustomerContract.IMAGE_PATH
			+ " VARCHAR NULL,"
			+ MetaDataContract.CustomerContract.NAME + " VARCHAR NULL,"
			+ MetaDataContract.CustomerContract.PASSWORD
			+ " VARCHAR NULL,"
			+ MetaDataContract.CustomerContract.SEX
			+ " INTEGER NOT NULL,"
			+ MetaDataContract.CustomerContract.SOURCE + " INTEGER NULL,"
			+ MetaDataContract.CustomerContract.TOTAL_INT + " INTEGER NULL,"
			+ MetaDataContract.CustomerContract.USE_INT + " INTEGER NULL,"
			+ MetaDataContract.CustomerContract.SYS_NODE_ID + " VARCHAR NOT NULL,"
			+ MetaDataContract.CustomerContract.SHORT_CODE + " VARCHAR NOT NULL,"
			+ MetaDataContract.CustomerContract.WEIXIN + " VARCHAR NULL)";

	public SqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The three CREATE statements share one transaction, so they are kept together or not
			// at all: if one throws, setTransactionSuccessful is skipped and endTransaction rolls
			// all of them back.
			db.beginTransaction();// 手动设置开始事务
			db.execSQL(CREATE_TABLE_STYLE);
			db.execSQL(CREATE_TABLE_PRODUCT);
			db.execSQL(CREATE_TABLE_CUSTOMER);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Runs on both paths, so the transaction is always closed; it commits only if it was
			// marked successful.
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
