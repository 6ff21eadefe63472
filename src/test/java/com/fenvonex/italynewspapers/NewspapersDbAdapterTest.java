/*
 * Tests the newspapers content provider and its adapter against a freshly seeded database of 130
 * default rows. Expected orders are 1-based positions in the user's list; many of them follow from
 * the alphabetical seeding, such as 3bmeteo at 1, ansa at 8, aranzulla at 9 and yahooit at 130.
 * Helpers read single values back by newspaper key, so each test checks the stored columns rather
 * than trusting the return values alone. The adapter's list fetches read the static
 * Newspaper.sortMode, which every test starts from a known value.
 */
package com.fenvonex.italynewspapers;

import static com.fenvonex.italynewspapers.NewspapersDbAdapter.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//The provider is reached only through a ContentResolver (Robolectric creates it from the manifest),
//the adapter as the screens use it
@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {
	
	private Context context;
	private ContentResolver resolver;
	
	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// The field is static, so a test that switches to "az" or "usage" would otherwise change
		// the list order seen by the tests that follow it.
		Newspaper.sortMode = "order";
	}
	
	/**
	 * The key doubles as the failure message, so a missing row names itself; the caller must close
	 * the returned cursor, which intOf and stringOf do.
	 */
	private Cursor row(String newspaperKey) {
		Cursor c = resolver.query(NEWSPAPERS_DB_URI, null, KEY_NEWSPAPER_KEY + "=?", new String[]{newspaperKey}, null);
		assertTrue(newspaperKey, c.moveToFirst());
		return c;
	}
	
	private int intOf(String newspaperKey, String column) {
		Cursor c = row(newspaperKey);
		int value = c.getInt(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}
	
	private String stringOf(String newspaperKey, String column) {
		Cursor c = row(newspaperKey);
		String value = c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}
	
	/**
	 * A null selection counts every row, including those only hidden by the deleted flag, which is
	 * why totals stay at 131 after an app row is removed.
	 */
	private int count(String selection) {
		Cursor c = resolver.query(NEWSPAPERS_DB_URI, null, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	private static List<String> keys(Cursor c) {
		List<String> keys = new ArrayList<String>();
		while (c.moveToNext())
			keys.add(c.getString(c.getColumnIndexOrThrow(KEY_NEWSPAPER_KEY)));
		c.close();
		return keys;
	}
	
	/**
	 * Fills every column a user row needs, so a test can drop one of them to provoke a refusal.
	 */
	private static ContentValues newspaper(String newspaperKey, String addedBy) {
		ContentValues values = new ContentValues();
		values.put(KEY_NEWSPAPER_KEY, newspaperKey);
		values.put(KEY_NAME, "Name of " + newspaperKey);
		values.put(KEY_RSS_URL, "http://localhost/" + newspaperKey);
		values.put(KEY_WEB_URL, "http://localhost/" + newspaperKey);
		values.put(KEY_TYPE, "news");
		values.put(KEY_ADDEDBY, addedBy);
		values.put(KEY_IS_DELETED, 0);
		values.put(KEY_ORDER, 1);
		return values;
	}
	
	@Test
	public void firstUseSeedsTheDefaultsNumberedByName() {
		// Sorting by name without case must give orders 1, 2, 3… in sequence, proving the seed
		// numbered the defaults alphabetically with no gaps.
		Cursor c = resolver.query(NEWSPAPERS_DB_URI, new String[]{KEY_ORDER}, null, null, KEY_NAME + " COLLATE NOCASE");
		assertEquals(130, c.getCount());
		for (int order = 1; c.moveToNext(); order++)
			assertEquals(order, c.getInt(0));
		c.close();
	}
	
	@Test
	public void queryTakesTheSelectionAndSortOrder() {
		Cursor c = resolver.query(NEWSPAPERS_DB_URI, new String[]{KEY_NAME, KEY_TYPE}, KEY_TYPE + "=?",
				new String[]{"tech"}, KEY_NAME + " COLLATE NOCASE DESC");
		assertEquals(11, c.getCount());
		String previous = null;
		while (c.moveToNext()) {
			assertEquals("tech", c.getString(1));
			if (previous != null)
				assertTrue(previous.compareToIgnoreCase(c.getString(0)) > 0);
			previous = c.getString(0);
		}
		c.close();
	}
	
	@Test
	public void insertPutsTheRowOnTopAndShiftsTheOthers() {
		// Inserting puts the new row at 1 and pushes every row down one: 3bmeteo 1→2, ansa 8→9.
		resolver.insert(NEWSPAPERS_DB_URI, newspaper("mine", "user"));
		
		assertEquals(131, count(null));
		assertEquals(1, intOf("mine", KEY_ORDER));
		assertEquals(2, intOf("3bmeteo", KEY_ORDER));
		assertEquals(9, intOf("ansa", KEY_ORDER));
	}
	
	@Test(expected = SQLException.class)
	public void insertOfARefusedRowThrows() {
		ContentValues values = newspaper("mine", "user");
		// Without a name the provider refuses the row, and the resolver insert surfaces that as an
		// SQLException.
		values.remove(KEY_NAME);
		resolver.insert(NEWSPAPERS_DB_URI, values);
	}
	
	@Test
	public void deleteRemovesAUserRowAndHidesAnAppRow() {
		resolver.insert(NEWSPAPERS_DB_URI, newspaper("mine", "user"));
		
		// A user row is really removed, and the rows below it move back up, so ansa returns from 9
		// to 8.
		assertEquals(1, resolver.delete(NEWSPAPERS_DB_URI, "mine", null));
		assertEquals(0, count(KEY_NEWSPAPER_KEY + "='mine'"));
		assertEquals(8, intOf("ansa", KEY_ORDER));
		
		// An app row stays but is flagged as deleted, and it leaves the order: aranzulla 9→8 and
		// yahooit 130→129.
		resolver.delete(NEWSPAPERS_DB_URI, "ansa", null);
		assertEquals(1, intOf("ansa", KEY_IS_DELETED));
		assertEquals(8, intOf("aranzulla", KEY_ORDER));
		assertEquals(129, intOf("yahooit", KEY_ORDER));
	}
	
	@Test
	public void updateMovesEditsAndRestores() {
		ContentValues move = new ContentValues();
		// Here KEY_ROWID carries the newspaper key rather than a numeric id, and KEY_ORDER carries
		// the current position. Action 2 moves the row down one place, swapping 3bmeteo (1) with
		// adnkronos (2).
		move.put("action", 2);
		move.put(KEY_ROWID, "3bmeteo");
		move.put(KEY_ORDER, 1);
		resolver.update(NEWSPAPERS_DB_URI, move, null, null);
		assertEquals(2, intOf("3bmeteo", KEY_ORDER));
		assertEquals(1, intOf("adnkronos", KEY_ORDER));
		
		// Action 1 with the new position 2 moves the row up again, restoring 3bmeteo to 1.
		move.put("action", 1);
		move.put(KEY_ORDER, 2);
		resolver.update(NEWSPAPERS_DB_URI, move, null, null);
		assertEquals(1, intOf("3bmeteo", KEY_ORDER));
		assertEquals(2, intOf("adnkronos", KEY_ORDER));
		
		ContentValues edit = new ContentValues();
		edit.put("action", 3);
		edit.put(KEY_NAME, "ANSA Italia");
		resolver.update(NEWSPAPERS_DB_URI, edit, KEY_NEWSPAPER_KEY + "=?", new String[]{"ansa"});
		assertEquals("ANSA Italia", stringOf("ansa", KEY_NAME));
		
		resolver.delete(NEWSPAPERS_DB_URI, "ansa", null);
		ContentValues restore = new ContentValues();
		// Action 4 clears the deleted flag and puts ansa back at order 1, which pushes 3bmeteo to
		// 2.
		restore.put("action", 4);
		restore.put(KEY_IS_DELETED, 0);
		restore.put(KEY_ORDER, 1);
		resolver.update(NEWSPAPERS_DB_URI, restore, KEY_NEWSPAPER_KEY + "=?", new String[]{"ansa"});
		assertEquals(0, intOf("ansa", KEY_IS_DELETED));
		assertEquals(1, intOf("ansa", KEY_ORDER));
		assertEquals(2, intOf("3bmeteo", KEY_ORDER));
	}
	
	@Test
	public void upgradeKeepsTheUsersDataAndRefreshesTheDefaults() {
		// Writes an old-layout table by hand and stamps it as version 7 before the provider opens
		// it, so the first resolver query runs the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE_NAME), null);
		old.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, "
				+ "newspaper_name text not null, newspaper_url text not null, newspaper_type text not null, "
				+ "newspaper_addedby text not null, counter INTEGER)");
		old.execSQL("insert into newspapers (newspaper_key, newspaper_name, newspaper_url, newspaper_type, newspaper_addedby, counter) "
				+ "values ('ansa', 'Ansa old', 'http://old', 'news', 'app', 7), "
				+ "('gone', 'Gone', 'http://gone', 'news', 'app', 3), "
				+ "('mine', 'Mine', 'http://mine', 'news', 'user', 2)");
		old.setVersion(7);
		old.close();
		
		// The result is the 130 defaults plus the user's row. The app row "gone" is not among the
		// defaults and is dropped. ansa keeps its counter of 7 but takes the default name. The
		// user's single URL lands in the web URL column, and that row becomes a favorite at the
		// top, followed by ansa and then the rest.
		assertEquals(131, count(null));
		assertEquals(0, count(KEY_NEWSPAPER_KEY + "='gone'"));
		assertEquals(7, intOf("ansa", KEY_COUNTER));
		assertEquals("ANSA", stringOf("ansa", KEY_NAME));
		assertEquals("http://mine", stringOf("mine", KEY_WEB_URL));
		assertEquals(1, intOf("mine", KEY_IS_FAVORITE));
		assertEquals(1, intOf("mine", KEY_ORDER));
		assertEquals(2, intOf("ansa", KEY_ORDER));
		assertEquals(3, intOf("3bmeteo", KEY_ORDER));
		assertEquals(131, intOf("yahooit", KEY_ORDER));
		
		//A later upgrade renumbers a user's key that holds an apostrophe
		resolver.insert(NEWSPAPERS_DB_URI, newspaper("l'eco", "user"));
		// Lowering the stored version makes the next open run the upgrade again. The check is that
		// the quoted key survives the renumbering at 1, with mine shifted to 2.
		old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE_NAME), null);
		old.setVersion(65);
		old.close();
		new NewspapersDbAdapter(context).reopen();
		assertEquals(1, intOf("l'eco", KEY_ORDER));
		assertEquals(2, intOf("mine", KEY_ORDER));
	}
	
	@Test
	public void listsByCategoryInEachSortMode() {
		NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).reopen();
		adapter.incrementCounter("ansa");
		// Moving up from 2 puts adnkronos first, which only the default "order" mode shows; "az"
		// still starts with 3bmeteo.
		adapter.moveNewspaperOrder("adnkronos", 2, 1);
		adapter.setFavorite("wired", true);
		adapter.setFavorite("agi", true);
		
		assertEquals("adnkronos", keys(adapter.fetchAllNewspapersWithType("all")).get(0));
		// Favorites follow the same sort mode; agi precedes wired both by order and by name.
		assertEquals(Arrays.asList("agi", "wired"), keys(adapter.fetchAllNewspapersWithType("favorites")));
		Newspaper.sortMode = "az";
		List<String> all = keys(adapter.fetchAllNewspapersWithType("all"));
		assertEquals(130, all.size());
		assertEquals("3bmeteo", all.get(0));
		assertEquals(Arrays.asList("agi", "wired"), keys(adapter.fetchAllNewspapersWithType("favorites")));
		Newspaper.sortMode = "usage";
		// In usage mode ansa, the only row counted so far, leads the list.
		assertEquals("ansa", keys(adapter.fetchAllNewspapersWithType("all")).get(0));
		adapter.incrementCounter("wired");
		// One use of wired puts it ahead of agi among favorites and at the head of the tech
		// category.
		assertEquals(Arrays.asList("wired", "agi"), keys(adapter.fetchAllNewspapersWithType("favorites")));
		List<String> tech = keys(adapter.fetchAllNewspapersWithType("tech"));
		assertEquals(11, tech.size());
		assertEquals("wired", tech.get(0));
	}
	
	@Test
	public void countsUsage() {
		NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).reopen();
		adapter.incrementCounter("ansa");
		adapter.incrementCounter("ansa");
		adapter.incrementCounter("agi");
		
		// The total sums all counters: 2 for ansa plus 1 for agi gives 3.
		assertEquals(3, adapter.getTotalCounter());
	}
	
	@Test
	public void marksFavorites() {
		NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).reopen();
		assertFalse(adapter.hasFavorites());
		adapter.setFavorite("ansa", true);
		assertTrue(adapter.hasFavorites());
		adapter.setFavorite("ansa", false);
		assertFalse(adapter.hasFavorites());
	}
	
	@Test
	public void removesAndTellsTheStatus() {
		resolver.insert(NEWSPAPERS_DB_URI, newspaper("mine", "user"));
		NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).reopen();
		assertTrue(adapter.isUserAdded("mine"));
		assertFalse(adapter.isUserAdded("ansa"));
		
		adapter.removeNewspaper("mine");
		assertFalse(adapter.exists("mine"));
		assertEquals(8, intOf("ansa", KEY_ORDER));
		
		adapter.removeNewspaper("ansa");
		assertTrue(adapter.exists("ansa"));
		assertTrue(adapter.isDeleted("ansa"));
		assertFalse(adapter.isDeleted("agi"));
		assertEquals(8, intOf("aranzulla", KEY_ORDER));
	}
	
	@Test
	public void movesOnePlaceButNotPastTheEnds() {
		NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).reopen();
		// The third argument gives the direction: 1 swaps ansa (8) with the row above it
		// (androidworldit, 7), and 2 swaps it back.
		adapter.moveNewspaperOrder("ansa", 8, 1);
		assertEquals(7, intOf("ansa", KEY_ORDER));
		assertEquals(8, intOf("androidworldit", KEY_ORDER));
		adapter.moveNewspaperOrder("ansa", 7, 2);
		assertEquals(8, intOf("ansa", KEY_ORDER));
		assertEquals(7, intOf("androidworldit", KEY_ORDER));
		
		// Moves past either end leave the order unchanged: 3bmeteo stays at 1 and yahooit at 130.
		adapter.moveNewspaperOrder("3bmeteo", 1, 1);
		adapter.moveNewspaperOrder("yahooit", 130, 2);
		assertEquals(1, intOf("3bmeteo", KEY_ORDER));
		assertEquals(130, intOf("yahooit", KEY_ORDER));
	}
	
	@Test
	public void dragsAndDropsEachWay() {
		NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).reopen();
		// Dragging from position 8 to 2 inserts ansa at 2 and shifts positions 2–7 down one.
		// aranzulla at 9 lies outside that range, so it keeps 9.
		assertTrue(adapter.reorderNewspapers(context, 8, 2));
		assertEquals(Arrays.asList("3bmeteo", "ansa", "adnkronos"), keys(adapter.fetchAllNewspapersWithType("all")).subList(0, 3));
		assertEquals(9, intOf("aranzulla", KEY_ORDER));
		
		assertTrue(adapter.reorderNewspapers(context, 2, 8));
		assertEquals(8, intOf("ansa", KEY_ORDER));
		assertEquals(2, intOf("adnkronos", KEY_ORDER));
		
		// Dragging the first row to the last position shifts every other row up one, so yahooit
		// goes from 130 to 129.
		assertTrue(adapter.reorderNewspapers(context, 1, 130));
		assertEquals(130, intOf("3bmeteo", KEY_ORDER));
		assertEquals(129, intOf("yahooit", KEY_ORDER));
		assertTrue(adapter.reorderNewspapers(context, 130, 1));
		assertEquals(1, intOf("3bmeteo", KEY_ORDER));
		
		// Positions beyond the 130 rows, given with a null context, return false instead of
		// throwing.
		assertFalse(adapter.reorderNewspapers(null, 140, 150));
		try {
			// One past Integer.MAX_VALUE cannot narrow to an int, so castToInt must reject it.
			castToInt(Integer.MAX_VALUE + 1L);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
	
	@Test
	public void importsNewDeletedAndExistingNewspapers() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).reopen();
		adapter.removeNewspaper("ansa");
		
		// Each line is a comma-separated list of column=value pairs. mine is new, ansa is
		// currently hidden, and agi already exists.
		ArrayList<String> lines = new ArrayList<String>(Arrays.asList(
				"newspaper_key=mine,newspaper_name=Mine,newspaper_url=http://mine,newspaper_web_url=http://mine,newspaper_type=news",
				"newspaper_key=ansa,newspaper_name=ANSA",
				"newspaper_key=agi,newspaper_name=AGI"));
		
		// Only rows added or restored are named in the result. agi is updated in place (its name
		// becomes "AGI") and is not listed. mine goes in first at 1, then the restored ansa takes
		// 1 and pushes mine to 2.
		assertEquals("Mine, ANSA", adapter.importNewspapers(activity, lines));
		assertEquals(1, intOf("mine", KEY_IS_FAVORITE));
		assertEquals(2, intOf("mine", KEY_ORDER));
		assertTrue(adapter.isUserAdded("mine"));
		assertFalse(adapter.isDeleted("ansa"));
		assertEquals(1, intOf("ansa", KEY_ORDER));
		assertEquals("AGI", stringOf("agi", KEY_NAME));
		assertEquals(131, count(null));
		
		// An empty import changes nothing and reports an empty string.
		assertEquals("", adapter.importNewspapers(activity, new ArrayList<String>()));
	}
	
}
