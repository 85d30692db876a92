/*
 * Checks the graph history store under Robolectric: how many rows getHistory returns and keeps,
 * that min and max span every added row, and that at_db instances share one SQLiteDatabase that
 * closes only with its last holder. setUp clears the table so counts depend only on what each test
 * adds, and tearDown closes the store so its hold on the shared handle is released before the next
 * test.
 */
package ccc71.at.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GraphDataDbTest {
	private at_graph_data_db db;

	@Before
	public void setUp() {
		db = new at_graph_data_db(RuntimeEnvironment.getApplication());
		db.clearHistory();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Adds one row per i with data1 = i and data2 = -i, so a row's place can be read from either
	 * series; add(1, 15) gives 1..15 and -1..-15.
	 */
	private void add(int from, int to) {
		for (int i = from; i <= to; i++)
			db.addHistory(i, -i);
	}

	@Test
	public void historyKeepsTheNewestWithinTheLimit() {
		add(1, 15);
		// With a limit of 10 the oldest five of 15 rows are skipped, so the first row returned is
		// 6 and the tenth holds data2 -15.
		ArrayList<at_graph_data> history = db.getHistory(10, true);
		assertEquals(10, history.size());
		assertEquals(6, history.get(0).data1);
		assertEquals(-15, history.get(9).data2);
		// min and max still cover the rows that were dropped
		assertEquals(-15, db.min);
		assertEquals(15, db.max);
		// 15 rows are not more than twice 10: the table keeps them all
		assertEquals(15, db.getHistory(100, false).size());
	}

	@Test
	public void tableIsRewrittenPastTwiceTheLimit() {
		// 25 rows exceed twice the limit of 10, so this load with the second flag false is
		// expected to cut the table to the newest ten, rows 16 to 25.
		add(1, 25);
		db.getHistory(10, false);
		ArrayList<at_graph_data> left = db.getHistory(100, true);
		assertEquals(10, left.size());
		assertEquals(16, left.get(0).data1);
		// the second series survives a rewrite that did not load it for show
		assertEquals(-16, left.get(0).data2);
	}

	@Test
	public void sharedDatabaseClosesWithTheLastUser() {
		// Closing the same instance twice must not release the hold that db has, so the handle
		// stays open until db closes.
		Context ctx = RuntimeEnvironment.getApplication();
		at_db other = new at_db(ctx);
		SQLiteDatabase shared = other.getDB();
		assertSame(shared, db.getDB());
		other.close();
		other.close();
		assertTrue(shared.isOpen());
		db.close();
		assertFalse(shared.isOpen());
	}
}
