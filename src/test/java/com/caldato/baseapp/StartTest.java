package com.caldato.baseapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.lucasr.twowayview.TwoWayView;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startFetchesFreshlyPickedAndOpensHome() throws Exception {
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        TestUtil.waitFor(() -> Shadows.shadowOf(splash.get()).getNextStartedActivity() != null || splash.get().isFinishing());
        Intent next = Shadows.shadowOf(splash.get()).peekNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        final TwoWayView picks = (TwoWayView) home.findViewById(R.id.freshPicks);
        TestUtil.waitFor(() -> picks.getAdapter() != null && picks.getAdapter().getCount() > 0);
        assertTrue(picks.getAdapter().getCount() > 0);
    }
}
