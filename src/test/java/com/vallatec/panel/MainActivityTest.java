package com.vallatec.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallatec.apkupdate.ApkUpdatePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsThePanelWithBothPlugins() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals(ApkUpdatePlugin.class, activity.getBridge().getPlugin("ApkUpdate").getClass());
        assertEquals(FleetAppPlugin.class, activity.getBridge().getPlugin("FleetApp").getClass());
        assertEquals("https://panel.example",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
