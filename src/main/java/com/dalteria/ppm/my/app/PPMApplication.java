/*
 * Initialises OneSignal push, stores the application context, and opens the app's SQLite database
 * through DaoMaster at process start. One DaoSession is kept for the whole process. Both the
 * context and the session are exposed through static getters, which return null until onCreate has
 * run.
 */
package com.dalteria.ppm.my.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalteria.ppm.my.model.DaoMaster;
import com.dalteria.ppm.my.model.DaoSession;
import com.onesignal.OneSignal;

import app.lifecycle.ActivityTracker;

import app.base.BaseApplication;

public class PPMApplication extends BaseApplication {
    private static DaoSession daoSession ;
    private static PPMApplication instance;
    private static Context appContext;
    private DaoMaster.DevOpenHelper databaseHelper;
    private SQLiteDatabase database;

    public static Context getAppContext() {
        return appContext;
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        OneSignal.initWithContext(this);
        OneSignal.setAppId("ONESIGNAL_APP_ID");

        instance = this;

        appContext=this.getApplicationContext();

        // Opens the database file named here, or creates it. getWritableDatabase does this
        // synchronously on the main thread during startup.
        databaseHelper = new DaoMaster.DevOpenHelper(this, "my-p-db", null);
        database = databaseHelper.getWritableDatabase();
        daoSession = new DaoMaster(database).newSession();
        // From this point on, ActivityTracker receives lifecycle callbacks for every activity.
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }


}
