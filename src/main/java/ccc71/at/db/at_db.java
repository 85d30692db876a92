/*
 * Shares one SQLite connection across every at_db instance through static fields and a reference
 * count guarded by a static lock. Each constructor increments the count, and the first one opens
 * the helper and a writable database; close() decrements it once per instance, and the close that
 * brings it to zero releases both. getDB() reopens the connection if it finds it null.
 */
package ccc71.at.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class at_db {
	
	private static at_db_helper DBHelper = null;
	private static SQLiteDatabase db = null;
    private static final Object lock = new Object();
    /**
     * Number of instances that have not yet called close(); openAll runs when it goes from 0 to 1,
     * and resources are freed when it returns to 0.
     */
    private static int lock_count = 0;

    protected final Context context;    
    
	public at_db(Context ctx) {
        if (ctx != null)
        	context = ctx.getApplicationContext();
        else
        	context = null;
        
        synchronized (lock) {
            if (lock_count++ == 0) {
                openAll();
            }
            // Marks this instance as holding a reference, so repeated close() calls decrement the
            // shared count only once.
            opened = true;        
		}    	
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
	
	private void openAll() {
		DBHelper = new at_db_helper(context);
        // Open problems are only logged; if getWritableDatabase throws, db keeps its previous
        // value, and getDB retries later when that value is null.
        try {
        	db = DBHelper.getWritableDatabase();
            if (db.isReadOnly()) {
                Log.e("at_icons", "DB is READ-ONLY");
            }
            else if (!db.isOpen()) {
            	Log.e("at_icons", "DB is NOT actually opened");
            }
        }
        catch (Exception e) {
            Log.e("at_icons", "Can't open DB", e);
        }
	}
	
	private boolean opened;
	private Exception create_exception;
	public void close() {
		if (opened) {
            create_exception = null;
            opened = false;        
            
            synchronized (lock) {
                if (--lock_count == 0) {
                    if (db != null) {
                        db.close();
                        db = null;
                    }
                    
                    if (DBHelper != null) {
                    	DBHelper.close();
                    	DBHelper = null;
                    }
                }
            }
		}
	}
	
	public SQLiteDatabase getDB() {
		if (db == null) {
			Log.e("at_icons", "Error DB is NULL, lock_count=" + lock_count, new Exception("DB is NULL"));
			synchronized (lock) {
				openAll();
			}
		}
		return db;
	}
}
