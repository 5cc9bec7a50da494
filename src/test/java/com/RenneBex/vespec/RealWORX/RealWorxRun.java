package com.RenneBex.vespec.RealWORX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.RenneBex.vespec.ShadowGraphSurface;
import com.RenneBex.vespec.Wait;
import com.selnovio.lib.ui.SpectrumGraph;
import com.veex.vespec.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RealWorxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the RealWORX tests share: the stand-in on 127.0.0.1:80, bounded waits, user actions. */
final class RealWorxRun {
    static final String URL = "http://127.0.0.1";

    /** Starts the stand-in on its data file, the lines of each given kind replaced by the given ones. */
    static RealWorxStandIn standIn(String... lines) throws Exception {
        List<String> data = Files.readAllLines(new File("stubs/standin/realworx-data.txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String key = line.substring(0, line.indexOf('|') + 1);
            data.removeIf(l -> l.startsWith(key));
            data.add(line);
        }
        File file = File.createTempFile("realworx", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), data, StandardCharsets.UTF_8);
        RealWorxStandIn standIn = new RealWorxStandIn(file);
        standIn.start(80, 0);
        return standIn;
    }

    static void waitFor(String what, BooleanSupplier done) {
        Wait.waitFor(what, done, 25000);
    }

    /**
     * Runs the main looper a task at a time until done, checking before each task that list was
     * told of every row its adapter holds: a list lays out between any two tasks and throws on rows
     * it was not told of.
     */
    static void waitShown(AdapterView<?> list, String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            assertEquals(what + ": rows the list was not told of", list.getAdapter().getCount(), list.getCount());
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Wait.pause(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static Intent waitStarted(Activity from) {
        Intent[] started = new Intent[1];
        waitFor("a screen opened from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = waitStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String cell(ListView list, int position, String key) {
        return String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get(key));
    }

    /** Login screen → server list: adds the server when the list is empty, selects the first row. */
    static void pickServer(RealWORXLoginActivity login) {
        click(root(login), R.id.login_server);
        Intent pick = waitStarted(login);
        ActivityController<ServerSelectActivity> controller = Robolectric.buildActivity(ServerSelectActivity.class, pick).setup();
        ServerSelectActivity select = controller.get();
        ListView servers = select.findViewById(R.id.server_list_lvServer);
        if (servers.getAdapter().getCount() == 0) {
            Dialog add = latestDialog();
            type(root(add), R.id.server_info_input_tbServerName, "Lab");
            type(root(add), R.id.server_info_input_tbServerIP, URL);
            click(root(add), R.id.dialog_btOK);
        }
        clickRow(servers, 0);
        click(root(select), R.id.server_list_btSelect);
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        controller.pause().stop().destroy();
    }

    /** Logs in as a user does, with the first region; returns the analyzer screen. */
    static AnalyzerSelectActivity login(String user, String password) {
        RealWORXLoginActivity login = Robolectric.buildActivity(RealWORXLoginActivity.class).setup().get();
        pickServer(login);
        Spinner regions = login.findViewById(R.id.region_spinner);
        waitFor("regions", () -> regions.getAdapter().getCount() > 1);
        type(root(login), R.id.login_user_id, user);
        type(root(login), R.id.login_password, password);
        click(root(login), R.id.login_btConnect);
        return next(login, AnalyzerSelectActivity.class);
    }

    /** Analyzer screen → site list → the first site: the live spectrum, shown and drawing. */
    static ActivityController<SpectrumShowActivity> openFirstSite(AnalyzerSelectActivity analyzers) {
        ListView list = analyzers.findViewById(R.id.analyzer_select_lvAnalyzer);
        waitFor("analyzers", () -> list.getAdapter().getCount() > 0);
        click(root(analyzers), R.id.siteListBtn);
        waitFor("sites", () -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null
                && ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).containsKey("site_name"));
        clickRow(list, 0);
        return show(waitStarted(analyzers));
    }

    static ActivityController<SpectrumShowActivity> show(Intent intent) {
        ActivityController<SpectrumShowActivity> controller = Robolectric.buildActivity(SpectrumShowActivity.class, intent).setup();
        SpectrumGraph graph = controller.get().findViewById(R.id.spectrumGraph);
        ShadowGraphSurface.show(graph, 800, 480);
        waitFor("the first trace", () -> graph.getData() != null && graph.getData()[1].values.length > 0);
        return controller;
    }

    /** Back as the phone does it: the screen goes (surface destroyed) and the activity ends. */
    static void close(ActivityController<SpectrumShowActivity> controller) {
        SpectrumGraph graph = controller.get().findViewById(R.id.spectrumGraph);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) graph.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        controller.pause().stop().destroy();
    }

    /** The trace's level nearest to mhz. */
    static float levelAt(float[] values, float mhz) {
        int best = 0;
        for (int i = 0; i < values.length; i += 2)
            if (Math.abs(values[i] - mhz) < Math.abs(values[best] - mhz)) best = i;
        return values[best + 1];
    }

    static long count(RealWorxStandIn standIn, String prefix) {
        return standIn.received().stream().filter(r -> r.startsWith(prefix)).count();
    }

    private RealWorxRun() {
    }
}
