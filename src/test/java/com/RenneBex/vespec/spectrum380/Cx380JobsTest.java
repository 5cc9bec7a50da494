package com.RenneBex.vespec.spectrum380;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.RenneBex.vespec.ShadowGraphSurface;
import com.veex.vespec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.update.discovery.Packet;
import lib.common.util.codec.ByteCodec;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The CX380 jobs of the issue, driven as a user drives the app, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGraphSurface.class, ShadowSleep.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Cx380JobsTest extends Cx380Run {

    @Test
    public void searchListsTheDeviceAndPutsItsAddressInTheField() {
        ConnectActivity screen = connectScreen();
        SearchDeviceDialog dialog = search(screen);
        ListView list = dialog.findViewById(R.id.search_device_list);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.device_list_title);
        TextView label = list.getAdapter().getView(0, null, list).findViewById(R.id.device_list_text);
        assertEquals("127.0.0.1", title.getText().toString());
        assertEquals("[Lab bench]", label.getText().toString());

        dialog.findViewById(R.id.dialog_btOK).performClick();
        assertEquals(0, list.getAdapter().getCount());
        waitFor("listed again", () -> list.getAdapter().getCount() == 1 && device.queries() == 2, 10000);

        list.performItemClick(null, 0, 0);
        waitFor("dialog closed", () -> !dialog.isShowing(), 5000);
        assertEquals("127.0.0.1", ((EditText) screen.findViewById(R.id.connect_tbCX380IP)).getText().toString());
    }

    @Test
    public void connectKeepsTheAddressSendsTheSettingsAndShowsTheTrace() {
        ConnectActivity screen = connectScreen();
        ((EditText) screen.findViewById(R.id.connect_tbCX380IP)).setText("127.0.0.1");
        SpectrumShowActivity show = connect(screen);
        running(show);
        assertEquals("127.0.0.1", ((EditText) connectScreen().findViewById(R.id.connect_tbCX380IP)).getText().toString());

        List<Packet> got = device.received();
        int[] commands = new int[5];
        for (int i = 0; i < 5; i++) {
            commands[i] = got.get(i).command;
        }
        assertArrayEquals(new int[] { 0x59, 0xAF, 0xB0, 0xB1, 0xB2 }, commands);
        assertArrayEquals(show.sweepSettings.toHeader(), got.get(4).payload);
    }
}
