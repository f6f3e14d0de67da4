/*
 * Opens the SDK's SQLite file and builds its schema. onCreate runs a fixed list of CREATE TABLE IF
 * NOT EXISTS statements, adds the eltenixIdTimestamp column to deviceIdentifiers when it is
 * missing, and rebuilds users without indexes when it has any. onUpgrade just reruns onCreate, so
 * each step must stay repeatable on an existing database and leave present tables and rows in
 * place. onDowngrade does nothing, so the existing schema is kept. Boolean flags are INTEGER
 * columns holding 0 or 1.
 */
package app.value

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import com.eltenix.analytics.internal.logger.Logger

/**
 * Opens eltenix.db at schema version 5; raising this number makes SQLiteOpenHelper call onUpgrade
 * on existing installs the next time the database is opened.
 */
class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, "eltenix.db", null, 5) {

    /**
     * Holds the SqlContract singleton, which carries the BaseColumns constants.
     */
    val contract = SqlContract

    override fun onCreate(db: SQLiteDatabase) {
        // This is also logged on every upgrade, because onUpgrade calls this method.
        Logger.debug("It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at " + db.path, null)

        // One row per applicationKey, which UNIQUE keeps distinct; configuration defaults to an
        // empty JSON object and isMigrated to 0.
        val sqlCreateEntries = """
            CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            applicationKey TEXT NOT NULL UNIQUE,
            activeUserId INTEGER,
            trackingAvailable INTEGER,
            applicationBundle TEXT,
            applicationVersion TEXT,
            applicationBuildVersion TEXT,
            configuration TEXT DEFAULT '{}' NOT NULL,
            isReferralSent TEXT,
            savedTime INTEGER,
            categoriesVersion INTEGER,
            isMigrated INTEGER DEFAULT 0 NOT NULL
            );""".trimIndent()

        // One row per user within a project, with level starting at 1. These columns must stay
        // identical, in the same order, to usersTemp below, because the rebuild copies rows with
        // SELECT *.
        val sqlCreateEntries2 = """
            CREATE TABLE IF NOT EXISTS users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),
            level INTEGER DEFAULT 1 NOT NULL,
            sessionId INTEGER,
            userId TEXT,
            previousUserId TEXT,
            lastForegroundTime INTEGER,
            lastBackgroundTime INTEGER,
            isDefaultUser INTEGER,
            isResourceAggregationEnable INTEGER 
            );""".trimIndent()

        val sqlCreateEntries3 = """
            CREATE TABLE IF NOT EXISTS events (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),
            code TEXT,
            eventJson TEXT
            );""".trimIndent()

        // uuid is NOT NULL with a '{}' default, so an insert that leaves it out still succeeds.
        val sqlCreateEntries4 = """
            CREATE TABLE IF NOT EXISTS reports (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),
            packagesJson TEXT,
            uuid TEXT DEFAULT '{}' NOT NULL
            );""".trimIndent()

        val sqlLevelResourceEntries = """
            CREATE TABLE IF NOT EXISTS levelResource (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),
            type INTEGER NOT NULL,
            name TEXT,
            amount INTEGER NOT NULL
            );""".trimIndent()

        // amount, type and timestamp are NOT NULL, so every insert must supply them or SQLite
        // rejects the row.
        val sqlLevelCurrencyAccrualEntries = """
            CREATE TABLE IF NOT EXISTS currencyAccrualResources (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),
            type INTEGER NOT NULL,
            name TEXT,
            amount INTEGER NOT NULL,
            source TEXT,
            timestamp INTEGER NOT NULL
            );""".trimIndent()

        // eltenixIdTimestamp is not declared here; the ALTER step below adds it, so fresh and
        // older databases end with the same columns.
        val sqlCreateEntriesFor6Version = """
            CREATE TABLE IF NOT EXISTS deviceIdentifiers (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
            projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),
            deviceIdentifier TEXT,
            previousDeviceIdentifier TEXT,
            eltenixId INTEGER,
            crossPlatformEltenixId INTEGER,
            uuid TEXT
            );""".trimIndent()

        val sqlCreateEntriesFor7Version = """
            CREATE TABLE IF NOT EXISTS elteNixUuid (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
            uuid TEXT
            );""".trimIndent()

        val sqlCreateEntriesFor8Version = """
            CREATE TABLE IF NOT EXISTS paymentMarks (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),
            orderId TEXT
            );""".trimIndent()

        val sqlCreatePeopleEntriesForTutorialProgress = """
            CREATE TABLE IF NOT EXISTS tutorialMarkEntry (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),
            step INTEGER
            );""".trimIndent()

        // json defaults to an empty JSON array, and updated and cleared are 0/1 flags that start
        // at 0.
        val sqlCreatePeopleEntriesForPeopleCard = """
            CREATE TABLE IF NOT EXISTS peopleCards (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),
            json TEXT DEFAULT '[]',
            updated INTEGER DEFAULT 0 NOT NULL,
            cleared INTEGER DEFAULT 0 NOT NULL,
            changedKeys TEXT
            );""".trimIndent()

        val sqlCreateEntriesForMessagingCategory = """
            CREATE TABLE IF NOT EXISTS messagingCategory (
            ${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
            identifier TEXT,
            buttons TEXT);""".trimIndent()

        val sqlCreateEntriesForSdkTools = """
            CREATE TABLE IF NOT EXISTS sdkTools (
            ${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
            metadata TEXT DEFAULT '[]');""".trimIndent()

        // alreadySendRestoreEvent is a 0/1 flag that starts at 0.
        val sqlCreateEntriesForSubscriptions = """
            CREATE TABLE IF NOT EXISTS subscriptions (
            ${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
            projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),
            alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL 
            );""".trimIndent()

        val abTestProjectEntries = """
            CREATE TABLE IF NOT EXISTS abTestProject (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),
            version INTEGER NOT NULL,
            userProperties TEXT
            );""".trimIndent()

        val abTestExperimentsEntries = """
            CREATE TABLE IF NOT EXISTS abTestExperiments (
            ${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
            projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),
            experimentId INTEGER,
            creationDate INTEGER, 
            updateDate INTEGER, 
            completionDate INTEGER, 
            isTesting INTEGER DEFAULT 0 NOT NULL, 
            parameters TEXT, 
            conditions TEXT 
            );""".trimIndent()

        // experimentId points at the _id of an abTestExperiments row, not at that table's
        // experimentId column.
        val abTestExperimentsStateEntries = """
            CREATE TABLE IF NOT EXISTS abTestExperimentsState (
            ${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
            userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,
            experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,
            runAbility TEXT, 
            involvement TEXT 
            );""".trimIndent()

        // Statements run in this order, with projects and users created before the tables that
        // reference them.
        val dbToCreate = arrayOf(
            sqlCreateEntries,
            sqlCreateEntries2,
            sqlCreateEntries3,
            sqlCreateEntries4,
            sqlLevelResourceEntries,
            sqlLevelCurrencyAccrualEntries,
            sqlCreateEntriesFor6Version,
            sqlCreateEntriesFor7Version,
            sqlCreateEntriesFor8Version,
            sqlCreatePeopleEntriesForTutorialProgress,
            sqlCreatePeopleEntriesForPeopleCard,
            sqlCreateEntriesForMessagingCategory,
            sqlCreateEntriesForSdkTools,
            sqlCreateEntriesForSubscriptions,
            abTestProjectEntries,
            abTestExperimentsEntries,
            abTestExperimentsStateEntries)

        // Each statement uses IF NOT EXISTS, so an upgrade creates only the missing tables and
        // leaves existing rows untouched.
        for (sqlDatabase in dbToCreate) {
            db.execSQL(sqlDatabase)
        }

        // Add the eltenixIdTimestamp column to tables created without it
        val cursorForTestColumn: Cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        // A SELECT * cursor reports its column names even when the table has no rows, so the check
        // also works on a freshly created table.
        val columns = cursorForTestColumn.getColumnNames()
        cursorForTestColumn.close()

        // SQLite rejects ADD COLUMN for a name that already exists, so the statement runs only
        // when the name is absent; rows already present get NULL in the new column.
        val migrationToV9 = listOf("ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER")
        (if (!columns.asSequence().contains("eltenixIdTimestamp")) migrationToV9 else emptyList()).forEach { db.execSQL(it) }

        val abTestDatabases = listOf(
            abTestProjectEntries,
            abTestExperimentsEntries,
            abTestExperimentsStateEntries
        )

        // With IF NOT EXISTS, each of these statements leaves an existing table as it is.
        abTestDatabases.forEach { db.execSQL(it) }

        // When the users table carries an index, rebuild it without one
        val cursor: Cursor = db.rawQuery("PRAGMA INDEX_LIST('users')", null)
        var userIndexName = ""
        if (cursor.moveToFirst()) {
            do {
                // Only the last name is kept; the step below only checks whether any name was
                // found.
                userIndexName = cursor.getString(cursor.getColumnIndex("name"))
            } while (cursor.moveToNext())
        }
        cursor.close()

        // An empty name means no index was listed, so the table is left alone.
        if (userIndexName.isNotEmpty()) {
            // Same columns as users, in the same order, and no index, so the SELECT * copy below
            // matches column by column.
            val sqlCreateEntriesForOversize = """
            CREATE TABLE IF NOT EXISTS usersTemp (${BaseColumns._ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),
            level INTEGER DEFAULT 1 NOT NULL,
            sessionId INTEGER,
            userId TEXT,
            previousUserId TEXT,
            lastForegroundTime INTEGER,
            lastBackgroundTime INTEGER,
            isDefaultUser INTEGER,
            isResourceAggregationEnable INTEGER 
            );""".trimIndent()

            db.execSQL(sqlCreateEntriesForOversize)
            // Every row is copied with its _id, so rows in other tables that point at users(_id)
            // still match.
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            // users is dropped first so its name is free for the rename; the rebuilt table carries
            // no index.
            db.execSQL("DROP TABLE IF EXISTS users")
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Overridden with an empty body, so opening a file whose version is above 5 does not throw and
     * leaves the schema as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
