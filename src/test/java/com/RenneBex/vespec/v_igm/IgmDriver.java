package com.RenneBex.vespec.v_igm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.RenneBex.vespec.MainActivity;
import com.RenneBex.vespec.ShadowGraphSurface;
import com.RenneBex.vespec.v_igm.connection.SessionManager;
import com.RenneBex.vespec.v_igm.connection.SpectrumManager;
import com.veex.vespec.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.IgmStandIn;

import static com.RenneBex.vespec.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives V-IGM as a user does (taps, typed text, dialog buttons), against the stand-in IGM server
 * on 127.0.0.1, and plays the phone's part where Robolectric does not: the activity the app starts
 * is built and shown, a result goes back to its caller, the graph gets its surface.
 */
final class IgmDriver {
    static final String SERVER = "Lab";
    static final String ADDRESS = "127.0.0.1";
    static final String USER = "tech";
    static final String PASSWORD = "veex123";

    final IgmStandIn server;
    private ShadowActivity.IntentForResult serverListRequest;
    private final List<ActivityController<? extends Activity>> open = new ArrayList<ActivityController<? extends Activity>>();

    IgmDriver() throws Exception {
        server = new IgmStandIn(Paths.get("stubs/standin/igm-data.txt"));
        server.start();
    }

    /** Closes what a test left open, ends the session as the login screen's Back does, stops the server. */
    void close() {
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                open.get(i).destroy();
            } catch (RuntimeException e) {
                // already gone
            }
            hide(open.get(i).get());
        }
        open.clear();
        SessionManager.getInstance().resetSession();
        SessionManager.getInstance().disconnect();
        SpectrumManager.getInstance().onReset();
        server.close();
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        idle();
        return controller.get();
    }

    /** Builds the activity that from started last, as the phone would, and checks its class. */
    <T extends Activity> T follow(Activity from, Class<T> type) {
        waitUntil(type.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = launch(type, intent);
        if (activity instanceof SpectrumShowActivity) {
            ShadowGraphSurface.show(((SpectrumShowActivity) activity).spectrumGraph, 800, 480);
        }
        return activity;
    }

    void destroy(Activity activity) {
        for (ActivityController<? extends Activity> c : open) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
                hide(activity);
                open.remove(c);
                idle();
                return;
            }
        }
    }

    /** The graph's surface goes away with its screen, as on a phone: its render thread ends. */
    private static void hide(Activity activity) {
        if (activity instanceof SpectrumShowActivity) {
            SpectrumShowActivity show = (SpectrumShowActivity) activity;
            show.spectrumGraph.surfaceDestroyed(show.spectrumGraph.getHolder());
        }
    }

    /** Resumes an activity the user comes back to. */
    void resume(Activity activity) {
        for (ActivityController<? extends Activity> c : open) {
            if (c.get() == activity) {
                c.pause().resume();
                idle();
            }
        }
    }

    // ---- main menu, server list, login

    MainActivity main() {
        return launch(MainActivity.class, null);
    }

    LoginActivity openVigm(MainActivity main) {
        ListView menu = main.findViewById(R.id.listView1);
        menu.performItemClick(null, 0, 0);
        return follow(main, LoginActivity.class);
    }

    ServerSelectActivity openServerList(LoginActivity login) {
        click(login, R.id.login_server);
        // one queue of started activities for the whole app: take it from both views of it
        serverListRequest = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(serverListRequest);
        assertEquals(1, serverListRequest.requestCode);
        assertEquals(serverListRequest.intent, shadowOf(login).getNextStartedActivity());
        return launch(ServerSelectActivity.class, serverListRequest.intent);
    }

    /** Taps Select with the row chosen and hands the result back to the login screen. */
    void selectServer(LoginActivity login, ServerSelectActivity list, int row) {
        tapRow(list.findViewById(R.id.server_list_lvServer), row);
        click(list, R.id.server_list_btSelect);
        shadowOf(login).receiveResult(serverListRequest.intent, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        destroy(list);
    }

    /** Fills the add/edit dialog (opening it with New when not shown) and taps OK. */
    void fillServerDialog(ServerSelectActivity list, String name, String address) {
        ServerInfoDialog dialog = showing(ServerInfoDialog.class);
        if (dialog == null) {
            click(list, R.id.server_list_btNew);
            dialog = showing(ServerInfoDialog.class);
        }
        type(dialog.findViewById(R.id.server_info_input_tbServerName), name);
        type(dialog.findViewById(R.id.server_info_input_tbServerIP), address);
        click(dialog.findViewById(R.id.dialog_btOK));
    }

    static int rowOf(ListView list, String address) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (address.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("IP"))) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the stand-in's server on the login screen, adding it to the list when missing. */
    void pickServer(LoginActivity login) {
        ServerSelectActivity list = openServerList(login);
        ListView rows = list.findViewById(R.id.server_list_lvServer);
        if (rowOf(rows, ADDRESS) < 0) {
            fillServerDialog(list, SERVER, ADDRESS);
        }
        selectServer(login, list, rowOf(rows, ADDRESS));
    }

    void logIn(LoginActivity login, String user, String password) {
        type(login.findViewById(R.id.login_user_id), user);
        type(login.findViewById(R.id.login_password), password);
        click(login, R.id.login_btConnect);
        waitForProgressToEnd();
    }

    static boolean loggedIn(LoginActivity login) {
        return login.findViewById(R.id.login_action).getVisibility() == View.VISIBLE;
    }

    /** Main menu to a logged-in login screen; returns the port list the app opens after login. */
    PortSelectActivity logInFromStart() {
        LoginActivity login = openVigm(main());
        pickServer(login);
        logIn(login, USER, PASSWORD);
        waitUntil("logged in", () -> loggedIn(login));
        return follow(login, PortSelectActivity.class);
    }

    LoginActivity login() {
        for (ActivityController<? extends Activity> c : open) {
            if (c.get() instanceof LoginActivity && !c.get().isFinishing()) {
                return (LoginActivity) c.get();
            }
        }
        return null;
    }

    // ---- ports and spectrum

    ListView search(PortSelectActivity ports, String nodeId) {
        // the app ignores a search without a session; say so rather than wait for rows
        assertTrue("still logged in", SessionManager.getInstance().isLoggedIn());
        type(ports.findViewById(R.id.port_select_tbNodeID), nodeId);
        click(ports, R.id.port_select_btSearch);
        waitForProgressToEnd();
        return ports.findViewById(R.id.port_select_lvPort);
    }

    SpectrumShowActivity openPort(PortSelectActivity ports, String nodeId, int row) {
        ListView list = search(ports, nodeId);
        long tapped = System.currentTimeMillis();
        list.performItemClick(null, row, row);
        SpectrumShowActivity show = running(follow(ports, SpectrumShowActivity.class));
        // a reply the app waits for and misses costs its 8 s timeout
        long took = System.currentTimeMillis() - tapped;
        assertTrue("the port took " + took + " ms to open", took < 6000);
        return show;
    }

    /** Waits until the screen streams: Pause offered and the trace drawn from a frame. */
    static SpectrumShowActivity running(SpectrumShowActivity show) {
        waitForProgressToEnd();
        waitUntil("the trace", () -> text(show, R.id.spectrum_show_btStart).equals("Pause")
                && show.spectrumState.spectrumLine.values.length > 0);
        return show;
    }

    /** The trace's level (y) at the sample nearest to MHz, from the series the graph draws. */
    static float levelAt(SpectrumShowActivity show, float mhz) {
        float[] xy = show.spectrumState.spectrumLine.values;
        int best = 0;
        for (int i = 0; i < xy.length; i += 2) {
            if (Math.abs(xy[i] - mhz) < Math.abs(xy[best] - mhz)) {
                best = i;
            }
        }
        return xy[best + 1];
    }

    // ---- taps, text, dialogs, waiting

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(String what, BooleanSupplier done) {
        waitFor(what, done, 20000);
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        if (!view.isEnabled()) {
            fail("tapped a disabled " + view);
        }
        view.performClick();
        idle();
    }

    static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void tapRow(ListView list, int row) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /** The latest dialog of that type still showing, or null. */
    static <D extends Dialog> D showing(Class<D> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (type.isInstance(d) && d.isShowing() && !(type == AlertDialog.class && d instanceof ProgressDialog)) {
                return type.cast(d);
            }
        }
        return null;
    }

    static String message(AlertDialog alert) {
        return String.valueOf(shadowOf(alert).getMessage());
    }

    /** Waits for the notice with that message and taps its OK (positive) button. */
    static void answerAlert(String expected) {
        waitUntil("the notice '" + expected + "'", () -> showing(AlertDialog.class) != null);
        AlertDialog alert = showing(AlertDialog.class);
        assertEquals(expected, message(alert));
        Button ok = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        idle();
    }

    static void waitForProgressToEnd() {
        idle();
        waitFor("the progress dialog to close", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        }, 30000);
    }
}
