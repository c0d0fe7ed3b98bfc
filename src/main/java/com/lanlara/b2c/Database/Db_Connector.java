/*
 * Wraps one SQLite database of seven tables, most of them keyed by claim reference; the per-claim
 * tables customer, service, auth and quest hold one row per claim and are written by
 * insert-or-replace. All instances share a single SQLiteOpenHelper, so callers create a
 * Db_Connector, call open to get the shared writable database, and only then use the query and
 * save methods; before open, mDb is null. close does nothing, so cursors are the only thing
 * callers must close.
 */
package com.lanlara.b2c.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: logins, the customer, call service details and auth code of each
 * claim, its questionnaire and the media taken for it.
 */
public class Db_Connector {

    private static final String DB_NAME = "lanlara_b2c.db";
    private static final int DB_VERSION = 1;

    /**
     * Helper.onCreate runs these in order only when the database file does not exist yet, so a
     * change here reaches existing installs only through a DB_VERSION bump handled in onUpgrade.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE login (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, login_date TEXT, login_auth TEXT)",
            "CREATE TABLE customer (claim_ref TEXT PRIMARY KEY, customer_title TEXT, customer_firstname TEXT, customer_surname TEXT)",
            "CREATE TABLE service (claim_ref TEXT PRIMARY KEY, sdk_username TEXT, sdk_password TEXT, server TEXT, stun_server TEXT)",
            "CREATE TABLE auth (claim_ref TEXT PRIMARY KEY, auth_code TEXT)",
            "CREATE TABLE quest (claim_ref TEXT PRIMARY KEY, quest_json TEXT)",
            "CREATE TABLE quest_element (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, section TEXT,"
                    + " parent_id INTEGER, element TEXT, element_values TEXT)",
            "CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, quest_id INTEGER, media_description TEXT,"
                    + " media_title TEXT, claim_ref TEXT, media_type INTEGER, media_upload_id TEXT, media_parent_id INTEGER,"
                    + " media_filename TEXT, upload_selected INTEGER, media_parent_type INTEGER,"
                    + " is_media_bookmark INTEGER DEFAULT 0, bookmark_parent_guid TEXT, media_uploaded INTEGER DEFAULT 0)"
    };

    /**
     * Shared by all instances and guarded by helperFor's class lock; sHelperContext records which
     * application context built it.
     */
    private static Helper sHelper;
    private static Context sHelperContext;

    private final Helper mHelper;
    private SQLiteDatabase mDb;

    public Db_Connector(Context context) {
        mHelper = helperFor(context.getApplicationContext());
    }

    /** One helper, and so one connection, for the whole application. */
    private static synchronized Helper helperFor(Context appContext) {
        // A new helper is built only on first use or when a different application context instance
        // is passed; otherwise the cached one is returned.
        if (sHelper == null || sHelperContext != appContext) {
            sHelper = new Helper(appContext);
            sHelperContext = appContext;
        }
        return sHelper;
    }

    public void open() {
        // getWritableDatabase opens or creates the file and runs onCreate on first use, so this
        // call does disk I/O.
        mDb = mHelper.getWritableDatabase();
    }

    public void close() {
        // The helper keeps one shared connection; it stays open for the next caller.
    }

    public Cursor getCurrentLogin() {
        // Returns the newest login (highest _id, limit 1), or an empty cursor when nobody has
        // logged in.
        return mDb.query("login", null, null, null, null, null, "_id DESC", "1");
    }

    public long insertNewLogin(ContentValues values) {
        return mDb.insert("login", null, values);
    }

    public Cursor getCustomer(String claimRef) {
        return byClaim("customer", claimRef);
    }

    public void saveCustomer(String claimRef, String title, String firstname, String surname) {
        ContentValues values = new ContentValues();
        values.put("claim_ref", claimRef);
        values.put("customer_title", title);
        values.put("customer_firstname", firstname);
        values.put("customer_surname", surname);
        // CONFLICT_REPLACE deletes the claim's old row and inserts this one, so any column passed
        // as null becomes NULL instead of keeping its earlier value.
        mDb.insertWithOnConflict("customer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor getServiceData(String claimRef) {
        return byClaim("service", claimRef);
    }

    public void saveServiceData(String claimRef, String user, String password, String server, String stunServer) {
        ContentValues values = new ContentValues();
        values.put("claim_ref", claimRef);
        values.put("sdk_username", user);
        values.put("sdk_password", password);
        values.put("server", server);
        values.put("stun_server", stunServer);
        mDb.insertWithOnConflict("service", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor getAuth(String claimRef) {
        return byClaim("auth", claimRef);
    }

    public void saveAuth(String claimRef, String authCode) {
        ContentValues values = new ContentValues();
        values.put("claim_ref", claimRef);
        values.put("auth_code", authCode);
        mDb.insertWithOnConflict("auth", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor getQuest(String claimRef) {
        return byClaim("quest", claimRef);
    }

    /** Replaces the claim's questionnaire and its elements. */
    public void saveQuest(String claimRef, String questJson, ContentValues[] elements) {
        // The delete, the quest replace and all element inserts commit together; if anything
        // throws, endTransaction runs without setTransactionSuccessful, everything rolls back and
        // the old questionnaire stays.
        mDb.beginTransaction();
        try {
            mDb.delete("quest_element", "claim_ref = ?", new String[]{claimRef});
            ContentValues quest = new ContentValues();
            quest.put("claim_ref", claimRef);
            quest.put("quest_json", questJson);
            mDb.insertWithOnConflict("quest", null, quest, SQLiteDatabase.CONFLICT_REPLACE);
            for (ContentValues element : elements) {
                // Writes claim_ref into the caller's own ContentValues objects.
                element.put("claim_ref", claimRef);
                mDb.insert("quest_element", null, element);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Rows come back ordered by _id, which is the order Quest_Connector.store read them from the
     * JSON.
     */
    public Cursor getQuest_ElementsForSectionWithParentId(String section, String claimRef, int parentId) {
        return mDb.query("quest_element", null, "section = ? AND claim_ref = ? AND parent_id = ?",
                new String[]{section, claimRef, String.valueOf(parentId)}, null, null, "_id");
    }

    public long insertNewMedia(ContentValues values) {
        return mDb.insert("media", null, values);
    }

    /** The claim's media marked for upload and not sent yet, oldest first. */
    public Cursor getMediaToUpload(String claimRef) {
        // Rows inserted without media_uploaded get 0 from the column default, so they qualify as
        // soon as upload_selected is 1.
        return mDb.query("media", null, "claim_ref = ? AND upload_selected = 1 AND media_uploaded = 0",
                new String[]{claimRef}, null, null, "_id");
    }

    public void markMediaUploaded(long id) {
        ContentValues values = new ContentValues();
        values.put("media_uploaded", 1);
        // An id with no matching row updates nothing and raises no error.
        mDb.update("media", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    private Cursor byClaim(String table, String claimRef) {
        // The claim reference is bound as an argument and is never spliced into the SQL; a null
        // claimRef throws IllegalArgumentException from Android's argument binding.
        return mDb.query(table, null, "claim_ref = ?", new String[]{claimRef}, null, null, null);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String statement : SCHEMA) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
