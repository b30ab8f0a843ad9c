/*
 * Exercises the widget setup activity against the site server with the integrity check forced to
 * pass. The activity is opened for a placed widget, with no widget, from a link URI or from a
 * widget tap. Tests type a claim code and press link, then wait for the choice buttons to appear
 * and click one by label. The chosen server id is read back from WidgetStore for that widget id.
 * Other tests check the status text for each answer a claim can get, and that the account and
 * get-code buttons open the main activity at the widget settings.
 */
package com.vallatec.panel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vallatec.panel.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = GenuineIntegrity.class, instrumentedPackages = "com.vallatec.panel.widget")
public class WidgetSetupTest extends SiteTest {

    /**
     * This title appears once the choices are loaded. choices checks it every time.
     */
    static final String TITLE = "Choose what the widget shows";

    Activity open(Intent intent) {
        return Robolectric.buildActivity(WidgetSetupActivity.class, intent).setup().get();
    }

    static Intent forWidget(String action, int id) {
        return new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    static String status(Activity a) {
        return text(a.getWindow().getDecorView(), R.id.setup_status);
    }

    static void link(Activity a, String code) {
        ((EditText) a.findViewById(R.id.setup_code)).setText(code);
        a.findViewById(R.id.setup_link).performClick();
    }

    /** Waits for the choices, and gives their labels. */
    static List<String> choices(Activity a) throws Exception {
        LinearLayout list = a.findViewById(R.id.setup_choices);
        // Choices come from the server, so the test waits until at least one button exists. The
        // labels keep the list's order.
        await(() -> list.getChildCount() > 0);
        assertEquals(TITLE, text(a.getWindow().getDecorView(), R.id.setup_title));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) labels.add(((Button) list.getChildAt(i)).getText().toString());
        return labels;
    }

    static void choose(Activity a, String label) {
        LinearLayout list = a.findViewById(R.id.setup_choices);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching is by prefix, so "Skyblock" also matches "Skyblock  (now)". Every matching
            // button is clicked.
            if (((Button) list.getChildAt(i)).getText().toString().startsWith(label)) list.getChildAt(i).performClick();
        }
    }

    @Test
    public void linkATypedCodeAndChooseAServer() throws Exception {
        int id = widgets.createWidget(PanelWidget.class, R.layout.panel_widget);
        Activity setup = open(forWidget(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, id));
        // Lowercase letters, a dash and a trailing space still link, so the typed code is
        // normalised before the claim.
        link(setup, "8dqk-37pm ");
        // "All servers" comes first, then the site's six servers.
        assertEquals(List.of("All servers", "Survival", "Creative", "Skyblock", "Minigames", "Modded", "Hardcore"),
                choices(setup));
        assertTrue(WidgetStore.linked(app));
        choose(setup, "Skyblock");
        assertEquals("srv-3", WidgetStore.pick(app, id));
        // A configure activity must finish with RESULT_OK and the widget id for the launcher to
        // keep the widget.
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Waits out the queued work so the widget is read after it has been repainted with the
        // pick.
        awaitWork();
        View painted = widgets.getViewFor(id);
        assertEquals("Skyblock \u00b7 Change", text(painted, R.id.widget_pick));
        assertFalse(shows(painted, R.id.row2));

        // A tap on the widget: the linked account goes straight to the choices, then home.
        Activity again = open(forWidget(Intent.ACTION_VIEW, id).putExtra(WidgetSetupActivity.EXTRA_FROM_WIDGET, true));
        // Opened from a widget tap with an account already linked, setup skips code entry. The
        // current pick is marked " (now)".
        assertTrue(choices(again).contains("Skyblock  (now)"));
        choose(again, "All servers");
        assertEquals("all", WidgetStore.pick(app, id));
        // A choice made from a widget tap sends the user home instead of returning a configure
        // result.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theClaimsOtherAnswers() throws Exception {
        Activity setup = open(new Intent());
        link(setup, "  ");
        // The status is read with no wait, so a blank code is answered before any request is made.
        assertEquals("Enter the code from the site.", status(setup));
        // The five invalid codes use up the tries. The last code, which links in the other tests,
        // is then refused as too many tries.
        String[][] answers = {
                {"Q2WX-9ZLT", "That code has expired or was already used. Make a new one on the site."},
                {"NOPE0001", "That code isn't valid. Check it and try again."},
                {"NOPE0002", "That code isn't valid. Check it and try again."},
                {"NOPE0003", "That code isn't valid. Check it and try again."},
                {"NOPE0004", "That code isn't valid. Check it and try again."},
                {"NOPE0005", "That code isn't valid. Check it and try again."},
                {"8DQK37PM", "Too many tries. Wait a few minutes and try again."}};
        for (String[] answer : answers) {
            link(setup, answer[0]);
            // Waits until the in-progress status is replaced by the server's answer.
            await(() -> !status(setup).equals("Linking…"));
            assertEquals(answer[1], status(setup));
            // The link button is enabled again after each answer, so the user can retry.
            assertTrue(setup.findViewById(R.id.setup_link).isEnabled());
        }
        // With the server down the claim can't be answered, and the account stays unlinked.
        server.stop();
        link(setup, "N0SRV123");
        await(() -> !status(setup).equals("Linking…"));
        assertEquals("Couldn't reach Acme Cloud. Check your connection and try again.", status(setup));
        assertFalse(WidgetStore.linked(app));
    }

    @Test
    public void aSiteLinkClaimsOnceThenGoesToTheChoices() throws Exception {
        int id = widgets.createWidget(PanelWidget.class, R.layout.panel_widget);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flamingpanel://link?code=8DQK37PM"));
        // Seven choices means "All servers" plus the site's six servers.
        assertEquals(7, choices(open(link)).size());
        // Same code again, lowercase and with a URL-encoded space. No "That code" error appears,
        // so the second open goes to the choices instead of claiming again.
        Intent again = new Intent(Intent.ACTION_VIEW, Uri.parse("flamingpanel://link?code=8dqk%2037pm"));
        Activity second = open(again);
        assertEquals(7, choices(second).size());
        assertFalse(status(second).startsWith("That code"));
        // With one widget placed, that widget is the one configured.
        choose(second, "Creative");
        assertEquals("srv-2", WidgetStore.pick(app, id));
    }

    @Test
    public void linkingWithNoWidgetOffersToPinOne() throws Exception {
        // Pin support must be on for the pin button to appear after linking.
        widgets.setRequestPinAppWidgetSupported(true);
        Activity setup = open(new Intent());
        link(setup, "8DQK37PM");
        await(() -> status(setup).startsWith("Linked."));
        assertEquals("Linked", text(setup.getWindow().getDecorView(), R.id.setup_title));
        View pin = setup.findViewById(R.id.setup_pin);
        assertEquals(View.VISIBLE, pin.getVisibility());
        // After a pin request the pin button hides and the close button shows.
        pin.performClick();
        assertEquals(View.GONE, pin.getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.setup_close).getVisibility());
    }

    @Test
    public void accountAndGetCodeOpenTheWidgetSettings() {
        Activity setup = open(new Intent());
        setup.findViewById(R.id.setup_account).performClick();
        Intent account = shadowOf(app).getNextStartedActivity();
        assertEquals("com.vallatec.panel.MainActivity", account.getComponent().getClassName());
        // The account button adds link=1 to the settings path. The get-code button opens the same
        // section without it.
        assertEquals("/dashboard/settings?section=widget&link=1", account.getStringExtra("open_path"));
        setup.findViewById(R.id.setup_get_code).performClick();
        assertEquals("/dashboard/settings?section=widget",
                shadowOf(app).getNextStartedActivity().getStringExtra("open_path"));
    }
}
