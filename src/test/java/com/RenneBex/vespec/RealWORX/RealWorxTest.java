package com.RenneBex.vespec.RealWORX;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.RenneBex.vespec.ShadowGraphSurface;
import com.RenneBex.vespec.RealWORX.storage.DeviceEntry;
import com.selnovio.lib.ui.SpectrumGraph;
import com.veex.vespec.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.network.client.ProtocolMessage;
import app.network.client.RealWorxClient;
import standin.RealWorxStandIn;

import static com.RenneBex.vespec.RealWORX.RealWorxRun.*;
import static com.RenneBex.vespec.Wait.pause;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The RealWORX jobs driven through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGraphSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealWorxTest {
    private RealWorxStandIn standIn;
    private ActivityController<SpectrumShowActivity> spectrum;

    @After
    public void tearDown() {
        if (spectrum != null && !spectrum.get().isDestroyed()) close(spectrum);
        if (standIn != null) standIn.stop();
    }

    @Test
    public void serverListAddsEditsDeletesSelectsAndKeepsServers() {
        ActivityController<ServerSelectActivity> controller = Robolectric.buildActivity(ServerSelectActivity.class).setup();
        ServerSelectActivity select = controller.get();
        ListView list = select.findViewById(R.id.server_list_lvServer);
        Dialog add = latestDialog(); // opens by itself on an empty list
        type(root(add), R.id.server_info_input_tbServerName, "Lab");
        type(root(add), R.id.server_info_input_tbServerIP, URL);
        click(root(add), R.id.dialog_btOK);
        for (String[] server : new String[][] { { "Spare", "http://127.0.9.9" }, { "Again", URL } }) {
            click(root(select), R.id.server_list_btNew);
            add = latestDialog();
            type(root(add), R.id.server_info_input_tbServerName, server[0]);
            type(root(add), R.id.server_info_input_tbServerIP, server[1]);
            click(root(add), R.id.dialog_btOK);
        }
        assertEquals(select.getString(R.string.server_list_error_exist), alertMessage());
        click(root(select), R.id.server_list_btNew);
        add = latestDialog();
        type(root(add), R.id.server_info_input_tbServerName, "Blank");
        type(root(add), R.id.server_info_input_tbServerIP, " ");
        click(root(add), R.id.dialog_btOK);
        assertEquals(select.getString(R.string.server_info_error_ip_error), alertMessage());
        assertTrue(add.isShowing());
        click(root(add), R.id.dialog_btCancel);
        assertEquals(2, list.getAdapter().getCount());
        controller.pause().resume(); // left and back: the system may end the app meanwhile
        ListView restarted = Robolectric.buildActivity(ServerSelectActivity.class).setup().get().findViewById(R.id.server_list_lvServer);
        assertEquals(2, restarted.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        row = list.getAdapter().getView(1, row, list); // scrolled: row 0's view now shows row 1
        list.performItemClick(row, 1, 1);
        click(root(select), R.id.server_list_btEdit);
        Dialog edit = latestDialog();
        assertEquals("Spare", ((EditText) root(edit).findViewById(R.id.server_info_input_tbServerName)).getText().toString());
        type(root(edit), R.id.server_info_input_tbServerName, "Backup");
        click(root(edit), R.id.dialog_btOK);
        assertEquals("Backup", cell(list, 1, "NAME"));

        click(root(select), R.id.server_list_btDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(select.getString(R.string.server_list_delete_alert_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        latestDialog();
        assertEquals(1, list.getAdapter().getCount());
        controller.pause().stop().destroy();

        select = Robolectric.buildActivity(ServerSelectActivity.class).setup().get();
        list = select.findViewById(R.id.server_list_lvServer);
        assertEquals(1, list.getAdapter().getCount());
        clickRow(list, 0);
        click(root(select), R.id.server_list_btSelect);
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("Lab", result.getStringExtra("SERVER_NAME"));
        assertEquals(URL, result.getStringExtra("SERVER_IP"));
    }

    @Test
    public void loginLoadsRegionsChecksVersionAndAccountAndKeepsUser() throws Exception {
        standIn = standIn("version|5.2.15-9");
        RealWORXLoginActivity login = Robolectric.buildActivity(RealWORXLoginActivity.class).setup().get();
        pickServer(login);
        String upgrade = login.getText(R.string.need_upgrade) + " 5.2.16-0 or above.";
        waitFor("the upgrade message", () -> upgrade.equals(ShadowToast.getTextOfLatestToast()));
        Spinner regions = login.findViewById(R.id.region_spinner);
        assertEquals(1, regions.getAdapter().getCount());
        standIn.stop();

        standIn = standIn();
        pickServer(login);
        waitFor("regions", () -> regions.getAdapter().getCount() == 2);
        assertEquals("South", regions.getAdapter().getItem(1).toString());
        regions.setSelection(1);
        type(root(login), R.id.login_user_id, "tech");
        type(root(login), R.id.login_password, " ");
        click(root(login), R.id.login_btConnect);
        assertEquals(login.getString(R.string.login_need_server_user_psw), alertMessage());
        type(root(login), R.id.login_password, "wrong");
        click(root(login), R.id.login_btConnect);
        waitFor("the failed login", () -> login.getString(R.string.login_connect_failed).equals(alertMessage()));
        assertTrue(standIn.received().contains("POST /auth/login tech region 2"));

        ((CheckBox) login.findViewById(R.id.login_save_user_info_chk)).setChecked(true);
        type(root(login), R.id.login_password, "tech123");
        click(root(login), R.id.login_btConnect);
        Intent analyzers = waitStarted(login);
        assertEquals(AnalyzerSelectActivity.class.getName(), analyzers.getComponent().getClassName());
        assertEquals("2", analyzers.getStringExtra("region"));

        RealWORXLoginActivity again = Robolectric.buildActivity(RealWORXLoginActivity.class).setup().get();
        pickServer(again);
        waitFor("regions", () -> ((Spinner) again.findViewById(R.id.region_spinner)).getAdapter().getCount() == 2);
        assertEquals("tech", ((EditText) again.findViewById(R.id.login_user_id)).getText().toString());
        assertEquals("tech123", ((EditText) again.findViewById(R.id.login_password)).getText().toString());

        standIn.stop();
        standIn = standIn("version|5.10.0-0"); // newer, though it sorts lower as text
        RealWORXLoginActivity newer = Robolectric.buildActivity(RealWORXLoginActivity.class).setup().get();
        pickServer(newer);
        waitFor("regions of a newer server", () -> ((Spinner) newer.findViewById(R.id.region_spinner)).getAdapter().getCount() == 2);
    }

    @Test
    public void analyzerScreenListsAnalyzersSitesAndSearches() throws Exception {
        standIn = standIn();
        AnalyzerSelectActivity screen = login("admin", "secret");
        ListView list = screen.findViewById(R.id.analyzer_select_lvAnalyzer);
        waitFor("the region's analyzers", () -> list.getAdapter().getCount() == 2);
        assertEquals("HE-North-1", cell(list, 0, "analyzer_name"));
        assertEquals("HE-North-2", cell(list, 1, "analyzer_name"));

        type(root(screen), R.id.port_select_tbNodeName, "node-1");
        click(root(screen), R.id.port_select_btSearchName);
        waitFor("ports found by name", () -> list.getAdapter().getCount() == 2 && cell(list, 0, "port_name").equals("Node-101"));
        assertEquals("Node-102", cell(list, 1, "port_name"));
        assertEquals("Analyzer:HE-North-1 Switch:SW-A", cell(list, 1, "parrent_infos"));

        click(root(screen), R.id.siteListBtn);
        waitFor("the site list", () -> list.getAdapter().getCount() == 5 && cell(list, 0, "site_name").equals("Elm Street"));
        type(root(screen), R.id.port_select_tbNodeName, "OAK");
        click(root(screen), R.id.port_select_btSearchName);
        waitFor("sites filtered by name", () -> list.getAdapter().getCount() == 1);
        assertEquals("Oak Avenue", cell(list, 0, "site_name"));

        click(root(screen), R.id.siteListBtn);
        waitFor("all sites again", () -> list.getAdapter().getCount() == 5);
        click(root(screen), R.id.siteTreeBtn);
        waitShown(list, "the analyzers again", () -> list.getAdapter().getCount() == 2 && cell(list, 0, "analyzer_name").equals("HE-North-1"));
        standIn.stop(); // the site list never comes
        standIn = null;
        click(root(screen), R.id.siteListBtn);
        click(root(screen), R.id.port_select_btSearchName);
        waitFor("a search over no sites", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void portOpensLiveSpectrumAndBusyAnalyzerIsRefused() throws Exception {
        standIn = standIn();
        AnalyzerSelectActivity screen = login("admin", "secret");
        ListView list = screen.findViewById(R.id.analyzer_select_lvAnalyzer);
        waitFor("analyzers", () -> list.getAdapter().getCount() == 2);

        clickRow(list, 1); // HE-North-2, busy in the data
        SwitchSelectActivity switches = next(screen, SwitchSelectActivity.class);
        ListView switchList = switches.findViewById(R.id.analyzer_select_lvAnalyzer);
        waitFor("switches", () -> switchList.getAdapter().getCount() == 1);
        clickRow(switchList, 0);
        SwitchPortSelectActivity ports = next(switches, SwitchPortSelectActivity.class);
        clickRow(ports.findViewById(R.id.analyzer_select_lvAnalyzer), 0);
        waitFor("the logon-failed message", () -> ports.getString(R.string.logon_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(ports).getNextStartedActivity());
        assertTrue(standIn.received().contains("03 02"));

        clickRow(list, 0); // HE-North-1: switches SW-A, SW-B
        switches = next(screen, SwitchSelectActivity.class);
        ListView switchList2 = switches.findViewById(R.id.analyzer_select_lvAnalyzer);
        waitFor("switches", () -> switchList2.getAdapter().getCount() == 2);
        assertEquals("SW-B", cell(switchList2, 1, "switch_name"));
        clickRow(switchList2, 1);
        SwitchPortSelectActivity ports2 = next(switches, SwitchPortSelectActivity.class);
        ListView portList = ports2.findViewById(R.id.analyzer_select_lvAnalyzer);
        assertEquals(1, portList.getAdapter().getCount()); // Leg-Test is no monitoring port
        clickRow(portList, 0);
        spectrum = show(waitStarted(ports2));
        assertEquals("HE-North-1-SW-B-Node-201", ((TextView) spectrum.get().findViewById(R.id.textTile)).getText().toString());
        assertTrue(standIn.received().containsAll(Arrays.asList("20 99", "03 01", "80 01 port 103", "GET /amf_services/json_analyzer/11", "98 01")));
    }

    @Test
    public void liveSpectrumShowsServerTracesOverTheBandWithStartPauseAndBack() throws Exception {
        standIn = standIn();
        spectrum = openFirstSite(login("admin", "secret"));
        SpectrumShowActivity show = spectrum.get();
        SpectrumGraph graph = show.findViewById(R.id.spectrumGraph);
        Button start = show.findViewById(R.id.spectrum_show_btStart);
        assertEquals(show.getString(R.string.spectrum_show_Pause), start.getText().toString());
        assertEquals(5f, graph.getMinX(), 0f);
        assertEquals(65f, graph.getMaxX(), 0f);
        assertEquals(-60f, graph.getMinY(), 0f); // -70 dBmV + 10 dB attenuator
        float[] trace = graph.getData()[1].values.clone();
        assertEquals(1000, trace.length);
        assertEquals(5f, trace[0], 0.001f);
        assertEquals(65f, trace[998], 0.001f);
        assertEquals(-15f, levelAt(trace, 18f), 2.5f); // carriers in the data
        assertEquals(-20f, levelAt(trace, 30f), 2.5f);
        assertEquals(-50f, levelAt(trace, 10f), 4f); // noise floor
        waitFor("a refreshed trace", () -> !Arrays.equals(graph.getData()[1].values, trace));

        click(root(show), R.id.spectrum_show_btStart);
        assertEquals(show.getString(R.string.spectrum_show_Start), start.getText().toString());
        pause(700);
        long requests = count(standIn, "98");
        pause(1200);
        assertEquals(requests, count(standIn, "98"));
        click(root(show), R.id.spectrum_show_btStart);
        assertEquals(show.getString(R.string.spectrum_show_Pause), start.getText().toString());
        waitFor("trace requests again", () -> count(standIn, "98") > requests);

        click(root(show), R.id.spectrum_show_btPort);
        assertTrue(show.isFinishing());
        close(spectrum);
        waitFor("the analyzer released", () -> count(standIn, "04") == 1);
        long last = count(standIn, "98");
        pause(1200);
        assertEquals(last, count(standIn, "98"));
    }

    @Test
    public void spectrumParametersMarkersPeakUnitIndoorAndSave() throws Exception {
        standIn = standIn();
        spectrum = openFirstSite(login("admin", "secret"));
        SpectrumShowActivity show = spectrum.get();
        SpectrumGraph graph = show.findViewById(R.id.spectrumGraph);
        Button start = show.findViewById(R.id.spectrum_show_btStart);

        click(root(show), R.id.spectrum_show_btParameters);
        Dialog parameters = latestDialog();
        assertEquals("5.0", ((EditText) root(parameters).findViewById(R.id.spectrum_setting_tbStart)).getText().toString());
        assertEquals("65.0", ((EditText) root(parameters).findViewById(R.id.spectrum_setting_tbEnd)).getText().toString());
        type(root(parameters), R.id.spectrum_setting_tbStart, "10");
        type(root(parameters), R.id.spectrum_setting_tbEnd, "40");
        click(root(parameters), R.id.dialog_btOK);
        assertTrue(((Button) show.findViewById(R.id.spectrum_show_btParameters)).getText().toString().endsWith("10.0~40.0"));
        click(root(show), R.id.spectrum_show_btStart);
        waitFor("a trace over 10-40 MHz", () -> graph.getData()[1].values.length > 0 && graph.getData()[1].values[0] == 10f);
        assertEquals(40f, graph.getMaxX(), 0f);

        click(root(show), R.id.spectrum_show_btMarker);
        Dialog markers = latestDialog();
        ((CheckBox) root(markers).findViewById(R.id.marker_chbV)).setChecked(true);
        ((CheckBox) root(markers).findViewById(R.id.marker_chbH)).setChecked(true);
        click(root(markers), R.id.dialog_btOK);
        assertEquals(View.VISIBLE, show.findViewById(R.id.spectrum_show_pnvMarkerValue).getVisibility());
        TextView v1 = show.findViewById(R.id.spectrum_show_v1_value);
        click(root(show), R.id.spectrum_show_v1_value);
        Dialog values = latestDialog();
        type(root(values), R.id.marker_value_tbV1, "18");
        type(root(values), R.id.marker_value_tbH1, "-30");
        click(root(values), R.id.dialog_btOK);
        assertEquals(18f, graph.getV1MarkerValue(), 0.1f);
        assertEquals(-30f, graph.getH1MarkerValue(), 0.2f);
        assertTrue(v1.getText().toString(), v1.getText().toString().matches("V1: 18\\.0\\d\\dMHz, -1\\d\\.\\d\\ddBmV"));
        float x18 = screenX(graph, 18f), x30 = screenX(graph, 30f);
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x18, 200, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x30, 200, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x30, 200, 0));
        assertEquals(30f, graph.getV1MarkerValue(), 0.2f);
        assertTrue(v1.getText().toString(), v1.getText().toString().matches("V1: (29\\.9|30\\.0)\\d\\dMHz, -(1|2)\\d\\.\\d\\ddBmV"));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a phone that writes 30,000
        try {
            click(root(show), R.id.spectrum_show_v1_value);
            click(root(latestDialog()), R.id.dialog_btOK);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(30f, graph.getV1MarkerValue(), 0.2f);
        click(root(show), R.id.spectrum_show_btMarker);
        markers = latestDialog();
        ((CheckBox) root(markers).findViewById(R.id.marker_chbV)).setChecked(false);
        ((CheckBox) root(markers).findViewById(R.id.marker_chbH)).setChecked(false);
        click(root(markers), R.id.dialog_btOK);
        assertEquals(View.GONE, show.findViewById(R.id.spectrum_show_pnvMarkerValue).getVisibility());
        assertFalse(graph.isV1Enabled());

        click(root(show), R.id.spectrum_show_btPeak);
        Dialog peak = latestDialog();
        ((CheckBox) root(peak).findViewById(R.id.peak_min_chbPeak)).setChecked(true);
        ((CheckBox) root(peak).findViewById(R.id.peak_min_chbMin)).setChecked(true);
        click(root(peak), R.id.dialog_btOK);
        assertTrue(graph.getData()[0].enabled && graph.getData()[1].enabled && graph.getData()[2].enabled);
        waitFor("peak above the trace", () -> !Arrays.equals(graph.getData()[0].values, graph.getData()[1].values));
        float[] peakBefore = graph.getData()[0].values.clone();
        click(root(show), R.id.spectrum_show_btPeak);
        peak = latestDialog();
        click(root(peak), R.id.dialog_btReset);
        click(root(peak), R.id.dialog_btOK);
        waitFor("the peak started again", () -> {
            float[] now = graph.getData()[0].values; // a held peak never falls
            for (int i = 3; i < now.length && now.length == peakBefore.length; i += 2) if (now[i] < peakBefore[i]) return true;
            return false;
        });

        Button unit = show.findViewById(R.id.spectrum_show_btUnit);
        click(root(show), R.id.spectrum_show_btUnit);
        waitFor("dBuV", () -> unit.isEnabled() && unit.getText().toString().equals(show.getString(R.string.spectrum_show_dBmV)));
        assertEquals(0f, graph.getMinY(), 0f);
        assertEquals(show.getString(R.string.spectrum_show_dBuV), graph.getLabelY());
        waitFor("a trace in dBuV", () -> levelAt(graph.getData()[1].values, 12f) > 0);
        assertEquals(10f, levelAt(graph.getData()[1].values, 12f), 4f);

        Button indoor = show.findViewById(R.id.spectrum_show_indoorBtn);
        assertEquals(show.getString(R.string.outdoor), indoor.getText().toString());
        click(root(show), R.id.spectrum_show_indoorBtn);
        assertEquals("Indoor", indoor.getText().toString());
        assertEquals(Color.WHITE, graph.getBackColor());
        click(root(show), R.id.spectrum_show_indoorBtn);
        assertEquals(Color.BLACK, graph.getBackColor());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(root(show), R.id.spectrum_show_btSave);
        Dialog name = latestDialog();
        type(root(name), R.id.file_name_tbName, "trace1");
        click(root(name), R.id.dialog_btOK);
        waitFor("the saved message", () -> show.getString(R.string.spectrum_show_save_ok).equals(alertMessage()));
        byte[] file = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "trace1.png").toPath());
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(800, png.getWidth());
        int drawn = 0; // axes, grid and trace on the black (outdoor) background
        for (int x = 0; x < 800; x += 4)
            for (int y = 0; y < 480; y += 4)
                if (png.getPixel(x, y) != Color.BLACK) drawn++;
        assertTrue("graph drawn into the PNG: " + drawn, drawn > 500);
    }

    @Test
    public void parametersRefuseAnEmptyOrOutOfBandRangeAndCancelKeepsTheBand() throws Exception {
        standIn = standIn();
        spectrum = openFirstSite(login("admin", "secret"));
        SpectrumShowActivity show = spectrum.get();
        SpectrumGraph graph = show.findViewById(R.id.spectrumGraph);
        click(root(show), R.id.spectrum_show_btParameters);
        Dialog parameters = latestDialog();
        String refused = show.getString(R.string.spectrum_setting_invalid_freq);
        type(root(parameters), R.id.spectrum_setting_tbStart, "");
        click(root(parameters), R.id.dialog_btOK);
        assertTrue(alertMessage().startsWith(refused));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(root(parameters), R.id.spectrum_setting_tbStart, "5");
        type(root(parameters), R.id.spectrum_setting_tbEnd, "70");
        click(root(parameters), R.id.dialog_btOK);
        assertTrue(alertMessage().startsWith(refused));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(root(parameters), R.id.dialog_btCancel);

        float[] before = graph.getData()[1].values.clone();
        waitFor("a trace after Cancel", () -> !Arrays.equals(graph.getData()[1].values, before));
        float[] trace = graph.getData()[1].values;
        assertEquals(65f, trace[trace.length - 2], 0.001f);
        assertEquals(65f, graph.getMaxX(), 0f);
    }

    private static float screenX(SpectrumGraph graph, float mhz) {
        return graph.getLeftMargin() + (mhz - graph.getMinX()) / (graph.getMaxX() - graph.getMinX())
                * (800 - graph.getLeftMargin() - graph.getRightMargin());
    }

    @Test
    public void realviewRepliesReachEachCallerWhole() throws Exception {
        // a server whose replies come late and in two TCP segments, as over a slow network; the
        // last payload byte repeats the request's sequence
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    ProtocolMessage request = RealWorxStandIn.readFrame(in);
                    byte[] payload = new byte[54];
                    payload[2] = 0x14;
                    payload[53] = (byte) request.sequence;
                    byte[] reply = new ProtocolMessage("20", payload, request.deviceId, (byte) request.sequence).encode();
                    pause(100);
                    out.write(reply, 0, 30);
                    out.flush();
                    pause(200);
                    out.write(reply, 30, reply.length - 30);
                    out.flush();
                }
            } catch (IOException closed) {
            }
        });
        serve.start();
        RealWorxClient client = RealWorxClient.getInstance();
        client.setEndpoint(URL, server.getLocalPort());
        assertTrue(client.connect());
        try {
            ProtocolMessage[] replies = new ProtocolMessage[2];
            Thread other = new Thread(() -> replies[1] = client.requestStatus(null));
            other.start();
            replies[0] = client.requestStatus(null);
            other.join();
            for (ProtocolMessage reply : replies) {
                assertNotNull("a caller got no reply", reply);
                assertEquals(reply.sequence, reply.getPayload()[53] & 0xFF);
            }
            assertNotEquals(replies[0].sequence, replies[1].sequence);
        } finally {
            client.disconnect();
            server.close();
        }
    }

    @Test
    public void framesAndAnalyzerListFollowTheRealviewLayout() {
        byte[] frame = new ProtocolMessage("98", new byte[] { 1, 0 }, "07", (byte) 0x30).encode();
        assertEquals(21, frame.length);
        assertEquals(1, frame[0]);
        assertEquals(2, frame[1]);
        assertEquals("0798", new String(frame, 2, 4, StandardCharsets.US_ASCII));
        assertEquals("002", new String(frame, 12, 3, StandardCharsets.US_ASCII));
        ProtocolMessage back = ProtocolMessage.parse(frame, 2);
        assertEquals(14648, back.type);
        assertEquals(0x30, back.sequence);
        assertEquals("07", back.deviceId);
        assertArrayEquals(new byte[] { 1, 0 }, back.getPayload());
        assertEquals("01", ProtocolMessage.commandOf(12337));
        assertNull(ProtocolMessage.parse(new byte[19], 0));

        byte[] list = new byte[50];
        list[2] = 0x14;
        list[4] = 2;
        list[6] = 3;
        System.arraycopy("HUB-South".getBytes(StandardCharsets.US_ASCII), 0, list, 8, 9);
        list[28] = 1;
        System.arraycopy("HE-North-1".getBytes(StandardCharsets.US_ASCII), 0, list, 30, 10);
        List<DeviceEntry> entries = DeviceEntry.parseEntries(list);
        assertEquals(2, entries.size());
        assertEquals("3", entries.get(0).channel);
        assertEquals("HE-North-1", entries.get(1).name);
        list[4] = 3; // more entries than the payload holds
        assertTrue(DeviceEntry.parseEntries(list).isEmpty());
    }
}
