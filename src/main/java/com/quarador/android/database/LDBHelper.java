/*
 * Static facade over one ORMLite SQLite helper for quarador.db at schema version 1. Each public
 * method resolves the shared helper through getHelper, which rebuilds it whenever a different
 * application context appears. It then gets a DAO that creates the entity's table on first use.
 * Per-table versions live in lr_tablevision: createTable and setTableVision write them, and
 * addColumn checks them, adding columns only on a match. Failures are swallowed, so methods return
 * 0 or null, or silently do nothing, instead of throwing.
 */
package com.quarador.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.List;

public class LDBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DBNAME = "quarador.db";
	private static LDBHelper _helper = null;
	/**
	 * Remembers which application context built _helper, so getHelper can tell when it changes.
	 */
	private static Context _context = null;

	private LDBHelper(Context context) {
		super(context, DBNAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource source) {
		// Only the version table is created here; entity tables are created later by getDao or
		// createTable.
		db.execSQL("CREATE TABLE IF NOT EXISTS lr_tablevision (name TEXT PRIMARY KEY, vision INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
	}

	/**
	 * Compares by reference against the application context. On a change it clears ORMLite's DAO
	 * cache before building the new helper, so DAOs tied to the old connection source are not
	 * handed out.
	 */
	private static synchronized LDBHelper getHelper(Context context) {
		Context app = context.getApplicationContext();
		if (_helper == null || _context != app) {
			DaoManager.clearCache();
			_context = app;
			_helper = new LDBHelper(app);
		}
		return _helper;
	}

	/**
	 * Creates the table for cls if missing, so callers always get a DAO whose table exists.
	 * Exceptions propagate to the public wrappers, which swallow them.
	 */
	private static <T> Dao<T, Object> getDao(Context context, Class<T> cls) throws Exception {
		LDBHelper helper = getHelper(context);
		Dao<T, Object> dao = helper.getDao(cls);
		if (!dao.isTableExists())
			TableUtils.createTableIfNotExists(helper.getConnectionSource(), cls);
		return dao;
	}

	private static boolean exists(Context context, String table) {
		// Looks up sqlite_master by exact table name and returns true when a row comes back.
		Cursor cursor = getHelper(context).getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	private static int getTableVision(Context context, String table) {
		Cursor cursor = getHelper(context).getReadableDatabase().rawQuery("SELECT vision FROM lr_tablevision WHERE name=?", new String[]{table});
		try {
			// A table with no row in lr_tablevision counts as version 1, the same value
			// createTable(context, cls) records.
			return cursor.moveToFirst() ? cursor.getInt(0) : 1;
		} finally {
			cursor.close();
		}
	}

	public static void createTable(Context context, Class<?> cls) {
		createTable(context, cls, 1);
	}

	/**
	 * Only a table that does not exist yet is created and gets its version recorded. An existing
	 * table keeps its stored version even when version differs.
	 */
	public static void createTable(Context context, Class<?> cls, int version) {
		try {
			String table = getHelper(context).getDao(cls).getTableName();
			if (!exists(context, table)) {
				getDao(context, cls);
				setTableVision(context, cls, version);
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Returns 1 when the table exists and its stored version equals version, after trying every
	 * ALTER. A column that fails, for example because it already exists, is skipped silently.
	 * Otherwise it returns 0: with stored version 2, a call with version 2 adds the columns and a
	 * call with version 3 adds nothing. fields and types pair by index, and lr_tablevision is not
	 * updated here.
	 */
	public static int addColumn(Context context, Class<?> cls, int version, String[] fields, String[] types) {
		try {
			String table = getHelper(context).getDao(cls).getTableName();
			if (exists(context, table) && version == getTableVision(context, table)) {
				SQLiteDatabase db = getHelper(context).getWritableDatabase();
				for (int i = 0; i < fields.length; i++) {
					try {
						db.execSQL("ALTER TABLE `" + table + "` ADD COLUMN `" + fields[i] + "` " + types[i]);
					} catch (Exception err) {
					}
				}
				return 1;
			}
		} catch (Exception err) {
		} finally {
		}
		return 0;
	}

	public static void setTableVision(Context context, Class<?> cls, int version) {
		try {
			String table = getHelper(context).getDao(cls).getTableName();
			// INSERT OR REPLACE is keyed on the name primary key, so a repeated call overwrites
			// the earlier version.
			getHelper(context).getWritableDatabase().execSQL("INSERT OR REPLACE INTO lr_tablevision (name, vision) VALUES (?, ?)", new Object[]{table, version});
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Returns null on failure, so callers must check it before building a query.
	 */
	public static <T> QueryBuilder getQueryBuilder(Context context, Class<T> cls) {
		try {
			return getDao(context, cls).queryBuilder();
		} catch (Exception err) {
		} finally {
		}
		return null;
	}

	/**
	 * Returns null both when no row matches and when the query fails.
	 */
	public static <T> T queryForFirst(Context context, Class<T> cls, PreparedQuery<T> query) {
		try {
			return getDao(context, cls).queryForFirst(query);
		} catch (Exception err) {
		} finally {
		}
		return null;
	}

	/**
	 * Returns null on failure but a list, possibly empty, on success.
	 */
	public static <T> List<T> query(Context context, Class<T> cls, PreparedQuery<T> query) {
		try {
			return getDao(context, cls).query(query);
		} catch (Exception err) {
		} finally {
		}
		return null;
	}

	public static <T> T queryForId(Context context, Class<T> cls, Object id) {
		try {
			return getDao(context, cls).queryForId(id);
		} catch (Exception err) {
		} finally {
		}
		return null;
	}

	/**
	 * Rows changed as ORMLite reports them, or 0 on failure. As in update and delete, 0 does not
	 * distinguish an error from no change.
	 */
	public static <T> int create(Context context, Class<T> cls, T data) {
		try {
			return getDao(context, cls).create(data);
		} catch (Exception err) {
		} finally {
		}
		return 0;
	}

	public static <T> int update(Context context, Class<T> cls, T data) {
		try {
			return getDao(context, cls).update(data);
		} catch (Exception err) {
		} finally {
		}
		return 0;
	}

	public static <T> int createOrUpdate(Context context, Class<T> cls, T data) {
		try {
			// Reports lines changed whether the row was inserted or updated; which of the two
			// happened is dropped.
			Dao.CreateOrUpdateStatus status = getDao(context, cls).createOrUpdate(data);
			return status.getNumLinesChanged();
		} catch (Exception err) {
		} finally {
		}
		return 0;
	}

	public static <T> int delete(Context context, Class<T> cls, T data) {
		try {
			return getDao(context, cls).delete(data);
		} catch (Exception err) {
		} finally {
		}
		return 0;
	}
}
