package com.mivania.ludokotlin.model.MyUtils;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
