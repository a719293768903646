/*
 * Keeps one SQLite file for a meter-reading workflow. It creates the Tasks, Action, Pics,
 * Indications, Settings and NewSub tables, stages column values in one shared ContentValues
 * buffer, and turns query results into model objects or plain collections. Callers fill the buffer
 * with putInt, putString or putBlob and then call insert or update, which write the staged fields
 * and clear them. A put with no write after it carries over into the next write. Most public
 * methods call ensureOpen first, and the sync queries pick rows by the status numbers 0, 2 and 3.
 */
package am.ena.database;

import am.ena.model.ChildPictures;
import am.ena.model.Meter;
import am.ena.model.MeterRecord;
import am.ena.model.NewSubRecord;
import am.ena.smartmeter.MyApp;
import am.ena.utils.AppLog;
import am.ena.utils.Crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted", "unused"})
public class DatabaseHelper extends SQLiteOpenHelper {

    // Log tag for every AppLog call in this class; it is the runtime simple class name.
    private final String tag = this.getClass().getSimpleName();
    private final String databaseName;
    // Shared handle used by every query. The constructor, openDatabase or onCreate sets it, and it
    // stays null if the constructor's getWritableDatabase call failed, until ensureOpen opens the
    // file by path.
    private SQLiteDatabase database = null;
    // One buffer shared by all put methods. It keeps staged fields across calls until insert or a
    // completed update clears it, so staging for two rows must not overlap.
    private final ContentValues values;
    private final Context context;

    // The file name is fixed and the version goes to SQLiteOpenHelper. An existing file is opened
    // directly by path, so the helper's create and upgrade callbacks do not run on that path. A
    // missing file is created through getWritableDatabase, which runs onCreate and seeds Settings.
    public DatabaseHelper(Context context, int version) {
        super(context, "meter.db", null, version);
        this.context = context;
        this.databaseName = "meter.db";

        AppLog.error(tag, "DBHandler starting");

        values = new ContentValues();

        // Existence is checked through getDatabasePath, which is where getWritableDatabase creates
        // the file.
        if (databaseExists("meter.db")) {
            openDatabase(); // С существующей базой
        } else {
            try {
                database = getWritableDatabase();
            } catch (Exception e) {
                // A failure here is only logged and leaves database null; the next ensureOpen then
                // tries to open the file by path.
                AppLog.error(tag, e.getMessage());
            }
        }
    }

    // Stores the int as its decimal text, so 42 becomes "42". When crypt is set, that text is
    // first passed to Crypto.encrypt with MyApp.settings.getImei() as the first argument. If
    // anything throws, the trace is printed and the field is not staged, so a later insert goes
    // ahead without it.
    private void putInt(String field, int value, boolean crypt) {
        try {
            if (crypt) {
                values.put(field, Crypto.encrypt(MyApp.settings.getImei(), String.valueOf(value)));
            } else {
                values.put(field, String.valueOf(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same staging as putInt, for text. With crypt off, a null value is staged as SQL NULL by
    // ContentValues.
    private void putString(String field, String value, boolean crypt) {
        try {
            if (crypt) {
                values.put(field, Crypto.encrypt(MyApp.settings.getImei(), value));
            } else {
                values.put(field, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Открываем файл базы с указанным именем в папке приложения
     */
    private void openDatabase() {
        // The path is the app's data directory plus "/databases/" plus the file name. The flags
        // ask for read-write without creation, so a missing file makes this call throw rather than
        // create it.
        database = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/" + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /* Put and insert */

    private void clearValues() {
        values.clear();
    }

    // Reopens only when the handle is missing or closed. Exceptions from openDatabase are not
    // caught here and reach the caller.
    private void ensureOpen() {
        if (database == null) {
            openDatabase();
        } else if (!database.isOpen()) {
            openDatabase();
        }
    }

    private boolean databaseExists(String dbName) {
        return context.getDatabasePath(dbName).exists();
    }

    /**
     * Insert
     *
     * @param sTableName - table name
     */
    public int insert(String sTableName) {
        // SQLiteDatabase.insert returns the new row ID, or -1 on failure, narrowed here to int.
        // The buffer is cleared whether or not the insert succeeded, so a retry must stage the
        // values again.
        ensureOpen();
        int result = (int) database.insert(sTableName, null, values);
        clearValues();
        return result;
    }

    /**
     * Update rows whose field equals the given string value
     *
     * @param sTable - table name
     * @param strColl - field name
     * @param nID - value of the field in the updated rows
     * @return changed row count
     */
    public int update(String sTable, String strColl, String nID) {
        if (values == null) {
            AppLog.error(tag, "updateDB null values");
            return -1;
        }
        // Both null checks return -1 before the database is touched and before clearValues, so the
        // staged fields stay in the buffer for the next write.
        if (strColl == null) {
            AppLog.error(tag, "updateDB null strColl");
            return -1;
        }
        if (nID == null) {
            AppLog.error(tag, "updateDB null strValue");
            return -1;
        }
        ensureOpen();
        // Only the column name is formatted into the text. For strColl "ID" and nID "7", the
        // clause is "ID = ?" and "7" is bound as its argument.
        String strWhere = String.format(Locale.getDefault(), "%s = ?", strColl);
        // Returns how many rows matched and were changed; 0 when no row has that value.
        int result = database.update(sTable, values, strWhere, new String[]{nID});

        clearValues();
        return result;
    }

    /**
     * resetTaskStatus - возвращает список задач, у которых минимальный статус Action равен new_Status,
     * а статус задачи равен cur_Status, и изменяет статус найденных задач на new_Status
     *
     * @param new_Status - на какой статус менять (и статус Action для отбора)
     * @param cur_Status - текущий статус задачи
     * @return - массив Id задач, найденных по статусу
     */
    public ArrayList<Integer> resetTaskStatus(int new_Status, int cur_Status) {

        AppLog.error(tag, "correctBase starting");
        AppLog.error(tag, "new Status = " + new_Status);
        AppLog.error(tag, "old Status = " + cur_Status);

        ensureOpen();

        // The inner query takes the lowest Action status per OwnerID, and each group joins the
        // task whose ID equals that OwnerID. Example: task 5 has actions with statuses 2 and 3, so
        // its minimum is 2. With new_Status 2, cur_Status 1 and task status 1, task 5 is selected.
        // The LEFT JOIN on Indications filters nothing, but it repeats a task ID once for each
        // matching Indications row.
        String raw = String.format(Locale.getDefault(),
                "SELECT Tasks.ID AS TasksID\n" +
                        "FROM (SELECT OwnerID, MIN(Status) AS Status FROM Action GROUP BY ownerid) " +
                        "AS TAction LEFT JOIN Tasks ON TasksID = TAction.OwnerID \n" +
                        "LEFT JOIN Indications ON Indications.OwnerID = TAction.OwnerID " +
                        "WHERE TAction.Status = %d AND Tasks.Status = %d",
                new_Status, cur_Status);
        ArrayList<Integer> array = new ArrayList<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.getCount() > 0) {
                AppLog.error(tag, "array size = " + array.size());
                cursor.moveToFirst();
                do {
                    // Reads the aliased column TasksID, not Tasks.ID.
                    array.add(cursor.getInt(cursor.getColumnIndex("TasksID")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            AppLog.error(tag, "array size = " + array.size());
        }
        // Uses the same selection as an IN subquery. It runs after the SELECT so the returned list
        // shows the tasks as they were before the change. Run first, the cur_Status filter would
        // no longer match those tasks, unless the two statuses are equal. It runs even when the
        // cursor was null.
        raw = String.format(Locale.getDefault(),
                "UPDATE Tasks SET Status = %d WHERE ID IN (SELECT Tasks.ID AS TasksID\n" +
                        "FROM (SELECT OwnerID, MIN(Status) AS Status FROM Action GROUP BY ownerid) AS TAction LEFT JOIN Tasks ON TasksID = TAction.OwnerID \n" +
                        "LEFT JOIN Indications ON Indications.OwnerID = TAction.OwnerID WHERE TAction.Status = %d AND Tasks.Status = %d) ",
                new_Status, new_Status, cur_Status);
        database.execSQL(raw);
        return array;
    }

    // Empties five tables but keeps Settings. It does not call ensureOpen, so the handle must
    // already be open.
    public void clearAll() {
        database.execSQL("DELETE FROM Action");
        database.execSQL("DELETE FROM Pics");
        database.execSQL("DELETE FROM Indications");
        database.execSQL("DELETE FROM Tasks");
        database.execSQL("DELETE FROM NewSub");
    }

    /**
     * deleteAction - удаляет Action ( и пиксчи и Инд) и делает статус у Tasks=1;
     *
     * @param attrID - ИД атрибута Таск
     */
    @SuppressWarnings("ConstantConditions")
    public void deleteActionForOwner(int attrID) {
        // Only the first Action row the query returns for this owner is removed, together with the
        // Indications and Pics whose ownerID is that action's ID. The task's status is then set to
        // 1. If task 10 has actions 3 and 4 and the query yields 3 first, action 4 and its rows
        // stay.
        ensureOpen();
        String raw = "SELECT count(*) AS Count FROM Action WHERE OwnerID = " + attrID;
        Cursor c = database.rawQuery(raw, null);
        if (c != null) {
            c.moveToFirst();
            // count(*) always yields exactly one row, so moveToFirst is enough before reading it.
            int curr = c.getInt(c.getColumnIndex("Count"));
            if (curr > 0) {
                raw = "SELECT ID FROM Action WHERE OwnerID = " + attrID;
                Cursor cursor = database.rawQuery(raw, null);
                if (cursor == null) return;
                cursor.moveToFirst();
                // raw is reused to hold the chosen action ID as decimal text for the three deletes
                // below.
                raw = String.format(Locale.getDefault(),
                        "%d", cursor.getInt(cursor.getColumnIndex("ID")));
                database.execSQL("DELETE FROM Indications WHERE ownerID = " + raw);
                database.execSQL("DELETE FROM Pics WHERE ownerID = " + raw);
                database.execSQL("DELETE FROM Action WHERE ID = " + raw);
                // The status is set only when at least one action existed; with a count of 0 the
                // task is left unchanged.
                database.execSQL("Update Tasks Set Status = 1 WHERE ID = " + attrID);
                cursor.close();
            }
            c.close();
        }
    }

    // Public form that never encrypts; the value is staged as decimal text.
    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    // Public form that never encrypts the text.
    public void putString(String key, String value) {
        putString(key, value, false);
    }

    /**
     * Put bytes array in values
     *
     * @param key   - field (ex. "image2")
     * @param value - data
     */
    public void putBlob(String key, byte[] value) {
        // Bytes are staged as they are, with no encryption and no text conversion, for BLOB
        // columns such as the Pics images or NewSub.image.
        values.put(key, value);
    }

    /**
     * Single value from selected only one (first-zero) column and raw, with parse to integer
     *
     * @param raw - query string
     * @return selected integer
     */
    public int queryInt(String raw, String... args) {
        // Reads column 0 of the first row as text and parses it. For "SELECT count(*) FROM Tasks"
        // returning "12", the result is 12. -1 comes back only for a null cursor; an empty result,
        // a NULL value or non-numeric text ends in an exception instead.
        ensureOpen();
        Cursor c = database.rawQuery(raw, args);
        if (c == null) {
            AppLog.error(tag, "Cursor is null");
            return -1;
        } else {
            c.moveToFirst();
            int result = Integer.parseInt(c.getString(0));
            c.close();
            return result;
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The format pairs each column name with the type at the same position. The first name
        // becomes "ID INTEGER PRIMARY KEY", and the 22nd, WhatDo, gets INTEGER. All 27 names must
        // stay in step with the 27 placeholders, or names and types shift.
        db.execSQL(String.format(Locale.getDefault(), "CREATE TABLE IF NOT EXISTS Tasks (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, " +
                        "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, " +
                        "%s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER,%s INTEGER);",
                "ID", "Meter_id", "AddressFull", "FullName", "DateTime", "MeterReadCount",
                "BeforeDot", "AfterDot", "Marshrut_Id", "OrderMeter",
                "MeterType", "MarshrutName", "CucC1", "CucC2", "CucG1", "CucG2", "CaxsC1",
                "CaxsG1", "CaxsC2", "CaxsG2", "Hamar",
                "WhatDo", "ChangePer", "OrderMarshrut", "Gorc", "Status", "IsOnlyPict"));

        // Action rows point to a task through OwnerID; the sync queries match its Status with the
        // task's status.
        db.execSQL("CREATE TABLE IF NOT EXISTS Action (" +
                "ID INTEGER PRIMARY KEY, OwnerID INTEGER, UUID TEXT, DateTime TEXT, ActionType INTEGER, " +
                "TaskType INTEGER, RetryNumber INTEGER, Comments TEXT, Status INTEGER);");

        // Each Pics row holds up to eight image blobs for the action whose ID is in OwnerID.
        db.execSQL("CREATE TABLE IF NOT EXISTS Pics (" +
                "ID INTEGER PRIMARY KEY, OwnerID INTEGER, image1 BLOB, image2 BLOB, image3 BLOB, image4 BLOB, " +
                "image5 BLOB, image6 BLOB, image7 BLOB, image8 BLOB);");

        db.execSQL("CREATE TABLE IF NOT EXISTS Indications (" +
                "ID INTEGER PRIMARY KEY, OwnerID INTEGER, Indication1 TEXT, Indication2 TEXT, Indication3 TEXT, Indication4 TEXT, " +
                "Indication5 TEXT, Indication6 TEXT, Indication7 TEXT, Indication8 TEXT);");

        // A key/value store read as Ident and Value pairs, for example through queryIdentValues.
        db.execSQL("CREATE TABLE IF NOT EXISTS Settings (ID INTEGER PRIMARY KEY, Ident TEXT," +
                " Value TEXT);");

        // The status column picks rows for getSyncNewSubs, which reads only status 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS NewSub (" +
                "ID INTEGER PRIMARY KEY, image BLOB, meter_serial TEXT, qr TEXT, date TEXT, comment TEXT, " + "status INTEGER);");

        // Must come before the seed inserts. insert calls ensureOpen, which would otherwise find
        // the field null and try to open by path a file that is still being created.
        database = db;

        // Seeds eight Settings rows keyed val1 to val8. Each pair is staged unencrypted, and
        // insert writes it and clears the buffer before the next pair.
        putString("Ident", "val1");
        putString("Value", "");
        insert("Settings");

        putString("Ident", "val2");
        putString("Value", "0");
        insert("Settings");

        putString("Ident", "val3");
        putString("Value", "1");
        insert("Settings");

        putString("Ident", "val4");
        putString("Value", "");
        insert("Settings");

        putString("Ident", "val5");
        putString("Value", "172.31.0.34");
        insert("Settings");

        putString("Ident", "val6");
        putString("Value", "Test2");
        insert("Settings");

        putString("Ident", "val7");
        putString("Value", "demoUser");
        insert("Settings");

        putString("Ident", "val8");
        putString("Value", "PASSWORD_PLACEHOLDER");
        insert("Settings");
    }

    // Empty, so raising the version changes no schema. Tables or columns added to onCreate appear
    // only in newly created files.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing
    }

    // #############  QUERY TO OBJECT ##############

    /**
     * Одиночный Счетчик
     *
     * @param sql запрос
     * @return Метер
     */
    public Meter getMeter(String sql, String... args) {
        AppLog.debug(tag, "Cursor is null");
        Meter meter = null;
        ensureOpen();
        AppLog.debug(tag, "Cursor is nul2");
        // The query must return every column read below, for example "SELECT * FROM Tasks WHERE ID
        // = ?" with the ID in args. A missing column gives index -1 and the read throws.
        Cursor c = database.rawQuery(sql, args);
        if (c == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            AppLog.debug(tag, "Cursor is nul3");
            if (c.moveToFirst()) {
                AppLog.debug(tag, "Cursor is nul4");
                // Only the first row is mapped, and null is returned when there are no rows or the
                // cursor is null. IsOnlyPict becomes true for any value above 0.
                meter = new Meter(
                        c.getInt(c.getColumnIndex("ID")),
                        c.getString(c.getColumnIndex("Meter_id")),
                        c.getString(c.getColumnIndex("AddressFull")),
                        c.getString(c.getColumnIndex("FullName")),
                        c.getString(c.getColumnIndex("DateTime")),
                        c.getString(c.getColumnIndex("MeterType")),
                        c.getString(c.getColumnIndex("Hamar")),
                        c.getString(c.getColumnIndex("MarshrutName")),
                        c.getString(c.getColumnIndex("CucC1")),
                        c.getString(c.getColumnIndex("CucG1")),
                        c.getString(c.getColumnIndex("CucC2")),
                        c.getString(c.getColumnIndex("CucG2")),
                        c.getString(c.getColumnIndex("CaxsC1")),
                        c.getString(c.getColumnIndex("CaxsG1")),
                        c.getString(c.getColumnIndex("CaxsC2")),
                        c.getString(c.getColumnIndex("CaxsG2")),
                        c.getInt(c.getColumnIndex("Gorc")),
                        c.getInt(c.getColumnIndex("OrderMarshrut")),
                        c.getInt(c.getColumnIndex("ChangePer")),
                        c.getInt(c.getColumnIndex("MeterReadCount")),
                        c.getInt(c.getColumnIndex("BeforeDot")),
                        c.getInt(c.getColumnIndex("AfterDot")),
                        c.getInt(c.getColumnIndex("Marshrut_Id")),
                        c.getInt(c.getColumnIndex("OrderMeter")),
                        c.getInt(c.getColumnIndex("Status")),
                        c.getInt(c.getColumnIndex("WhatDo")),
                        c.getInt(c.getColumnIndex("IsOnlyPict")) > 0);
            }
            c.close();
        }
        return meter;
    }

    /**
     * Отчеты по счетчикам
     *
     * @return массив отчетов
     */
    public ArrayList<MeterRecord> getTaskActions() {
        ensureOpen();
        // Selects actions and tasks that both have status 2. Action.OwnerID joins the task, and
        // Indications join on the action's ID. The Tasks.Status condition drops actions with no
        // task. The indication columns stay null when an action has no Indications row.
        String raw = String.format(Locale.getDefault(),
                "SELECT \n" +
                        "Tasks.ID AS TasksID, Action.ID AS ActionID, Tasks.Marshrut_Id, Tasks.Meter_Id, Tasks.Hamar, Tasks.IsOnlyPict, Tasks.MeterReadCount, \n" +
                        "Action.UUID, Action.[DateTime], Action.ActionType, Action.TaskType, Action.Comments, Action.RetryNumber,\n" +
                        "Indications.Indication1, Indications.Indication2, Indications.Indication3, Indications.Indication4, \n" +
                        "Indications.Indication5, Indications.Indication6, Indications.Indication7, Indications.Indication8 \n" +
                        "FROM Action LEFT JOIN Tasks ON Action.OwnerID = TasksID " +
                        "LEFT JOIN Indications ON Indications.OwnerID = ActionID " +
                        "WHERE Action.Status = %d AND Tasks.Status = %d\n",
                2,
                2);
        ArrayList<MeterRecord> records = new ArrayList<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.getCount() > 0) {
                AppLog.error(tag, "array size = " + records.size());
                cursor.moveToFirst();
                do {
                    // Each row becomes one MeterRecord. Columns are looked up by name, so renaming
                    // a select alias breaks the lookup.
                    records.add(new MeterRecord(
                            cursor.getInt(cursor.getColumnIndex("TasksID")),
                            cursor.getInt(cursor.getColumnIndex("ActionID")),
                            cursor.getString(cursor.getColumnIndex("Meter_id")),
                            cursor.getString(cursor.getColumnIndex("DateTime")),
                            cursor.getString(cursor.getColumnIndex("Comments")),
                            cursor.getString(cursor.getColumnIndex("UUID")),
                            cursor.getString(cursor.getColumnIndex("Indication1")),
                            cursor.getString(cursor.getColumnIndex("Indication2")),
                            cursor.getString(cursor.getColumnIndex("Indication3")),
                            cursor.getString(cursor.getColumnIndex("Indication4")),
                            cursor.getString(cursor.getColumnIndex("Indication5")),
                            cursor.getString(cursor.getColumnIndex("Indication6")),
                            cursor.getString(cursor.getColumnIndex("Indication7")),
                            cursor.getString(cursor.getColumnIndex("Indication8")),
                            cursor.getInt(cursor.getColumnIndex("MeterReadCount")),
                            cursor.getInt(cursor.getColumnIndex("Marshrut_Id")),
                            cursor.getInt(cursor.getColumnIndex("ActionType")),
                            cursor.getInt(cursor.getColumnIndex("TaskType")),
                            cursor.getInt(cursor.getColumnIndex("RetryNumber")),
                            cursor.getInt(cursor.getColumnIndex("IsOnlyPict")) > 0,
                            cursor.getString(cursor.getColumnIndex("Hamar"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            AppLog.error(tag, "array size = " + records.size());
        }
        return records;
    }

    /**
     * получить массив объектов Child- pictures
     *
     * @return - массив ChildPictures с контентом
     */
    public ArrayList<ChildPictures> getSyncChildPictures() {
        AppLog.error(tag, "getSyncChildPictures starting");

        ensureOpen();
        // Like getTaskActions but with status 3 on both sides, and the Pics row is joined by the
        // action's ID. Image fields come back null when no Pics row exists.
        String raw = String.format(Locale.getDefault(),
                "SELECT Tasks.ID AS TasksID, Action.ID AS ActionID, Action.UUID, Pics.image1, Pics.image2, Pics.image3, Pics.image4, \n" +
                        "Pics.image5, Pics.image6, Pics.image7, Pics.image8 \n" +
                        "FROM Action LEFT JOIN Tasks ON Action.OwnerID = TasksID " +
                        "LEFT JOIN Pics ON Pics.OwnerID = ActionID " +
                        "WHERE Action.Status = %d AND Tasks.Status = %d\n",
                3,
                3);
        ArrayList<ChildPictures> records = new ArrayList<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    records.add(new ChildPictures(
                            cursor.getInt(cursor.getColumnIndex("TasksID")),
                            cursor.getInt(cursor.getColumnIndex("ActionID")),
                            cursor.getString(cursor.getColumnIndex("UUID")),
                            cursor.getBlob(cursor.getColumnIndex("image1")),
                            cursor.getBlob(cursor.getColumnIndex("image2")),
                            cursor.getBlob(cursor.getColumnIndex("image3")),
                            cursor.getBlob(cursor.getColumnIndex("image4")),
                            cursor.getBlob(cursor.getColumnIndex("image5")),
                            cursor.getBlob(cursor.getColumnIndex("image6")),
                            cursor.getBlob(cursor.getColumnIndex("image7")),
                            cursor.getBlob(cursor.getColumnIndex("image8"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        AppLog.error(tag, "getSyncChildPictures ended");
        return records;
    }

    // Maps each column name to its text value. When several rows come back, each row overwrites
    // the same keys, so the last row's values remain. An empty result gives an empty map.
    public Map<String, String> queryToMap(String raw) {
        ensureOpen();
        Map<String, String> rMap = new HashMap<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.moveToFirst()) {
                do {
                    String[] columns = cursor.getColumnNames();
                    for (String s : columns) {
                        rMap.put(s, cursor.getString(cursor.getColumnIndex(s)));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rMap;
    }

    // Returns the NewSub rows whose status is 0, each with its image blob. The rows are read here
    // and not changed.
    public ArrayList<NewSubRecord> getSyncNewSubs() {
        AppLog.error(tag, "getSyncNewSub starting");
        ensureOpen();
        String raw = "SELECT NewSub.ID AS ID, NewSub.meter_serial, NewSub.qr, NewSub.date, NewSub.comment, NewSub.image " +
                "FROM NewSub WHERE status = 0";
        ArrayList<NewSubRecord> records = new ArrayList<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    records.add(new NewSubRecord(
                            cursor.getInt(cursor.getColumnIndex("ID")),
                            cursor.getString(cursor.getColumnIndex("meter_serial")),
                            cursor.getString(cursor.getColumnIndex("qr")),
                            cursor.getString(cursor.getColumnIndex("comment")),
                            cursor.getString(cursor.getColumnIndex("date")),
                            cursor.getBlob(cursor.getColumnIndex("image"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        AppLog.error(tag, "getSyncNewSub ended");
        return records;
    }

    // The query must return columns named Ident and Value. For "SELECT Ident, Value FROM
    // Settings", each row adds one entry, and a repeated Ident keeps the last value read.
    public Map<String, String> queryIdentValues(String raw) {
        ensureOpen();
        Map<String, String> rMap = new HashMap<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.moveToFirst()) {
                do {
                    rMap.put(cursor.getString(cursor.getColumnIndex("Ident")), cursor.getString(cursor.getColumnIndex("Value")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rMap;
    }

    // The query must return a column named ID; any other columns are ignored.
    public List<Integer> queryIntList(String raw, String... args) {
        ensureOpen();
        List<Integer> rList = new ArrayList<>();
        Cursor cursor = database.rawQuery(raw, args);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.moveToFirst()) {
                do {
                    rList.add(cursor.getInt(cursor.getColumnIndex("ID")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rList;
    }

    // Flattens all columns of all rows in row order. Two rows of three columns give six strings:
    // row one's three, then row two's.
    public List<String> queryColumnStrings(String raw) {
        ensureOpen();
        List<String> rList = new ArrayList<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.moveToFirst()) {
                do {
                    String[] columns = cursor.getColumnNames();
                    for (String s : columns) {
                        rList.add(cursor.getString(cursor.getColumnIndex(s)));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rList;
    }

    /**
     * Из запроса к данным, создать массив Bitmap
     *
     * @param raw - запрос (если к фоткам - то нарезать на BLOB и преобразовать в Bitmap)
     * @return List of Bitmaps
     */
    public List<Bitmap> queryBitmaps(String raw) {
        // Every column of every row is read as a blob. NULL cells are skipped. Bytes that
        // BitmapFactory.decodeByteArray cannot decode give a null entry, which is still added to
        // the list.
        ensureOpen();
        List<Bitmap> rList = new ArrayList<>();
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor == null) {
            AppLog.debug(tag, "Cursor is null");
        } else {
            if (cursor.moveToFirst()) {
                do {
                    String[] columns = cursor.getColumnNames();
                    for (String s : columns) {
                        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(s));
                        if (bytes != null) rList.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rList;
    }

    // Removes tasks with status 1. It does not call ensureOpen, so the handle must already be
    // open.
    public void deleteCompletedTasks() {
        database.execSQL("DELETE FROM Tasks WHERE Status = 1");
    }

    /**
     * delete with comma-linked array
     *
     * @param table - table
     * @param array - string with comma-separated Ids
     */
    public void deleteByIds(String table, String array) {
        ensureOpen();
        // Both arguments are placed into the statement as given. Table "Action" with array "3,5,9"
        // runs "DELETE FROM Action WHERE ID IN (3,5,9);".
        database.execSQL(String.format("DELETE FROM %s WHERE ID IN (%s);", table, array));
    }

    /**
     * delete By Unique ID (now here using int)
     *
     * @param table - table
     * @param id    - id in table to delete
     * @return true if at least one row was deleted
     */
    public boolean deleteById(String table, int id) {
        ensureOpen();
        // Id 7 gives the clause "ID=7". The result is true only when at least one row was removed.
        return database.delete(table, "ID=" + id, null) > 0;
    }

    /**
     * Only Query
     *
     * @param raw - query
     * @return cursor or null
     */
    public Cursor rawQuery(String raw) {
        // Returns the open cursor as it is; the caller owns it and must close it.
        ensureOpen();
        return database.rawQuery(raw, null);
    }

    // Has no effect: it neither opens the database nor touches the staged values.
    public void noOp() {
    }
}
