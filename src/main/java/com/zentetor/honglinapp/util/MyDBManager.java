/*
 * Stores and reads the records of the six tables defined by MyDBHelper through one writable
 * SQLiteDatabase, which a lazily created singleton opens once and every method shares. Each add
 * method copies a model's fields into ContentValues and inserts them in its own transaction,
 * logging any failure instead of reporting it. Each query method selects rows by a DayTime string,
 * or for workouts by one of several modes, and rebuilds a list of models that is empty when
 * nothing matches. Workout coordinate lists are written as two comma-joined text columns and split
 * back into integer lists on read. getInstance is the only way to obtain an object, so it must be
 * called before any other method.
 */
package com.zentetor.honglinapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zentetor.honglinapp.home.homeModel.ActivityModel;
import com.zentetor.honglinapp.home.homeModel.SleepModel;
import com.zentetor.honglinapp.home.homeModel.XinlvModel;
import com.zentetor.honglinapp.home.homeModel.XueyaModel;
import com.zentetor.honglinapp.home.homeModel.XueyangModel;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;

import java.util.ArrayList;

/**
 * 作用：数据库管理器
 */

public class MyDBManager {
    /**
     * Opened once in the constructor; every read and write in this class goes through this one
     * connection.
     */
    private SQLiteDatabase db;
    private Context mContext;

    private static MyDBManager instance;

    private MyDBManager(Context context) {
        mContext = context;
        SQLiteOpenHelper dbHelper = new MyDBHelper(mContext);
        // getWritableDatabase creates the file or upgrades it through MyDBHelper's onCreate or
        // onUpgrade, so the tables exist before any method runs.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Only the call that finds no instance uses its context; every later call returns the stored
     * object and ignores the argument it was given.
     */
    public static MyDBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MyDBManager.class) {
                // Checked again inside the lock so that two threads that both saw null do not each
                // build an instance and open a second connection.
                if (instance == null) {
                    instance = new MyDBManager(context);
                }
            }
        }
        return instance;
    }

    public void addActivityData(ActivityModel model) {
        // One insert is wrapped in a transaction so that setTransactionSuccessful marks the
        // commit; if anything above it throws, that call is skipped and endTransaction rolls the
        // insert back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("DayTime", model.dayTime);
            values.put("Bushu", model.bushu);
            values.put("Kll", model.kll);
            values.put("Distance", model.distance);
            // insertOrThrow throws SQLException on failure instead of returning -1 as insert does,
            // which is what lets the catch block below see the error.
            db.insertOrThrow(MyDBHelper.ACTIVITY_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception from building or inserting the row is only logged at debug level; the
            // method returns normally, so the caller cannot tell that no row was written.
            Log.d("addActivity", "Error while trying to add post to database");
        } finally {
            // Runs on both the success and the failure path, so the transaction begun above is
            // closed before the method returns and the shared connection is left outside any
            // transaction.
            db.endTransaction();
        }
    }

    public void addSleepData(SleepModel model) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("DayTime", model.dayTime);
            values.put("SleepTime", model.sleepTime);
            values.put("SleepType", model.sleepType);
            values.put("SleepScore", model.sleepScore);
            // The columns are StartTime and EndTime while the model fields are sleepStartTime and
            // sleepEndTime; querySleepData maps them back the same way.
            values.put("StartTime", model.sleepStartTime);
            values.put("EndTime", model.sleepEndTime);
            db.insertOrThrow(MyDBHelper.SLEEP_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("addSleep", "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }
    }

    public void addXinlvData(XinlvModel model) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("DayTime", model.dayTime);
            values.put("Xinlv", model.xinlv);
            // Same transaction and logging pattern as addActivityData, with only DayTime and Xinlv
            // written.
            db.insertOrThrow(MyDBHelper.XINLV_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("addXinlv", "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }
    }

    public void addXueyaData(XueyaModel model) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("DayTime", model.dayTime);
            // HighXueya and LowXueya are stored as two separate columns of the same row and read
            // back together by queryXueyaData.
            values.put("HighXueya", model.highXueya);
            values.put("LowXueya", model.lowXueya);
            db.insertOrThrow(MyDBHelper.XUEYA_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("addXueya", "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }
    }

    public void addXueyangData(XueyangModel model) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("DayTime", model.dayTime);
            // Same pattern again, with only DayTime and Xueyang written.
            values.put("Xueyang", model.xueyang);
            db.insertOrThrow(MyDBHelper.XUEYANG_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("addXueyang", "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }
    }

    public void addSportsData(SportsModel model) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("DayTime", model.dayTime);
            values.put("BeginTime", model.beginTime);
            values.put("Duration", model.duration);
            values.put("SportsType", model.sportsType);

            // The coordinate lists are flattened into text: for example lngArr [1, 2, 3] becomes
            // "1,2,3". An empty list stores the empty string, which querySportsData reads back as
            // a workout with no points.
            String lngStr = "";
            String latStr = "";
            // latArr is read with the same index, so it must be at least as long as lngArr; a
            // shorter one makes get(i) throw, the catch below logs it, and no row is stored.
            for (int i = 0; i < model.lngArr.size(); i++) {
                if (i == 0) {
                    lngStr += String.valueOf(model.lngArr.get(i));
                    latStr += String.valueOf(model.latArr.get(i));
                } else {
                    lngStr += "," + String.valueOf(model.lngArr.get(i));
                    latStr += "," + String.valueOf(model.latArr.get(i));
                }
            }
            values.put("LngArr", lngStr);
            values.put("LatArr", latStr);

            values.put("Step", model.step);
            values.put("Kll", model.kll);
            values.put("Distance", model.distance);
            values.put("Peisu", model.peisu);
            db.insertOrThrow(MyDBHelper.SPORTS_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("addSports", "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every Activity row whose DayTime equals time exactly, in SQLite's order; the list is
     * empty when none match and holds several entries when the same day was inserted more than
     * once.
     */
    public ArrayList<ActivityModel> queryActivityData(String time) {
        ArrayList<ActivityModel> list = new ArrayList<>();
        // Null columns select every column, so all four fields can be looked up by name below.
        Cursor cursor = db.query(MyDBHelper.ACTIVITY_TABLE_NAME, null, "DayTime=?", new
                String[]{time}, null, null, null);
        while (cursor.moveToNext()) {
            // Columns are looked up by name, so these reads do not depend on the column order in
            // the create statement.
            String dayTime = cursor.getString(cursor.getColumnIndex("DayTime"));
            int bushu = cursor.getInt(cursor.getColumnIndex("Bushu"));

            int kll = cursor.getInt(cursor.getColumnIndex("Kll"));
            int distance = cursor.getInt(cursor.getColumnIndex("Distance"));

            ActivityModel activityModel = new ActivityModel(dayTime, bushu, kll, distance);
            list.add(activityModel);
        }
        // The cursor is closed only after the loop has copied every row into plain model objects,
        // so the returned list does not depend on it.
        cursor.close();
        return list;
    }

    /**
     * Same exact DayTime match as queryActivityData; StartTime and EndTime come back as the text
     * they were stored with.
     */
    public ArrayList<SleepModel> querySleepData(String time) {
        ArrayList<SleepModel> list = new ArrayList<>();
        Cursor cursor = db.query(MyDBHelper.SLEEP_TABLE_NAME, null, "DayTime=?", new
                String[]{time}, null, null, null);
        while (cursor.moveToNext()) {
            String dayTime = cursor.getString(cursor.getColumnIndex("DayTime"));
            int sleepTime = cursor.getInt(cursor.getColumnIndex("SleepTime"));
            int sleepType = cursor.getInt(cursor.getColumnIndex("SleepType"));
            int sleepScore = cursor.getInt(cursor.getColumnIndex("SleepScore"));
            String sleepStartTime = cursor.getString(cursor.getColumnIndex("StartTime"));
            String sleepEndTime = cursor.getString(cursor.getColumnIndex("EndTime"));

            SleepModel sleepModel = new SleepModel(dayTime, sleepTime, sleepType, sleepScore,
                    sleepStartTime, sleepEndTime);
            list.add(sleepModel);
        }
        cursor.close();
        return list;
    }

    /**
     * One XinlvModel per stored reading whose DayTime equals time exactly, so a day with several
     * inserts yields several models.
     */
    public ArrayList<XinlvModel> queryXinlvData(String time) {
        ArrayList<XinlvModel> list = new ArrayList<>();
        Cursor cursor = db.query(MyDBHelper.XINLV_TABLE_NAME, new String[]{}, "DayTime=?", new
                String[]{time}, null, null, null);
        while (cursor.moveToNext()) {
            String dayTime = cursor.getString(cursor.getColumnIndex("DayTime"));
            int xinlv = cursor.getInt(cursor.getColumnIndex("Xinlv"));

            XinlvModel xinlvModel = new XinlvModel(dayTime, xinlv);
            list.add(xinlvModel);
        }
        cursor.close();
        return list;
    }

    /**
     * Each model pairs the HighXueya and LowXueya values of one row.
     */
    public ArrayList<XueyaModel> queryXueyaData(String time) {
        ArrayList<XueyaModel> list = new ArrayList<>();
        Cursor cursor = db.query(MyDBHelper.XUEYA_TABLE_NAME, new String[]{}, "DayTime=?", new
                String[]{time}, null, null, null);
        while (cursor.moveToNext()) {
            String dayTime = cursor.getString(cursor.getColumnIndex("DayTime"));
            int highxueya = cursor.getInt(cursor.getColumnIndex("HighXueya"));
            int lowxueya = cursor.getInt(cursor.getColumnIndex("LowXueya"));

            XueyaModel xueyaModel = new XueyaModel(dayTime, highxueya, lowxueya);
            list.add(xueyaModel);
        }
        cursor.close();
        return list;
    }

    /**
     * Exact DayTime match on the Xueyang table, one model per row.
     */
    public ArrayList<XueyangModel> queryXueyangData(String time) {
        ArrayList<XueyangModel> list = new ArrayList<>();
        Cursor cursor = db.query(MyDBHelper.XUEYANG_TABLE_NAME, null, "DayTime=?", new
                String[]{time}, null, null, null);
        while (cursor.moveToNext()) {
            String dayTime = cursor.getString(cursor.getColumnIndex("DayTime"));
            int xueyang = cursor.getInt(cursor.getColumnIndex("Xueyang"));

            XueyangModel xueyangModel = new XueyangModel(dayTime, xueyang);
            list.add(xueyangModel);
        }
        cursor.close();
        return list;
    }

    /**
     * queryMode picks the filter. 0 matches BeginTime exactly. 1 treats time as a DayTime prefix
     * (time + "%"), so a "%" or "_" inside time also acts as a wildcard. 2 matches DayTime and
     * SportsType exactly. Any other value ignores time and returns every row. sportsType is used
     * only by 2. Modes 1 and 2 sort by DayTime descending, the last mode by BeginTime descending,
     * and 0 leaves the order to SQLite.
     */
    public ArrayList<SportsModel> querySportsData(String time, int sportsType, int queryMode) {
        ArrayList<SportsModel> list = new ArrayList<>();
        Cursor cursor;
        if (queryMode == 0) {
            cursor = db.query(MyDBHelper.SPORTS_TABLE_NAME, null, "BeginTime=?", new
                    String[]{time}, null, null, null);
        } else if (queryMode == 1) {
            // The pattern is bound as a parameter, so time can change only the LIKE pattern and
            // not the SQL. For example, time "ab" matches DayTime "ab" and "abc" but not "xab",
            // and SQLite's LIKE also ignores ASCII case by default.
            cursor = db.rawQuery("select * from " + MyDBHelper.SPORTS_TABLE_NAME + " where " +
                    "DayTime like ? ORDER BY DayTime DESC", new String[]{time + "%"});
        } else if (queryMode == 2) {
            cursor = db.rawQuery("select * from " + MyDBHelper.SPORTS_TABLE_NAME + " where " +
                    "DayTime=? and SportsType=?  ORDER BY DayTime DESC", new String[]{time,
                    String.valueOf(sportsType)});
        } else {
            cursor = db.rawQuery("select * from " + MyDBHelper.SPORTS_TABLE_NAME + " ORDER BY " +
                    "BeginTime DESC", null);
        }

        while (cursor.moveToNext()) {
            // Every branch selects all ten columns: mode 0 passes null columns and the others use
            // select *, so each name lookup here finds its column.
            String dayTime = cursor.getString(cursor.getColumnIndex("DayTime"));
            String beginTime = cursor.getString(cursor.getColumnIndex("BeginTime"));
            int duration = cursor.getInt(cursor.getColumnIndex("Duration"));
            int type = cursor.getInt(cursor.getColumnIndex("SportsType"));
            String lngArr = cursor.getString(cursor.getColumnIndex("LngArr"));
            String latArr = cursor.getString(cursor.getColumnIndex("LatArr"));
            int step = cursor.getInt(cursor.getColumnIndex("Step"));
            int kll = cursor.getInt(cursor.getColumnIndex("Kll"));
            int distance = cursor.getInt(cursor.getColumnIndex("Distance"));
            int peisu = cursor.getInt(cursor.getColumnIndex("Peisu"));

            SportsModel sportsModel = new SportsModel();
            sportsModel.dayTime = dayTime;
            sportsModel.beginTime = beginTime;
            sportsModel.duration = duration;
            sportsModel.sportsType = type;
            // An empty LngArr marks a workout saved without points, so the coordinate lists stay
            // as SportsModel's constructor made them.
            if (lngArr.length() > 0) {
                // Splitting "1,2,3" gives three strings; lat is indexed with the same i, so both
                // columns must hold the same count, and each entry must parse as an int or
                // parseInt throws NumberFormatException out of this method.
                String lng[] = lngArr.split(",");
                String lat[] = latArr.split(",");
                for (int i = 0; i < lng.length; i++) {
                    sportsModel.lngArr.add(Integer.parseInt(lng[i]));
                    sportsModel.latArr.add(Integer.parseInt(lat[i]));
                }
            }
            sportsModel.step = step;
            sportsModel.kll = kll;
            sportsModel.distance = distance;
            sportsModel.peisu = peisu;
            list.add(sportsModel);
        }
        cursor.close();
        return list;
    }


    /**
     * Removes every workout whose BeginTime equals time exactly, the same key that queryMode 0
     * reads by; no match removes nothing, and unlike the add methods any SQLiteException reaches
     * the caller.
     */
    public void delectSportsDatas(String time) {
        db.delete(MyDBHelper.SPORTS_TABLE_NAME, "BeginTime=?", new String[]{time});
    }

    /**
     * Empties the six tables one after another, each delete committing on its own; the tables and
     * their columns remain, and a failure part way through leaves the earlier tables already
     * empty.
     */
    public void delectAllDBDatas() {
        db.delete(MyDBHelper.ACTIVITY_TABLE_NAME, null, null);
        db.delete(MyDBHelper.SLEEP_TABLE_NAME, null, null);
        db.delete(MyDBHelper.XINLV_TABLE_NAME, null, null);
        db.delete(MyDBHelper.XUEYA_TABLE_NAME, null, null);
        db.delete(MyDBHelper.XUEYANG_TABLE_NAME, null, null);
        db.delete(MyDBHelper.SPORTS_TABLE_NAME, null, null);
    }

}
