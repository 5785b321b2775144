/*
 * Creates the app's SQLite database at schema version 7 with four tables: saved DIY file paths,
 * collected URLs, GIF source URIs and notices. A fresh install runs all four create statements in
 * onCreate. An upgrade creates only the tables added after the old version, so each create method
 * must stay paired with its version check. The table names are top-level constants so that other
 * code can query the same tables.
 */
package com.selravel.facemaker.model.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 应用数据库的建表与升级帮助类
 */
class AppSqliteOpenHelper(context: Context): SQLiteOpenHelper(context, "db_face_maker_app", null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.let {
            createTableDiyFile(it)
            createTableCollectFile(it)
            createTableGifSourceFile(it)
            createTableNotice(it)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.let {
            // Each check stands alone, so upgrading from version 3 runs all four creates, while
            // upgrading from 6 adds only the notice table; tables that already exist are never
            // altered.
            if (oldVersion < 4) {
                createTableDiyFile(it)
            }
            if (oldVersion < 5) {
                createTableCollectFile(it)
            }
            if (oldVersion < 6) {
                createTableGifSourceFile(it)
            }
            if (oldVersion < 7) {
                createTableNotice(it)
            }
        }
    }

    private fun createTableDiyFile(db: SQLiteDatabase) {
        db.execSQL("create table $TB_DIY_FILE (id integer primary key autoincrement, file_path var_char(500) not null);")
    }

    private fun createTableCollectFile(db: SQLiteDatabase) {
        db.execSQL("create table $TB_COLLECT_FILE (id text primary key, url var_char(500) not null, crt_dt integer default 0);")
    }

    private fun createTableGifSourceFile(db: SQLiteDatabase) {
        db.execSQL("create table $TB_GIF_SOURCE_FILE (id integer primary key autoincrement, type integer not null default 0, uri var_char(500) not null, crt_dt integer default 0, opt_dt integer default 0);")
    }

    private fun createTableNotice(db: SQLiteDatabase) {
        db.execSQL("create table $TB_NOTICE (id var_char(32) primary key, notice_title var_char(64) not null, notice_content text, uri var_char(512), crt_dt integer default 0, read integer default 0);")
    }

}

/**
 * Raising this number makes existing installs run onUpgrade, so a new table needs a create call in
 * onCreate and a matching version check in onUpgrade.
 */
private const val VERSION = 7

const val TB_DIY_FILE = "tb_diy_file"

const val TB_COLLECT_FILE = "tb_collect_file"

const val TB_GIF_SOURCE_FILE = "tb_gif_source_file"

const val TB_NOTICE = "tb_notice"
