/*
 * Stores the list of newspapers in one SQLite table and serves it both as a ContentProvider and
 * through direct adapter methods. A nested SQLiteOpenHelper creates the table from a built-in
 * default list. On upgrade it rebuilds the app-supplied rows, carrying over each row's counter,
 * order, deleted flag and favorite flag by newspaper key. Every row has a 1-based display order,
 * and insert, delete, move and drag operations keep that order contiguous by shifting neighbours
 * with bulk UPDATEs. Removing an app-supplied row only flags it as deleted, while user-added rows
 * are removed outright. Import parses text records and sends each one through the provider's
 * insert or update, where an action code picks the operation and observers of the URI are
 * notified.
 */
package com.fenvonex.italynewspapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Acts as the app's ContentProvider when the framework builds it through the no-argument
 * constructor, and as a plain database adapter when built with a Context and then opened with
 * reopen(). Both paths share the dbHelper and database fields, so the direct methods work only
 * after one of them has set database.
 */
@SuppressLint({ "ParserError", "ParserError" })
public class NewspapersDbAdapter extends ContentProvider {
	
	//Constants for referencing ContentProvider, URI and columns
	public static final String AUTHORITY = "com.fenvonex.italynewspapers.NewspaperProvider";
	public static final String DATABASE_NAME = "newspapersdata.db";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri NEWSPAPERS_DB_URI = Uri.withAppendedPath(CONTENT_URI, DATABASE_NAME);

	private static final int NEWSPAPERS = 1;
	private static final int NEWSPAPER_ID = 2;
	private static final int NEWSPAPER_UPDATE = 3;
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		uriMatcher.addURI(AUTHORITY, DATABASE_NAME, NEWSPAPERS);
		uriMatcher.addURI(AUTHORITY, DATABASE_NAME, NEWSPAPER_ID);
		uriMatcher.addURI(AUTHORITY, DATABASE_NAME, NEWSPAPER_UPDATE);
	}
	
	public static final String NEWSPAPERS_TABLE = "newspapers";
	public static final String KEY_NAME = "newspaper_name";	
	public static final String KEY_NEWSPAPER_KEY = "newspaper_key";	
	public static final String KEY_WEB_URL = "newspaper_web_url";
	public static final String KEY_RSS_URL = "newspaper_url";
	public static final String KEY_TYPE = "newspaper_type";
	public static final String KEY_ADDEDBY = "newspaper_addedby";
	// Per-newspaper usage count, raised by incrementCounter and used as the primary key of the
	// usage sort.
	public static final String KEY_COUNTER = "counter";
	// Stored as integer 1 or 0, like the deleted flag below.
	public static final String KEY_IS_FAVORITE = "newspaper_is_favorite";
	public static final String KEY_IS_DELETED = "newspaper_is_deleted";
	// 1-based display position. The methods below keep the sequence contiguous, and 9999 serves as
	// a temporary "place last" value until the table is renumbered.
	public static final String KEY_ORDER = "newspaper_order";

	// Autoincrement primary key; everywhere else in this class rows are identified by
	// KEY_NEWSPAPER_KEY instead.
	public static final String KEY_ROWID = "_id";
	
	// The projection returned by the list queries; it leaves out KEY_ADDEDBY and KEY_IS_DELETED.
	public static final String[] COLUMNS = new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_RSS_URL,
		KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER};
	
	// Built in onCreate for the provider or in reopen for direct use.
	private DatabaseHelper dbHelper;
	// Shared handle used by every adapter method. Each provider call reassigns it, and the direct
	// methods rely on whichever value was set last.
	private SQLiteDatabase database;
	// Set only by the Context constructor and read only by reopen.
	private Context appContext;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context){
			// Raising this number triggers onUpgrade, which rebuilds every app-supplied row from
			// DEFAULT_NEWSPAPERS. Edits to that list therefore reach existing installs only
			// together with a version bump.
			super(context, DATABASE_NAME, null, 66);
		}	
		
		//	Create the table and seed with initial newspapers
		@Override
		public void onCreate(SQLiteDatabase db){	
			
		    // The favorite, deleted and order columns have no NOT NULL constraint, matching the
		    // columns onUpgrade adds with ALTER TABLE; every insert in this class sets them
		    // explicitly.
		    String CREATE_TABLE = "create table " + NEWSPAPERS_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " 
		    		+ KEY_NEWSPAPER_KEY + " text not null, "
		    		+ KEY_NAME	+ " text not null, " 
		            + KEY_RSS_URL + " text not null, " 
		            + KEY_WEB_URL + " text not null, " 
		            + KEY_TYPE + " text not null, " 
		            + KEY_IS_FAVORITE + " integer, " 
		            + KEY_IS_DELETED + " integer, " 
		            + KEY_ORDER + " integer, " 
		            + KEY_ADDEDBY + " text not null, " 
		            + KEY_COUNTER + " INTEGER);";
		    
		    Log.d("NewspapersDbAdapter", "onCreate: " + CREATE_TABLE + ", version:" + db.getVersion());
	
		    db.execSQL(CREATE_TABLE);
		    // Null maps give every default row a counter of 0, not favorite, not deleted and order
		    // 9999. renumberByName then replaces the 9999s with 1..N in case-insensitive name
		    // order.
		    insertDefaultNewspapers(db, null, null, null, null);
		    renumberByName(db);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
		
		// Method is called during an upgrade of the database version.
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.d("NewspapersDbAdapter", "Upgrading database from version " + oldVersion + " to " + 
					newVersion + ", which will destroy all old data");
			
			// Each block runs for every old version at or below its threshold. A database at
			// version 7 therefore passes through all three blocks in turn and ends up with the
			// same columns onCreate makes.
			if (oldVersion <= 7) {
				//Needs to add three columns
				database.execSQL("ALTER TABLE " + NEWSPAPERS_TABLE + " ADD " + KEY_IS_FAVORITE + " integer");
				database.execSQL("ALTER TABLE " + NEWSPAPERS_TABLE + " ADD " + KEY_WEB_URL + " text");
				database.execSQL("ALTER TABLE " + NEWSPAPERS_TABLE + " ADD " + KEY_IS_DELETED + " integer");
				
				//Seed web_urls of previous records with their corresponding rss_urls
				database.execSQL("UPDATE " + NEWSPAPERS_TABLE + " SET " + 
						KEY_WEB_URL + " = " + KEY_RSS_URL);
				
				//Mark all user-added newspapers as favorite and not deleted
				database.execSQL("UPDATE " + NEWSPAPERS_TABLE + " SET " + 
						KEY_IS_FAVORITE + "=1, " + KEY_IS_DELETED + "=0 " +
						"WHERE " + KEY_ADDEDBY + "='" + "user" + "'");	
			}
			
			if (oldVersion <= 8) {
				
				//Add order column
				database.execSQL("ALTER TABLE " + NEWSPAPERS_TABLE + " ADD " + KEY_ORDER + " integer");
				
			}
			
			if (oldVersion <= 9) {
				
				//Replace occurences of ' by `
				database.execSQL("UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_NEWSPAPER_KEY + 
						" = REPLACE(" + KEY_NEWSPAPER_KEY + ",\"" + "'" + "\",'" + "`" + "')");
				
				database.execSQL("UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_NAME + 
						" = REPLACE(" + KEY_NAME + ",\"" + "'" + "\",'" + "`" + "')");
			}	
			
			// Snapshot of the per-key state of the app rows, taken before those rows are deleted
			// so the reinserted defaults can keep it. All four maps are filled together, so they
			// always share the same key set.
			Map<String, Integer> newspaperCounters = new HashMap<String, Integer>();
			Map<String, Integer> newspaperOrders = new HashMap<String, Integer>();
			Map<String, Integer> newspaperDeleted = new HashMap<String, Integer>();
			Map<String, Integer> newspaperFavorites = new HashMap<String, Integer>();
			
			// The getString/getInt indices below follow this projection: 1 key, 5 favorite, 7
			// counter, 8 deleted, 9 order. Reordering the array means updating those indices.
			Cursor c = database.query(NEWSPAPERS_TABLE, new String[] {
							KEY_ROWID, 
							KEY_NEWSPAPER_KEY, 
							KEY_NAME, 
							KEY_RSS_URL, 
							KEY_TYPE, 
							KEY_IS_FAVORITE, 
							KEY_ADDEDBY, 
							KEY_COUNTER, 
							KEY_IS_DELETED,
							KEY_ORDER}, 
						KEY_ADDEDBY + "='" + "app" + "'",
						null,
						null,
						null,
						null);
			
			if (c.moveToFirst()) {
				
				do {
					
					String newspaperKey = c.getString(1);
					int counterValue = c.getInt(7);
					int orderValue = c.getInt(9);
					int isDeletedValue = c.getInt(8);
					int isFavoriteValue;
					
					// Favorites of app rows are reset to 0 when coming from version 19 or earlier,
					// and kept otherwise.
					if (oldVersion <= 19) {
						isFavoriteValue = 0;
					}
					else {
						isFavoriteValue = c.getInt(5);
					}
					
					newspaperCounters.put(newspaperKey, counterValue);
					newspaperOrders.put(newspaperKey, orderValue);
					newspaperDeleted.put(newspaperKey, isDeletedValue);
					newspaperFavorites.put(newspaperKey, isFavoriteValue);
					
				}
				while (c.moveToNext());
			}
			
			c.close();
			
			// Removes every app row so insertDefaultNewspapers can recreate the current defaults.
			// A key dropped from DEFAULT_NEWSPAPERS disappears, and a new key starts with default
			// values and order 9999; user rows are untouched.
			database.execSQL("DELETE FROM " + NEWSPAPERS_TABLE + " WHERE " + KEY_ADDEDBY + "='" + "app" + "'");
			
			insertDefaultNewspapers(database, newspaperCounters, newspaperOrders, newspaperDeleted, newspaperFavorites);
			// Example: kept rows at orders 1..5 plus two new defaults at 9999 come out as 1..7,
			// with the two new rows at 6 and 7 in name order. Gaps left in the old orders close in
			// the same pass, and user rows are renumbered too.
			renumberByOrder(database);
		}
		
		/**
		 * Rewrites order as 1, 2, 3... following the current order value, with ties broken by
		 * case-insensitive name. Each row is updated by its key, so two rows sharing a key would
		 * both end with the later number.
		 */
		public void renumberByOrder(SQLiteDatabase db) {
			
			String[] columns = {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_ORDER};
			String orderBy = KEY_ORDER + ", " + KEY_NAME + " COLLATE NOCASE";
			
			Cursor c = db.query(NEWSPAPERS_TABLE, columns, null, null, null, null, orderBy);
			
			if (c.moveToFirst()) {
				
				int i = 1;
				do {	
					
					String newspaperKey = c.getString(1);
					String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + i + " WHERE " + KEY_NEWSPAPER_KEY + "=? ";
					
					db.execSQL(sqlStr, new Object[]{newspaperKey});
					
					i++;
					
				}
				while (c.moveToNext());
			}
			
			c.close();
			
		}
		
		/**
		 * Renumbers the same way but purely by case-insensitive name, ignoring the old order; used
		 * on a fresh table where every row holds 9999.
		 */
		public void renumberByName(SQLiteDatabase db) {
			
			String[] columns = {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_ORDER};
			String orderBy = KEY_NAME + " COLLATE NOCASE";
			
			Cursor c = db.query(NEWSPAPERS_TABLE, columns, null, null, null, null, orderBy);
			
			if (c.moveToFirst()) {
				
				int i = 1;
				do {	
					
					String newspaperKey = c.getString(1);
					String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + i + " WHERE " + KEY_NEWSPAPER_KEY + "=? ";
					
					db.execSQL(sqlStr, new Object[]{newspaperKey});
					
					i++;
					
				} while (c.moveToNext());
				
			}
			
			c.close();
			
		}
		
		/**
		 * Inserts each DEFAULT_NEWSPAPERS entry as an "app" row. With null maps every row gets
		 * defaults. With maps, a key found in tempCounters also takes its order, favorite and
		 * deleted value from the other maps, which must hold that key too or unboxing throws. Any
		 * exception is caught and printed, so a failure partway leaves the earlier rows inserted.
		 */
		public void insertDefaultNewspapers(SQLiteDatabase db, Map<String, Integer> tempCounters, 
				Map<String, Integer> tempOrders, Map<String, Integer> tempDeleted, Map<String, Integer> tempFavorites) {
			try {

				for (int i = 0; i < DEFAULT_NEWSPAPERS.length; i++) {
					
					String newspaperKey = DEFAULT_NEWSPAPERS[i][0];
					String newspaperName = DEFAULT_NEWSPAPERS[i][1];
					String newspaperRssUrl = DEFAULT_NEWSPAPERS[i][2];
					String newspaperWebUrl = DEFAULT_NEWSPAPERS[i][3];
					String newspaperType = DEFAULT_NEWSPAPERS[i][4];	
					
					int counterValue = 0;
					// 9999 places rows with no saved order after every kept order until the caller
					// renumbers.
					int orderValue = 9999;
					int deletedValue = 0;
					int favoriteValue = 0;
				
					//On upgrade, keep the previous values of this newspaper
					if (tempCounters != null) {

						if (tempCounters.get(newspaperKey) != null) {
							counterValue = tempCounters.get(newspaperKey);
							orderValue = tempOrders.get(newspaperKey);
							favoriteValue = tempFavorites.get(newspaperKey);
							deletedValue = tempDeleted.get(newspaperKey);
						}
					}
					
					Log.d("NewspapersDbAdapter", "bulkInsert: " + newspaperKey + "|" + newspaperName
							+ "|" + newspaperRssUrl + "|" + newspaperWebUrl + "|" + newspaperType + "|app|"
							+ counterValue + "|" + favoriteValue + "|" + deletedValue);
					
					//Skip this newspaper on Android 4.2.1
					if (Build.VERSION.RELEASE.equals("4.2.1") && newspaperKey.equals("sondakika")) 
						continue;
					
					insertNewspaper(db, newspaperKey, newspaperName, newspaperRssUrl, newspaperWebUrl, newspaperType, 
							"app", counterValue, orderValue, favoriteValue, deletedValue);
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}				
		
		/**
		 * Writes one row from explicit values and returns the new row id, or -1 as
		 * SQLiteDatabase.insert does when the insert fails, for example on a null in a NOT NULL
		 * column.
		 */
		public static long insertNewspaper(SQLiteDatabase db, String newspaperKey, String newspaperName,
				String newspaperRssUrl, String newspaperWebUrl, String newspaperType, String newspaperAddedBy, 
				int counterValue, int newspaperOrder, int isFavorite, int isDeleted) {
			
			String newspaperKeyReplaced = escapeQuotes(newspaperKey);

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NEWSPAPER_KEY, newspaperKeyReplaced);
			initialValues.put(KEY_NAME, newspaperName);
			initialValues.put(KEY_RSS_URL, newspaperRssUrl);
			initialValues.put(KEY_WEB_URL, newspaperWebUrl);
			initialValues.put(KEY_TYPE, newspaperType);
			initialValues.put(KEY_ADDEDBY, newspaperAddedBy);	
			initialValues.put(KEY_COUNTER, counterValue);
			initialValues.put(KEY_ORDER, newspaperOrder);
			initialValues.put(KEY_IS_FAVORITE, isFavorite);
			initialValues.put(KEY_IS_DELETED, isDeleted);
			
			return db.insert(NEWSPAPERS_TABLE, null, initialValues);
		}
		
		/**
		 * simpleQueryForLong throws SQLiteDoneException when no row has this key, and castToInt
		 * throws if the stored order does not fit in an int.
		 */
		private int getOrderOf (SQLiteDatabase db, String newspaperKey) {	

			String sql = "SELECT " + KEY_ORDER + " FROM " + NEWSPAPERS_TABLE + " WHERE " + KEY_NEWSPAPER_KEY + " = ?"; 

			SQLiteStatement st = db.compileStatement(sql);
			st.bindString(1, newspaperKey);
			
			int orderValue = castToInt(st.simpleQueryForLong());			
			st.close();

			return orderValue;
		}
		
		/**
		 * Adds 1 to every order greater than the given one. With 0 every positioned row moves back
		 * one place, freeing position 1 for a row about to be written there; for example 1,2,3
		 * become 2,3,4.
		 */
		public void shiftOrdersUp(SQLiteDatabase db, int order) {

			String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + KEY_ORDER + "+1 " +
					"WHERE " + KEY_ORDER + ">" + order;

			db.execSQL(sqlStr);
		}
		
		/**
		 * Closes the gap this key leaves: every order above its own drops by 1, so removing 5
		 * turns 6,7 into 5,6. The row must still exist when this runs, because its order is looked
		 * up first.
		 */
		public void shiftOrdersDown(SQLiteDatabase db, String newspaperKey) {
			int order = getOrderOf(db, newspaperKey);

			String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + KEY_ORDER + "-1 " +
					"WHERE " + KEY_ORDER + ">" + order;

			db.execSQL(sqlStr);
		}
		
		public static String escapeQuotes (String source) {
			return source.replace("'", "'");
		}
				
		/**
		 * Each entry is {key, name, RSS URL, web URL, type}, read by index in
		 * insertDefaultNewspapers. The type is one of news, sport or tech, the values
		 * fetchAllNewspapersWithType filters on. Keys link rows across upgrades, so changing a key
		 * loses that row's counter, order and flags.
		 */
		public final String[][] DEFAULT_NEWSPAPERS = new String[][] {
    		{"3bmeteo","3Bmeteo","https://www.3bmeteo.com","https://www.3bmeteo.com","news"},
    		{"altoadige","Alto Adige","http://www.altoadige.it","http://www.altoadige.it","news"},
    		{"adnkronos","Adnkronos","https://www.adnkronos.com","https://www.adnkronos.com","news"},
    		{"ansa","ANSA","https://www.ansa.it","https://www.ansa.it","news"},
    		{"areanapoli","Area Napoli","https://www.areanapoli.it","https://www.areanapoli.it","sport"},
    		{"affaritaliani","Affaritaliani","http://www.affaritaliani.it","http://www.affaritaliani.it","news"},
    		{"agi","Agenzia Giornalistica Italia","https://www.agi.it","https://www.agi.it","news"},
    		{"androidiani","Androidiani","http://www.androidiani.com","http://www.androidiani.com","tech"},
    		{"androidworldit","AndroidWorld.it","https://www.androidworld.it","https://www.androidworld.it","tech"},
    		{"aranzulla","Aranzulla","https://www.aranzulla.it","https://www.aranzulla.it","tech"},
    		{"askanews","Askanews","http://www.askanews.it/","http://www.askanews.it","news"},		
    		{"avvenire", "Avvenire","https://www.avvenire.it","https://www.avvenire.it","news"},
    		{"blitzquotidiano","Blitz Quotidiano","https://www.blitzquotidiano.it","https://www.blitzquotidiano.it","news"},
    		{"bresciaoggi","Brescia Oggi","https://m.bresciaoggi.it","https://www.bresciaoggi.it","news"},
    		{"calciomercato","Calciomercato","https://m.calciomercato.com","https://www.calciomercato.com","sport"},
    		{"calcionapoli24","Calcio Napoli 24","https://www.calcionapoli24.it","https://www.calcionapoli24.it","sport"},
    		{"ciociariaoggi","Ciociaria Oggi","https://www.ciociariaoggi.it","https://www.ciociariaoggi.it","news"},
    		{"cittadellaspezia","Città della Spezia","http://www.cittadellaspezia.com/mobile/","http://www.cittadellaspezia.com","news"},
    		{"cittadigenova","Città di Genova","http://www.genovapost.com","http://www.genovapost.com","news"},
    		{"corriereadriatico","Corriere Adriatico","https://m.corriereadriatico.it","https://www.corriereadriatico.it","news"},
    		{"corrierealpi","Corriere delle Alpi","https://corrierealpi.gelocal.it","https://corrierealpi.gelocal.it","news"},
    		{"corrieredellasera","Corriere della Sera","https://www.corriere.it","https://www.corriere.it","news"},
    		{"corrieredellosport","Corriere dello Sport","https://m.corrieredellosport.it","https://www.corrieredellosport.it","sport"},
    		{"corrieredisiena","Corriere di Siena","https://corrieredisiena.corr.it/","https://corrieredisiena.corr.it/","news"},
    		{"cosmopolitan","Cosmopolitan","https://www.cosmopolitan.it","https://www.cosmopolitan.it","news"},
    		{"dagospia","Dagospia","https://m.dagospia.com","https://www.dagospia.com","news"},
    		{"donnamoderna","Donna Moderna","https://www.donnamoderna.com","https://www.donnamoderna.com","news"},
    		{"estense","Estense","https://www.estense.com","https://www.estense.com","news"},
    		{"datasport","Datasport","https://www.datasport.it","https://www.datasport.it","sport"},
    		{"delsud","Gazzetta del Sud","https://gazzettadelsud.it","https://gazzettadelsud.it","news"},
    		{"diariodelweb","Diario del Web","https://www.diariodelweb.it","https://www.diariodelweb.it","news"},
    		{"dolomiten","Dolomiten","https://www.stol.it/Dolomiten","https://www.stol.it/Dolomiten","news"},
    		{"fanpageit","Fanpage","https://www.fanpage.it","https://www.fanpage.it","news"},
    		{"fcinternews","FC Inter News","https://m.fcinternews.it","https://m.fcinternews.it","sport"},
    		{"gameforge","Gameforge","https://gameforge.com/it_IT/home","https://gameforge.com/it_IT/home","tech"},
    		{"gazzettadimantova","Gazzetta di Mantova","https://gazzettadimantova.gelocal.it","https://gazzettadimantova.gelocal.it","news"},
    		{"gazzettadimodena","Gazzetta di Modena","https://gazzettadimodena.gelocal.it","https://gazzettadimodena.gelocal.it","news"},
    		{"gazzettadiparma","Gazzetta di Parma","https://www.gazzettadiparma.it","https://www.gazzettadiparma.it","news"},
    		{"gazzettadireggio","Gazzetta di Reggio","https://gazzettadireggio.gelocal.it","https://gazzettadireggio.gelocal.it","news"},
    		{"giornaledibrescia","Giornale di Brescia","https://www.giornaledibrescia.it","https://www.giornaledibrescia.it","news"},
    		{"giornaledipuglia","Giornale di Puglia","https://www.giornaledipuglia.com","https://www.giornaledipuglia.com","news"},
    		{"gds","Giornale di Sicilia","https://gds.it","https://gds.it","news"},
    		{"googleit","Google News","https://news.google.it","https://news.google.it","news"},
    		{"gossipit","Gossip","https://www.gossip.it","https://www.gossip.it","news"},
    		{"grazia","Grazia","https://www.grazia.it","https://www.grazia.it","news"},
    		{"guidesmartphone","Guide Smartphone","https://guidesmartphone.net","https://guidesmartphone.net","tech"},
    		{"huffingtonpost","Huffington Post It","https://m.huffingtonpost.it","https://www.huffingtonpost.it","news"},
    		{"hwupgradeit","Hardware Upgrade","https://www.hwupgrade.it","https://www.hwupgrade.it","tech"},
    		{"ilcentro","Il Centro","http://www.ilcentro.it","http://www.ilcentro.it","news"},
    		{"ildubbio","Il Dubbio","https://ildubbio.news/ildubbio/","https://ildubbio.news/ildubbio/","news"},
    		{"ilfattoquotidiano","Il Fatto Quotidiano","https://www.ilfattoquotidiano.it","https://www.ilfattoquotidiano.it","news"},
    		{"ilfoglio","Il Foglio","https://www.ilfoglio.it","https://www.ilfoglio.it","news"},
    		{"gazzettino","Il Gazzettino","https://m.ilgazzettino.it","https://www.ilgazzettino.it","news"},
    		{"ilgiornale","Il Giornale","http://m.ilgiornale.it/","http://www.ilgiornale.it","news"},
    		{"ilgiornaledirieti","Il Giornale di Rieti","http://www.ilgiornaledirieti.it","http://www.ilgiornaledirieti.it","news"},
    		{"ilgiornaledivicenza","Il Giornale di Vicenza","https://m.ilgiornaledivicenza.it/","https://www.ilgiornaledivicenza.it","news"},
    		{"ilgiorno","Il Giorno","https://www.ilgiorno.it","https://www.ilgiorno.it","news"},
    		{"ilmanifesto","Il Manifesto","https://ilmanifesto.it","https://ilmanifesto.it","news"},
    		{"mattino","Il Mattino","https://m.ilmattino.it","https://www.ilmattino.it","news"},
    		{"mattinopadova","Il Mattino di Padova","https://mattinopadova.gelocal.it","https://mattinopadova.gelocal.it","news"},
    		{"messaggero","Il Messaggero","https://www.ilmessaggero.it","https://www.ilmessaggero.it","news"},
    		{"ilmeteo","Il Meteo","https://www.ilmeteo.it","https://www.ilmeteo.it","news"},
    		{"ilpiccolo","Il Piccolo","https://ilpiccolo.gelocal.it","https://ilpiccolo.gelocal.it","news"},
    		{"ilpost","Il Post","https://www.ilpost.it","https://www.ilpost.it","news"},
    		{"carlino","Il Resto del Carlino","https://www.ilrestodelcarlino.it","https://www.ilrestodelcarlino.it","news"},
    		{"ilsecolo","Il Secolo XIX","https://m.ilsecoloxix.it","https://www.ilsecoloxix.it","news"},
    		{"ilsoftware","Il Software.it","https://www.ilsoftware.it","https://www.ilsoftware.it","tech"},
    		{"ilsoleore","Il Sole 24 Ore","https://www.ilsole24ore.com","https://www.ilsole24ore.com","news"},
    		{"ilsussidiario","Il Sussidiario","https://www.ilsussidiario.net","https://www.ilsussidiario.net","news"},
    		{"iltempo","Il Tempo","https://www.iltempo.it","https://www.iltempo.it","news"},
    		{"iltirreno","Il Tirreno","https://iltirreno.gelocal.it","https://iltirreno.gelocal.it","news"},
    		{"internazionale","Internazionale","https://www.internazionale.it/","https://www.internazionale.it","news"},
    		{"italpress","Italpress","https://www.italpress.com","https://www.italpress.com","news"},
    		{"italiaoggi","Italia Oggi","https://www.italiaoggi.it","https://www.italiaoggi.it","news"},
    		{"lacittadisalerno","La Città di Salerno","https://www.lacittadisalerno.it","https://www.lacittadisalerno.it","news"},
    		{"dellosport","La Gazzetta dello Sport","https://www.gazzetta.it","https://www.gazzetta.it","sport"},
    		{"lanazione","La Nazione","https://www.lanazione.it","https://www.lanazione.it","news"},
    		{"lanotiziagiornale","La Notizia","http://www.lanotiziagiornale.it","http://www.lanotiziagiornale.it","news"},
    		{"lanuovaferrara","La Nuova Ferrara","https://lanuovaferrara.gelocal.it","https://lanuovaferrara.gelocal.it","news"},
    		{"lanuovasardegna","La Nuova Sardegna","http://m.lanuovasardegna.it","http://www.lanuovasardegna.it","news"},
    		{"nuovavenezia","La Nuova Venezia","https://nuovavenezia.gelocal.it","https://nuovavenezia.gelocal.it","news"},
    		{"laprovinciadicomo","La Provincia di Como","https://www.laprovinciadicomo.it","https://www.laprovinciadicomo.it","news"},
    		{"laprovinciapavese","La Provincia Pavese","https://laprovinciapavese.gelocal.it","https://laprovinciapavese.gelocal.it","news"},
    		{"laroma24","La Roma 24","https://laroma24.it","https://laroma24.it","sport"},
    		{"lasentinella","La Sentinella del Canavese","https://lasentinella.gelocal.it","https://lasentinella.gelocal.it","news"},
    		{"lasicilia","La Sicilia","https://www.lasicilia.it","https://www.lasicilia.it","news"},
    		{"tribunatreviso","La Tribuna di Treviso","https://tribunatreviso.gelocal.it","https://tribunatreviso.gelocal.it","news"},
    		{"ladige","L'Adige","http://www.ladige.it","http://www.ladige.it","news"},
    		{"larena","L'Arena","https://m.larena.it","https://www.larena.it","news"},
    		{"ecodibergamo","L'Eco di Bergamo","https://www.ecodibergamo.it","https://www.ecodibergamo.it","news"},
    		{"espresso","L'Espresso","http://m.espresso.repubblica.it","http://espresso.repubblica.it","news"},
    		{"osservatoreromano","L'Osservatore Romano","http://www.osservatoreromano.va/it","http://www.osservatoreromano.va/it","news"},
    		{"sarda","L'Unione Sarda","https://www.unionesarda.it","https://www.unionesarda.it","news"},
    		{"larepubblica","La Repubblica","https://www.repubblica.it","https://www.repubblica.it","news"},
    		{"lastampa","La Stampa","https://www.lastampa.it","https://www.lastampa.it","news"},
    		{"leggo","Leggo","https://www.leggo.it","https://www.leggo.it","news"},
    		{"libero","Libero","https://www.libero.it","https://www.libero.it","news"},
    		{"liberonews","Libero Quotidiano","https://www.liberoquotidiano.it","https://www.liberoquotidiano.it","news"},
    		{"limes","Limes","http://www.limesonline.com","http://www.limesonline.com","news"},
    		{"livesicilia","Live Sicilia","https://livesicilia.it","https://livesicilia.it","news"},
    		{"seguonews","Seguo News","http://www.seguonews.it","http://www.seguonews.it","news"},
    		{"messaggeroveneto","Messaggero Veneto","https://messaggeroveneto.gelocal.it","https://messaggeroveneto.gelocal.it","news"},
    		{"metro","Metro","http://www.metronews.it","http://www.metronews.it","news"},
    		{"milanofinanza","MF Milano Finanza","https://www.milanofinanza.it","https://www.milanofinanza.it","news"},
    		{"milanotoday","Milano Today","https://www.milanotoday.it","https://www.milanotoday.it","news"},
    		{"multiplayer","Multiplayer","https://multiplayer.it","https://multiplayer.it","tech"},
    		{"padovaoggi","Padova Oggi","https://www.padovaoggi.it","https://www.padovaoggi.it","news"},
    		{"panorama","Panorama","https://www.panorama.it","https://www.panorama.it","news"},
    		{"quotidiano","Quotidiano","https://www.quotidiano.net","https://www.quotidiano.net","news"},
    		{"qds","Quotidiano di Sicilia","https://www.qds.it","https://www.qds.it","news"},
    		{"rainews","RAI News","http://www.rainews.it","http://www.rainews.it","news"},
    		{"secoloditalia","Secolo d'Italia","https://www.secoloditalia.it","https://www.secoloditalia.it","news"},
    		{"sportmediaset","Sportmediaset","https://www.sportmediaset.mediaset.it","https://www.sportmediaset.mediaset.it","sport"},
    		{"retenews24","Retenews24","https://retenews24.net","https://retenews24.net","news"},
    		{"tecnoandroid","TecnoAndroid.it","https://www.tecnoandroid.it","https://www.tecnoandroid.it","tech"},
    		{"tgcom","Tgcom","https://www.tgcom24.mediaset.it","https://www.tgcom24.mediaset.it","news"},
    		{"tiscali","Tiscali","https://www.tiscali.it","https://www.tiscali.it","news"},
    		{"todayit","Today","https://www.today.it","https://www.today.it","news"},
    		{"tomshwit","Tom`s Hardware","https://www.tomshw.it","https://www.tomshw.it","tech"},
    		{"torinotoday","Torino Today","https://www.torinotoday.it","https://www.torinotoday.it","news"},
    		{"treccani","Treccani","http://www.treccani.it","http://www.treccani.it","news"},    	
    		{"trentinocorrierealpi","Trentino","http://www.giornaletrentino.it","http://www.giornaletrentino.it","news"}, 		
    		{"tuttojuve","Tutto Juve","https://m.tuttojuve.com","https://www.tuttojuve.com","sport"},
    		{"tuttonapoli","Tutto Napoli","https://www.tuttonapoli.net","https://www.tuttonapoli.net","sport"},
    		{"tuttomercato","Tutto Mercato","https://m.tuttomercatoweb.com","https://www.tuttomercatoweb.com","sport"},
    		{"tuttosport","Tuttosport","https://m.tuttosport.com","https://www.tuttosport.com","sport"},
    		{"varesenews","Varese News","https://www.varesenews.it","https://www.varesenews.it","news"},
    		{"virgilio","Virgilio","https://www.virgilio.it","https://www.virgilio.it","news"},
    		{"wired","Wired","https://www.wired.it","https://www.wired.it","tech"},
    		{"yahooit","Yahoo News","https://it.yahoo.com","https://it.yahoo.com","news"}
		};
	}
	
	// Narrows a long only when the value fits. 42L returns 42, but 3000000000L casts to a
	// different int, so the comparison fails and IllegalArgumentException is thrown instead of
	// returning a wrapped value.
	public static int castToInt(long value) {
        if ((int)value != value) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int)value;
    }
	
	// Constructor for direct use. It only stores the context, so reopen() must be called before
	// any method that touches database.
	public NewspapersDbAdapter(Context c){
		appContext = c;
	}
	
	// appContext stays null here; the provider's onCreate builds the helper from getContext()
	// instead.
	public NewspapersDbAdapter(){
		//Parameterless constructor for ContentProvider
	}

	// Creates a new helper and opens it for writing, which runs onCreate or onUpgrade when needed.
	// Returns this so the call can be chained after the constructor.
	public NewspapersDbAdapter reopen() {
		dbHelper = new DatabaseHelper(appContext);
		database = dbHelper.getWritableDatabase();
		
		return this;
	}
	
	public String escapeQuotes (String source) {
		return source.replace("'", "'");
	}
	
	public void removeNewspaper(String newspaperKey) {
		
		String key = escapeQuotes(newspaperKey);
		
		if (isUserAdded(key)) {
			// Compaction runs before the delete because compactOrdersAfter looks up this row's
			// order by key, and that lookup throws once the row is gone.
			compactOrdersAfter(key);
			database.delete(NEWSPAPERS_TABLE, KEY_NEWSPAPER_KEY + "=?", new String[]{key});
		}
		else {
			// App rows stay in the table flagged as deleted so import can restore them later. The
			// flagged row keeps its old order value while the rows after it move down.
			String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_IS_DELETED + 
					"=1 WHERE " + KEY_NEWSPAPER_KEY + "=?";
			
			database.execSQL(sqlStr, new Object[]{key});
			
			compactOrdersAfter(key);
			
		}
		
	}
	
	// Drops by 1 every order greater than the target row's order, closing its gap. When the target
	// holds the largest order nothing follows it, so no update runs. Example with a maximum of 6:
	// target 4 turns 5,6 into 4,5.
	public void compactOrdersAfter(String newspaperKey) {
		
		int largestOrder = getMaxOrder();

		String sql = "SELECT " + KEY_ORDER + " FROM " + NEWSPAPERS_TABLE + " WHERE " + KEY_NEWSPAPER_KEY + "=?";

		//Get the order of the target (the newspaper deleted)
		SQLiteStatement st = database.compileStatement(sql);
		st.bindString(1, newspaperKey);
		long targetOrder = st.simpleQueryForLong();
		st.close();

		if (targetOrder < largestOrder) {

			String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + KEY_ORDER + "-1 " +
					"WHERE " + KEY_ORDER + ">" + targetOrder + " ";
			
			database.execSQL(sqlStr);
		}

	}	
	
	// True only when the row's added-by column is "user". The key must match a row, because the
	// cursor is read without checking moveToFirst and a missing key makes getString fail.
	public boolean isUserAdded(String newspaperKey) {
		
		boolean res = false;

		Cursor cursor = database.query(NEWSPAPERS_TABLE, new String[] {KEY_NEWSPAPER_KEY, 
				KEY_ADDEDBY}, KEY_NEWSPAPER_KEY +"=?", new String[]{newspaperKey}, null, null, null);

		cursor.moveToFirst();
		String addedBy = cursor.getString(cursor.getColumnIndex(KEY_ADDEDBY));

		//Filter by added by user
		if (addedBy.equals("user")) {
			res = true;
		}
		cursor.close();

		return res;
	}
	
	// Counts favorite rows regardless of the deleted flag, so a deleted favorite still makes this
	// true.
	public boolean hasFavorites() {
		boolean hasFavorites = false;
		
		Cursor c = database.query(NEWSPAPERS_TABLE, new String[] {KEY_NEWSPAPER_KEY},
				KEY_IS_FAVORITE + " = 1", null, null, null, null);
		
		if (c.getCount() >= 1)
			hasFavorites = true;
		
		c.close();
		
		return hasFavorites;
	}
	
	// True only when a row with this key exists and is flagged deleted; a missing key gives false.
	public boolean isDeleted(String newspaperKey) {
		
		boolean isDeleted = false;
		
		Cursor cursor = database.query(NEWSPAPERS_TABLE, 
				new String[] {KEY_NEWSPAPER_KEY, KEY_NAME}, KEY_NEWSPAPER_KEY+"=? AND " + KEY_IS_DELETED +"=?", new String[]{newspaperKey, "1"}, null, null, null);
		
		if(cursor.getCount()>0)
			isDeleted = true;
		
		cursor.close();
				
		return isDeleted;
	}
	
	// True when at least one row has this key, deleted or not. canInsert holds the opposite and is
	// negated on return.
	public boolean exists(String newspaperKey) {
		
		boolean canInsert = true;

		Cursor cursor = database.query(NEWSPAPERS_TABLE, new String[] {KEY_NEWSPAPER_KEY, 
				KEY_NAME}, KEY_NEWSPAPER_KEY +"=?", new String[]{newspaperKey}, null, null, null);

		if(cursor.getCount()>0){
			canInsert = false;
		}

		cursor.close();

		return !canInsert;
	}
	
	// Adds 1 to the stored counter of the row with this key; an unknown key changes nothing.
	public final void incrementCounter(String newspaperKey) {
		
		newspaperKey = escapeQuotes(newspaperKey);
		
		String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_COUNTER + "=" + KEY_COUNTER + "+1 WHERE " + 
				KEY_NEWSPAPER_KEY + "=? ";
		
		database.execSQL(sqlStr, new Object[]{newspaperKey});
	}
	
	// Picks the query from two inputs: the type argument ("all", "favorites" or a type value such
	// as news) and the static Newspaper.sortMode. "az" sorts by name, "usage" by counter
	// descending, and any other value by the stored order. Rows flagged deleted are left out in
	// every case.
	public Cursor fetchAllNewspapersWithType(String type) {

		Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + type);
		
		//All newspapers
		if (type.equals("all")) {

			if (Newspaper.sortMode.equals("az"))
				return getAllSortedByName();

			if (Newspaper.sortMode.equals("usage"))
				return getAllSortedByUsage();

			return getAllSortedByOrder();


			//Favorites only
		} else if (type.equals("favorites")) {

			if (Newspaper.sortMode.equals("az"))
				return getFavoritesSortedByName();

			if (Newspaper.sortMode.equals("usage"))
				return getFavoritesSortedByUsage();

			return getFavoritesSortedByOrder();

		} else {

			// For a single type the same three sort modes are built here, with name as the
			// tie-breaker for usage and order.
			String orderBy;

			if (Newspaper.sortMode.equals("az"))
				orderBy= KEY_NAME + " COLLATE NOCASE";
			else if (Newspaper.sortMode.equals("usage"))
				orderBy = KEY_COUNTER + " DESC, " + KEY_NAME + " COLLATE NOCASE";
			else
				orderBy = KEY_ORDER + ", " + KEY_NAME + " COLLATE NOCASE";

			// The deleted flag and the type are both bound as arguments. SQLite applies the
			// column's integer affinity to the "1" argument before comparing.
			return database.query(NEWSPAPERS_TABLE, new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, 
					KEY_RSS_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER}, 
					KEY_IS_DELETED + "!=? AND " + KEY_TYPE + "=?", 
					new String[]{"1", type}, 
					null, 
					null, 
					orderBy);
		}
	}

	// Manual order for the full list, matching the positions the move and drag methods maintain.
	public Cursor getAllSortedByOrder() {
		String orderBy = KEY_ORDER + " COLLATE NOCASE";

		return database.query(NEWSPAPERS_TABLE, new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, 
				KEY_RSS_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER}, 
				KEY_IS_DELETED + "!=?",
				new String[]{"1"},
				null, 
				null, 
				orderBy);
	}

	// Most-read first. Equal counters fall back to name, compared here without NOCASE, unlike the
	// name sort.
	public Cursor getAllSortedByUsage() {
		String orderBy = KEY_COUNTER + " DESC, " + KEY_NAME;


		return database.query(NEWSPAPERS_TABLE, new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, 
				KEY_RSS_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER}, 
				KEY_IS_DELETED + "!=?",
				new String[]{"1"},
				null, 
				null, 
				orderBy);
	}

	public Cursor getAllSortedByName() {
		String orderBy = KEY_NAME + " COLLATE NOCASE";


		return database.query(NEWSPAPERS_TABLE, new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, 
				KEY_RSS_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER}, 
				KEY_IS_DELETED + "!=?",
				new String[]{"1"},
				null, 
				null, 
				orderBy);
	}

	// Favorites keep their positions from the full list, so the order numbers seen here can have
	// gaps.
	public Cursor getFavoritesSortedByOrder() {
		String orderBy = KEY_ORDER + " COLLATE NOCASE";

		return database.query(NEWSPAPERS_TABLE, new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, 
				KEY_RSS_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER}, 
				KEY_IS_FAVORITE + "=? AND " + KEY_IS_DELETED + "!=?",
				new String[]{"1", "1"},
				null, 
				null, 
				orderBy);
	}

	public Cursor getFavoritesSortedByUsage() {
		String orderBy = KEY_COUNTER + " DESC, " + KEY_NAME;

		return database.query(NEWSPAPERS_TABLE, new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, 
				KEY_RSS_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER}, 
				KEY_IS_FAVORITE + "=? AND " + KEY_IS_DELETED + "!=?",
				new String[]{"1", "1"},
				null, 
				null, 
				orderBy);
	}

	public Cursor getFavoritesSortedByName() {
		String orderBy = KEY_NAME + " COLLATE NOCASE";

		return database.query(NEWSPAPERS_TABLE, new String[] {KEY_ROWID, KEY_NEWSPAPER_KEY, KEY_NAME, 
				KEY_RSS_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER}, 
				KEY_IS_FAVORITE + "=? AND " + KEY_IS_DELETED + "!=?",
				new String[]{"1", "1"},
				null, 
				null, 
				orderBy);
	}

	// Sums the counters of every row, deleted ones included. The plain (int) cast keeps only the
	// low 32 bits instead of checking the range the way castToInt does.
	public int getTotalCounter() {
		
		String sqlStr = "select sum(" + KEY_COUNTER + ") from " + NEWSPAPERS_TABLE;
		SQLiteStatement st = database.compileStatement(sqlStr);
		
		long sum = st.simpleQueryForLong();
		st.close();
		
		return (int) sum;
	}
	
	// Largest order over every row, including rows flagged deleted. moveNewspaperOrder,
	// compactOrdersAfter and reorderNewspapers use it as the last position.
	private int getMaxOrder() {
		String sql = "SELECT max(" + KEY_ORDER + ") FROM " + NEWSPAPERS_TABLE;
		
		SQLiteStatement st = database.compileStatement(sql);
		long maxOrder = st.simpleQueryForLong();
		st.close();
		
		return castToInt(maxOrder);
	}

	// Swaps the row with its neighbour one position up (direction 1) or down (direction 2); any
	// other direction does nothing. currentOrder comes from the caller and is not read back from
	// the table.
	public void moveNewspaperOrder(String newspaperKey, int currentOrder, int direction) {
		
		int largestOrder = getMaxOrder();
		String key = escapeQuotes(newspaperKey);
				
		//Move up action
		if (direction == 1) {
			
			//Make sure it is not the first record since smallest order possible = 1
			if (currentOrder > 1) {
				
				//Go to order column of record sorted immediately before us and set our order
				String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + currentOrder + " WHERE " + KEY_ORDER + 
						"=" + (currentOrder - 1) + " ";
				
				// The neighbour is moved first, matched by its order value. Moving our row first
				// would leave two rows at currentOrder - 1, and the neighbour could no longer be
				// told apart. Example: with us at 4, the neighbour at 3 becomes 4, then we become
				// 3.
				database.execSQL(sqlStr);
				
				//This is the new order of our record
				currentOrder--;
				
				//Set the order column of our record
				sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + currentOrder + " WHERE " + KEY_NEWSPAPER_KEY + 
						"=? ";
				
				// Our row is matched by key, because after the previous update two rows share
				// currentOrder.
				database.execSQL(sqlStr, new Object[]{key});
				
			}
		}//Move down action
		else if (direction == 2) {
			
			// The largest order over all rows bounds a move down; from the last position nothing
			// happens.
			if (currentOrder < largestOrder) {
				
				//Go to order column of record sorted immediately after us and set our order
				String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + currentOrder + " WHERE " + KEY_ORDER + 
						"=" + (currentOrder + 1) + " ";
				
				database.execSQL(sqlStr);
				
				//This is our new order
				currentOrder++;
				
				//Set the order column of our record
				sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + currentOrder + " WHERE " + KEY_NEWSPAPER_KEY + 
						"=? ";
				
				database.execSQL(sqlStr, new Object[]{key});
			}
		}
		
		
	}
	
	// Moves the row at fromOrder to toOrder with three bulk updates: open a slot, place the row,
	// close the old slot. It returns false as soon as one step touches no rows, and an early false
	// leaves the updates already run in place. The Context is used only to notify observers of
	// NEWSPAPERS_DB_URI on success.
	public boolean reorderNewspapers(Context c, int fromOrder, int toOrder) {
		
		int largestOrder = getMaxOrder();
		
		//Drag&drop up action
		if (fromOrder > toOrder) {
			
			//Increase order of all newspapers coming after the dropped position
			String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=(" + KEY_ORDER + "+1) WHERE " + 
					KEY_ORDER + ">=" + toOrder;
			
			// Example, moving up from 5 to 2 with orders 1..6: every order from 2 rises by one,
			// giving 1,3,4,5,6,7, with the dragged row now at 6, which is fromOrder + 1.
			int updates = database.compileStatement(sqlStr).executeUpdateDelete();
						
			if (updates < 1)
				return false;
			
			//Set the order of the dragged record
			sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + "=" + toOrder + " WHERE " + KEY_ORDER + 
					"=" + (fromOrder + 1) + " ";
			
			// The dragged row is found at fromOrder + 1 because the previous step raised it too;
			// in the example it goes from 6 to 2.
			updates = database.compileStatement(sqlStr).executeUpdateDelete();
			
			if (updates < 1)
				return false;
			
			//Fill in the gap caused by dragging the record above
			sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_ORDER + 
					"=" + KEY_ORDER + "-1 " +
					"WHERE " + KEY_ORDER + ">=" + (fromOrder + 1);
			
			// Rows past the old slot drop back by one, so the old 7 returns to 6 and the orders
			// read 1..6 again.
			updates = database.compileStatement(sqlStr).executeUpdateDelete();
			
			//No gap is left when the record came from the last place
			if (updates < 1 && fromOrder < largestOrder)
				return false;
			
		}//Drag&drop down action
		else {
			
			//Dropped at the last position
			if (largestOrder == toOrder) {
				
				// Dropped on the last slot: the row first moves past the end to toOrder + 1 so it
				// collides with nothing, then every order from fromOrder up drops by one. Example
				// with a maximum of 5, from 2 to 5: the row becomes 6, then 3,4,5,6 become
				// 2,3,4,5.
				String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + 
						KEY_ORDER + "=" + (toOrder + 1) + " WHERE " + 
						KEY_ORDER + "=" + fromOrder;
				
				int updates = database.compileStatement(sqlStr).executeUpdateDelete();
				
				if (updates < 1)
					return false;
				
				//Fill in the gap caused by dragging the record below down
				sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + 
						KEY_ORDER + "=" + KEY_ORDER + "-1 " +
						"WHERE " + KEY_ORDER + ">=" + fromOrder + " ";
				
				updates = database.compileStatement(sqlStr).executeUpdateDelete();
				
				if (updates < 1)
					return false;
			}
			else {
				
				//Push all items with order > toOrder
				String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + 
						KEY_ORDER + "=" + KEY_ORDER + "+1 WHERE " + 
						KEY_ORDER + ">" + toOrder;
				
				// Example, moving down from 2 to 4 with orders 1..6: orders above 4 rise, so 5,6
				// become 6,7 and slot 5 is free.
				int updates = database.compileStatement(sqlStr).executeUpdateDelete();
				
				if (updates < 1)
					return false;
				
				//Then set the order of the dragged record
				sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + 
						KEY_ORDER + "=" + (toOrder + 1) + " WHERE " + 
						KEY_ORDER + "=" + fromOrder + " ";
				
				// The dragged row takes toOrder + 1, slot 5 in the example, for now.
				updates = database.compileStatement(sqlStr).executeUpdateDelete();
				
				if (updates < 1)
					return false;
				
				//Fill in the gap caused by dragging the record below down
				sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + 
						KEY_ORDER + "=" + KEY_ORDER + "-1 " +
						"WHERE " + KEY_ORDER + ">=" + (fromOrder);
				
				// Everything from the old slot up drops by one, so 3,4,5,6,7 become 2,3,4,5,6 and
				// the dragged row ends at 4.
				updates = database.compileStatement(sqlStr).executeUpdateDelete();
				
				if (updates < 1)
					return false;
				
			}
		}
		
		// With a null Context the reorder still happens, but no observer is notified.
		if (c != null)
			//Notify observers of the newspapers URI
			c.getContentResolver().notifyChange(NEWSPAPERS_DB_URI, null);
		
		return true;
		
	}
	
	// Only builds the helper; each provider call opens the database itself.
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		
		return true;
	}

	//Returns the cursor from the ContentResolver.query call with the corresponding URI and query conditions
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    	// Every URI reads the newspapers table; the uri only serves as the cursor's notification
    	// URI.
    	database = dbHelper.getReadableDatabase();
    	
    	Cursor c = database.query(NEWSPAPERS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    	
    	//Register the cursor for watching the URIs, so that we can update after database updates
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
    }
    
    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	
    	database = dbHelper.getWritableDatabase();
    	
    	// Every positioned row moves back one place first. A row inserted with order 1, as
    	// importNewspapers does, then lands at the top without sharing its slot.
    	dbHelper.shiftOrdersUp(database, 0);
    	
    	long rowId = database.insert(NEWSPAPERS_TABLE, null, values);
		
		// The returned URI is the one passed in, not a row-specific URI. A failed insert, where
		// the row id is -1, raises SQLException.
		if (rowId > 0) {
			
			getContext().getContentResolver().notifyChange(uri, null);
			
			return uri;
		}
		
		throw new SQLException("Failed to insert row into " + uri);
    }
    
    //Remove the newspaper whose key is given as the selection
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	
    	database = dbHelper.getWritableDatabase();
    	
    	// The selection string is taken as the newspaper key itself, and selectionArgs are
    	// ignored.
    	String newspaperKey = escapeQuotes(selection);
    	
    	// Remove gap in order (Deleted user newspaper 5, fill gap by moving 6 to 5)
    	dbHelper.shiftOrdersDown(database, newspaperKey);
    	
    	// isUserAdded reads the shared database field assigned just above. The row must exist for
    	// both this check and the order lookup before it.
    	if (isUserAdded(newspaperKey)) { 
    		
    		// Simply remove record
    		database.delete(NEWSPAPERS_TABLE, KEY_NEWSPAPER_KEY + "=?", new String[]{newspaperKey});
    		
    		getContext().getContentResolver().notifyChange(uri, null);
    		
    		// Both branches report one row, whatever the statement actually changed.
    		return 1;
    	}
    	else {
    		
    		// Newspapers added by the app are only marked as deleted
    		database.execSQL("UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_IS_DELETED + "=1 WHERE " + KEY_NEWSPAPER_KEY + "=?",
    				new Object[]{newspaperKey});
    		
    		getContext().getContentResolver().notifyChange(uri, null);
    		return 1;			
    	}
    }
    
    // The "action" entry, which must be present as an Integer, picks the operation. 1 and 2 move a
    // row one place up or down, 3 writes the values to an existing row, and 4 restores a deleted
    // row at the top. Observers of uri are notified and 1 is returned for every action, unknown
    // ones included.
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

    	//Detect which "action" to take
		int actionType = (Integer) values.get("action");
		
		database = dbHelper.getWritableDatabase();
		
		if (actionType == 1) {

			int order = (Integer)values.get(KEY_ORDER);
			// For moves, the newspaper key travels in the value stored under KEY_ROWID, and the
			// current order under KEY_ORDER.
			String newspaperKey = (String) values.get(KEY_ROWID);

			moveNewspaperOrder(newspaperKey, order, 1);

		}
		else if (actionType == 2) {

			int order = (Integer)values.get(KEY_ORDER);
			String newspaperKey = (String) values.get(KEY_ROWID);

			moveNewspaperOrder(newspaperKey, order, 2);

		} else if (actionType == 3) {
			
			//Existing newspaper: update it in place
			database = dbHelper.getReadableDatabase();
			
			// "action" is not a table column, so it must be removed before the values reach
			// database.update.
			values.remove("action");

			database.update(NEWSPAPERS_TABLE, values, selection, selectionArgs);
			
		} else if (actionType == 4) {
			
			//Previously deleted newspaper: make room at the top and restore it
			database = dbHelper.getReadableDatabase();

			values.remove("action");

			// Moves every positioned row back one place, so the restored row takes the top slot
			// alone when its values carry order 1, as importNewspapers sends them.
			dbHelper.shiftOrdersUp(database, 0);
			
			database.update(NEWSPAPERS_TABLE, values, selection, selectionArgs);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return 1;
	

    }
    
    //Method to import newspapers to app database
	public final String importNewspapers(Activity c, ArrayList<String> stringList) {
				
		// Each list entry is one record written as column=value pairs separated by commas. Only
		// the first '=' splits a pair, so a value may contain '=' but not a comma.
		String newNames = "", where = "";
		// Declared outside the loop, so a line without the key column reuses the previous line's
		// target.
		String[] whereArgs = null;
		
		//Linear time to process each record we have imported
		for (int i=0; i<stringList.size(); i++) {
			
			ContentValues initialValues = new ContentValues();
			
			//String in the form of column=VALUE,column=VALUE,...
    		String lineString = stringList.get(i);
			
			//Read each column and its value separated by comma
			StringTokenizer nameValuePairs = new StringTokenizer(lineString, ",");
			
			String updateSql = "UPDATE " + NEWSPAPERS_TABLE + " SET ";
			String combinedColumns = "";
			String combinedValues = "";
			
			boolean exists = false;
			boolean isDeleted = false;
			
			while (nameValuePairs.hasMoreTokens()) {
				// A token with no '=' yields a one-element array, and reading index 1 then throws.
				String[] fieldNameValuePair = nameValuePairs.nextToken().split("=", 2);
				String column = fieldNameValuePair[0];
				String value = fieldNameValuePair[1];
				
				// Every pair goes into initialValues as a string value, keyed by the column name
				// exactly as it appears in the line.
				initialValues.put(column, value);

	    		if (column.equals(KEY_NEWSPAPER_KEY)) {
	    			
	    			// Both flags are set when the key column is read, so pairs that come before it
	    			// are classified as if the record were new.
	    			exists = exists(value);
	    			isDeleted = isDeleted(value);
	    			
	    			//WHERE clause for the update
	    			where = column + "=?";
	    			whereArgs = new String[]{value};
	    		}
				
	    		if (!isDeleted & exists) {
					updateSql += column + "='" + value + "',";
	    		} else {
	    			
					combinedColumns += column + ",";
					combinedValues += "'" + value + "',";
					
					//Collect the names of the added newspapers
					if (column.equals(KEY_NAME)) {
						// A name goes into the result when, at that point, the record is not a
						// live existing row, that is, when it is new or flagged deleted.
						newNames += value + ", ";
					}
					
	    		}
				
			}

    		int actionType;
    		
	    	// There are three outcomes. A live existing row is updated in place and kept undeleted
	    	// (action 3), a deleted row is restored at order 1 (action 4), and an unknown key is
	    	// inserted as a new user row.
	    	if (!isDeleted & exists) {

				initialValues.put(KEY_IS_DELETED, 0);
				actionType = 3;
				
			} else {
			
				if (exists & isDeleted) {
					
					//Simply un-delete
					initialValues.put(KEY_IS_DELETED, 0);
					initialValues.put(KEY_ORDER, 1);
					actionType = 4;
									
				} else {

					combinedColumns += KEY_ADDEDBY + "," + KEY_IS_FAVORITE + "," + KEY_IS_DELETED;
					combinedValues += "'" + "user" + "',1,0";

					//Set the rest of the columns
					initialValues.put(KEY_ADDEDBY, "user");
					initialValues.put(KEY_COUNTER, 0);
					initialValues.put(KEY_IS_FAVORITE, 1);
					initialValues.put(KEY_IS_DELETED, 0);
					initialValues.put(KEY_ORDER, 1);
					
										
					ContentResolver cr = c.getContentResolver();
					cr.insert(NEWSPAPERS_DB_URI, initialValues);
					
					// Inserted records skip the update call below.
					continue;
				}
			}
			
			//Update the record through the ContentProvider
			initialValues.put("action", actionType);
			
			ContentResolver cr = c.getContentResolver();
			// Goes through the provider's update, so observers of NEWSPAPERS_DB_URI are notified
			// for each record.
			cr.update(NEWSPAPERS_DB_URI, initialValues, where, whereArgs);
			
		}
		
		//Drop the trailing comma
		newNames = newNames.trim();
		// Example: "A, B, " trims to "A, B," and the last character is cut, giving "A, B". With no
		// names, the empty string is returned.
		if (newNames.length() > 0)
			newNames = newNames.substring(0, newNames.length() - 1);
		
		return newNames;
	}
    
    // Writes 1 or 0 to the favorite flag of the row with this key; a key that matches no row
    // changes nothing.
    public final void setFavorite(String newspaperKey, boolean favorite) {
		
		newspaperKey = escapeQuotes(newspaperKey);
		int favoriteValue = 0;

		if (favorite)
			favoriteValue = 1;		

		String sqlStr = "UPDATE " + NEWSPAPERS_TABLE + " SET " + KEY_IS_FAVORITE + "=" + favoriteValue + 
				" WHERE " + KEY_NEWSPAPER_KEY + "=? ";

		database.execSQL(sqlStr, new Object[]{newspaperKey});
	}
	
}
