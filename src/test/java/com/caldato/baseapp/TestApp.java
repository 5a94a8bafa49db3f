package com.caldato.baseapp;

import android.os.AsyncTask;

import com.caldato.baseapp.sqlite.DBUtil;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app under test, which Robolectric picks by its name, with the life cycle of each test. Before it the
 * replacement server runs and the AppContext singleton is dropped, as a new start of the app makes a new one.
 * After it the requests still queued finish, then the database closes, so that the statements the app keeps
 * in static fields are made anew for the next test's database.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        TestUtil.startServer();
        TestUtil.restartAppContext();
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        try {
            drained.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            DBUtil.close();
        }
    }
}
