/*
 * Runs without the GenuineIntegrity shadow that the other widget tests install. Here the widget's
 * integrity check gives its real answer for this test build, which is not release-signed. The
 * first test links an account and still finds only the notice: no rows and no cached data. The
 * second test opens setup for a placed widget. It finds the same notice, every control disabled,
 * and a cancelled result carrying that widget's id.
 */
package com.vallatec.panel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.vallatec.panel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/** This build is not the release-signed app: the widget and its setup say so and do nothing else. */
@RunWith(RobolectricTestRunner.class)
public class ModifiedCopyTest extends SiteTest {

    @Test
    public void theWidgetShowsOnlyTheNotice() throws Exception {
        // A null claim result means the account linked. So the notice cannot be the plain
        // not-linked state.
        assertNull(WidgetStore.claim(app, "8DQK37PM"));
        int id = widgets.createWidget(PanelWidget.class, R.layout.panel_widget);
        awaitWork();
        View v = widgets.getViewFor(id);
        assertEquals("This copy of the app has been modified. Get the real app from panel.example/android",
                text(v, R.id.widget_message));
        assertFalse(shows(v, R.id.row1));
        // Nothing was fetched and cached, so the refresh did no work beyond showing the notice.
        assertNull(WidgetStore.cached(app));
    }

    @Test
    public void setupShowsTheNoticeAndCancels() {
        int id = widgets.createWidget(PanelWidget.class, R.layout.panel_widget);
        Activity setup = Robolectric.buildActivity(WidgetSetupActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        assertEquals("This copy of the app has been modified, so its widget is switched off. "
                + "Get the real app from panel.example/android",
                text(setup.getWindow().getDecorView(), R.id.setup_status));
        for (int control : new int[] {R.id.setup_code, R.id.setup_link, R.id.setup_account}) {
            assertFalse(setup.findViewById(control).isEnabled());
        }
        ShadowActivity shadow = shadowOf(setup);
        // A cancelled result from a configure activity tells the launcher not to keep the widget.
        // The intent still has to name which widget that is.
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
