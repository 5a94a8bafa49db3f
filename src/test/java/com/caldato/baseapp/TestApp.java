package com.caldato.baseapp;

import com.caldato.baseapp.sqlite.DBUtil;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app under test, which Robolectric picks by its name: the database closes after each test, so
 * that the statements the app keeps in static fields are made anew for the next test's database.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        DBUtil.close();
    }
}
