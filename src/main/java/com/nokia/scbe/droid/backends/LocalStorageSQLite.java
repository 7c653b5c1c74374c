package com.nokia.scbe.droid.backends;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.nokia.scbe.droid.ScbeClient;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Local storage for SCBE data objects and sync records, built on SQLiteOpenHelper
 * and the SQLite support that is built into the Android platform.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LocalStorageSQLite extends SQLiteOpenHelper {

    private static final String LOG_TAG = LocalStorageSQLite.class.getSimpleName();

    boolean mServiceInit = false; // set upon constructor determines mDb state
    boolean mWALenabled = false;
    /**
     * mDb is set and used only when mServiceInit is true.
     */
    SQLiteDatabase mDb = null;
    /**
     * When mServiceInit is false: how many calls hold the helper's shared handle at this moment.
     */
    private int mDbUsers = 0;

    /** The rwl. */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    /** The Constant DATABASE_NAME. */
    private static final String DATABASE_NAME = "scbe";

    /** The Constant DATABASE_VERSION. */
    private static final int DATABASE_VERSION = 1;

    /**
     * The Enum ScbeSQLiteTables.  SQLite does not support enum columns.  Mimic with the various enums
     */
    public enum ScbeSQLiteTables {
        ScbeDataObjects
        ,ScbeSyncRecords
    }

    /** The Constant TABLE CREATE init query items. */
    private static final String SDO_TABLE_CREATE = "CREATE TABLE ScbeDataObjects (LocalId INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
            + "CreatorId TEXT, Type TEXT, LocallyModified INTEGER, Id TEXT, ClientId TEXT UNIQUE ON CONFLICT IGNORE, "
            + "Deleted INTEGER, Data TEXT, LocalCollectionId TEXT, LocalCollectionIdAdded TEXT, LocalCollectionIdRemoved TEXT) ;";

    private static final String SSR_TABLE_CREATE = "CREATE TABLE ScbeSyncRecords (Id INTEGER PRIMARY KEY ASC AUTOINCREMENT, CreatorId TEXT, Type TEXT, LastSyncTime TEXT);";

    /**
     * Constructor.
     *
     * @param context the context
     * @param serviceInit whether one database handle is kept open until cleanUp
     */
    public LocalStorageSQLite(Context context, boolean serviceInit) {
        // DATABASE_VERSION is the schema version stored in the database. Raising it makes
        // SQLiteOpenHelper call onUpgrade, which changes nothing in this version.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mServiceInit = serviceInit;
    }

    public LocalStorageSQLite(Context context) {
        this(context, false);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the tables.  Tables are created when create a db.

        db.execSQL(SDO_TABLE_CREATE);
        db.execSQL(SSR_TABLE_CREATE);

    }

    /**
     * SQLiteOpenHelper calls this each time it opens the database, before onCreate or onUpgrade. A
     * change to mWALenabled therefore takes effect only when the database is next opened.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // switch write-ahead logging on or off to match mWALenabled
        if (mWALenabled) {
            if (!db.isWriteAheadLoggingEnabled()) {
                db.enableWriteAheadLogging();
            }
        } else { // disable WAL
            if (db.isWriteAheadLoggingEnabled()) {
                db.disableWriteAheadLogging();
            }
        }
    }

    @Override
    // Change/delete/alter existing tables.
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade nothing to do in this start version.
    }

    /**
     * When mServiceInit is false this does nothing, since each call has already closed its handle
     * through closeDB.
     */
    @Override
    public void close() {
        // only the kept service handle is closed here
        if (mServiceInit) {
            cleanUp();
        }
    }

    public void cleanUp() {
        if (mServiceInit) {
            if (mDb!=null) {
                if (mDb.isOpen()) {
                    mDb.close();
                    mDb = null;
                }
            }
        }
    }

    private synchronized SQLiteDatabase getDB(boolean isDbWritable) {
        // In service mode one writable handle is cached in mDb and reused for reads too. It is
        // reopened if it has been closed. Otherwise each call gets the helper's handle, which is
        // shared by all calls, and closeDB closes it again after the last of them.
        if (mServiceInit) {
            // In service mode db handle stored throughout service lifetime
            if (mDb==null || !(mDb.isOpen())) {
                mDb = this.getWritableDatabase();
            }
            return this.mDb;
        }
        else {
            SQLiteDatabase db;
            if (isDbWritable) {
                db = this.getWritableDatabase();
            }
            else {
                db = this.getReadableDatabase();
            }
            mDbUsers++;
            return db;
        }
    }

    /**
     * In service mode the handle stays open until cleanUp. Otherwise it is closed once no call
     * uses it any more, so the next call reopens the database.
     */
    private synchronized void closeDB (SQLiteDatabase db) {
        // in service mode db closed on "cleanup" leave open
        if (!mServiceInit) {
            if (db!=null) {
                if (--mDbUsers == 0 && db.isOpen()) {
                    db.close();
                }
            }
        }
    }


    /**
     * With WAL off, readers share the read lock and each writer holds the write lock alone. With
     * WAL on, no Java lock is taken and SQLite alone coordinates access. mWALenabled must not
     * change between a lock call and its matching unlock, or the unlock would release a lock that
     * was never taken, or leave one held.
     */
    private void rwlReadLock(String methodName) {
        if (!mWALenabled) {
            this.rwl.readLock().lock();
        }
    }

    private void rwlReadUnlock(String methodName) {
        if (!mWALenabled) {
            this.rwl.readLock().unlock();
        }
    }

    private void rwlWriteLock(String methodName) {
        if (!mWALenabled) {
            this.rwl.writeLock().lock();
        }
    }

    private void rwlWriteUnlock(String methodName) {
        if (!mWALenabled) {
            this.rwl.writeLock().unlock();
        }
    }

    /**
     * The queries compare CreatorId and the collection columns with '' and never test IS NULL. A
     * null stored there would match neither "CreatorId = ?" nor "CreatorId = ''", so the row could
     * not be found. Every write of a data object runs this first. A string that is already empty
     * stays "", so only null values really change.
     */
    void changeNullStringsToEmptyStrings(ScbeDataObject sdo) {
        if (sdo.creatorId == null || sdo.creatorId.length() == 0) {
            sdo.creatorId = "";
        }
        if (sdo.type == null || sdo.type.length() == 0) {
            sdo.type = "";
        }
        if (sdo.id == null || sdo.id.length() == 0) {
            sdo.id = "";
        }
        if (sdo.clientId == null || sdo.clientId.length() == 0) {
            sdo.clientId = "";
        }
        if (sdo.data == null || sdo.data.length() == 0) {
            sdo.data = "";
        }
        if (sdo.localCollectionId == null || sdo.localCollectionId.length() == 0) {
            sdo.localCollectionId = "";
        }
        if (sdo.localCollectionIdAdded == null || sdo.localCollectionIdAdded.length() == 0) {
            sdo.localCollectionIdAdded = "";
        }
        if (sdo.localCollectionIdRemoved == null || sdo.localCollectionIdRemoved.length() == 0) {
            sdo.localCollectionIdRemoved = "";
        }
    }

    // insert for insert list
    private void insert(ScbeDataObject sdo, SQLiteDatabase db) {

        changeNullStringsToEmptyStrings(sdo);
        // Null strings are normalized before the content values are built, so the stored row and
        // sdo agree.
        ContentValues cv = sdo.createContentValues(true);

        long rowIndex =  db.insertOrThrow("ScbeDataObjects", null, cv);
        // ON CONFLICT IGNORE of SDO_TABLE_CREATE allows skipping rows whose ClientId is already in db;
        // a skipped row answers -1, and the object then takes the LocalId of the row that is there.
        if (rowIndex == -1) {
            rowIndex = DatabaseUtils.longForQuery(db, "SELECT LocalId FROM ScbeDataObjects WHERE ClientId = ?",
                    new String[]{sdo.clientId});
        }

        // set on-the-fly localid
        sdo.localId = (int)rowIndex;
    }

    // Insert one item
    public void insertOne(ScbeDataObject sdo) {

        SQLiteDatabase db = null;
        this.rwlWriteLock("insertOne");
        try {
            db = getDB(true);
            insert(sdo, db);
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "insertOne", e);
            throw e;
        } finally {
            closeDB(db);
            this.rwlWriteUnlock("insertOne");
        }
    }

    // Insert list of items
    public void insertList(List<ScbeDataObject> lSdo) {

        SQLiteDatabase db = null;
        this.rwlWriteLock("insertList");

        try {
            db = getDB(true);

            // With WAL a non-exclusive transaction lets readers continue during the write.
            if (mWALenabled) {
                db.beginTransactionNonExclusive();
            }
            else {
                db.beginTransaction();
            }
            if (lSdo.size() > 0) {
                for (ScbeDataObject scbeDataObject : lSdo) {
                    insert( scbeDataObject, db);
                }
            }
            // End transaction decide whether to commit.
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "insertList", e);
            throw e;
        } finally {
            // endTransaction without a prior setTransactionSuccessful rolls back, so a failure on
            // any item leaves none of the list inserted. The null check skips this when getDB
            // failed and no transaction was begun.
            if (db != null && db.isOpen()) {
                db.endTransaction();
            }
            closeDB(db);
            rwlWriteUnlock("insertList");
        }
    }

    // update a single item when the calling function is working with a list
    // WARNING: does not handle locking or transactions. The calling update list function is responsible for enforcing this
    private void updateForList(ScbeDataObject sdo, SQLiteDatabase db) {
        // store empty strings instead of nulls
        changeNullStringsToEmptyStrings(sdo);
        // sdoLocalIdString is value for where clause
        String sdoLocalIdString = String.valueOf(sdo.localId);
        ContentValues cv = sdo.createContentValues(false);
        String whereClauseUpdate = "LocalId = ?";

        // A LocalId that matches no row updates nothing and raises no error.
        db.update("ScbeDataObjects", cv, whereClauseUpdate, new String[]{sdoLocalIdString});
    }

    // update a single item
    public void update(ScbeDataObject sdo) {
        // store empty strings instead of nulls
        changeNullStringsToEmptyStrings(sdo);
        // sdoLocalIdString is value for where clause
        String sdoLocalIdString = String.valueOf(sdo.localId);
        ContentValues cv = sdo.createContentValues(false);
        String whereClauseUpdate = "LocalId = ?";

        SQLiteDatabase db = null;
        this.rwlWriteLock("update");
        try {
            db = getDB(true);
            db.update("ScbeDataObjects", cv, whereClauseUpdate, new String[]{sdoLocalIdString});
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "update", e);
            throw e;
        } finally {
            closeDB(db);
            this.rwlWriteUnlock("update");
        }
    }

    // update list of items
    public void updateList(List<ScbeDataObject> lSdo) {
        SQLiteDatabase db = null;
        this.rwlWriteLock("updateList");
        try {
            db = getDB(true);

            // With WAL a non-exclusive transaction lets readers continue during the write.
            if (mWALenabled) {
                db.beginTransactionNonExclusive();
            }
            else {
                db.beginTransaction();
            }

            if (lSdo.size() > 0) {
                for (ScbeDataObject scbeDataObject : lSdo) {
                    // locking is held by this method, not by updateForList
                    updateForList(scbeDataObject, db);
                }
            }
            // End transaction decide whether to commit.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "updateList", e);
            throw e;
        } finally {
            if (db != null && db.isOpen()) {
                // As in insertList, no item is updated unless every update in the list went
                // through.
                db.endTransaction();
            }
            closeDB(db);
            this.rwlWriteUnlock("updateList");
        }
    }

    // get a single data object
    public ScbeDataObject retrieveDataObjectByScbeId(ScbeClient.FilterOptions filter, String id, String type, String userId) {
        // SQL query string
        String buff = null;
        if (filter == ScbeClient.FilterOptions.IgnoreCreatorId ) {
            buff = "SELECT * FROM ScbeDataObjects"
                    + " WHERE (Id = ?)"
                    + " AND (Type = ?)"
                    + " LIMIT 1;";
        }
        else {
            buff = "SELECT * FROM ScbeDataObjects"
                    + " WHERE (Id = ?)"
                    + " AND (Type = ?)"
                    + " AND ((CreatorId = ?)"
                    + " OR (CreatorId = ''))"
                    + " LIMIT 1;";
        }

        // A null userId becomes '', so the CreatorId test then matches only rows with an empty
        // CreatorId. Rows whose CreatorId is '' are returned for every user.
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        ScbeDataObject retSDO = null;

        this.rwlReadLock("retrieveDataObjectByScbeId");
        try {
            db = getDB(false);
            if (filter == ScbeClient.FilterOptions.IgnoreCreatorId) {
                c = db.rawQuery(buff, new String[]{id, type});
            }
            else {
                c = db.rawQuery(buff, new String[]{id, type, userId});
            }

            // LIMIT 1 returns one row when several qualify, for example a user row and a shared
            // row with the same Id. The result is null when no row matches.
            if (c.getCount() != 0) {
                c.moveToFirst();
                retSDO = new ScbeDataObject(c);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveDataObjectByScbeId", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveDataObjectByScbeId");
        }

        return retSDO;
    }

    // get a single data object using Client ID
    public ScbeDataObject retrieveDataObjectByClientId(String clientId,
            String type, String userId) {
        String buff = "SELECT * FROM ScbeDataObjects"
                + " WHERE (ClientId = ?)"
                + " AND (Type = ?)"
                + " AND ((CreatorId = ?)"
                + " OR (CreatorId = ''))"
                + " LIMIT 1;";
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        ScbeDataObject retSDO = null;
        this.rwlReadLock("retrieveDataObjectByClientId");
        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{clientId, type, userId});
            if (c.getCount() != 0) {
                c.moveToFirst();
                retSDO = new ScbeDataObject(c);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveDataObjectByClientId", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveDataObjectByClientId");
        }

        return retSDO;
    }

    // get a single data object using LocalId
    public ScbeDataObject retrieveDataObjectByLocalId(int localId, String type, String userId) {
        String localIdString = String.valueOf(localId);
        String buff = "SELECT * FROM ScbeDataObjects"
                + " WHERE (LocalId = ?)"
                + " AND (Type = ?)"
                + " AND ((CreatorId = ?)"
                + " OR (CreatorId = ''))"
                + " LIMIT 1;";
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        ScbeDataObject retSDO = null;
        this.rwlReadLock("retrieveDataObjectByLocalId");

        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{localIdString, type, userId});
            if (c.getCount() != 0) {
                c.moveToFirst();
                retSDO = new ScbeDataObject(c);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveDataObjectByLocalId", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveDataObjectByLocalId");
        }

        return retSDO;
    }

    // get all data objects
    public List<ScbeDataObject> retrieveAll(ScbeClient.FilterOptions filter, String type, String userId) {
        String buff;

        // Deleted and ChildOfParent both return only rows not marked deleted. ExcludeCreatorId
        // returns rows from other creators and leaves out shared rows whose CreatorId is ''.
        // IgnoreCreatorId and every other value still filter by CreatorId and also include deleted
        // rows. A null filter throws NullPointerException at the switch.
        switch (filter) {
            case Deleted:
            case ChildOfParent:
                buff = "SELECT * FROM ScbeDataObjects"
                        + " WHERE (Deleted = 0)"
                        + " AND (Type = ?)"
                        + " AND ((CreatorId = ?)"
                        + " OR (CreatorId = ''));";
                break;
            case ExcludeCreatorId :
                buff = "SELECT * FROM ScbeDataObjects"
                        + " WHERE (Deleted = 0)"
                        + " AND (Type = ?)"
                        + " AND ((CreatorId != ?)"
                        + " AND (CreatorId != ''));";
                break;
            case IgnoreCreatorId:
            default:
                buff = "SELECT * FROM ScbeDataObjects"
                        + " WHERE (Type = ?)"
                        + " AND ((CreatorId = ?)"
                        + " OR (CreatorId = ''));";
                break;
        }
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        List<ScbeDataObject> lSdo = new ArrayList<ScbeDataObject>();
        this.rwlReadLock("retrieveAll");
        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{type, userId});
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // does not run and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ScbeDataObject sdo = new ScbeDataObject(c);
                lSdo.add(sdo);
                c.moveToNext();
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveAll", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveAll");
        }

        return lSdo;
    }

    // get all locally modified data objects
    public List<ScbeDataObject> retrieveLocallyModified(String type, String userId) {
        String buff;
        buff = "SELECT * FROM ScbeDataObjects"
                + " WHERE (LocallyModified > 0)"
                + " AND (Type = ?)"
                + " AND ((CreatorId = ?)"
                + " OR (CreatorId = ''));";
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        List<ScbeDataObject> lSdo = new ArrayList<ScbeDataObject>();

        this.rwlReadLock("retrieveLocallyModified");
        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{type, userId});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ScbeDataObject sdo = new ScbeDataObject(c);
                lSdo.add(sdo);
                c.moveToNext();
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveLocallyModified", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveLocallyModified");
        }

        return lSdo;
    }

    // count locally modified data objects; the counting is done by SQLite.
    public int countLocallyModified(String type, String userId) {
        // SQL query format string
        String buff =
                "SELECT COUNT(*) FROM ScbeDataObjects"
                        + " WHERE (LocallyModified > 0)"
                        + " AND (Type = ?)"
                        + " AND ((CreatorId = ?)"
                        + " OR (CreatorId = ''));";
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        int returnInt = 0;
        this.rwlReadLock("countLocallyModified");
        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{type, userId});
            c.moveToFirst();
            // A single aggregate row is always returned, so zero matching rows give 0 here.
            returnInt = c.getInt(0); //count is the first column
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "countLocallyModified", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("countLocallyModified");
        }
        return returnInt;
    }

    // get all data objects for a given collection and type
    public List<ScbeDataObject> retrieveCollectionMembers(String formatId, String type) {
        //Using SQL wildcard % on each end.
        formatId = "%" + formatId + "%";

        // SQL query format string
        String buff =
                "SELECT * FROM ScbeDataObjects"
                        + " WHERE (Deleted = 0)"
                        + " AND ((LocalCollectionId LIKE ?)"
                        + " AND (Type = ?));";

        SQLiteDatabase db = null;
        Cursor c = null;
        List<ScbeDataObject> lSdo = new ArrayList<ScbeDataObject>();

        this.rwlReadLock("retrieveCollectionMembers");
        try {
            db = getDB(false);
            // The pattern "%" + formatId + "%" matches any LocalCollectionId that contains
            // formatId. For example, "ab" matches "ab", "xaby" and "ab,cd". Any % or _ inside
            // formatId also acts as a wildcard, and a null formatId becomes the text "%null%".
            // This query has no CreatorId filter.
            c = db.rawQuery(buff, new String[]{formatId, type});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ScbeDataObject sdo = new ScbeDataObject(c);
                lSdo.add(sdo);
                c.moveToNext();
            }

        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveCollectionMembers", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveCollectionMembers");
        }
        return lSdo;
    }

    // get all data objects with collection changes
    public List<ScbeDataObject> retrieveLocalWithCollectionChanges(String type) {
        // SQL query format string
        String buff =
                "SELECT * FROM ScbeDataObjects"
                        + " WHERE (Type = ?)"
                        + " AND ((LocalCollectionIdAdded <> '')"
                        + " OR (LocalCollectionIdRemoved <> ''));";

        SQLiteDatabase db = null;
        Cursor c = null;
        List<ScbeDataObject> lSdo = new ArrayList<ScbeDataObject>();

        this.rwlReadLock("retrieveLocalWithCollectionChanges");
        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{type});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ScbeDataObject sdo = new ScbeDataObject(c);
                lSdo.add(sdo);
                c.moveToNext();
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveLocalWithCollectionChanges", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveLocalWithCollectionChanges");
        }

        return lSdo;
    }

    // delete all data objects for a given type and userId
    public void deleteUserData(String type, String userId) {
        String whereClauseDelete = "("
                + "Type = ?)"
                + " AND ((CreatorId = ?)"
                + " OR (CreatorId = ''));";
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        this.rwlWriteLock("deleteUserData");

        try {
            db = getDB(true);
            // Besides the user's own rows, this also removes every shared row of this type whose
            // CreatorId is empty.
            db.delete("ScbeDataObjects", whereClauseDelete, new String[]{type, userId});
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "deleteUserData", e);
            throw e;
        } finally {
            closeDB(db);
            this.rwlWriteUnlock("deleteUserData");
        }
    }

    // delete a single data object.
    public void delete(int localId) {

        String sdoLocalIdString = String.valueOf(localId);
        String whereClauseDeleteLocal = "(LocalId = ?);";
        SQLiteDatabase db = null;
        this.rwlWriteLock("delete");

        try {
            db = getDB(true);
            db.delete("ScbeDataObjects", whereClauseDeleteLocal, new String[]{sdoLocalIdString});
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "delete", e);
            throw e;
        } finally {
            closeDB(db);
            this.rwlWriteUnlock("delete");
        }
    }

    // Get count of objects stored in the given table for a given type and user Id
    public int count(boolean filterDeleted, String type, String userId, ScbeSQLiteTables table) {
        String buff = null;
        if (table == ScbeSQLiteTables.ScbeSyncRecords) {
            buff =
                    "SELECT COUNT(*) FROM ScbeSyncRecords"
                            + " WHERE (Type = ?)"
                            + " AND ((CreatorId = ?)"
                            + " OR (CreatorId = ''));";
        } else if (table == ScbeSQLiteTables.ScbeDataObjects) {
            if (filterDeleted) {
                buff =
                    "SELECT COUNT(*), ClientId as _id  "
                            + "FROM ScbeDataObjects"
                            + " WHERE (Deleted = 0)"
                            + " AND (Type = ?)"
                            + " AND ((CreatorId = ?)"
                            + " OR (CreatorId = ''));";
            }
            else {
                buff =
                        "SELECT COUNT(*), ClientId as _id  "
                                + "FROM ScbeDataObjects"
                                + " WHERE (Type = ?)"
                                + " AND ((CreatorId = ?)"
                                + " OR (CreatorId = ''));";
            }
        }
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        int returnInt = 0;
        this.rwlReadLock("count");
        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{type, userId});
            // COUNT(*) without GROUP BY always yields exactly one row, so moveToFirst succeeds and
            // zero matches give 0. The extra ClientId column is not read.
            c.moveToFirst();
            returnInt = c.getInt(0); //count is the first column
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "count", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("count");
        }
        return returnInt;
    }

    /**
     * Opening the database here for the first time runs onCreate.
     */
    public int getLatestVersion() {
        SQLiteDatabase db = getDB(false);
        return db.getVersion();
    }


    // store the last sync time; inserts a new record when none exists yet
    public void updateLastSyncTime(BigInteger lastSyncTime, String type, String userId) {
        // SQL query command
        String whereClauseUpdate = "(CreatorId = ?) AND " +
                "(Type = ?);";

        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        this.rwlWriteLock("updateLastSyncTime");
        try {
            db = getDB(true);

            ContentValues cv = new ContentValues(1);
            cv.put("LastSyncTime", lastSyncTime.toString());

            // This matches CreatorId exactly, without the shared '' fallback that the read queries
            // use. A null lastSyncTime throws NullPointerException on toString.
            int rowsAffected = db.update("ScbeSyncRecords", cv, whereClauseUpdate, new String[]{userId, type});

            //nothing updated, perform insert
            if (rowsAffected == 0) {
                // The write lock is already held here, and insertLastSyncTime takes it again. This
                // works because the write lock of a ReentrantReadWriteLock is reentrant for the
                // same thread.
                insertLastSyncTime(lastSyncTime, type, userId);
            }

        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "updateLastSyncTime", e);
            throw e;
        } finally {
            closeDB(db);
            this.rwlWriteUnlock("updateLastSyncTime");
        }
    }

    public void insertLastSyncTime(BigInteger lastSyncTime, String type, String userId) {
        userId = userId == null ? "" : userId;
        SQLiteDatabase db = null;

        ContentValues cv = new ContentValues(3);
        // A null Id lets AUTOINCREMENT assign the key.
        cv.putNull("Id");
        cv.put("CreatorId", userId);
        cv.put("Type", type);
        cv.put("LastSyncTime", lastSyncTime.toString());

        this.rwlWriteLock("insertLastSyncTime");
        try {
            db = getDB(true);
            db.insert("ScbeSyncRecords", null, cv);
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "insertLastSyncTime", e);
            throw e;
        } finally {
            closeDB(db);
            this.rwlWriteUnlock("insertLastSyncTime");
        }
    }

    // get the last sync time; creates a zero record when none exists yet
    public BigInteger retrieveLastSyncTime(String type, String userId) {
        String buff = "SELECT LastSyncTime"
                + " FROM ScbeSyncRecords"
                + " WHERE (CreatorId = ?) AND (Type = ?) LIMIT 1;";
        userId = userId == null ? "" : userId;

        SQLiteDatabase db = null;
        Cursor c = null;
        BigInteger retBigInt = BigInteger.ZERO;
        boolean rowNotExist = true;

        this.rwlReadLock("retrieveLastSyncTime");
        try {
            db = getDB(false);
            c = db.rawQuery(buff, new String[]{userId, type});
            // Sync times are kept as decimal text, so values beyond a 64-bit integer survive the
            // round trip. new BigInteger throws NumberFormatException if the stored text is not a
            // decimal number.
            if (c.getCount() != 0) {
                c.moveToFirst();
                // get item in first column first row
                retBigInt = new BigInteger(c.getString(0));
                rowNotExist = false;
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "retrieveLastSyncTime", e);
            throw e;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            closeDB(db);
            this.rwlReadUnlock("retrieveLastSyncTime");
        }
        // insert after the read lock is released, since the insert takes the write lock
        if (rowNotExist) {
            // The row is created with the zero just returned, so later calls find it instead of
            // inserting again.
            insertLastSyncTime(retBigInt, type, userId);
        }
        return retBigInt;
    }

}
