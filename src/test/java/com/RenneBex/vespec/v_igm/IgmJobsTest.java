/*
 * Drives each V-IGM job through Robolectric screens, from the main menu onward, against an
 * IgmStandIn server. Each test gets a fresh IgmDriver in the @Before step, which starts the server
 * from its stub data file, and the @After step closes that driver again. The tests use the
 * driver's static helpers to tap, type, find showing dialogs, answer notices and wait. They check
 * both what the screens show and what the server recorded: its last sweep, who is logged in, how
 * many streams run. Native graphics mode lets the graph's bitmap be read pixel by pixel.
 */
package com.RenneBex.vespec.v_igm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.RenneBex.vespec.MainActivity;
import com.RenneBex.vespec.ShadowGraphSurface;
import com.RenneBex.vespec.ShadowSleepingClock;
import com.RenneBex.vespec.v_igm.model.SpectrumSettings;
import com.selnovio.lib.ui.SpectrumGraph;
import com.veex.vespec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import standin.IgmStandIn;

import static com.RenneBex.vespec.Wait.waitFor;
import static com.RenneBex.vespec.v_igm.IgmDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The V-IGM jobs, one test each, driven from the main menu against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSleepingClock.class, ShadowGraphSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IgmJobsTest {
    private IgmDriver app;

    // A new driver per test, so every test starts with its own server and no open screens left
    // from another test.
    @Before
    public void startServer() throws Exception {
        app = new IgmDriver();
    }

    // Runs even after a failed test: the driver destroys screens newest first, resets the
    // SessionManager and SpectrumManager singletons so no session carries into the next test, then
    // closes the server.
    @After
    public void stopServer() {
        app.close();
    }

    // Strings come from the application rather than an activity, because answerAlert compares the
    // notice text exactly and some notices outlive their screen.
    private String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** Add (bad address and duplicate refused), edit, delete after confirm, select; kept between runs. */
    @Test
    public void serverList() {
        // openVigm taps the main menu's first row and builds the LoginActivity it starts.
        LoginActivity login = app.openVigm(app.main());
        ServerSelectActivity list = app.openServerList(login);
        ListView rows = list.findViewById(R.id.server_list_lvServer);
        // an empty list opens the add dialog at once
        assertNotNull(showing(ServerInfoDialog.class));
        // The first octet 300 is over 255, so the app refuses the address with the IP error
        // notice. fillServerDialog reuses a dialog still showing or opens a new one with New, so
        // the next call works either way.
        app.fillServerDialog(list, SERVER, "300.1.2.3");
        answerAlert(string(R.string.server_info_error_ip_error));
        app.fillServerDialog(list, SERVER, ADDRESS);
        app.fillServerDialog(list, "Spare", "127.0.0.9");
        // The zero-padded form of ADDRESS is refused as a duplicate, which is why the list still
        // holds only two rows.
        app.fillServerDialog(list, "Again", "127.000.0.1");
        answerAlert(string(R.string.server_list_error_exist));
        assertEquals(2, rows.getAdapter().getCount());
        app.resume(list); // left and back: the system may end the app meanwhile
        // A second list screen built with no intent reads the same two rows, so the list is stored
        // and not held only in the first screen.
        ServerSelectActivity restarted = app.launch(ServerSelectActivity.class, null);
        assertEquals(2, ((ListView) restarted.findViewById(R.id.server_list_lvServer)).getAdapter().getCount());
        app.destroy(restarted);

        // Row 0 is selected first. Then the item click passes row 0's recycled view with position
        // 1, and Edit must open "Spare", so the selection follows the position, not the view.
        tapRow(rows, 0);
        View row = rows.getChildAt(0);
        rows.getAdapter().getView(1, row, rows); // scrolled: row 0's view now shows row 1
        rows.performItemClick(row, 1, 1);
        click(list, R.id.server_list_btEdit);
        ServerInfoDialog edit = showing(ServerInfoDialog.class);
        assertEquals("Spare", text(edit.findViewById(R.id.server_info_input_tbServerName)));
        // The edit dialog is still showing, so fillServerDialog overwrites its fields, and item 1
        // takes the new address.
        app.fillServerDialog(list, "Spare-2", "127.0.0.10");
        assertEquals("127.0.0.10", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("IP"));

        // Delete asks first; after the positive button the selected row (Spare-2) is gone.
        click(list, R.id.server_list_btDelete);
        AlertDialog confirm = showing(AlertDialog.class);
        assertEquals(string(R.string.server_list_delete_alert_message), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows.getAdapter().getCount());

        // Row 0 goes back to the login screen as the activity result; the server button then shows
        // the name, two spaces and the address.
        app.selectServer(login, list, 0);
        assertEquals(SERVER + "  " + ADDRESS, text(login, R.id.login_server));

        // The list is no longer empty, so it opens without the add dialog and still holds the
        // single kept row.
        ServerSelectActivity again = app.openServerList(login);
        assertNull("the kept list opens without the add dialog", showing(ServerInfoDialog.class));
        ListView kept = again.findViewById(R.id.server_list_lvServer);
        assertEquals(1, kept.getAdapter().getCount());
        assertEquals(SERVER, ((Map<?, ?>) kept.getAdapter().getItem(0)).get("NAME"));
    }

    /** Login rules, save user info, Disconnect, kick-out. */
    @Test
    public void login() {
        LoginActivity login = app.openVigm(app.main());
        // Connect with no server chosen yet gives the "need server, user, password" notice.
        click(login, R.id.login_btConnect);
        answerAlert(string(R.string.login_need_server_user_psw));

        app.pickServer(login);
        // An empty password gives the same notice, before anything is sent.
        app.logIn(login, USER, "");
        answerAlert(string(R.string.login_need_server_user_psw));
        // A wrong password is refused by the server: the app shows the connect-failed notice and
        // the server has no session for USER.
        app.logIn(login, USER, "wrong");
        answerAlert(string(R.string.login_connect_failed));
        assertFalse(loggedIn(login));
        assertFalse(app.server.isLoggedIn(USER));

        ((CheckBox) login.findViewById(R.id.login_save_user_info_chk)).setChecked(true);
        // The save box is checked before this login, so the credentials are stored with the server
        // entry.
        app.logIn(login, USER, PASSWORD);
        waitUntil("logged in", () -> loggedIn(login));
        assertEquals(USER + "@" + ADDRESS, text(login, R.id.login_logged_user));
        assertTrue(app.server.isLoggedIn(USER));
        // no recent port yet: the port list opens by itself
        assertEquals(PortSelectActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        click(login, R.id.login_btConnect); // Disconnect
        waitForProgressToEnd();
        assertFalse(loggedIn(login));
        // The server learns of the logout after the app does, so this is polled rather than
        // asserted at once.
        waitUntil("the server to see the logout", () -> !app.server.isLoggedIn(USER));

        // the saved credentials come back with the server
        type(login.findViewById(R.id.login_user_id), "");
        // Both fields are emptied, so the next asserts pass only if picking the server fills them
        // in from the saved info.
        type(login.findViewById(R.id.login_password), "");
        app.selectServer(login, app.openServerList(login), 0);
        assertEquals(USER, text(login, R.id.login_user_id));
        assertEquals(PASSWORD, text(login, R.id.login_password));

        click(login, R.id.login_btConnect);
        waitForProgressToEnd();
        waitUntil("logged in", () -> loggedIn(login));
        // kickOut reports one session ended; the app must show the kick-out notice and fall back
        // to logged out.
        assertEquals(1, app.server.kickOut(USER));
        answerAlert(string(R.string.login_kickout));
        assertFalse(loggedIn(login));
    }

    /** Search by node id, open a port, the recent-port buttons show and open the last ports. */
    @Test
    public void ports() {
        PortSelectActivity ports = app.logInFromStart();
        // An unknown node id gives no rows; search still asserts the session first, so an empty
        // list can't come from a lost login.
        assertEquals(0, app.search(ports, "N999").getAdapter().getCount());
        ListView rows = app.search(ports, "N100");
        assertEquals(3, rows.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) rows.getAdapter().getItem(0);
        assertEquals("127.10.1.21", first.get("SERVER"));
        assertEquals("IGM8", first.get("IGM"));
        assertEquals("Upstream-A(1)", first.get("PORT"));

        // Opening rows 0 and then 2 records them as recent ports. openPort also fails if a port
        // takes 6 s or more to open.
        SpectrumShowActivity show = app.openPort(ports, "N100", 0);
        app.destroy(show);
        show = app.openPort(ports, "N100", 2);
        app.destroy(show);
        app.destroy(ports);

        // The login screen still open (not finishing) is resumed, as on coming back to it, so it
        // refreshes its recent-port buttons.
        LoginActivity login = app.login();
        app.resume(login);
        // Button 1 holds the first port opened and button 2 the second; with only two opened,
        // button 3 is empty.
        assertEquals("127.10.1.21, IGM8, Upstream-A(1)", text(login, R.id.login_btPort1));
        assertEquals("127.10.1.22, IGM16, Return-C(3)", text(login, R.id.login_btPort2));
        assertEquals("", text(login, R.id.login_btPort3));

        // A recent-port button opens the spectrum screen directly, and the server's last sweep
        // carries that port's channel.
        click(login, R.id.login_btPort2);
        show = running(app.follow(login, SpectrumShowActivity.class));
        assertTrue(text(show, R.id.spectrum_show_btPort).contains("Return-C(3)"));
        assertEquals(2, app.server.lastSweep().channel);
        // the settings kept from the last run (5-65 MHz) lie inside this port's band (mode 1, 5-85 MHz)
        assertEquals(65.0, app.server.lastSweep().stopMHz, 0.001);
    }

    /** The trace from the server's frames over the fetched mode's band; Start/Pause; Port. */
    @Test
    public void liveSpectrum() throws Exception {
        PortSelectActivity ports = app.logInFromStart();
        SpectrumShowActivity show = app.openPort(ports, "N200", 0); // mode 4: up to 245 MHz
        SpectrumGraph graph = show.spectrumGraph;
        // The sweep the server received when this stream started; its band must match the graph's
        // x range.
        IgmStandIn.Sweep sweep = app.server.lastSweep();
        assertEquals(5.0, sweep.startMHz, 0.001);
        assertEquals(245.0, sweep.stopMHz, 0.001);
        assertEquals(5f, graph.getMinX(), 0.001f);
        assertEquals(245f, graph.getMaxX(), 0.001f);
        // a carrier at 93 MHz (6 MHz, +5 dBmV, 330 kHz RBW) over a floor near -41 dBmV
        assertTrue(levelAt(show, 93f) > -20);
        // levelAt picks the sample nearest the frequency. At 120 MHz, away from the carrier, the
        // level is near the floor.
        assertTrue(levelAt(show, 120f) < -35);
        // The series alone doesn't prove drawing; the pixel count shows the trace reached the
        // graph's bitmap.
        waitUntil("the trace on the graph", () -> tracePixels(graph.getImage()) > 200);

        // The Start button toggles: while running it pauses and then reads Start.
        click(show, R.id.spectrum_show_btStart);
        assertEquals("Start", text(show, R.id.spectrum_show_btStart));
        // The series is copied, and after 600 ms plus a main-looper run it must match with zero
        // tolerance, so no frame is applied while paused.
        float[] paused = show.spectrumState.spectrumLine.values.clone();
        Thread.sleep(600);
        idle();
        assertArrayEquals(paused, show.spectrumState.spectrumLine.values, 0f);
        click(show, R.id.spectrum_show_btStart);
        assertEquals("Pause", text(show, R.id.spectrum_show_btStart));
        waitUntil("new frames", () -> !Arrays.equals(paused, show.spectrumState.spectrumLine.values));

        // Port finishes the spectrum screen. Once it is destroyed the server's stream count drops
        // to zero, and the screen has started the port list.
        click(show, R.id.spectrum_show_btPort);
        assertTrue(show.isFinishing());
        app.destroy(show);
        waitUntil("the stream to stop", () -> app.server.streamCount() == 0);
        PortSelectActivity back = app.follow(show, PortSelectActivity.class);
        SpectrumShowActivity narrow = app.openPort(back, "N100", 0);
        // the kept 5-245 MHz lie outside this port's band (mode 0): the sweep covers its 5-65 MHz
        assertEquals(5.0, app.server.lastSweep().startMHz, 0.001);
        assertEquals(65.0, app.server.lastSweep().stopMHz, 0.001);
        // The graph's x range follows the narrowed sweep, ending at 65 MHz.
        assertEquals(65f, narrow.spectrumGraph.getMaxX(), 0.001f);
    }

    // Counts pixels with red over 200, green over 180 and blue under 80, the yellowish trace
    // colour. For example, 0xFFFFFF00 (r 255, g 255, b 0) counts, but white 0xFFFFFFFF fails on
    // blue. Callers treat more than 200 such pixels as a drawn trace.
    static int tracePixels(Bitmap image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);
                // The shifts pick out the red, green and blue bytes of the ARGB int; alpha is not
                // checked.
                count += ((c >> 16) & 0xFF) > 200 && ((c >> 8) & 0xFF) > 180 && (c & 0xFF) < 80 ? 1 : 0;
            }
        }
        return count;
    }

    // Taps Parameters and returns the settings dialog it shows, or null if none is showing.
    private SpectrumSettingDialog openParameters(SpectrumShowActivity show) {
        click(show, R.id.spectrum_show_btParameters);
        return showing(SpectrumSettingDialog.class);
    }

    // Start, end and dwell are typed as text; atten and rbw are spinner positions, not values. OK
    // then runs the dialog's checks.
    private static void fill(SpectrumSettingDialog dialog, String start, String end, String dwell, int atten, int rbw) {
        type(dialog.findViewById(R.id.spectrum_setting_tbStart), start);
        type(dialog.findViewById(R.id.spectrum_setting_tbEnd), end);
        type(dialog.findViewById(R.id.spectrum_setting_tbDwell), dwell);
        ((Spinner) dialog.findViewById(R.id.spectrum_setting_cbAtten)).setSelection(atten);
        ((Spinner) dialog.findViewById(R.id.spectrum_setting_cbRBW)).setSelection(rbw);
        click(dialog.findViewById(R.id.dialog_btOK));
    }

    /** Parameters checked by the dialog; on OK the stream restarts with them; kept between runs. */
    @Test
    public void parameters() {
        PortSelectActivity ports = app.logInFromStart();
        SpectrumShowActivity show = app.openPort(ports, "N100", 0); // mode 0: 5-65 MHz
        SpectrumSettingDialog dialog = openParameters(show);
        // Opening the dialog pauses the trace, so the button reads Start.
        assertEquals("Start", text(show, R.id.spectrum_show_btStart));
        assertEquals("5.0", text(dialog.findViewById(R.id.spectrum_setting_tbStart)));
        // A 2 MHz start lies below the port's 5–65 MHz band; the notice appends that band to the
        // message.
        fill(dialog, "2", "50", "0.5", 2, 2);
        answerAlert(string(R.string.spectrum_setting_invalid_freq) + "5.0MHz~65.0MHz");
        // An empty end gives the same band notice.
        fill(dialog, "10", "", "0.5", 2, 2);
        answerAlert(string(R.string.spectrum_setting_invalid_freq) + "5.0MHz~65.0MHz");
        // A 10–50 MHz span with RBW position 0 is refused, and the notice names 30.0MHz.
        fill(dialog, "10", "50", "0.5", 2, 0);
        answerAlert(string(R.string.spectrum_setting_invalid_freq_span) + "30.0MHz");
        // A dwell of 3 is refused; 0.5 passes in the next fill.
        fill(dialog, "10", "50", "3", 2, 2);
        answerAlert(string(R.string.spectrum_setting_invalid_dwell));
        // Valid values close the dialog and restart the stream; running waits for Pause and a
        // trace.
        fill(dialog, "10", "50", "0.5", 2, 2);
        assertFalse(dialog.isShowing());
        running(show);
        // The graph's max x reaching 50 shows frames from the new sweep are in use.
        waitUntil("the new sweep", () -> show.spectrumGraph.getMaxX() == 50f);

        // Spinner position 2 arrives at the server as 10 dB attenuation and 1000 kHz RBW, with
        // start 10, stop 50 and dwell 0.5.
        IgmStandIn.Sweep sweep = app.server.lastSweep();
        assertEquals(10.0, sweep.startMHz, 0.001);
        assertEquals(50.0, sweep.stopMHz, 0.001);
        assertEquals(10, sweep.attenDb);
        assertEquals(1000, sweep.rbwKHz);
        assertEquals(0.5, sweep.dwell, 0.001);
        assertEquals(10f, show.spectrumGraph.getMinX(), 0.001f);
        // The Parameters button's label carries the RBW value in use.
        assertTrue(text(show, R.id.spectrum_show_btParameters).contains("1000"));

        app.destroy(show);
        // Another port of the same band, opened afterward, sends the kept 10–50 MHz and 10 dB
        // settings.
        SpectrumShowActivity again = app.openPort(ports, "N100", 1);
        assertEquals("the next run sends the kept values", 50.0, app.server.lastSweep().stopMHz, 0.001);
        assertEquals(10, app.server.lastSweep().attenDb);
        assertEquals(50f, again.spectrumGraph.getMaxX(), 0.001f);

        app.destroy(again);
        SpectrumShowActivity wide = app.openPort(ports, "N200", 0); // mode 4: 4-245 MHz
        SpectrumSettingDialog wideDialog = openParameters(wide);
        // RBW position 0 with a 190 MHz span is accepted on this wider port, so the dialog closes.
        fill(wideDialog, "10", "200", "0.5", 2, 0);
        assertFalse("a 190 MHz span fits the 4-245 MHz band", wideDialog.isShowing());
        waitUntil("the wide sweep", () -> wide.spectrumGraph.getMaxX() == 200f);
    }

    /** Save writes a PNG of the graph to external storage. */
    @Test
    public void save() throws Exception {
        // External storage is marked mounted, since the saved file is read back from there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SpectrumShowActivity show = app.openPort(app.logInFromStart(), "N100", 0);
        // Waits for a drawn trace so that the saved PNG has trace pixels to count.
        waitUntil("the trace on the graph", () -> tracePixels(show.spectrumGraph.getImage()) > 200);
        click(show, R.id.spectrum_show_btSave);
        FileNameDialog dialog = showing(FileNameDialog.class);
        // OK with no name gives the file-name notice and leaves the dialog open for typing.
        click(dialog.findViewById(R.id.dialog_btOK));
        answerAlert(string(R.string.file_name_input));
        type(dialog.findViewById(R.id.file_name_tbName), "upstream-a");
        click(dialog.findViewById(R.id.dialog_btOK));
        answerAlert(string(R.string.spectrum_show_save_ok));

        // The file is the typed name plus .png in the external storage directory.
        File png = new File(Environment.getExternalStorageDirectory(), "upstream-a.png");
        byte[] data = Files.readAllBytes(png.toPath());
        // The PNG signature begins with byte 0x89 followed by "PNG".
        assertEquals((byte) 0x89, data[0]);
        assertEquals("PNG", new String(data, 1, 3, "US-ASCII"));
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The width 800 is the surface size that follow gave the graph.
        assertEquals(800, image.getWidth());
        assertTrue(tracePixels(image) > 200);
    }

    /** Markers by dialog and drag, Peak/Normal/Min, dBmV/dBuV kept, Timer pauses. */
    @Test
    public void markersHoldUnitTimer() throws Exception {
        PortSelectActivity ports = app.logInFromStart();
        SpectrumShowActivity show = app.openPort(ports, "N100", 0);
        SpectrumGraph graph = show.spectrumGraph;

        // Checking V and H in the marker dialog shows the marker value panel. The stream keeps
        // running.
        click(show, R.id.spectrum_show_btMarker);
        MarkerSettingDialog markers = showing(MarkerSettingDialog.class);
        ((CheckBox) markers.findViewById(R.id.marker_chbV)).setChecked(true);
        ((CheckBox) markers.findViewById(R.id.marker_chbH)).setChecked(true);
        click(markers.findViewById(R.id.dialog_btOK));
        assertEquals(View.VISIBLE, show.findViewById(R.id.spectrum_show_pnvMarkerValue).getVisibility());
        assertEquals("Pause", text(show, R.id.spectrum_show_btStart));

        // Tapping the V1 text opens the value dialog; typed values move V1 to 18 MHz and H1 to
        // -20.
        click(show.findViewById(R.id.spectrum_show_v1_value));
        MarkerValueDialog values = showing(MarkerValueDialog.class);
        type(values.findViewById(R.id.marker_value_tbV1), "18");
        type(values.findViewById(R.id.marker_value_tbH1), "-20");
        click(values.findViewById(R.id.dialog_btOK));
        // V1 lands within 0.2 of 18, and its label starts with 18.0 and ends in dBmV.
        assertEquals(18f, graph.getV1MarkerValue(), 0.2f);
        String v1 = text(show, R.id.spectrum_show_v1_value);
        assertTrue(v1, v1.startsWith("V1: 18.0") && v1.endsWith("dBmV"));
        assertTrue(text(show, R.id.spectrum_show_h1_value).startsWith("H1: -20."));
        click(show, R.id.spectrum_show_btStart); // the marker dialog left the trace paused

        // Pixel x of 18 MHz: the left margin plus its fraction of the plot width. On a 5–65 MHz
        // axis that fraction is 13/60 of 800 minus both margins.
        float x = graph.getLeftMargin() + (18f - graph.getMinX()) / (graph.getMaxX() - graph.getMinX())
                * (800 - graph.getLeftMargin() - graph.getRightMargin());
        // Down on the marker, a move 150 px right and up drag V1; it must end past 25 MHz, with
        // the label showing three decimals.
        touch(graph, MotionEvent.ACTION_DOWN, x);
        touch(graph, MotionEvent.ACTION_MOVE, x + 150);
        touch(graph, MotionEvent.ACTION_UP, x + 150);
        float dragged = graph.getV1MarkerValue();
        assertTrue(dragged > 25f);
        assertTrue(text(show, R.id.spectrum_show_v1_value).startsWith(String.format("V1: %.3fMHz, ", dragged)));
        // Under a German default locale the dialog shows the value with a decimal comma. OK with
        // no edits must leave V1 within 0.01 of where it was. The finally block restores the
        // locale so later tests aren't affected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a phone that writes 30,000
        try {
            click(show.findViewById(R.id.spectrum_show_v1_value));
            click(showing(MarkerValueDialog.class).findViewById(R.id.dialog_btOK));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(dragged, graph.getV1MarkerValue(), 0.01f);
        // Starts the trace again after this value dialog, as after the first one.
        click(show, R.id.spectrum_show_btStart);

        click(show, R.id.spectrum_show_btMarker);
        markers = showing(MarkerSettingDialog.class);
        ((CheckBox) markers.findViewById(R.id.marker_chbV)).setChecked(false);
        ((CheckBox) markers.findViewById(R.id.marker_chbH)).setChecked(false);
        // Unchecking both hides both value panels and disables V1 and H1 on the graph.
        click(markers.findViewById(R.id.dialog_btOK));
        assertEquals(View.GONE, show.findViewById(R.id.spectrum_show_pnvMarkerValue).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.spectrum_show_pnhMarkerValue).getVisibility());
        assertFalse(graph.isV1Enabled() || graph.isH1Enabled());

        click(show, R.id.spectrum_show_btPeak);
        PeakMinDialog hold = showing(PeakMinDialog.class);
        ((CheckBox) hold.findViewById(R.id.peak_min_chbPeak)).setChecked(true);
        ((CheckBox) hold.findViewById(R.id.peak_min_chbMin)).setChecked(true);
        // With Peak and Min held for a second, every compared point must satisfy peak ≥ current ≥
        // min.
        click(hold.findViewById(R.id.dialog_btOK));
        Thread.sleep(1000);
        idle();
        // The graph lock keeps the render thread from changing the arrays while they are compared.
        graph.lock();
        try {
            float[] peak = show.spectrumState.peakLine.values;
            float[] now = show.spectrumState.spectrumLine.values;
            float[] min = show.spectrumState.minLine.values;
            assertTrue(show.spectrumState.peakLine.enabled && show.spectrumState.minLine.enabled);
            for (int i = 3; i < now.length; i += 2) {
                assertTrue(peak[i] >= now[i] && now[i] >= min[i]);
            }
        } finally {
            graph.unlock();
        }

        // The dBmV level at 18 MHz, kept to compare after the switch.
        float dBmV = levelAt(show, 18f);
        // The Unit button stays disabled while the switch runs; in dBuV it reads dBmV.
        click(show, R.id.spectrum_show_btUnit);
        waitUntil("the unit switch", () -> show.findViewById(R.id.spectrum_show_btUnit).isEnabled());
        assertEquals("dBmV", text(show, R.id.spectrum_show_btUnit));
        // 0 dBmV equals 60 dBuV, so the level must rise by about 60; over 50 is enough to show
        // dBuV frames arrived.
        waitUntil("dBuV frames", () -> levelAt(show, 18f) > dBmV + 50);
        assertEquals(70f, graph.getMaxY(), 0.001f);
        // OK in the parameters dialog keeps the unit (the settings it makes carry the flag)
        click(openParameters(show).findViewById(R.id.dialog_btOK));
        // OK in the parameters dialog restarts the stream. The y axis stays 0–70, and the stored
        // settings show unit 1.
        waitForProgressToEnd();
        running(show);
        assertEquals(0f, graph.getMinY(), 0.001f);
        assertEquals(70f, graph.getMaxY(), 0.001f);
        assertEquals(1, SpectrumSettings.load(show.getFilesDir().getAbsolutePath()).unit);

        // the timer counts hours:minutes; the shortest is one minute
        click(show, R.id.spectrum_show_btTimer);
        SpectrumTimerDialog timer = showing(SpectrumTimerDialog.class);
        TimePicker picker = timer.findViewById(R.id.timePicker1);
        // Zero hours and one minute, the shortest timer.
        picker.setCurrentHour(0);
        picker.setCurrentMinute(1);
        click(timer.findViewById(R.id.dialog_btOK));
        long set = System.currentTimeMillis();
        assertEquals("00:01", text(show, R.id.spectrum_show_btTimer));
        assertEquals("Pause", text(show, R.id.spectrum_show_btStart));
        // The minute must pass before the trace pauses, so the wait allows 90 s and then checks at
        // least 59 s elapsed.
        waitFor("the timer to pause the trace", () -> text(show, R.id.spectrum_show_btStart).equals("Start"), 90000);
        assertTrue(System.currentTimeMillis() - set >= 59000);
        assertEquals("00:10", text(show, R.id.spectrum_show_btTimer));

        app.destroy(show);
        // A new screen on the same port reads the stored unit: the button reads dBmV and the level
        // at 18 MHz is over 30.
        SpectrumShowActivity again = app.openPort(ports, "N100", 0);
        assertEquals("dBuV is kept", "dBmV", text(again, R.id.spectrum_show_btUnit));
        assertTrue(levelAt(again, 18f) > 30);
    }

    // Builds an event with the same down and event time at y 200 and no meta state. It dispatches
    // it, then idles the main looper so the graph's handlers run.
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 200, 0));
        idle();
    }

    /** "port taken" and "port busy" pushed while frames stream. */
    @Test
    public void portTakenAndBusy() {
        SpectrumShowActivity show = app.openPort(app.logInFromStart(), "N100", 0);
        // Each pushed code is paired with the notice the app must show for it.
        int[] pushes = {90, 98};
        int[] notices = {R.string.spectrum_show_port_reaved, R.string.spectrum_show_port_busy};
        for (int i = 0; i < 2; i++) {
            assertEquals(1, app.server.pushPortEvent(pushes[i]));
            answerAlert(string(notices[i]));
            // After each notice the screen is back in its start state with Save disabled. Start
            // must bring back exactly one stream.
            assertEquals("Start", text(show, R.id.spectrum_show_btStart));
            assertFalse("back to the start state", show.findViewById(R.id.spectrum_show_btSave).isEnabled());
            click(show, R.id.spectrum_show_btStart);
            running(show);
            assertEquals(1, app.server.streamCount());
        }
        // still running a while later: no timer left over from before the push pauses it
        long end = System.currentTimeMillis() + 700;
        // Runs the main looper for 700 ms, so a pending timer from before the pushes would fire
        // and pause the trace.
        while (System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals("Pause", text(show, R.id.spectrum_show_btStart));
    }

    /** Back from the login screen to the menu; in again, log in and open a port. */
    @Test
    public void backAndInAgain() {
        MainActivity main = app.main();
        LoginActivity login = app.openVigm(main);
        app.pickServer(login);
        app.logIn(login, USER, PASSWORD);
        waitUntil("logged in", () -> loggedIn(login));
        // The port list is destroyed so Back reaches the login screen.
        app.destroy(app.follow(login, PortSelectActivity.class));
        // Back finishes the login screen and ends the session; the server sees the logout later,
        // so it is polled.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        waitUntil("the server to see the logout", () -> !app.server.isLoggedIn(USER));
        app.destroy(login);

        // The same main menu opens a fresh login screen.
        LoginActivity again = app.openVigm(main);
        app.pickServer(again);
        long start = System.currentTimeMillis();
        app.logIn(again, USER, PASSWORD);
        // logIn already waits for the progress dialog, so the login must be done at once and
        // within 3 s. Opening a port then confirms the new session.
        assertTrue("logged in again", loggedIn(again));
        assertTrue(System.currentTimeMillis() - start < 3000);
        app.openPort(app.follow(again, PortSelectActivity.class), "N100", 0);
    }
}
