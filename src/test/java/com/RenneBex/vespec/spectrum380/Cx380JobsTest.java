/*
 * Drives the CX380 screens as a user would, through helpers inherited from Cx380Run, against its
 * device object. ShadowGraphSurface gives the graph a real bitmap to draw into,
 * ShadowSleepingClock makes paced loops really sleep, and NATIVE graphics mode yields real pixels
 * for the saved image. Each test clicks views and fills dialogs, then waits on the main looper for
 * work done on the app's threads. It checks what the device received as packets, by command code
 * and payload, and what the screen shows. Traces come back as arrays of x,y pairs: frequency in
 * MHz at even indices, level at odd ones.
 */
package com.RenneBex.vespec.spectrum380;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.RenneBex.vespec.MainActivity;
import com.RenneBex.vespec.ShadowGraphSurface;
import com.RenneBex.vespec.ShadowSleepingClock;
import com.RenneBex.vespec.spectrum380.sweep.SpectrumSettings;
import com.veex.vespec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.update.discovery.Packet;
import lib.common.util.codec.ByteCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.RenneBex.vespec.Wait.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CX380 jobs, driven as a user drives the app, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGraphSurface.class, ShadowSleepingClock.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Cx380JobsTest extends Cx380Run {

    @Test
    public void searchListsTheDeviceAndPutsItsAddressInTheField() {
        ConnectActivity screen = connectScreen();
        SearchDeviceDialog dialog = search(screen);
        ListView list = dialog.findViewById(R.id.search_device_list);
        // Builds the first row straight from the adapter to read its two labels.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.device_list_title)).getText().toString());
        assertEquals("[Lab bench]", ((TextView) row.findViewById(R.id.device_list_text)).getText().toString());

        // Refresh empties the list at once; the device must then be queried a second time and the
        // row listed again.
        dialog.findViewById(R.id.dialog_btOK).performClick(); // Refresh
        assertEquals(0, list.getAdapter().getCount());
        waitFor("listed again", () -> list.getAdapter().getCount() == 1 && device.queries() == 2, 10000);

        // Picking the row closes the dialog and copies its address into the IP field.
        list.performItemClick(null, 0, 0);
        waitFor("dialog closed", () -> !dialog.isShowing(), 5000);
        assertEquals("127.0.0.1", ((EditText) screen.findViewById(R.id.connect_tbCX380IP)).getText().toString());
    }

    @Test
    public void connectKeepsTheAddressSendsTheSettingsAndShowsTheTrace() {
        SpectrumShowActivity show = connected();
        // The connect screen still holds the address it connected with.
        assertEquals("127.0.0.1", ((EditText) connectScreen().findViewById(R.id.connect_tbCX380IP)).getText().toString());
        List<Packet> got = device.received();
        int[] commands = new int[5];
        for (int i = 0; i < 5; i++) {
            commands[i] = got.get(i).command;
        }
        // The first five packets must arrive in exactly this command order, the last carrying the
        // sweep settings' header as payload.
        assertArrayEquals(new int[] { 0x59, 0xAF, 0xB0, 0xB1, 0xB2 }, commands);
        assertArrayEquals(show.sweepSettings.toHeader(), got.get(4).payload);
    }

    @Test
    public void refusedStartOrNoDeviceGivesStartFailed() {
        device.setAccepting(false);
        SpectrumShowActivity show = connect(typed("127.0.0.1"));
        alertAndDisconnected(show, R.string.spectrum_show_start_fail);
        // A refused device gets no 0xAF packet at all.
        assertEquals(0, received(0xAF).size());

        // An address with no device behind it ends in the same start-failed alert.
        alertAndDisconnected(connect(typed("127.0.0.2")), R.string.spectrum_show_start_fail);
    }

    @Test
    public void liveTraceOverTheBandWithStartAndPause() {
        SpectrumShowActivity show = connected();
        float[] t = trace(show);
        int points = t.length / 2;
        assertEquals(5f, t[0], 0.001f);
        assertEquals(50f, t[t.length - 2], 0.001f);
        // the stand-in's carriers: 0, -10 and -20 dBmV at a quarter, half and three quarters of the band
        for (int c = 1; c <= 3; c++) {
            // With the band 5 to 50 MHz, carrier c sits at point (points-1)*c/4, whose level is at
            // index 2*k+1; expected levels 0, -10 and -20 for c = 1, 2, 3.
            assertEquals(10 - 10 * c, t[2 * ((points - 1) * c / 4) + 1], 0.6f);
        }

        show.findViewById(R.id.spectrum_show_btStart).performClick();
        // The button reads Start once the trace is paused.
        assertEquals(show.getString(R.string.spectrum_show_Start), text(show, R.id.spectrum_show_btStart));
        float[] paused = trace(show);
        idleFor(500);
        // While paused the trace must stay identical, with zero tolerance.
        assertArrayEquals(paused, trace(show), 0f);
        show.findViewById(R.id.spectrum_show_btStart).performClick();
        waitFor("moving again", () -> !Arrays.equals(paused, trace(show)), 5000);
    }

    @Test
    public void newParametersRestartTheDeviceAndAreKeptWithTheUnit() {
        SpectrumShowActivity show = connected();
        View unit = show.findViewById(R.id.spectrum_show_btUnit);
        unit.performClick();
        // The unit button is waited on until it is enabled again and reads dBuV.
        waitFor("dBuV", () -> unit.isEnabled() && text(show, R.id.spectrum_show_btUnit).equals("dBuV"), 5000);

        show.findViewById(R.id.spectrum_show_btParameters).performClick();
        SpectrumSettingDialog dialog = (SpectrumSettingDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spectrum_setting_cbAtten)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spectrum_setting_cbRBW)).setSelection(4);
        ((Spinner) dialog.findViewById(R.id.spectrum_setting_cbVBW)).setSelection(1);
        // Runs the spinners' posted selection callbacks before the fields are typed.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] { R.id.spectrum_setting_tbStart, R.id.spectrum_setting_tbEnd }) {
            EditText field = dialog.findViewById(id);
            field.setText(id == R.id.spectrum_setting_tbStart ? "20" : "60");
            // DONE commits each typed value to the dialog.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        Spinner sweep = dialog.findViewById(R.id.spectrum_setting_cbSweep);
        // After the fourth RBW choice the sweep spinner offers four choices.
        assertEquals(4, sweep.getAdapter().getCount());
        sweep.setSelection(2);
        ok(dialog);
        restarted(show, 2);

        // Exactly one 0xB3 packet, and get(1) on each other command is the packet sent by the
        // restart.
        assertEquals(1, received(0xB3).size());
        assertArrayEquals(new byte[] { 20 }, received(0xB0).get(1).payload);
        assertArrayEquals(new byte[] { 1 }, received(0xB1).get(1).payload);
        byte[] band = received(0xB2).get(1).payload;
        // 40000000 matches the midpoint of 20 and 60 MHz in Hz, as 25000000 does for 0 and 50 in
        // the next test.
        assertEquals(40000000, ByteCodec.readInt(band, 0, false));
        assertArrayEquals(new byte[] { 4, 2, 0, 1 }, Arrays.copyOfRange(band, 8, 12));
        float[] t = trace(show);
        assertEquals(20f, t[0], 0.001f);
        assertEquals(60f, t[t.length - 2], 0.001f);
        // The unit was switched first, so levels read in dBuV, 60 above dBmV.
        assertEquals(60f, t[2 * ((t.length / 2 - 1) / 4) + 1], 2f);
        assertEquals("dBuV", text(show, R.id.spectrum_show_btUnit));

        SpectrumSettings kept = SpectrumSettings.load(show.getFilesDir().getAbsolutePath());
        // The typed 20 and 60 and unit 1, the dBuV chosen before the dialog, come back from the
        // settings file.
        assertArrayEquals(new float[] { 2, 20, 60, 4, 1, 300, 1 }, new float[] { kept.scaleIndex, kept.low, kept.high,
                kept.windowIndex, kept.stepIndex, kept.rate, kept.unit }, 0f);
    }

    @Test
    public void anEmptiedFieldReadsAsZeroOnOk() {
        SpectrumShowActivity show = connected();
        show.findViewById(R.id.spectrum_show_btParameters).performClick();
        SpectrumSettingDialog dialog = (SpectrumSettingDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.spectrum_setting_tbStart)).setText("");
        ((Spinner) dialog.findViewById(R.id.spectrum_setting_cbRBW)).setSelection(4); // refills the sweep choices
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((Spinner) dialog.findViewById(R.id.spectrum_setting_cbSweep)).getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.spectrum_setting_tbStart)).setText("."); // a number being typed
        // The "." must also read as zero, so the band starts at 0 MHz below.
        ok(dialog);
        restarted(show, 2);
        assertEquals(25000000, ByteCodec.readInt(received(0xB2).get(1).payload, 0, false));
        assertEquals(0f, trace(show)[0], 0.001f);
    }

    @Test
    public void saveWritesAPngOfTheGraph() throws Exception {
        SpectrumShowActivity show = connected();
        // Saving needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        show.findViewById(R.id.spectrum_show_btSave).performClick();
        FileNameDialog dialog = (FileNameDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name_tbName)).setText("bench");
        ok(dialog);
        alert(show, R.string.spectrum_show_save_ok);

        byte[] file = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "bench.png").toPath());
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The same 800 pixels the marker test takes as the graph width.
        assertEquals(800, png.getWidth());
        int yellow = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                int p = png.getPixel(x, y);
                // Counts pixels with red and green above 200 and blue below 60; over 200 such
                // pixels shows the trace was drawn.
                yellow += ((p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) > 200 && (p & 0xFF) < 60) ? 1 : 0;
            }
        }
        assertTrue("trace drawn: " + yellow, yellow > 200);
    }

    @Test
    public void markersHoldsAndUnit() {
        SpectrumShowActivity show = connected();
        show.findViewById(R.id.spectrum_show_btMarker).performClick();
        MarkerSettingDialog markers = (MarkerSettingDialog) ShadowDialog.getLatestDialog();
        markers.findViewById(R.id.marker_chbH).performClick();
        // Ticking both H and V shows both marker value panels.
        markers.findViewById(R.id.marker_chbV).performClick();
        ok(markers);
        assertEquals(View.VISIBLE, show.findViewById(R.id.spectrum_show_pnvMarkerValue).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.spectrum_show_pnhMarkerValue).getVisibility());

        show.findViewById(R.id.spectrum_show_v1_value).performClick();
        MarkerValueDialog values = (MarkerValueDialog) ShadowDialog.getLatestDialog();
        ((EditText) values.findViewById(R.id.marker_value_tbV1)).setText("27.5");
        ((EditText) values.findViewById(R.id.marker_value_tbH1)).setText("-30");
        ok(values);
        assertEquals(-30f, show.graph.getH1MarkerValue(), 0.3f);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a phone that writes 27,500
        try {
            show.findViewById(R.id.spectrum_show_v1_value).performClick();
            // OK without editing re-parses the prefilled text, which must still give 27.5 under
            // the German decimal comma.
            ok((MarkerValueDialog) ShadowDialog.getLatestDialog());
        } finally {
            // Restored in finally so the changed default cannot leak into later tests.
            Locale.setDefault(locale);
        }
        assertEquals(27.5f, show.graph.getV1MarkerValue(), 0.01f);
        // V1 at 27.5 MHz sits on the middle carrier, so its level reads about -10.
        waitFor("V1 at the middle carrier", () -> v1(show).startsWith("V1: 27.5") && Math.abs(v1Level(show) + 10) < 1, 5000);
        assertTrue(text(show, R.id.spectrum_show_h1_value).startsWith("H1: -30"));

        // Maps MHz to pixels: left margin plus (f - 5) / 45 of the plot width, the band spanning
        // 45 MHz; 27.5 is half way and 16.25 a quarter.
        float from = show.graph.getLeftMargin() + (27.5f - 5) / 45 * (800 - show.graph.getLeftMargin() - show.graph.getRightMargin());
        float to = show.graph.getLeftMargin() + (16.25f - 5) / 45 * (800 - show.graph.getLeftMargin() - show.graph.getRightMargin());
        // Down at V1, move and up at 16.25 MHz drag V1 onto the 0 dBmV carrier.
        show.graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        show.graph.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 100, 0));
        show.graph.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 100, 0));
        waitFor("V1 dragged to the first carrier", () -> Math.abs(v1Level(show)) < 1, 5000);

        show.findViewById(R.id.spectrum_show_btPeak).performClick();
        PeakMinSettingDialog holds = (PeakMinSettingDialog) ShadowDialog.getLatestDialog();
        holds.findViewById(R.id.peak_min_chbPeak).performClick();
        holds.findViewById(R.id.peak_min_chbMin).performClick();
        ok(holds);
        idleFor(500);
        // Holds the graph lock while the three series arrays are read, releasing it in finally.
        show.graph.lock();
        try {
            float[] peak = show.display.peakSeries.values, now = show.display.traceSeries.values, min = show.display.minSeries.values;
            assertTrue(show.display.peakSeries.enabled && show.display.minSeries.enabled);
            // Odd indices from 3 on are levels, skipping the first point.
            for (int i = 3; i < now.length; i += 2) {
                assertTrue(peak[i] >= now[i] && now[i] >= min[i]);
            }
            // Level of point 120, where the held peak must lie strictly above the held minimum.
            assertTrue(peak[241] > min[241]);
        } finally {
            show.graph.unlock();
        }

        show.findViewById(R.id.spectrum_show_btUnit).performClick();
        // After the switch, V1 on the 0 dBmV carrier reads about 60 dBuV.
        waitFor("dBuV", () -> text(show, R.id.spectrum_show_btUnit).equals("dBuV") && v1(show).endsWith("dBuV")
                && Math.abs(v1Level(show) - 60) < 1.5, 5000);
        // The unit choice is saved as 1.
        assertEquals(1, SpectrumSettings.load(show.getFilesDir().getAbsolutePath()).unit);
    }

    @Test
    public void portTakenPortBusyAndDroppedConnectionThenStartAgain() {
        SpectrumShowActivity show = connected();
        String[] events = { "taken", "busy", "kick" };
        int[] messages = { R.string.spectrum_show_port_reaved, R.string.spectrum_show_port_busy, R.string.spectrum_show_disconnect };
        for (int i = 0; i < 3; i++) {
            device.push(events[i]);
            // Each pushed event must raise its own alert and drop the connection.
            alertAndDisconnected(show, messages[i]);
            assertFalse(device.streaming());
            show.findViewById(R.id.spectrum_show_btStart).performClick();
            // The count includes the first connect, so the i-th event leads to start i + 2.
            restarted(show, i + 2);
        }
    }

    @Test
    public void disconnectAndBackThenSearchAndConnectAgain() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int visit = 1; visit <= 2; visit++) {
            ((ListView) menu.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
            ConnectActivity screen = Robolectric.buildActivity(ConnectActivity.class, shadowOf(menu).getNextStartedActivity())
                    .setup().get();
            ListView list = search(screen).findViewById(R.id.search_device_list);
            list.performItemClick(null, 0, 0);
            SpectrumShowActivity show = connect(screen);
            // The start count runs on across visits.
            restarted(show, visit);

            show.findViewById(R.id.spectrum_show_btDisconnect).performClick();
            assertTrue(show.isFinishing());
            Intent next = shadowOf(show).getNextStartedActivity();
            // The finished screen is destroyed before the connect screen it started is built.
            destroy(show);
            ConnectActivity again = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
            again.onBackPressed();
            // Back from both connect screens must close both.
            screen.onBackPressed();
            assertTrue(again.isFinishing() && screen.isFinishing());
        }
    }

    private static String v1(SpectrumShowActivity show) {
        return text(show, R.id.spectrum_show_v1_value);
    }

    /** The level the V1 label shows ("V1: 27.500MHz, -10.02dBmV"), NaN without one. */
    private static float v1Level(SpectrumShowActivity show) {
        String label = v1(show);
        int comma = label.indexOf(", ");
        // Drops the last four characters, the unit name; "V1: 27.500MHz, -10.02dBmV" gives -10.02.
        return comma < 0 ? Float.NaN : Float.parseFloat(label.substring(comma + 2, label.length() - 4));
    }
}
