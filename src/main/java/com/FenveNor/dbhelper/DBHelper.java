/*
 * Stores routers, devices and named string properties in an on-device SQLite database through one
 * shared helper. Callers get the helper from getInstance, and each read or write goes through
 * getDatabase, which opens a writable handle on first use and keeps it. Router, device and
 * property writes use INSERT OR REPLACE, so saving again under an existing key overwrites that
 * row. getDevices returns nothing: it appends the loaded devices to the list returned by
 * GlobalData.getInfos. Each read closes its cursor through closeCursor before returning.
 */
package com.FenveNor.dbhelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.FenveNor.tcl.bean.Router;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.NetInfo;
import com.norsavan.protocol.object.device.TranDevice;

public class DBHelper extends SQLiteOpenHelper {

		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds the
		 * tables.
		 */
		private final static int version = 1;
		private final static String databaseName = "DataBase.db";
		private static DBHelper instance;
		private SQLiteDatabase database;

		private DBHelper(Context context) {
			super(context, databaseName, null, version);
		}

		/**
		 * Only the context from the first call is used to build the helper; later calls ignore
		 * their argument and return the same instance.
		 */
		public static DBHelper getInstance(Context context) {
			if (instance == null) {
				instance = new DBHelper(context);
			}
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String createRouterTable = "CREATE TABLE IF NOT EXISTS RouterTable (id INTEGER PRIMARY KEY AUTOINCREMENT ,routerName varchar(255),routerPas varchar(255))";
			db.execSQL(createRouterTable);
			// The text id is the key that saveDevice replaces on. getDevice and getDevices read
			// columns by position, so this column order must match their indexes.
			String createDeviceTable = "CREATE TABLE IF NOT EXISTS DeviceTable (id varchar(255) PRIMARY KEY ,deviceName varchar(255),ip varchar(255),devdata varchar(255),apmac varchar(255),userid varchar(255))";
			db.execSQL(createDeviceTable);
			// UNIQUE on property is what lets saveSystemProperty's INSERT OR REPLACE swap out the
			// old row for a key rather than add a second one.
			String createSystemPropertiesTable = "CREATE TABLE IF NOT EXISTS SystemProperties (id INTEGER PRIMARY KEY AUTOINCREMENT,property varchar(255) UNIQUE,value varchar(255))";
			db.execSQL(createSystemPropertiesTable);			
			String createLocalDeviceTable = "CREATE TABLE IF NOT EXISTS LocalDeviceTable (id INTEGER PRIMARY KEY AUTOINCREMENT)";
			db.execSQL(createLocalDeviceTable);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String drop_Router_sqlStatement = "DROP TABLE IF EXISTS RouterTable";
			String drop_Device_sqlStatement = "DROP TABLE IF EXISTS DeviceTable";
			String drop_sysProperties_sqlStatement = "DROP TABLE IF EXISTS SystemProperties";
			// LocalDeviceTable is not dropped here, so the IF NOT EXISTS in onCreate leaves the
			// existing table in place.
			db.execSQL(drop_Device_sqlStatement);
			db.execSQL(drop_Router_sqlStatement);
			db.execSQL(drop_sysProperties_sqlStatement); 
			onCreate(db);
		}

		public SQLiteDatabase getDatabase() {
			// Also reopens the handle after close() has shut it.
			if (database == null || !database.isOpen()) {
				database = getWritableDatabase();
			}
			return database;
		}

		@Override
		public void close() {
			super.close();
			if (database != null) {
				database.close();
			}
		};

		private void closeCursor(Cursor cursor) {
			if (cursor != null){
				cursor.close();
			}          
		}
		public int getMaxRouterId() {
			Cursor cusCursor;  
			cusCursor = getDatabase().rawQuery("SELECT MAX(id) FROM RouterTable", null);
			int num = 0;
			// MAX over an empty table still yields one row holding NULL, and getInt reads NULL as
			// 0. An empty table therefore gives 0, and ids 1, 2 and 5 give 5.
			if (cusCursor.moveToNext()) {
				if (cusCursor.getCount()>0) {
					num = cusCursor.getInt(0);
				}
			}
			closeCursor(cusCursor);
			return num;
		}
		
		public int getMaxLocalDeviceId() {
			Cursor cusCursor;  
			cusCursor = getDatabase().rawQuery("SELECT MAX(id) FROM LocalDeviceTable", null);
			int num = 0;
			if (cusCursor.moveToNext()) {
				if (cusCursor.getCount()>0) {
					num = cusCursor.getInt(0);
				}
			}
			closeCursor(cusCursor);
			return num;
		}

		public void delDevice(String id) {
			SQLiteDatabase database = getDatabase();
			database.delete("DeviceTable", "id=?",new String[]{id});
		}

		public void saveRouter(Router router) {
			// A negative Id marks a new router. It gets max + 1, so 5 when the highest id is 4,
			// and the id is written back into the caller's object. Zero or a positive Id is kept
			// and replaces the row with that id.
			if (router.Id < 0) {
				router.Id = getMaxRouterId() + 1;
			}
			String prepareStatement = "INSERT OR REPLACE INTO RouterTable (id,routerName,routerPas) VALUES (?,?,?)";
			SQLiteDatabase database = getDatabase();
			Object[] bindArgs = new Object[] { router.Id, router.routerName, router.routerPas };
			database.execSQL(prepareStatement, bindArgs);
		}

		public void saveDevice(TranDevice device,String userid){
			String prepareStatement = "INSERT OR REPLACE INTO DeviceTable (id,deviceName,ip,devdata,apmac,userid) VALUES (?,?,?,?,?,?)";
			SQLiteDatabase database = getDatabase();
			Object[] bindArgs = new Object[6];
			bindArgs[0] = device.id;
			bindArgs[1] = device.name;
			// When netinfo or its devip is missing, ip and apmac are stored as empty strings.
			// apmac is only copied when devip is present.
			if (device.netinfo != null) {
				if(device.netinfo.devip != null){
					bindArgs[2] = device.netinfo.devip;
					bindArgs[4] = device.netinfo.apmac;
				}else{
					bindArgs[2] = "";
					bindArgs[4] = "";	
				}
			}else {
				bindArgs[2] = "";
				bindArgs[4] = "";
			}
			bindArgs[3] = device.devdata;
			bindArgs[5] = userid;
			database.execSQL(prepareStatement, bindArgs);
		}

		public Router getRouterPas(String routerName) {
			Router router = null;;
			SQLiteDatabase database = getDatabase();
			Cursor cursor = database.rawQuery("select * from RouterTable where routerName = ?", new String[]{routerName});
			// Only the first matching row is read, and the method returns null when no row
			// matches.
			if (cursor.moveToNext()) {
				router = new Router();
				router.Id = cursor.getInt(0);
				router.routerName = cursor.getString(1);
				router.routerPas = cursor.getString(2);
			}
			closeCursor(cursor);
			return router;
		}

		public TranDevice getDevice(String mac) {
			TranDevice device = null;
			SQLiteDatabase database = getDatabase();
			Cursor cursor = database.rawQuery("select * from DeviceTable where id = ?", new String[]{mac});
			if (cursor.moveToNext()) {
				device = new TranDevice();
				device.id = cursor.getString(0);
				device.name = cursor.getString(1);
				// Column 4 is apmac and column 2 is ip, in the order saveDevice wrote them.
				device.netinfo = new NetInfo(device.id,cursor.getString(4),cursor.getString(2),false);
				device.devdata = cursor.getString(3);
			}
			closeCursor(cursor);
			return device;
		}

		public void getDevices(String userid){
			SQLiteDatabase database = getDatabase();
			Cursor cursor = database.rawQuery("select * from DeviceTable where userid = ?", new String[]{userid});
			while (cursor.moveToNext()) {
				TranDevice device = new TranDevice();
				device.id = cursor.getString(0);
				device.name = cursor.getString(1);
				device.netinfo = new NetInfo(device.id,cursor.getString(4),cursor.getString(2),false);
				device.devdata = cursor.getString(3);
				boolean isIN = false;
				// Matching is by id only. A device already in the global list keeps its in-memory
				// values and is not updated from the database row.
				for(int i=0;i<GlobalData.getInfos().size();i++){
					 TranDevice d= GlobalData.getInfos().get(i);
					 if(d.id.equals(device.id)){
						 isIN = true;
						 break;
					 }
				}
				if(!isIN)
					GlobalData.getInfos().add(device);
			}
			closeCursor(cursor);
		}
		
		public void saveSystemProperty(String key,String value) {
			SQLiteDatabase database = getDatabase();
			String prepareStatement = "INSERT OR REPLACE INTO SystemProperties(property, value) VALUES (?,?)";
			String[] bindArgs = new String[] { key,value };
			database.execSQL(prepareStatement, bindArgs);
		}		

		/**
		 * Returns null when no row has this key.
		 */
		public String getSystemProperty(String key) {
			SQLiteDatabase database = getDatabase();
			String v = null;
			Cursor cursor = database.query("SystemProperties", new String[] {"value"}, "property=?", new String[] { key }, null, null, null);
			if (cursor.moveToNext()) {
				v = cursor.getString(0);
			}
			closeCursor(cursor);
			return v;
		}		
	}
