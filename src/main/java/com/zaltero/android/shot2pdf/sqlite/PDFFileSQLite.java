/*
 * Static names for the app's SQLite cache database, its PDF file table and that table's columns.
 */
package com.zaltero.android.shot2pdf.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 功能说明：PDF文档的缓存数据库
 * 
 */
public class PDFFileSQLite{
	/**
	 * Static, so every user shares one database handle.
	 */
	private static SQLiteDatabase mSQLiteDatabase = null;
	//存放上下文对象
	private static Context mContext = null;
	
	// 数据库的名称
	public static final String DATABASE_NAME = "ShotToPDF.db";
	// PDF文件表的名称
	public static final String TABLE_NAME_PDF = "pdfFileTable";
	// 表的字段数据
	public static final String TABLE_PDF_ITEM[] = {"_id", "filePath", "fileName", "isWater"};
}
