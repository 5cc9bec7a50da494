package com.RenneBex.vespec.spectrum380;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.RenneBex.vespec.ShadowGraphSurface;
import com.veex.vespec.R;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.update.discovery.Packet;
import standin.Cx380StandIn;

import static com.RenneBex.vespec.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in on loopback for each test, and the user's steps the CX380 tests share. */
abstract class Cx380Run {
    Cx380StandIn device;
    private final List<ActivityController<SpectrumShowActivity>> shown = new ArrayList<>();

    /**
     * The stand-in on a fresh discovery port for each test; afterwards the spectrum screens are
     * closed as a user leaves them, unless the test failed (a broken client could hang there).
     */
    @Rule
    public final TestRule standIn = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            int port = probe.getLocalPort();
            probe.close();
            System.setProperty("discovery.broadcast.address", "127.0.0.1");
            System.setProperty("discovery.broadcast.port", String.valueOf(port));
            device = new Cx380StandIn("Lab bench", "127.0.0.1", port);
            device.start();
            boolean passed = false;
            try {
                base.evaluate();
                passed = true;
            } finally {
                for (ActivityController<SpectrumShowActivity> c : shown) {
                    if (passed && !c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                    SurfaceHolder holder = c.get().graph.getHolder();
                    for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                        callback.surfaceDestroyed(holder);
                    }
                }
                device.stop();
            }
        }
    };

    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("", () -> System.currentTimeMillis() >= end, millis + 1000);
    }

    ConnectActivity connectScreen() {
        return Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    /** Taps search and waits for the dialog to list one device. */
    SearchDeviceDialog search(ConnectActivity screen) {
        screen.findViewById(R.id.connect_btSearch).performClick();
        SearchDeviceDialog dialog = (SearchDeviceDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.search_device_list);
        waitFor("device listed", () -> list.getAdapter().getCount() == 1, 10000);
        return dialog;
    }

    /** Taps Connect and shows the spectrum screen it starts. */
    SpectrumShowActivity connect(ConnectActivity screen) {
        screen.findViewById(R.id.connect_btConnect).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SpectrumShowActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SpectrumShowActivity> c = Robolectric.buildActivity(SpectrumShowActivity.class, next).setup();
        shown.add(c);
        ShadowGraphSurface.show(c.get().graph, 800, 480);
        return c.get();
    }

    ConnectActivity typed(String address) {
        ConnectActivity screen = connectScreen();
        ((EditText) screen.findViewById(R.id.connect_tbCX380IP)).setText(address);
        return screen;
    }

    /** Connects to the stand-in's address as typed and waits for the trace. */
    SpectrumShowActivity connected() {
        SpectrumShowActivity show = connect(typed("127.0.0.1"));
        running(show);
        return show;
    }

    void destroy(SpectrumShowActivity a) {
        for (ActivityController<SpectrumShowActivity> c : shown) {
            if (c.get() == a) {
                c.pause().stop().destroy();
            }
        }
    }

    /** Waits until the device has had its n-th band (0xB2) and the screen runs again. */
    void restarted(SpectrumShowActivity a, int n) {
        waitFor("start " + n, () -> received(0xB2).size() == n, 30000);
        running(a);
    }

    List<Packet> received(int command) {
        List<Packet> found = new ArrayList<>();
        for (Packet p : device.received()) {
            if (p.command == command) {
                found.add(p);
            }
        }
        return found;
    }

    /** Taps a dialog's OK and lets its dismiss listener run. */
    static void ok(Dialog dialog) {
        dialog.findViewById(R.id.dialog_btOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(SpectrumShowActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the screen runs and the device's trace is on the graph. */
    static void running(SpectrumShowActivity a) {
        waitFor("running", () -> text(a, R.id.spectrum_show_btStart).equals(a.getString(R.string.spectrum_show_Pause))
                && trace(a).length > 0, 30000);
    }

    /** Waits for a dialog with this message. */
    static void alert(SpectrumShowActivity a, int message) {
        waitFor(a.getString(message), () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && a.getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
        }, 30000);
    }

    /** Waits for a dialog with this message, checks the screen is disconnected and taps OK. */
    static void alertAndDisconnected(SpectrumShowActivity a, int message) {
        alert(a, message);
        assertEquals(a.getString(R.string.spectrum_show_Start), text(a, R.id.spectrum_show_btStart));
        assertTrue(!a.findViewById(R.id.spectrum_show_btSave).isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A copy of the trace series (x, y pairs), taken under the graph's lock. */
    static float[] trace(SpectrumShowActivity a) {
        a.graph.lock();
        try {
            return a.display.traceSeries.values.clone();
        } finally {
            a.graph.unlock();
        }
    }
}
