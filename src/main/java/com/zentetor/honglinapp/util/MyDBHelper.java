/*
 * Defines the local SQLite database: six tables, each with a text DayTime column, plus the public
 * table names that MyDBManager uses for every insert, query and delete. SQLiteOpenHelper calls
 * onCreate the first time the file is opened and onUpgrade when the stored version is lower than
 * DB_VERSION. Both paths run the same six create statements.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 作用：数据库Helper
 */

public class MyDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "HongLin.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold a
     * file created with an older number.
     */
    private static final int DB_VERSION = 1;

    /**
     * No table declares a primary key or unique column, so the same DayTime can be inserted many
     * times, and the DayTime queries then return every one of those rows.
     */
    public static final String SLEEP_TABLE_NAME = "SleepTable";
    public static final String ACTIVITY_TABLE_NAME = "ActivityTable";
    public static final String SPORTS_TABLE_NAME = "SportsTable";
    public static final String XINLV_TABLE_NAME = "XinlvTable";
    public static final String XUEYA_TABLE_NAME = "XueyaTable";
    public static final String XUEYANG_TABLE_NAME = "XueyangTable";


    //记录日常睡眠数据
    private static final String SLEEP_TABLE_CREATE =
            "create table if not exists " + SLEEP_TABLE_NAME + " (" +
                    "DayTime text, " +
                    "SleepTime integer, " +
                    "SleepType integer, " +
                    "SleepScore integer, " +
                    "StartTime text, " +
                    "EndTime text)";

    //记录日常运动数据
    private static final String ACTIVITY_TABLE_CREATE =
            "create table if not exists " + ACTIVITY_TABLE_NAME + " (" +
                    "DayTime text, " +
                    "Bushu integer, " +
                    "Kll integer, " +
                    "Distance integer)";

    //记录日常心率数据
    private static final String XINLV_TABLE_CREATE =
            "create table if not exists " + XINLV_TABLE_NAME + " (" +
                    "DayTime text, " +
                    "Xinlv integer)";

    //记录日常血压数据
    private static final String XUEYA_TABLE_CREATE =
            "create table if not exists " + XUEYA_TABLE_NAME + " (" +
                    "DayTime text, " +
                    "HighXueya integer, " +
                    "LowXueya integer)";

    //记录日常血氧数据
    private static final String XUEYANG_TABLE_CREATE =
            "create table if not exists " + XUEYANG_TABLE_NAME + " (" +
                    "DayTime text, " +
                    "Xueyang integer)";

    //记录运动数据
    private static final String SPORTS_TABLE_CREATE =
            "create table if not exists " + SPORTS_TABLE_NAME + " (" +
                    "DayTime text, " +
                    "BeginTime text, " +
                    "Duration integer, " +
                    "SportsType integer," +
                    "LngArr text, " +
                    "LatArr text, " +
                    "Step integer, " +
                    "Kll integer, " +
                    "Distance integer, " +
                    "Peisu integer)";


    public MyDBHelper(Context context) {
        // Passing null as the cursor factory makes queries return the default SQLite cursor type.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of these statements carries no dependency, since no table refers to another.
        db.execSQL(SLEEP_TABLE_CREATE);
        db.execSQL(ACTIVITY_TABLE_CREATE);
        db.execSQL(XINLV_TABLE_CREATE);
        db.execSQL(XUEYA_TABLE_CREATE);
        db.execSQL(XUEYANG_TABLE_CREATE);
        db.execSQL(SPORTS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every create statement uses "if not exists", so an upgrade only adds tables that are
        // missing; existing tables keep their old columns and their rows.
        onCreate(db);//如果数据库升级，重新创建表
    }
}
