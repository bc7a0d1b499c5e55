/*
 * Keeps a local SQLite store of routes with their stations, orders, and a single user and driver
 * record. Most public methods open a connection through the helper, run their statement and close
 * it. insertRoute passes its open handle to insertStation, and queryRoute passes its handle to
 * queryStations, so a route and its stations are written or read on one connection. Stations are
 * tied to a route only by matching route_id text. Most methods catch SQL errors and print them, so
 * callers get null or no effect instead of an exception.
 */
package com.valrelia.client.app.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.MsgLoginInfo;
import com.valrelia.client.app.parser.bean.MsgRoute;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.parser.bean.Station;
import com.valrelia.client.app.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PinCheSQLOperator extends SQLiteOpenHelper {

	/**
     * 数据库的名字
     **/
    private static final String mDatabaseName = "PinCheDriverClientDatabase.db";

    /**
     * Passed to the helper; when an installed database has a lower version, SQLiteOpenHelper calls
     * onUpgrade, whose switch compares newVersion against this same constant.
     */
    private static final int VERSION = 2;

    /**
     * 数据库中存放该app该记录的表
     **/

	private static final String mRouteTable = "route";
	private static final String mStationTable = "station";
    /**
     * Order rows are stored in a table named CustomOrder, not after the constant's usual pattern.
     */
    private static final String mOrderTable = "CustomOrder";
	private static final String mUserTable = "user";
	private static final String mDriverTable = "driver";

    /**
     * 表中包含的属性
     **/

	private static final String route_id= "route_id";
	private static final String route_city_id= "city_id";
	private static final String route_distance= "distance";
	private static final String route_ref_price= "ref_price";
	private static final String route_driver_serving_count= "driver_serving_count";
	private static final String route_customer_online_count= "customer_online_count";
	private static final String route_name= "route_name";

	private static final String station_id= "station_id";
	private static final String station_lat= "station_lat";
	private static final String station_lng= "station_lng";
	private static final String station_name= "station_name";

    private static final String order_id = "order_id";
	private static final String order_status = "order_status";
    /**
     * Order columns for the driver use short generic names such as name, lat and phone, so they
     * only make sense inside the order table.
     */
    private static final String order_driverName = "name";
    private static final String order_driverLat = "lat";
    private static final String order_driverLng = "lng";
    private static final String order_driver_phone = "phone";
    private static final String order_driver_level = "level";
	private static final String order_driver_pic = "pic";
	private static final String order_plate_number = "plate_number";
	private static final String order_car_model = "car_model";
	private static final String order_on_car_count = "on_car_count";
	private static final String order_car_count = "car_count";

	private static final String user_name = "user_name";
	private static final String user_sex = "user_sex";
	private static final String user_phone = "user_phone";

	private static final String driver_id = "driver_id";
	/**
	 * The constant is spelled drive_name, but the column it names is driver_name.
	 */
	private static final String drive_name = "driver_name";
	private static final String driver_phone = "driver_phone";
	private static final String driver_pic = "driver_pic";


    /**
     * No cursor factory is given; the file is opened lazily on the first getReadableDatabase or
     * getWritableDatabase call, which runs onCreate for a new file.
     */
    public PinCheSQLOperator(Context context) {
        super(context, mDatabaseName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	    LogUtil.d("DB","onCreate");
        // All five tables are created in one try, so an exception from one create call stops the
        // later ones in this call; the caught exception is only printed.
        try {
			creatTableOrder(db);
	        creatTableRoute(db);
			creatTableStation(db);
	        creatTableUser(db);
	        creatTableDriver(db);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS makes this a no-op when no notes table is present; no method here creates one.
        db.execSQL("DROP TABLE IF EXISTS " + "notes");
	    // The switch keys on newVersion, so any upgrade that lands on version 2 drops the route
	    // table, losing its rows, and recreates it with the current schema; stations, orders, user
	    // and driver are kept.
	    switch (newVersion) {
		    case VERSION:
			    // The upgrade handle is passed in because calling getWritableDatabase inside
			    // onUpgrade would reopen the database recursively; DROP removes the table, so the
			    // create call that follows is required.
			    deleteAllData(mRouteTable,db);
			    creatTableRoute(db);
			    break;
	    }
    }

	/**
	 * Latitude and longitude are declared double, but queryStations reads them with getString, so
	 * a Station receives their text form.
	 */
	private void creatTableStation(SQLiteDatabase db){
		db.execSQL("create table if not exists " + mStationTable + "(id integer primary key autoincrement," +
				route_id + " varchar(20)," +
				station_id + " varchar(20)," +
				station_name + " varchar(20)," +
				station_lat + " double," +
				station_lng + " double)");
	}

	/**
	 * city_id and both counts are declared integer, yet the route queries read every column with
	 * getString, so 3 comes back as "3".
	 */
	private void creatTableRoute(SQLiteDatabase db){
		db.execSQL("create table if not exists " + mRouteTable + "(id integer primary key autoincrement," +
				route_id + " varchar(20)," +
				route_city_id + " integer," +
				route_distance + " varchar(20)," +
				route_ref_price + " varchar(20)," +
				route_driver_serving_count + " integer," +
				route_customer_online_count + " integer," +
				route_name + " varchar(40))");
	}

    /**
     * order_id has no unique constraint, so repeated inserts of one order create duplicate rows
     * that later updates and deletes all hit together.
     */
    private void creatTableOrder(SQLiteDatabase db) {
        String sql = "create table if not exists " + mOrderTable
                + "(id integer primary key autoincrement,"
                + order_id + " varchar(20), "
                + order_driverName + " varchar(20), "
                + order_driver_phone + " varchar(20), "
                + order_driverLat + " double, "
                + order_driverLng + " double, "
                + order_plate_number + " varchar(20),"
                + order_status + " integer, "
                + order_driver_pic + " varchar(20), "
                + order_driver_level + " integer, "
	            + order_car_model + " varchar(20), "
	            + order_on_car_count + " integer, "
	            + order_car_count + " integer)";
        db.execSQL(sql);
    }

	/**
	 * Holds at most one row in practice, because insertUser drops and recreates the table before
	 * each insert.
	 */
	private void creatTableUser(SQLiteDatabase db){
		db.execSQL("create table if not exists " + mUserTable + "(id integer primary key autoincrement," +
				user_name + " varchar(20)," +
				user_phone + " varchar(20)," +
				user_sex + " integer)");
	}

	private void creatTableDriver(SQLiteDatabase db){
		db.execSQL("create table if not exists " + mDriverTable + "(id integer primary key autoincrement," +
				driver_id + " varchar(20)," +
				drive_name + " varchar(20)," +
				driver_phone + " varchar(20)," +
				driver_pic + " varchar(20))");
	}

	/**
	 * The stations list must be non-null; only SQLException is caught, so any other exception
	 * leaves this method without closing the handle.
	 */
	public void insertRoute(MsgRoute routebean) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put(route_id, routebean.getId());
			cv.put(route_city_id, routebean.getCity_id());
			cv.put(route_distance, routebean.getDistance());
			cv.put(route_ref_price, routebean.getRef_price());
			cv.put(route_driver_serving_count, routebean.getDriver_serving_count());
			cv.put(route_customer_online_count, routebean.getCustomer_online_count());
			cv.put(route_name, routebean.getName());
			db.insert(mRouteTable, null, cv);

			// Each station is stored with routebean.getId() as its route_id; null entries are
			// skipped inside insertStation.
			for (int i=0;i<routebean.getStations().size();i++){
				insertStation(db,routebean.getId(),routebean.getStations().get(i));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Only the first stored route row (the lowest autoincrement id) is changed. Any other route row
	 * is left alone, and nothing is inserted when the table is empty.
	 */
	public void updateRoute(MsgRoute routebean) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put(route_id, routebean.getId());
			cv.put(route_city_id, routebean.getCity_id());
			cv.put(route_distance, routebean.getDistance());
			cv.put(route_ref_price, routebean.getRef_price());
			cv.put(route_name, routebean.getName());
			cv.put(route_driver_serving_count, routebean.getDriver_serving_count());
			cv.put(route_customer_online_count, routebean.getCustomer_online_count());
			// Station rows are not touched, so changing the route id here leaves the stored
			// stations linked to the old id.
			db.update(mRouteTable, cv, "id=(select min(id) from " + mRouteTable + ")", null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.close();
	}

	public void insertUser(KKAccount user) {
		// Dropping and recreating first leaves the new row as the table's only row, which is the
		// row queryUser reads.
		deleteUserTable();
		SQLiteDatabase db = this.getWritableDatabase();
		creatTableUser(db);
		try {
			ContentValues cv = new ContentValues();
			cv.put(user_name, user.getName());
			cv.put(user_phone, user.getMobile());
			cv.put(user_sex, user.getSex());
			db.insert(mUserTable, null, cv);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Returns null when the table is empty or a query error is caught; only the first row is read.
	 */
	public MsgLoginInfo queryUser() {
		MsgLoginInfo bean = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(mUserTable, null, null, null,
					null, null, null);
			// The bean is created only when at least one row exists, so a caller can tell "no user
			// stored" by a null result.
			if (cursor != null && cursor.getCount() > 0) {
				bean = new MsgLoginInfo();
				if (cursor.moveToNext()) {
					bean.setName(cursor.getString(cursor
							.getColumnIndex(user_name)));
					bean.setPhone(cursor.getString(cursor
							.getColumnIndex(user_phone)));
					bean.setSex(cursor.getInt(cursor.getColumnIndex(user_sex)));
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bean;
	}

	public void insertDriver(Driver driver) {
		// Same single-row scheme as insertUser: the table is dropped and recreated, then one row
		// is inserted.
		deleteDriverTable();
		SQLiteDatabase db = this.getWritableDatabase();
		creatTableDriver(db);
		try {
			ContentValues cv = new ContentValues();
			cv.put(driver_id, driver.getDriver_id());
			cv.put(drive_name, driver.getName());
			cv.put(driver_phone, driver.getPhone());
			cv.put(driver_pic, driver.getPic());
			db.insert(mDriverTable, null, cv);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Returns null for an empty table or a caught error; otherwise the first row fills the Driver.
	 */
	public Driver queryDriver() {
		Driver bean = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(mDriverTable, null, null, null,
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				bean = new Driver();
				if (cursor.moveToNext()) {
					bean.setDriver_id(cursor.getString(cursor.getColumnIndex(driver_id)));
					bean.setName(cursor.getString(cursor.getColumnIndex(drive_name)));
					bean.setPhone(cursor.getString(cursor.getColumnIndex(driver_phone)));
					bean.setPic(cursor.getString(cursor.getColumnIndex(driver_pic)));
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bean;
	}

	public MsgRoute queryRoute() {
		MsgRoute bean = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(mRouteTable, null, null, null, null, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				bean = new MsgRoute();
				// Every row overwrites the same bean, so with several stored routes the fields
				// come from the last row the cursor returns, while updateRoute changes the lowest
				// id; with one row both mean the same route.
				while (cursor.moveToNext()) {
					bean.setId(cursor.getString(cursor.getColumnIndex(route_id)));
					bean.setCity_id(cursor.getString(cursor.getColumnIndex(route_city_id)));
					bean.setDistance(cursor.getString(cursor.getColumnIndex(route_distance)));
					bean.setRef_price(cursor.getString(cursor.getColumnIndex(route_ref_price)));
					bean.setName(cursor.getString(cursor.getColumnIndex(route_name)));
					bean.setDriver_serving_count(cursor.getString(cursor.getColumnIndex(route_driver_serving_count)));
					bean.setCustomer_online_count(cursor.getString(cursor.getColumnIndex(route_customer_online_count)));
				}
			}
			cursor.close();

			if (bean != null) {
				// queryStations uses this open handle, so it has to run before db.close; the
				// stations list stays null when the route has none.
				bean.setStations(queryStations(db, bean.getId()));
			}

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * Returns one MsgRoute per row without stations, or null rather than an empty list when the
	 * table is empty.
	 */
	public List<MsgRoute> queryAllRoute() {
		List<MsgRoute> routeList = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(mRouteTable, null, null, null, null, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				routeList = new ArrayList<>();
				while (cursor.moveToNext()) {
					MsgRoute bean = new MsgRoute();
					bean.setId(cursor.getString(cursor.getColumnIndex(route_id)));
					bean.setCity_id(cursor.getString(cursor.getColumnIndex(route_city_id)));
					bean.setDistance(cursor.getString(cursor.getColumnIndex(route_distance)));
					bean.setRef_price(cursor.getString(cursor.getColumnIndex(route_ref_price)));
					bean.setName(cursor.getString(cursor.getColumnIndex(route_name)));
					bean.setDriver_serving_count(cursor.getString(cursor.getColumnIndex(route_driver_serving_count)));
					bean.setCustomer_online_count(cursor.getString(cursor.getColumnIndex(route_customer_online_count)));
					routeList.add(bean);
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return routeList;
	}

	/**
	 * The caller owns db and must close it; a null station is ignored without writing anything.
	 */
	public void insertStation(SQLiteDatabase db,String routeId,Station station) {
		if (station != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(route_id, routeId);
				cv.put(station_id, station.getId());
				cv.put(station_name, station.getName());
				cv.put(station_lat, station.getLat());
				cv.put(station_lng, station.getLng());
				db.insert(mStationTable, null, cv);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the caller's open handle and leaves it open; e.g. routeId "12" returns every station
	 * row whose route_id is "12", or null when none match.
	 */
	public ArrayList<Station> queryStations(SQLiteDatabase db, String routeId) {
		ArrayList<Station> stationList = null;
		try {

			String[] args = new String[]{routeId};
			Cursor cursor = db.query(mStationTable, null, route_id + "=?", args, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				stationList = new ArrayList<>();
				while (cursor.moveToNext()) {
					Station bean = new Station();
					bean.setId(cursor.getString(cursor.getColumnIndex(station_id)));
					bean.setName(cursor.getString(cursor.getColumnIndex(station_name)));
					bean.setLat(cursor.getString(cursor.getColumnIndex(station_lat)));
					bean.setLng(cursor.getString(cursor.getColumnIndex(station_lng)));
					stationList.add(bean);
				}
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return stationList;
	}

	/**
	 * Same lookup as queryStations, but opens and closes its own handle, so it suits callers
	 * without an open database.
	 */
	public ArrayList<Station> queryAllStations(String routeId) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<Station> stationList = null;
		try {
			Cursor cursor = db.query(mStationTable, null, route_id + "=?", new String[]{routeId}, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				stationList = new ArrayList<>();
				while (cursor.moveToNext()) {
					Station bean = new Station();
					bean.setId(cursor.getString(cursor.getColumnIndex(station_id)));
					bean.setName(cursor.getString(cursor.getColumnIndex(station_name)));
					bean.setLat(cursor.getString(cursor.getColumnIndex(station_lat)));
					bean.setLng(cursor.getString(cursor.getColumnIndex(station_lng)));
					stationList.add(bean);
				}
			}
			cursor.close();
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return stationList;
	}


    /**
     * A null order still opens and closes the database but writes nothing; a non-null order is
     * always appended as a new row.
     */
    public void insertOrderInfo(OrderInfo customInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (customInfo != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(order_id, customInfo.getOrder_id());
                cv.put(order_driverName, customInfo.getName());
                cv.put(order_driver_phone, customInfo.getPhone());
                cv.put(order_driverLat, customInfo.getLat());
                cv.put(order_driverLng, customInfo.getLng());
                cv.put(order_plate_number, customInfo.getPlate_number());
                cv.put(order_status, customInfo.getStatus());
                cv.put(order_driver_pic, customInfo.getPic());
                cv.put(order_driver_level, customInfo.getLevel());
	            cv.put(order_car_model, customInfo.getCar_model());
	            cv.put(order_on_car_count, customInfo.getOn_car_count());
	            cv.put(order_car_count, customInfo.getCar_count());

                db.insert(mOrderTable, null, cv);


            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        db.close();
    }

    /**
     * Rewrites every row whose order_id equals the given id; when no row matches, nothing is
     * inserted.
     */
    public void updateOrderInfo(OrderInfo customInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (customInfo != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(order_id, customInfo.getOrder_id());

	            cv.put(order_driverName, customInfo.getName());
                cv.put(order_driver_phone, customInfo.getPhone());
                cv.put(order_driverLat, customInfo.getLat());
                cv.put(order_driverLng, customInfo.getLng());
                cv.put(order_plate_number, customInfo.getPlate_number());
                cv.put(order_status, customInfo.getStatus());
                cv.put(order_driver_pic, customInfo.getPic());
                cv.put(order_driver_level, customInfo.getLevel());
	            cv.put(order_car_model, customInfo.getCar_model());
	            cv.put(order_on_car_count, customInfo.getOn_car_count());
	            cv.put(order_car_count, customInfo.getCar_count());

	            String[] args = new String[]{customInfo.getOrder_id()};
	            db.update(mOrderTable,cv,order_id + "=?",args);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        db.close();
    }

	/**
	 * The statement has no WHERE clause, so every stored order gets the new status; e.g. 5 runs
	 * UPDATE CustomOrder SET order_status=5.
	 */
	public void updateOrderInfo(int status) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "UPDATE "+ mOrderTable +
				" SET " +order_status + "=" + status;

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.close();
	}

    public OrderInfo queryUnProcessedOrderInfo() {
        OrderInfo orderBean = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Arguments are bound as text, but the integer column affinity converts them, so "0"
            // matches a stored 0; statuses 0 to 4 count as unprocessed.
            Cursor cursor = db.query(mOrderTable, null,
				    order_status + "=? or " +
					order_status + "=? or " +
					order_status + "=? or " +
					order_status + "=? or " +
					order_status + "=?",
				    new String[]{"0", "1", "2","3","4"}, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                orderBean = new OrderInfo();
                // The same bean is overwritten for every match, so the last matching row returned
                // is the one handed back; null means no order with status 0 to 4.
                while (cursor.moveToNext()) {
                    orderBean.setOrder_id(cursor.getString(cursor.getColumnIndex(order_id)));
                    orderBean.setName(cursor.getString(cursor.getColumnIndex(order_driverName)));
                    orderBean.setPhone(cursor.getString(cursor.getColumnIndex(order_driver_phone)));
                    orderBean.setLat(cursor.getDouble(cursor.getColumnIndex(order_driverLat)));
                    orderBean.setLng(cursor.getDouble(cursor.getColumnIndex(order_driverLng)));
                    orderBean.setPlate_number(cursor.getString(cursor.getColumnIndex(order_plate_number)));
                    orderBean.setStatus(cursor.getInt(cursor.getColumnIndex(order_status)));
                    orderBean.setPic(cursor.getString(cursor.getColumnIndex(order_driver_pic)));
                    orderBean.setLevel(cursor.getInt(cursor.getColumnIndex(order_driver_level)));
	                orderBean.setCar_model(cursor.getString(cursor.getColumnIndex(order_car_model)));
	                orderBean.setOn_car_count(cursor.getInt(cursor.getColumnIndex(order_on_car_count)));
	                orderBean.setCar_count(cursor.getInt(cursor.getColumnIndex(order_car_count)));

                }

            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderBean;
    }

	public List<OrderInfo> queryAllOrderInfo() {
		List<OrderInfo> orderList = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// Ordered by id descending, so the most recently inserted order comes first.
			Cursor cursor = db.query(mOrderTable, null, null, null, null, null,"id desc");
			if (cursor != null && cursor.getCount() > 0) {
				orderList = new ArrayList<>();
				while (cursor.moveToNext()) {
					OrderInfo orderBean = new OrderInfo();
					orderBean.setOrder_id(cursor.getString(cursor.getColumnIndex(order_id)));
					orderBean.setName(cursor.getString(cursor.getColumnIndex(order_driverName)));
					orderBean.setPhone(cursor.getString(cursor.getColumnIndex(order_driver_phone)));
					orderBean.setLat(cursor.getDouble(cursor.getColumnIndex(order_driverLat)));
					orderBean.setLng(cursor.getDouble(cursor.getColumnIndex(order_driverLng)));
					orderBean.setPlate_number(cursor.getString(cursor.getColumnIndex(order_plate_number)));
					// Only these seven fields are read; pic, level, car model and the counts are
					// not filled for listed orders.
					orderBean.setStatus(cursor.getInt(cursor.getColumnIndex(order_status)));
					orderList.add(orderBean);
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderList;
	}

    /**
     * Removes every row with this order id; there is no try here, so an SQLException reaches the
     * caller.
     */
    public void deleteOrderInfo(String orderId) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete(mOrderTable, order_id + "=?",
                new String[]{orderId});
        database.close();
    }

	public void deleteRouteTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Only the rows are deleted; the table stays, so the create call matters only when the
			// table is missing.
			db.delete(mRouteTable,null,null);
			creatTableRoute(db);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteStationTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(mStationTable,null,null);
			creatTableStation(db);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteOrderTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(mOrderTable, null, null);
			creatTableOrder(db);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteUserTable() {
		// deleteAllData drops the whole table, so it must be recreated before later inserts or
		// queries can use it.
		deleteAllData(mUserTable);
		SQLiteDatabase db = this.getWritableDatabase();
		creatTableUser(db);
		db.close();
	}

	public void deleteDriverTable() {
		deleteAllData(mDriverTable);
		SQLiteDatabase db = this.getWritableDatabase();
		creatTableDriver(db);
		db.close();
	}

	/**
	 * Drops the table rather than deleting rows and does not close db, so onUpgrade can keep using
	 * its handle; returns true only when the DROP succeeds, and false for a null name or a caught
	 * error such as a missing table.
	 */
	public boolean deleteAllData(String table,SQLiteDatabase db) {
		boolean isDelete = false;
		if (table != null) {
			if (db == null)
				db = this.getWritableDatabase();
			try {
				db.execSQL("DROP TABLE " + table);
				isDelete = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isDelete;
	}

	public boolean deleteAllData(String table) {
		return deleteAllData(table,null);
	}

	/**
	 * Station, route and order tables are emptied by row deletes, while user and driver tables are
	 * dropped and recreated; each step uses its own connection.
	 */
	public void deleteAll(){
		deleteStationTable();
		deleteRouteTable();
		deleteOrderTable();
		deleteUserTable();
		deleteDriverTable();
	}
}
