/*
 * Drives MainActivity's contact and report-error forms under Robolectric and checks what reaches
 * the test backend's recorded messages. Each test launches the activity and waits for the map,
 * then opens a form through the navigation drawer. It fills the four fields with fill, presses
 * send, and uses confirmSend to answer yes to the confirmation dialog. Results are read from the
 * latest toast, the form's fields and servers.backend(). One test changes the static
 * AppConstants.messagesPath to get a refused request, and it restores that path before sending
 * again.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;

import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Contact and report error forms.
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTestSupport {

    @Test
    public void contactAndErrorFormsSendAfterConfirmAndClear() throws Exception {
        MainActivity a = launch();
        View form = open(a, R.id.nav_contact);
        fill(form, "Ana", "ana.garcia@example.com", "Hello", "Nice app");
        confirmSend(form);
        waitFor("sent toast", () -> a.getString(R.string.messages_confirm_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The backend keeps each message under keys as they stand. a holds the form kind
        // ("contact" here, "error" for the report form), b to e hold the four fields in form
        // order, and g must match servers.backend().lastToken().
        JSONObject m = servers.backend().messages().get(0);
        assertEquals("contact", m.getString("a"));
        assertEquals("Ana", m.getString("b"));
        assertEquals("ana.garcia@example.com", m.getString("c"));
        assertEquals("Hello", m.getString("d"));
        assertEquals("Nice app", m.getString("e"));
        assertEquals(servers.backend().lastToken(), m.getString("g"));
        // Once the success toast shows, all four fields must read as empty strings.
        for (int id : new int[]{R.id.name, R.id.email, R.id.issue, R.id.description}) {
            assertEquals("", ((EditText) form.findViewById(id)).getText().toString());
        }

        // Report an error, e-mail left out (it is optional)
        form = open(a, R.id.nav_report_error);
        // The e-mail is empty here and still passes for the error form. The wait ends only when
        // the backend holds a second message, at index 1.
        fill(form, "Luis", "", "Crash", "It closes");
        confirmSend(form);
        waitFor("error message", () -> servers.backend().messages().size() == 2);
        assertEquals("error", servers.backend().messages().get(1).getString("a"));
    }

    @Test
    public void refusedMessageKeepsTheFormAndAnAnswerAfterLeavingIsDropped() {
        MainActivity a = launch();
        View form = open(a, R.id.nav_contact);
        // messagesPath is static and shared, so its value is saved here and put back before the
        // second send.
        String messagesPath = AppConstants.messagesPath;
        // A path the server does not know: it answers 404
        AppConstants.messagesPath = "gone/";
        fill(form, "Ana", "", "Hello", "Nice app");
        confirmSend(form);
        waitFor("error toast", () -> a.getString(R.string.global_error_general).equals(ShadowToast.getTextOfLatestToast()));
        // A refused send leaves the typed text in place. On success the fields are cleared.
        assertEquals("Nice app", ((EditText) form.findViewById(R.id.description)).getText().toString());

        AppConstants.messagesPath = messagesPath;
        // With tasks held, the second send is confirmed and the user moves to the privacy screen
        // before its answer is handled. After the release the backend holds exactly one message,
        // because the 404 send stored none, and the test must finish even though the answer
        // arrives after the form was left.
        holdTasks();
        confirmSend(form);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        releaseTasks();
        assertEquals(1, servers.backend().messages().size());
    }

    @Test
    public void blankFieldsOrMalformedEmailToastAndSendNothing() {
        MainActivity a = launch();
        View form = open(a, R.id.nav_contact);
        // Each row gives name, e-mail, issue, description and the expected toast. The issue " "
        // shows that whitespace alone counts as blank, and "ana@example" is a domain without a
        // dot, which is refused.
        String[][] cases = {
                {"", "a@b.com", "Hello", "Text", a.getString(R.string.messages_error_name)},
                {"Ana", "a@b.com", " ", "Text", a.getString(R.string.messages_error_issue)},
                {"Ana", "a@b.com", "Hello", "", a.getString(R.string.messages_error_description)},
                {"Ana", "ana@example", "Hello", "Text", a.getString(R.string.global_error_email)},
        };
        for (String[] c : cases) {
            // The reset means the null check below sees only a dialog opened by this row's click.
            ShadowAlertDialog.reset();
            fill(form, c[0], c[1], c[2], c[3]);
            form.findViewById(R.id.btnSend).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // A failed check shows a toast and never opens the confirmation dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // Answering no to the confirmation sends nothing either
        fill(form, "Ana", "a@b.com", "Hello", "Text");
        form.findViewById(R.id.btnSend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("idle", () -> true);
        // After answering No, the backend must hold no record for newMessageAction.
        assertTrue(servers.backend().records(AppConstants.newMessageAction).isEmpty());
    }

    private MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity starts on MapFragment in main_layout, and a drawer item is chosen only once
        // that fragment is in place.
        waitFor("the map", () -> a.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MapFragment);
        return a;
    }

    private static View open(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The wait checks both the MessageFragment and its view. The fragment can be found before
        // its view exists, and getView would then return null.
        waitFor("message form", () -> a.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MessageFragment
                && a.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView() != null);
        return a.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView();
    }

    /**
     * All four fields are set on every call, so text left from an earlier case is overwritten, and
     * "" clears a field.
     */
    private static void fill(View form, String name, String email, String issue, String description) {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.issue)).setText(issue);
        ((EditText) form.findViewById(R.id.description)).setText(description);
    }

    private static void confirmSend(View form) {
        // Pressing send must open a showing confirmation dialog. Its positive button is what
        // starts the request.
        form.findViewById(R.id.btnSend).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
