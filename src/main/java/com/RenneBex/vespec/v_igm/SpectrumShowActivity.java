/*
 * Shows a live spectrum sweep from one device port and lets the user pause it, place markers,
 * choose peak, min and live traces, switch the amplitude unit, save the graph as a PNG and run a
 * countdown that pauses the sweep when it ends. Device events arrive through DeviceListener, which
 * hands each frame to the current ViewState and then posts a redraw to UiHandler; dialogs, toasts
 * and state changes are handled there. The three ViewState classes (Starting, Running, Stopped)
 * decide whether frames are drawn or recycled, and their constructors set the button states and
 * start or stop the countdown. SpectrumState owns the series arrays, the running peak and min
 * values and the marker labels, and changes to the series are made under the graph's lock.
 * Connect, start and save work is passed to Dialogs.runWithProgress and reports back only by
 * posting messages.
 */
package com.RenneBex.vespec.v_igm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenneBex.vespec.v_igm.connection.ResetListener;
import com.RenneBex.vespec.v_igm.connection.SessionManager;
import com.RenneBex.vespec.v_igm.connection.SpectrumListener;
import com.RenneBex.vespec.v_igm.connection.SpectrumManager;
import com.RenneBex.vespec.v_igm.model.SpectrumSettings;
import com.RenneBex.vespec.v_igm.model.SweepFrame;
import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;
import com.selnovio.lib.ui.SpectrumGraph;
import com.selnovio.lib.ui.StateListener;
import com.selnovio.lib.ui.series.Series;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its fields are shared by the UI thread, the unit-toggle thread, two Timer threads and whatever
 * thread delivers device events, which is why timerRunning is volatile and stopTimer is
 * synchronized.
 */
@SuppressLint("HandlerLeak")
public class SpectrumShowActivity extends Activity {
    /**
     * Message codes for UiHandler. They are posted from listeners, progress runnables and timer
     * tasks, and are handled on the looper of the thread that built the handler.
     */
    private static final int MSG_EXIT = 256;
    private static final int MSG_RELOAD_DATA = 257;
    private static final int MSG_TASK_SUCCESS = 258;
    private static final int MSG_TASK_FAIL = 259;
    private static final int MSG_RESTART = 260;
    private static final int MSG_DISCONNECT = 261;
    private static final int MSG_PORT_BUSY = 262;
    private static final int MSG_PORT_TAKEN = 263;
    private static final int MSG_SAVE_IMAGE_SUCCESS = 264;
    private static final int MSG_SAVE_IMAGE_FAILED = 265;
    private static final int MSG_UNIT_CHANGE = 266;
    private static final int TIMER_TICK = 267;
    private static final int TIMER_STOP = 268;

    /**
     * Class to handle events posted upon UI thread.
     */
    class UiHandler extends Handler {
        /**
         * Built once as a field initializer while the activity is constructed, so it binds to that
         * thread's looper.
         */
        private UiHandler() {
        }

        /*
        * (non-Javadoc)
        *
        * @see android.os.Handler#handleMessage(android.os.Message)
        */
        @Override
        public void handleMessage(Message msg) {
            // Task fail, disconnect, port busy and port taken each show a dialog and fall back to
            // StartingState, whose Start button retries the connect. Task success shows a toast
            // and enters RunningState.
            switch (msg.what) {
                case MSG_EXIT:
                    finish();
                    return;
                case MSG_RELOAD_DATA:
                    // DeviceListener.onEvent has already applied the frame before posting this
                    // message, so only the view and the labels are refreshed here.
                    currentState.onRedraw();
                    return;
                case MSG_TASK_FAIL:
                    new AlertDialog.Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_error)
                            .setMessage(R.string.spectrum_show_start_fail)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();

                    setState(new StartingState(spectrumState));
                    break;
                case MSG_TASK_SUCCESS:
                    Toast msgToast = Toast.makeText(SpectrumShowActivity.this,
                            getString(R.string.spectrum_show_start_wait), Toast.LENGTH_SHORT);
                    msgToast.setGravity(Gravity.CENTER, 0, 0);
                    msgToast.show();

                    // Building RunningState starts the countdown from timerMinutes and
                    // timerSeconds.
                    setState(new RunningState(spectrumState));
                    break;
                case MSG_DISCONNECT:
                    new AlertDialog.Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_error)
                            .setMessage(R.string.spectrum_show_disconnect)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();

                    setState(new StartingState(spectrumState));
                    break;
                case MSG_PORT_BUSY:
                    new AlertDialog.Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_warning)
                            .setMessage(R.string.spectrum_show_port_busy)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();

                    setState(new StartingState(spectrumState));
                    break;
                case MSG_PORT_TAKEN:
                    new AlertDialog.Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_warning)
                            .setMessage(R.string.spectrum_show_port_reaved)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();

                    setState(new StartingState(spectrumState));
                    break;
                case MSG_RESTART:
                    // Posted by StopDeviceRunnable once the device has stopped. The reconnect
                    // started by RestartDismissListener moves the state on again through
                    // MSG_TASK_SUCCESS or MSG_TASK_FAIL.
                    setState(new StartingState(spectrumState));
                    break;
                case MSG_SAVE_IMAGE_SUCCESS:
                    new AlertDialog.Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_info)
                            .setMessage(R.string.spectrum_show_save_ok)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();
                    break;
                case MSG_SAVE_IMAGE_FAILED:
                    new AlertDialog.Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_error)
                            .setMessage(R.string.spectrum_show_save_fail)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();
                    break;
                // The button names the unit it would switch to, so unit 1 labels it dBmV. It is
                // re-enabled only once the background toggle has saved the settings.
                case MSG_UNIT_CHANGE:
                    if (sweepConfig.unit == 1) {
                        unitButton.setText(R.string.spectrum_show_dBmV);
                    } else {
                        unitButton.setText(R.string.spectrum_show_dBuV);
                    }
                    unitButton.setEnabled(true);
                    spectrumGraph.invalidateView(false);
                    break;
                case TIMER_TICK:
                    // Per-tick label update from the countdown in two-digit fields; arg1 0 and
                    // arg2 9 show 00:09.
                    // The last tick and the end of the countdown fire together on two Timer threads;
                    // a tick that comes after stopTimer would overwrite the label it reset.
                    if (timerRunning) {
                        timerButton.setText(String.format("%1$02d:%2$02d", msg.arg1, msg.arg2));
                    }
                    break;
                case TIMER_STOP:
                    // When the countdown ends or is stopped, scanning pauses and the label shows
                    // the 0/10 defaults that stopTimer restores. Only a running trace pauses: in
                    // StartingState nothing streams, and a StoppedState there would take Start
                    // to RunningState without connecting.
                    if (currentState instanceof RunningState) {
                        setState(new StoppedState(spectrumState));
                    }
                    timerButton.setText("00:10");
                    break;
            }
        }
    }

    /**
     * Class to handle events from device.
     */
    private class DeviceListener implements SpectrumListener {
        /**
         * Both fields are set from the activity. uiHandler is set once in onCreate, and viewState
         * is set again on every setState so that frames follow the current state.
         */
        private Handler uiHandler;
        private ViewState viewState;

        public void setViewState(ViewState state) {
            this.viewState = state;
        }

        public void setUiHandler(UiHandler value) {
            this.uiHandler = value;
        }

        @Override
        public void onEvent(SweepFrame frame) {
            // The frame goes to the state before the redraw is posted. RunningState has therefore
            // written the series by the time MSG_RELOAD_DATA is handled, while the other states
            // only recycle the samples.
            viewState.onData(frame);
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_RELOAD_DATA));
        }

        @Override
        public void onPortBusy() {
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_PORT_BUSY));
        }

        @Override
        public void onPortTaken() {
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_PORT_TAKEN));
        }

        @Override
        public void onDisconnect() {
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_DISCONNECT));
        }
    }

    /**
     * Class to handle session reset events.
     */
    private class SessionListener implements ResetListener {
        @Override
        public void onReset() {
            // A session reset closes the screen, and onDestroy then detaches the listeners and
            // stops the sweep.
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_EXIT, null));
        }
    }

    /**
     * The new state's constructor has already run by now, setting the buttons and the timer. The
     * UI and the device listener are both pointed at it, so incoming frames go to the same state
     * the buttons act on.
     */
    final void setState(ViewState state) {
        currentState = state;
        deviceListener.setViewState(state);
    }

    /**
     * Reads the saved settings from the app's files directory and keeps them inside the port's
     * band. It then sets up the axes, colours, labels and the three empty series. Called once from
     * onCreate, after SpectrumState exists and before setupListeners.
     */
    private void loadSpectrum() {
        // 加载基础参数

        sweepConfig = SpectrumSettings.load(this.getFilesDir().getAbsolutePath());
        // Settings kept from a port of another mode may lie outside this port's band (getMinFrequency
        // to getMaxFrequency, what the dialog allows): then the sweep starts over the whole band.
        SpectrumManager manager = SpectrumManager.getInstance();
        if (!(sweepConfig.startFrequency >= manager.getMinFrequency()
                && sweepConfig.endFrequency <= manager.getMaxFrequency()
                && sweepConfig.startFrequency < sweepConfig.endFrequency)) {
            // A new SpectrumSettings supplies only the default start and end frequency; every
            // other saved field is kept.
            SpectrumSettings band = new SpectrumSettings();
            sweepConfig.startFrequency = band.startFrequency;
            sweepConfig.endFrequency = band.endFrequency;
        }
        // The graph follows the saved unit, and the button again names the other unit.
        spectrumState.unitMode = sweepConfig.unit;
        updateParameterLabel();

        spectrumGraph.setXRange(sweepConfig.startFrequency, sweepConfig.endFrequency);
        // Unit 0 uses a -60 to 10 window and unit 1 a 0 to 70 window, both shifted by the
        // attenuation. At attenuation 0 these are exactly -60..10 and 0..70.
        if (sweepConfig.unit == 0) {
            spectrumGraph.setLabelY(getString(R.string.spectrum_show_dBmV));
            spectrumGraph.setYRange(-60 + sweepConfig.getAttenuation(), 10 + sweepConfig.getAttenuation());
            unitButton.setText(R.string.spectrum_show_dBuV);
        } else {
            spectrumGraph.setLabelY(getString(R.string.spectrum_show_dBuV));
            spectrumGraph.setYRange(0 + sweepConfig.getAttenuation(), 70 + sweepConfig.getAttenuation());
            unitButton.setText(R.string.spectrum_show_dBmV);
        }

        spectrumGraph.setBackColor(getResources().getColor(R.color.spectrum_view_bg));
        spectrumGraph.setAssistantLine(3);
        spectrumGraph.setCoordinateColor(getResources().getColor(R.color.diagram_table_line));
        spectrumGraph.setAssistantLineColor(getResources().getColor(R.color.diagram_table_line));
        spectrumGraph.setTextColor(getResources().getColor(R.color.diagram_table_text));
        // The channel is shown one-based, so channel 0 reads as (1).
        portButton.setText(getText(R.string.spectrum_show_IGM) + SpectrumManager.getInstance().deviceName + "\n"
                + getText(R.string.spectrum_show_Port) + SpectrumManager.getInstance().serialNumber + "("
                + (SpectrumManager.getInstance().channel + 1) + ")");
        // All three series start with empty arrays. On the first frame, updateTrace resizes each
        // to two floats per sample.
        spectrumState.spectrumLine = new Series(new float[0],
                new int[]{getResources().getColor(R.color.diagram_spectrum_line)}, 1, true);
        spectrumState.peakLine = new Series(new float[0],
                new int[]{getResources().getColor(R.color.diagram_spectrum_peak_line)}, 1, false);
        spectrumState.minLine = new Series(new float[0],
                new int[]{getResources().getColor(R.color.diagram_spectrum_min_line)}, 1, false);
        // Later code changes these same Series objects in place, both their values and their
        // enabled flags, under the graph lock, instead of calling setData again.
        spectrumGraph.setData(new Series[]{spectrumState.peakLine, spectrumState.spectrumLine, spectrumState.minLine});
    }
    /**
     * durationTimer ends the countdown once, and minuteTimer ticks every 60 s. Both are created in
     * startTimer and are cancelled and set to null only in stopTimer.
     */
    private Timer durationTimer;
    private Timer minuteTimer;
    UiHandler uiHandler = new UiHandler();
    private SessionListener disconnectListener = new SessionListener();
    private DeviceListener deviceListener = new DeviceListener();

    private Button portButton;
    private Button parametersButton;
    private Button saveButton;
    private Button startButton;
    private Button markerButton;
    private Button peakButton;
    private Button unitButton;
    private Button timerButton;
    private LinearLayout vMarkerLayout;
    private LinearLayout hMarkerLayout;

    private TextView v1Text;
    private TextView v2Text;
    private TextView h1Text;
    private TextView h2Text;
    SpectrumGraph spectrumGraph;
    SpectrumSettings sweepConfig;
    SpectrumState spectrumState;
    ViewState currentState;
    /**
     * The two countdown fields. The timer dialog's hour and minute values are stored here, the
     * tick task decrements them, and stopTimer restores 0 and 10.
     */
    private int timerMinutes = 0;
    private int timerSeconds = 10;
    /**
     * Read by Timer threads and the UI thread. It is true from the end of startTimer until
     * stopTimer clears it.
     */
    private volatile boolean timerRunning = false;

    /**
     * A running countdown is stopped first, and a request of 0 and 0 starts nothing. The label is
     * drawn from the parameters, while the scheduled length and the ticks use timerMinutes and
     * timerSeconds.
     */
    private void startTimer(final int minute, int second) {
        if (timerRunning){
            stopTimer();
        }
        if (minute == 0 && second == 0) {
            return;
        }

        timerButton.setText(String.format("%1$02d:%2$02d", minute, second));

        // Seconds equal the first field times 3600 plus the second times 60. With the defaults 0
        // and 10 that is 600, so the end fires after 600000 ms.
        final long duration = timerMinutes * 60 * 60 + timerSeconds * 60; // 定时器总秒数
        durationTimer = new Timer();
        minuteTimer = new Timer();
        TimerTask durationTask = new TimerTask() {
            @Override
            public void run() {
                // The check skips a second stop when a pause has already run stopTimer.
                if (timerRunning){
                    stopTimer();
                }
            }
        };
        //定时后停止
        durationTimer.schedule(durationTask, duration * 1000);
        // 每分钟递减剩余时间
        TimerTask minuteTask = new TimerTask() {

            @Override
            public void run() {
                // Decrements the second field and borrows 59 from the first when it reaches zero.
                // For example, 1/0 becomes 0/59, 0/10 becomes 0/9, and 0/0 stays 0/0.
                if (timerSeconds > 0) {
                    timerSeconds--;
                } else {
                    if (timerMinutes > 0) {
                        timerMinutes--;
                        timerSeconds = 59;
                    } else {
                        timerMinutes = 0;
                        timerSeconds = 0;
                    }
                }

                // A fresh Message carries both fields in arg1 and arg2, which the TIMER_TICK case
                // formats as the label.
                Message timerMsg = new Message();
                timerMsg.what = TIMER_TICK;
                timerMsg.arg1 = timerMinutes;
                timerMsg.arg2 = timerSeconds;

                uiHandler.sendMessage(timerMsg);
            }
        };
        // The first tick comes after 60 s and then every 60 s, so with 0 and 10 the label reads
        // 00:09 one minute in.
        minuteTimer.schedule(minuteTask,60 * 1000, 60 * 1000);
        timerRunning = true;
    }

    /**
     * Cancels both timers, clears the flag, restores the defaults and posts TIMER_STOP, which
     * pauses a running trace and resets the label. It runs on the UI thread from a pause or on a
     * Timer thread when the countdown ends.
     */
    private synchronized void stopTimer() {
        // the countdown's end (timer thread) and a pause (UI thread) may both come here
        if (minuteTimer == null) {
            return;
        }
        // Cancelling from inside durationTask is allowed, because Timer.cancel lets the task that
        // is currently running finish.
        minuteTimer.cancel();
        durationTimer.cancel();

        minuteTimer = null;
        durationTimer = null;
        // This is cleared before TIMER_STOP is posted. The handler then builds a StoppedState,
        // whose constructor calls stopTimer only while timerRunning is true; a second call returns
        // at once.
        timerRunning = false;

        timerMinutes = 0;
        timerSeconds = 10;

        uiHandler.sendEmptyMessage(TIMER_STOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spectrum_show);

        // Every view must be looked up before SpectrumState, loadSpectrum and setupListeners use
        // it.
        spectrumGraph = (SpectrumGraph) findViewById(R.id.spectrumGraph);

        portButton = (Button) findViewById(R.id.spectrum_show_btPort);
        parametersButton = (Button) findViewById(R.id.spectrum_show_btParameters);
        saveButton = (Button) findViewById(R.id.spectrum_show_btSave);
        startButton = (Button) findViewById(R.id.spectrum_show_btStart);
        markerButton = (Button) findViewById(R.id.spectrum_show_btMarker);
        peakButton = (Button) findViewById(R.id.spectrum_show_btPeak);
        unitButton = (Button) findViewById(R.id.spectrum_show_btUnit);
        timerButton = (Button) findViewById(R.id.spectrum_show_btTimer);

        vMarkerLayout = (LinearLayout) findViewById(R.id.spectrum_show_pnvMarkerValue);
        hMarkerLayout = (LinearLayout) findViewById(R.id.spectrum_show_pnhMarkerValue);

        h1Text = (TextView) findViewById(R.id.spectrum_show_h1_value);
        h2Text = (TextView) findViewById(R.id.spectrum_show_h2_value);
        v1Text = (TextView) findViewById(R.id.spectrum_show_v1_value);
        v2Text = (TextView) findViewById(R.id.spectrum_show_v2_value);
        v1Text.setTextColor(0xFF00B0F0);
        v2Text.setTextColor(0xFFFF0000);
        h1Text.setTextColor(0xFFF0B920);
        h2Text.setTextColor(0xFFFFFFFF);

        // SpectrumState must exist before loadSpectrum, which fills in its unit and series, and
        // before setupListeners, whose handlers read it.
        spectrumState = new SpectrumState(v1Text, v2Text, h1Text, h2Text, spectrumGraph);
        loadSpectrum();
        setupListeners();

        // 初始化状态
        deviceListener.setUiHandler(uiHandler);
        // The first state keeps Save, Peak and Marker disabled until a start succeeds.
        setState(new StartingState(spectrumState));

        // Connects and then starts the sweep, and either step failing posts MSG_TASK_FAIL. On
        // success the settings, possibly reset to the band by loadSpectrum, are saved, and
        // MSG_TASK_SUCCESS moves the screen to RunningState.
        Dialogs.runWithProgress(this, getText(R.string.spectrum_show_starting),
                getText(R.string.alert_dialog_wait), new Runnable() {
                    @Override
                    public void run() {
                        if (!SpectrumManager.getInstance().connect()
                                || !SpectrumManager.getInstance().startSpectrum(sweepConfig))
                            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_TASK_FAIL));
                        else {
                            SpectrumSettings.save(sweepConfig, getFilesDir().getAbsolutePath());
                            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_TASK_SUCCESS));
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed before the stop, so later device or session events do not reach
        // this finished activity.
        SessionManager.getInstance().removeListener(disconnectListener);
        SpectrumManager.getInstance().removeListener(deviceListener);
        SpectrumManager.getInstance().stopSpectrum();
        // Cancels the Timer threads so no further ticks arrive. stopTimer still posts one
        // TIMER_STOP.
        if (timerRunning) {
            stopTimer();
        }
    }


    /**
     * Contains state related values for spectrum view.
     */
    class SpectrumState {
        /**
         * The four labels and the graph are fixed at construction. updateTrace writes the series
         * from each drawn frame, and updateMarkerLabels rewrites the labels from the graph's
         * marker positions.
         */
        private TextView v1Label;
        private TextView v2Label;
        private TextView h1Label;
        private TextView h2Label;
        private SpectrumGraph graph;

        /**
         * The format strings are built once when SpectrumState is created. H labels show an
         * amplitude with two decimals. V labels show a frequency with three decimals and, when an
         * amplitude is found, that amplitude with two.
         */
        private final String h1DbmFormat = "H1: %.2f" + getString(R.string.spectrum_show_dBmV);
        private final String h2DbmFormat = "H2: %.2f" + getString(R.string.spectrum_show_dBmV);
        private final String h1DbuFormat = "H1: %.2f" + getString(R.string.spectrum_show_dBuV);
        private final String h2DbuFormat = "H2: %.2f" + getString(R.string.spectrum_show_dBuV);
        private final String v1Format = "V1: %.3f" + getString(R.string.spectrum_show_MHz);
        private final String v2Format = "V2: %.3f" + getString(R.string.spectrum_show_MHz);

        private final String v1DbmFormat = "V1: %.3f" + getString(R.string.spectrum_show_MHz) + ", %.2f" + getString(R.string.spectrum_show_dBmV);
        private final String v2DbmFormat = "V2: %.3f" + getString(R.string.spectrum_show_MHz) + ", %.2f" + getString(R.string.spectrum_show_dBmV);
        private final String v1DbuFormat = "V1: %.3f" + getString(R.string.spectrum_show_MHz) + ", %.2f" + getString(R.string.spectrum_show_dBuV);
        private final String v2DbuFormat = "V2: %.3f" + getString(R.string.spectrum_show_MHz) + ", %.2f" + getString(R.string.spectrum_show_dBuV);

        /**
         * Each series holds interleaved x,y floats, two per sample. Its enabled flag is copied
         * from the matching visible flag on every non-empty frame and in the peak dialog.
         */
        public com.selnovio.lib.ui.series.Series spectrumLine;
        public boolean spectrumVisible = true;
        public Series peakLine;
        public boolean peakVisible;
        /**
         * Running per-index maximum and minimum of the raw samples across frames. A null array, or
         * one whose length differs from the frame, makes the next frame restart from that frame's
         * samples.
         */
        public float[] peakValues = null;
        public Series minLine;
        public boolean minVisible;
        public float[] minValues = null;
        /**
         * Either 0 or 1, copied from sweepConfig.unit. In mode 1, 60 is added to every plotted
         * sample.
         */
        public int unitMode = 0;

        // latest shown marker values
        private float lastV1 = Float.NaN;
        /**
         * Because every value starts as NaN, the first comparison in updateMarkerLabels is true,
         * so the first call always writes the labels.
         */
        private float lastV2 = Float.NaN;
        private float lastH1 = Float.NaN;
        private float lastH2 = Float.NaN;
        private float lastA1 = Float.NaN;
        private float lastA2 = Float.NaN;

        public SpectrumState(TextView v1, TextView v2, TextView h1, TextView h2, SpectrumGraph spectrumGraph) {
            this.v1Label = v1;
            this.v2Label = v2;
            this.h1Label = h1;
            this.h2Label = h2;
            this.graph = spectrumGraph;
        }

        /**
         * Locates amplitude value on the shown data line at the nearest point to a frequency.
         *
         * @param freqMarker Frequency of the vertical marker.
         * @return Amplitude value at specified frequency
         */
        private float findAmplitudeAt(float freqMarker) {
            // Holding the graph lock while scanning keeps updateTrace from replacing the arrays
            // mid-search.
            graph.lock();
            try {
                // The peak line is searched if shown, else the min line, else the live line, even
                // when the live line is shown alongside.
                Series curLine;
                if (peakVisible)
                    curLine = peakLine;
                else if (minVisible)
                    curLine = minLine;
                else
                    curLine = spectrumLine;

                float[] points = curLine.values;
                if (points == null)
                    return Float.NaN;

                // Values are interleaved x,y pairs and i walks the x entries. The bound length-3
                // keeps points[i+3] inside the array. A marker left of the first x or right of the
                // last, or an empty trace, falls through to NaN.
                for (int i = 0, c = points.length - 3; i < c; i += 2) {
                    if (points[i] <= freqMarker && points[i + 2] >= freqMarker) {
                        int index;
                        // Takes the y of the nearer neighbour, with ties going left. For x values
                        // 100 and 101 and a marker at 100.6, 0.6 > 0.4 picks the right y, while at
                        // 100.5 the left y is used.
                        if (freqMarker - points[i] > points[i + 2] - freqMarker)
                            index = i + 3;
                        else
                            index = i + 1;
                        return points[index];
                    }
                }
                return Float.NaN;
            } finally {
                graph.unlock();
            }
        }

        public void resetGraphMarkers() {
            graph.invalidateView(false);
        }

        /**
         * Updates graph on spectrum scan data update event.
         *
         * @param data Scanned samples together with the settings used for the scan.
         */
        public void updateTrace(SweepFrame data) {
            float[] ydata = data.samples;
            if (ydata.length == 0)
                return;

            final SpectrumSettings s = data.settings;
            // Samples are spread evenly across the span. For example, 5 to 65 MHz with 601 samples
            // gives a step of 60/600 = 0.1 MHz.
            final float xStep = (s.endFrequency - s.startFrequency) / (ydata.length - 1);
            final SpectrumGraph g = graph;
            final Series spectrumLine = this.spectrumLine;
            final Series peak = this.peakLine;
            final Series min = this.minLine;

            g.lock();
            try {
                // The axes come from the settings carried in the frame, not from sweepConfig.
                g.setXRange(data.settings.startFrequency, data.settings.endFrequency);
                if (unitMode == 0) {
                    // Both ranges are 70 wide and shifted by getAttenuation(). At 10 dB, mode
                    // 0 shows -50 to 20 and mode 1 shows 10 to 80.
                    g.setYRange(-60 + data.settings.getAttenuation(), 10 + data.settings.getAttenuation());
                } else {
                    g.setYRange(0 + data.settings.getAttenuation(), 70 + data.settings.getAttenuation());
                }

                // Series arrays are reallocated only when the sample count changes; otherwise they
                // are overwritten in place.
                if (data.samples.length * 2 != spectrumLine.values.length)
                    spectrumLine.values = new float[data.samples.length * 2];

                // Peak values hold the per-index maximum since the last reset. A null array, or
                // one of another length such as the length-1 arrays set by the peak dialog and the
                // unit toggle, is replaced by a copy of this frame.
                if (peakValues == null) {
                    peakValues = new float[data.samples.length];
                    System.arraycopy(data.samples, 0, peakValues, 0, data.samples.length);
                } else if (peakValues.length != data.samples.length) {
                    peakValues = new float[data.samples.length];
                    System.arraycopy(data.samples, 0, peakValues, 0, data.samples.length);
                } else {
                    float[] prev = peakValues;
                    for (int i = 0, c = data.samples.length; i < c; ++i) {
                        // For example, a previous 3.0 and a new 4.5 keeps 4.5, while a previous
                        // 5.0 and a new 4.5 keeps 5.0.
                        if (prev[i] < data.samples[i])
                            prev[i] = data.samples[i];
                    }
                }

                if (peakValues.length * 2 != peak.values.length)
                    peak.values = new float[peakValues.length * 2];

                // The minimum follows the same reset rules but keeps the lower value at each
                // index.
                if (minValues == null) {
                    minValues = new float[data.samples.length];
                    System.arraycopy(data.samples, 0, minValues, 0, data.samples.length);
                } else if (minValues.length != data.samples.length) {
                    minValues = new float[data.samples.length];
                    System.arraycopy(data.samples, 0, minValues, 0, data.samples.length);
                } else {
                    float[] prev = minValues;
                    for (int i = 0, c = data.samples.length; i < c; ++i) {
                        if (prev[i] > data.samples[i])
                            prev[i] = data.samples[i];
                    }
                }

                if (minValues.length * 2 != min.values.length) {
                    min.values = new float[minValues.length * 2];
                }

                // Unit 0 plots values as received. Unit 1 adds 60, matching the 60 offset between
                // the two y windows, so a sample of -20 plots at 40.
                if (unitMode == 0) {
                    float x = data.settings.startFrequency;
                    float[] peakData = peakValues;
                    for (int i = 0, c = peakData.length; i < c; ++i) {
                        peak.values[i * 2] = i * xStep + x;
                        peak.values[i * 2 + 1] = peakData[i];
                    }

                    float[] samples = data.samples;
                    for (int i = 0, c = samples.length; i < c; ++i) {
                        spectrumLine.values[i * 2] = i * xStep + x;
                        spectrumLine.values[i * 2 + 1] = samples[i];
                    }

                    float[] minData = minValues;
                    for (int i = 0, c = minData.length; i < c; ++i) {
                        min.values[i * 2] = i * xStep + x;
                        min.values[i * 2 + 1] = minData[i];
                    }
                } else {
                    float x = data.settings.startFrequency;
                    float[] peakData = peakValues;
                    for (int i = 0, c = peakData.length; i < c; ++i) {
                        peak.values[i * 2] = i * xStep + x;
                        peak.values[i * 2 + 1] = peakData[i] + 60;
                    }

                    float[] samples = data.samples;
                    for (int i = 0, c = samples.length; i < c; ++i) {
                        spectrumLine.values[i * 2] = i * xStep + x;
                        spectrumLine.values[i * 2 + 1] = samples[i] + 60;
                    }

                    float[] minData = minValues;
                    for (int i = 0, c = minData.length; i < c; ++i) {
                        min.values[i * 2] = i * xStep + x;
                        min.values[i * 2 + 1] = minData[i] + 60;
                    }
                }

                peak.enabled = peakVisible;
                spectrumLine.enabled = spectrumVisible;
                min.enabled = minVisible;

                // The sample buffer goes back to SweepFrame only after it has been copied into the
                // series and the peak and min arrays, so it must not be read after this point.
                SweepFrame.recycle(data.samples);
            } finally {
                g.unlock();
            }
        }

        /**
         * Reads the four marker positions from the graph and looks up amplitudes at V1 and V2. It
         * rewrites the labels only when some value differs from the last one shown, and does
         * nothing unless the V1 or H1 marker is enabled.
         */
        public void updateMarkerLabels() {
            final SpectrumGraph graph = this.graph;
            final TextView v1Label = this.v1Label;
            final TextView v2Label = this.v2Label;
            final TextView h1Label = this.h1Label;
            final TextView h2Label = this.h2Label;

            if (!graph.isV1Enabled() && !graph.isH1Enabled())
                return;

            final float v1 = graph.getV1MarkerValue();
            final float v2 = graph.getV2MarkerValue();
            final float h1 = graph.getH1MarkerValue();
            final float h2 = graph.getH2MarkerValue();
            final float a1 = findAmplitudeAt(v1);
            final float a2 = findAmplitudeAt(v2);

            // NaN never equals itself, so while either amplitude is NaN this test is true and the
            // labels are rewritten on each call.
            if (v1 != this.lastV1 || v2 != this.lastV2 || h1 != this.lastH1 || h2 != this.lastH2 || a1 != this.lastA1
                    || a2 != this.lastA2) {
                this.lastV1 = v1;
                this.lastV2 = v2;
                this.lastH1 = h1;
                this.lastH2 = h2;
                this.lastA1 = a1;
                this.lastA2 = a2;

                if (unitMode == 0) {
                    h1Label.setText(String.format(h1DbmFormat, h1));
                    h2Label.setText(String.format(h2DbmFormat, h2));

                    // When no amplitude is found at a V marker, the label shows only its
                    // frequency.
                    if (Float.isNaN(a1))
                        v1Label.setText(String.format(v1Format, v1));
                    else
                        v1Label.setText(String.format(v1DbmFormat, v1, a1));

                    if (Float.isNaN(a2))
                        v2Label.setText(String.format(v2Format, v2));
                    else
                        v2Label.setText(String.format(v2DbmFormat, v2, a2));
                } else {
                    h1Label.setText(String.format(h1DbuFormat, h1));
                    h2Label.setText(String.format(h2DbuFormat, h2));

                    if (Float.isNaN(a1))
                        v1Label.setText(String.format(v1Format, v1));
                    else
                        v1Label.setText(String.format(v1DbuFormat, v1, a1));

                    if (Float.isNaN(a2))
                        v2Label.setText(String.format(v2Format, v2));
                    else
                        v2Label.setText(String.format(v2DbuFormat, v2, a2));
                }
            }
        }
    }

    /**
     * Interface to handle user actions and handle work result depending on
     * current view state.
     */
    interface ViewState {
        /**
         * onToggle serves the Start/Pause button and the resume step after dialogs. onData
         * receives each frame from DeviceListener, and onRedraw runs for each MSG_RELOAD_DATA.
         */
        void onToggle();

        void onData(SweepFrame data);

        void onRedraw();
    }

    /**
     * Setup event listeners for view controls.
     */
    private void setupListeners() {
        // onDestroy removes these same two listener objects.
        SessionManager.getInstance().addListener(disconnectListener);
        SpectrumManager.getInstance().addListener(deviceListener);
        OnClickListener markerListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a running trace is paused. The exact-class test leaves StartingState and
                // StoppedState as they are.
                if (currentState.getClass() == RunningState.class)
                    setState(new StoppedState(spectrumState));

                final MarkerValueDialog dialog = new MarkerValueDialog(SpectrumShowActivity.this,
                        R.style.fullHeightDialog);
                dialog.setValues(spectrumGraph.getV1MarkerValue(), spectrumGraph.getV2MarkerValue(),
                        spectrumGraph.getH1MarkerValue(), spectrumGraph.getH2MarkerValue(),
                        (Integer) v.getTag());
                dialog.setUnit(sweepConfig.unit);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.isConfirmed()) {
                            spectrumGraph.setV1MarkerValue(dialog.getV1Value());
                            spectrumGraph.setV2MarkerValue(dialog.getV2Value());
                            spectrumGraph.setH1MarkerValue(dialog.getH1Value());
                            spectrumGraph.setH2MarkerValue(dialog.getH2Value());
                            spectrumState.updateMarkerLabels();
                        } else
                            currentState.onToggle();
                    }
                });

                dialog.show();
            }
        };
        StateListener markerMovedListener = new StateListener() {
            @Override
            public void onStateChanged(boolean vertical, boolean first) {
                // Dragging a marker on the graph refreshes the labels at once.
                spectrumState.updateMarkerLabels();
            }
        };

        // These indices are read back through getTag by markerListener.
        v1Text.setTag(0);
        v2Text.setTag(1);
        h1Text.setTag(2);
        h2Text.setTag(3);
        h1Text.setOnClickListener(markerListener);
        h2Text.setOnClickListener(markerListener);
        v1Text.setOnClickListener(markerListener);
        v2Text.setOnClickListener(markerListener);

        spectrumGraph.setMarkerMovedListener(markerMovedListener);

        portButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen before opening port selection. onDestroy then removes the
                // listeners and stops the device.
                finish();
                startActivity(new Intent(SpectrumShowActivity.this, PortSelectActivity.class));
            }
        });

        parametersButton.setOnClickListener(new ParametersClickListener(this));
        // 保存当前图像
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving needs mounted external storage; otherwise an info dialog says the image
                // cannot be saved.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    final FileNameDialog dialog = new FileNameDialog(SpectrumShowActivity.this,
                            R.style.fullHeightDialog);
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (dialog.isConfirmed()) {
                                final String fileName = dialog.getFileName();
                                Dialogs.runWithProgress(SpectrumShowActivity.this,
                                        getString(R.string.spectrum_show_saving),
                                        getString(R.string.alert_dialog_wait), new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    // 获取图像
                                                    Bitmap bitmap = spectrumGraph.getImage();
                                                    // 保存图像
                                                    File file = new File(Environment.getExternalStorageDirectory(),
                                                            fileName + ".png");
                                                    // The file goes to the top level of external storage
                                                    // as the entered name plus .png, and a file of the
                                                    // same name is overwritten. PNG is lossless, so the
                                                    // quality value 100 has no effect.
                                                    FileOutputStream out = new FileOutputStream(file);
                                                    try {
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                        out.flush();
                                                    } finally {
                                                        // close runs even if compress or flush throws. Any
                                                        // exception then reaches the outer catch, which
                                                        // posts the failure message.
                                                        out.close();
                                                    }

                                                    uiHandler.sendMessage(
                                                            Message.obtain(uiHandler, MSG_SAVE_IMAGE_SUCCESS));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    uiHandler.sendMessage(
                                                            Message.obtain(uiHandler, MSG_SAVE_IMAGE_FAILED));
                                                }
                                            }
                                        });
                            }
                        }
                    });
                    dialog.show();
                } else {
                    new AlertDialog.Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_info)
                            .setMessage(R.string.spectrum_show_can_not_save)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();
                }
            }
        });

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and Pause share one button, and the current state decides which one it
                // does.
                currentState.onToggle();
            }
        });

        markerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentState.getClass() == RunningState.class)
                    setState(new StoppedState(spectrumState));

                final MarkerSettingDialog dialog = new MarkerSettingDialog(SpectrumShowActivity.this,
                        R.style.fullHeightDialog);
                dialog.setChecks(spectrumGraph.isH1Enabled(), spectrumGraph.isV1Enabled());
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.isConfirmed()) {
                            // setMarkersEnabled takes vertical first and horizontal second, while
                            // setChecks above took the H1 state before the V1 state.
                            spectrumGraph.setMarkersEnabled(dialog.isVerticalChecked(), dialog.isHorizontalChecked());
                            spectrumState.updateMarkerLabels();
                            if (dialog.isVerticalChecked())
                                vMarkerLayout.setVisibility(View.VISIBLE);
                            else
                                vMarkerLayout.setVisibility(View.GONE);
                            if (dialog.isHorizontalChecked())
                                hMarkerLayout.setVisibility(View.VISIBLE);
                            else
                                hMarkerLayout.setVisibility(View.GONE);
                        }

                        // Runs whether or not the dialog was confirmed, so a StoppedState resumes
                        // to RunningState after the dialog either way.
                        currentState.onToggle();
                    }
                });

                dialog.show();
            }
        });

        peakButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentState.getClass() == RunningState.class)
                    setState(new StoppedState(spectrumState));

                final PeakMinDialog dialog = new PeakMinDialog(SpectrumShowActivity.this, R.style.fullHeightDialog);
                dialog.setState(spectrumState.peakVisible, spectrumState.spectrumVisible, spectrumState.minVisible);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.isConfirmed()) {
                            // A changed visibility restarts that accumulation. The length-1 array
                            // does not match a frame of two or more samples, so the next frame
                            // copies fresh values.
                            if (spectrumState.peakVisible != dialog.isPeakChecked())
                                spectrumState.peakValues = new float[1];
                            if (spectrumState.minVisible != dialog.isMinChecked())
                                spectrumState.minValues = new float[1];
                            spectrumState.peakVisible = dialog.isPeakChecked();
                            spectrumState.spectrumVisible = dialog.isNormalChecked();
                            spectrumState.minVisible = dialog.isMinChecked();

                            // The enabled flags are changed under the graph lock because
                            // updateTrace writes them too.
                            spectrumGraph.lock();
                            try {
                                spectrumState.peakLine.enabled = spectrumState.peakVisible;
                                spectrumState.spectrumLine.enabled = spectrumState.spectrumVisible;
                                spectrumState.minLine.enabled = spectrumState.minVisible;
                            } finally {
                                spectrumGraph.unlock();
                            }
                            spectrumGraph.invalidateView(false);
                        }
                        currentState.onToggle();
                    }
                });

                dialog.show();
            }
        });

        OnClickListener unitListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stays disabled until MSG_UNIT_CHANGE, so a second click cannot flip the unit
                // while the first toggle is still running.
                unitButton.setEnabled(false);
                // Both accumulations restart from the next frame of two or more samples.
                spectrumState.peakValues = new float[1];
                spectrumState.minValues = new float[1];

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The lock keeps the axis and unit change from interleaving with a frame
                        // that updateTrace is writing.
                        spectrumGraph.lock();
                        try {
                            if (sweepConfig.unit == 0) {
                                spectrumGraph.setLabelY(getString(R.string.spectrum_show_dBuV));
                                spectrumGraph.setYRange(0 + sweepConfig.getAttenuation(), 70 + sweepConfig.getAttenuation());
                                sweepConfig.unit = 1;
                                spectrumState.unitMode = sweepConfig.unit;
                            } else {
                                spectrumGraph.setLabelY(getString(R.string.spectrum_show_dBmV));
                                spectrumGraph.setYRange(-60 + sweepConfig.getAttenuation(), 10 + sweepConfig.getAttenuation());
                                sweepConfig.unit = 0;
                                spectrumState.unitMode = sweepConfig.unit;
                            }
                        } finally {
                            spectrumGraph.unlock();
                        }

                        // The unit is saved before the message is posted, so it is stored before
                        // the button is re-enabled.
                        SpectrumSettings.save(sweepConfig, getFilesDir().getAbsolutePath());
                        uiHandler.sendMessage(Message.obtain(uiHandler, MSG_UNIT_CHANGE));
                    }
                }).start();
            }
        };

        unitButton.setOnClickListener(unitListener);

        OnClickListener timerListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (currentState.getClass() == RunningState.class)
                    setState(new StoppedState(spectrumState));

                final SpectrumTimerDialog dialog = new SpectrumTimerDialog(SpectrumShowActivity.this,
                        R.style.fullHeightDialog);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        if (dialog.isConfirmed()) {
                            // The dialog's hour goes into timerMinutes and its minute into
                            // timerSeconds, and these are what RunningState passes to startTimer.
                            timerMinutes = dialog.getHour();
                            timerSeconds = dialog.getMinute();
                        }

                        // Resumes only from StoppedState. RunningState's constructor then starts
                        // the countdown with the chosen values, or with the current ones if the
                        // dialog was cancelled.
                        if (currentState.getClass() == StoppedState.class)
                            setState(new RunningState(spectrumState));
                    }
                });

                dialog.show();
            }
        };

        timerButton.setOnClickListener(timerListener);
    }

    /**
     * Opens dialog to modify spectrum parameters.
     */
    static class ParametersClickListener implements OnClickListener {
        /**
         * The static chain below reaches the activity only through this field. The click listener,
         * dismiss listener, stop runnable, restart listener and connect runnable each hold the
         * link before them.
         */
        final SpectrumShowActivity activity;

        ParametersClickListener(SpectrumShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity.currentState.getClass() == RunningState.class)
                activity.setState(activity.new StoppedState(activity.spectrumState));

            final SpectrumSettingDialog dialog = new SpectrumSettingDialog(activity, R.style.fullHeightDialog);
            // The dialog receives the live sweepConfig, and RestartDismissListener reads the
            // confirmed settings back through getSettings.
            dialog.setSettings(activity.sweepConfig);
            dialog.setOnDismissListener(new ParametersDismissListener(this, dialog));
            dialog.show();
        }

        static class ParametersDismissListener implements OnDismissListener {
            final ParametersClickListener clickListener;
            final SpectrumSettingDialog dialog;

            ParametersDismissListener(ParametersClickListener clickListener, SpectrumSettingDialog dialog) {
                this.clickListener = clickListener;
                this.dialog = dialog;
            }

            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                // A confirm stops the device under a progress dialog and reconnects once that
                // dialog is dismissed. A cancel resumes through onToggle.
                if (dialog.isConfirmed()) {
                    Dialogs.showProgressWithDismiss(clickListener.activity,
                            clickListener.activity.getText(R.string.spectrum_show_stopping),
                            clickListener.activity.getText(R.string.alert_dialog_wait), new StopDeviceRunnable(this),
                            new RestartDismissListener(this));
                } else
                    clickListener.activity.currentState.onToggle();
            }

            static class StopDeviceRunnable implements Runnable {
                final ParametersDismissListener dismissListener;

                StopDeviceRunnable(ParametersDismissListener dismissListener) {
                    this.dismissListener = dismissListener;
                }

                @Override
                public void run() {
                    // Stops the device and waits 2 s before the UI falls back to StartingState.
                    // When the progress dialog is dismissed, RestartDismissListener applies the
                    // new settings and reconnects.
                    SpectrumManager.getInstance().stopSpectrum();
                    SystemClock.sleep(2000);
                    dismissListener.clickListener.activity.uiHandler
                            .sendMessage(Message.obtain(dismissListener.clickListener.activity.uiHandler,
                                    MSG_RESTART));
                }
            }

            static class RestartDismissListener implements OnDismissListener {
                final ParametersDismissListener dismissListener;

                RestartDismissListener(ParametersDismissListener dismissListener) {
                    this.dismissListener = dismissListener;
                }

                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    SpectrumShowActivity activity = dismissListener.clickListener.activity;
                    // The dialog's settings replace sweepConfig entirely. They are saved only
                    // after ConnectRunnable has started the sweep with them.
                    activity.sweepConfig = dismissListener.dialog.getSettings();
                    activity.updateParameterLabel();
                    // Null arrays make the next frame copy its samples as the new peak and min
                    // values.
                    activity.spectrumState.peakValues = null;
                    activity.spectrumState.minValues = null;

                    activity.spectrumGraph.lock();
                    try {
                        // The series are emptied under the lock so nothing from the old sweep is
                        // drawn while reconnecting.
                        activity.spectrumState.peakLine.values = new float[0];
                        activity.spectrumState.spectrumLine.values = new float[0];
                        activity.spectrumState.minLine.values = new float[0];
                    } finally {
                        activity.spectrumGraph.unlock();
                    }

                    activity.spectrumGraph.setXRange(activity.sweepConfig.startFrequency,
                            activity.sweepConfig.endFrequency);
                    // Same y windows as loadSpectrum: -60..10 for unit 0 and 0..70 for unit 1,
                    // each shifted by the new attenuation.
                    if (activity.sweepConfig.unit == 0)
                        activity.spectrumGraph.setYRange(-60 + activity.sweepConfig.getAttenuation(),
                                10 + activity.sweepConfig.getAttenuation());
                    else
                        activity.spectrumGraph.setYRange(0 + activity.sweepConfig.getAttenuation(),
                                70 + activity.sweepConfig.getAttenuation());

                    Dialogs.runWithProgress(activity, activity.getText(R.string.spectrum_show_starting),
                            activity.getText(R.string.alert_dialog_wait), new ConnectRunnable(this));
                }

                static class ConnectRunnable implements Runnable {
                    final RestartDismissListener restartListener;

                    ConnectRunnable(RestartDismissListener restartListener) {
                        this.restartListener = restartListener;
                    }

                    @Override
                    public void run() {
                        SpectrumShowActivity activity = restartListener.dismissListener.clickListener.activity;
                        // The same connect-then-start sequence as onCreate, but with the new
                        // settings. A failure posts MSG_TASK_FAIL, which shows an error and
                        // returns to StartingState.
                        if (!SpectrumManager.getInstance().connect() || !SpectrumManager.getInstance().startSpectrum(activity.sweepConfig))
                            activity.uiHandler.sendMessage(Message.obtain(activity.uiHandler, MSG_TASK_FAIL));
                        else {
                            SpectrumSettings.save(activity.sweepConfig, activity.getFilesDir().getAbsolutePath());
                            activity.uiHandler.sendMessage(Message.obtain(activity.uiHandler, MSG_TASK_SUCCESS));
                        }
                    }
                }
            }
        }
    }

    final void updateParameterLabel() {
        // Three lines: attenuation, dwell and RBW. The RBW is cast to int, so 30.7 shows as 30.
        parametersButton.setText(getText(R.string.spectrum_setting_Atten) + String.valueOf(sweepConfig.getAttenuation()) + "\n"
                        + getText(R.string.spectrum_setting_Dwell) + String.valueOf(sweepConfig.dwell) + "\n"
                        + getText(R.string.spectrum_setting_RBW) + String.valueOf((int) sweepConfig.getRbw())
        );
    }

    /**
     * Controls state related to started spectrum scanning.
     */
    class RunningState implements ViewState {
        private SpectrumState spectrumState;

        /**
         * @param state Spectrum graph state.
         */
        public RunningState(SpectrumState state) {
            // The countdown starts first, from the current fields; with both at 0, startTimer
            // starts nothing.
            startTimer(timerMinutes, timerSeconds);

            this.spectrumState = state;
            // Save, Peak and Marker are enabled in both the running and the paused state. Only
            // StartingState disables them.
            saveButton.setEnabled(true);
            peakButton.setEnabled(true);
            markerButton.setEnabled(true);
            startButton.setText(R.string.spectrum_show_Pause);
        }

        @Override
        public void onToggle() {
            setState(new StoppedState(spectrumState));
        }

        @Override
        public void onData(SweepFrame data) {
            spectrumState.updateTrace(data);
        }

        @Override
        public void onRedraw() {
            // A running trace redraws the graph before updating the labels; the paused and
            // starting states only refresh the labels.
            spectrumState.resetGraphMarkers();
            spectrumState.updateMarkerLabels();
        }
    }

    /**
     * Controls state related to paused spectrum scanning; incoming data is dropped.
     */
    class StoppedState implements ViewState {
        private SpectrumState spectrumState;

        /**
         * @param state Spectrum graph state.
         */
        public StoppedState(SpectrumState state) {
            // Any pause ends the countdown. Because stopTimer resets the fields, the next run
            // starts from 0 and 10 unless the timer dialog sets new values.
            if (timerRunning) {
                stopTimer();
            }

            this.spectrumState = state;
            saveButton.setEnabled(true);
            peakButton.setEnabled(true);
            markerButton.setEnabled(true);
            startButton.setText(R.string.spectrum_show_Start);
        }

        @Override
        public void onToggle() {
            setState(new RunningState(spectrumState));
        }

        @Override
        public void onData(SweepFrame data) {
            // Frames are dropped while paused, but their sample buffers still go back to
            // SweepFrame.
            SweepFrame.recycle(data.samples);
        }

        @Override
        public void onRedraw() {
            spectrumState.updateMarkerLabels();
        }
    }

    /**
     * State before scanning has started; toggling connects and starts the device.
     */
    private class StartingState implements ViewState {
        private SpectrumState spectrumState;

        /**
         * @param state Spectrum graph state.
         */
        public StartingState(SpectrumState state) {
            // A stream that ended (port taken or busy, failed start or restart) ends the countdown
            // too, so the next RunningState starts a fresh one instead of meeting a running timer.
            if (timerRunning) {
                stopTimer();
            }

            this.spectrumState = state;
            // Nothing is streaming yet, so saving an image, peak selection and markers stay
            // unavailable.
            saveButton.setEnabled(false);
            peakButton.setEnabled(false);
            markerButton.setEnabled(false);
            startButton.setText(R.string.spectrum_show_Start);
        }

        @Override
        public void onToggle() {
            // Connects and starts the device rather than only switching state, since nothing
            // streams in this state. The result comes back as MSG_TASK_SUCCESS or MSG_TASK_FAIL.
            Dialogs.runWithProgress(SpectrumShowActivity.this, getText(R.string.spectrum_show_starting),
                    getText(R.string.alert_dialog_wait), new Runnable() {
                        @Override
                        public void run() {
                            if (!SpectrumManager.getInstance().connect()
                                    || !SpectrumManager.getInstance().startSpectrum(sweepConfig))
                                uiHandler.sendMessage(Message.obtain(uiHandler, MSG_TASK_FAIL));
                            else {
                                SpectrumSettings.save(sweepConfig, getFilesDir().getAbsolutePath());
                                uiHandler.sendMessage(Message.obtain(uiHandler, MSG_TASK_SUCCESS));
                            }
                        }
                    });
        }

        @Override
        public void onData(SweepFrame data) {
            // Frames that arrive before the start completes are dropped, but their buffers are
            // still recycled.
            SweepFrame.recycle(data.samples);
        }

        @Override
        public void onRedraw() {
            spectrumState.updateMarkerLabels();
        }
    }
}
