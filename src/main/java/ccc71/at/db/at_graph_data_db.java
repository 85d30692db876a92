/*
 * Stores graph points as rows of two integer columns in the gfx table, using the shared connection
 * from at_db. getHistory reads all rows, records their min and max in public fields, and keeps
 * only the last limit entries. When the table holds more than twice limit rows, it rewrites the
 * table with just those entries through regulateHistory. clearHistory drops and recreates the
 * table and is also the recovery step when loading fails.
 */
package ccc71.at.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class at_graph_data_db extends at_db {
	

	private static final String KEY_VAL = "val";
	private static final String KEY_VAL2 = "val2";
	private static final String TABLE_GFX = "gfx";
	
	private static final String CREATE_TABLE_CONTENT = " (val integer not null, val2 integer not null);";
	public static final String CREATE_TABLE_GFX = "create table " + TABLE_GFX + CREATE_TABLE_CONTENT;
	
	public at_graph_data_db(Context ctx) {
		super(ctx);
	}

	/**
	 * Range of values seen by the last getHistory call, taken over all rows read, including those
	 * later trimmed by limit; data2 counts only when load_2nd is true.
	 */
	public int min,max;
    public ArrayList<at_graph_data> getHistory(int limit, boolean load_2nd) {
        try {
        	Cursor cursor = getDB().query(TABLE_GFX, null, null, null, null, null, null);
    		if (cursor != null) {  
    			int count = cursor.getCount(); 
    			Log.v("at_icons", "Loading " + count + " history records");
    	        ArrayList<at_graph_data> result = new ArrayList<at_graph_data>(count);
    	        min = Integer.MAX_VALUE;
    	        max = Integer.MIN_VALUE;
    	        if (cursor.moveToFirst()) {
    	    		do {
    					at_graph_data data = new at_graph_data();
    					data.data1 = cursor.getInt(cursor.getColumnIndex(KEY_VAL));
						data.data2 = cursor.getInt(cursor.getColumnIndex(KEY_VAL2));
    					if (load_2nd) {
							if (data.data2 > max)
								max = data.data2;
							if (data.data2 < min)
								min = data.data2;
    					}
    					if (data.data1 > max)
    						max = data.data1;
    					if (data.data1 < min)
    						min = data.data1;
    					result.add(data);
        	        } while (cursor.moveToNext());
        	        
        	    }
    	        
    			cursor.close();
    			
    	        // Drops entries from the front, so the last limit entries in cursor order remain;
    	        // for example, 250 rows with limit 100 keeps entries 150 to 249.
    	        while (result.size() > limit)
    	        	result.remove(0);
    	        
    	        // With limit 100, the table is rewritten once it holds 201 rows, which keeps it
    	        // bounded without a rewrite on every load.
    	        if (count > limit * 2)
    	        	regulateHistory(result);
    	        
    	        return result;
            }
        } catch (Exception e) {
        	Log.e("at_icons", "Error loading graph history " + e.getMessage());
        	// A failed read wipes the table, so the next load starts from an empty table.
        	clearHistory();
        }
        
        Log.v("at_icons", "at_notification - History loaded with min: " + min + " and max: " + max);
        return new ArrayList<at_graph_data>();
    }

	public void addHistory(int data1, int data2) {
        try {
        	ContentValues cv = new ContentValues();
			cv.put(KEY_VAL, data1);
			cv.put(KEY_VAL2, data2);
			// insert signals failure by returning -1 rather than throwing, so that case gets its
			// own log line.
			if (getDB().insert(TABLE_GFX, null, cv) == -1)
      			Log.w("at_icons", "Failed inserting into graph history");
			else
				Log.i("at_icons","Saved graph history point");
        } catch (Exception e) {
            Log.e("at_icons", "Cannot save graph history");
        }
    }

    public void regulateHistory(ArrayList<at_graph_data> data) {
        try {
        	// Clears first and then reinserts each kept point in list order.
        	clearHistory();
        	for (at_graph_data point : data) {
        		addHistory(point.data1, point.data2);
        	}
        } catch (Exception e) {
            Log.e("at_icons", "Error regulating graph history");
        }
    }

    public void clearHistory() {
        try {
			getDB().execSQL("DROP TABLE " + TABLE_GFX);
			getDB().execSQL(CREATE_TABLE_GFX);
			Log.v("at_icons", "Cleared graph history");
        } catch (Exception e) {
            Log.e("at_icons", "Error clearing graph history");
        }
    }

}
