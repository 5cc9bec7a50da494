/*
 * Shows live spectrum sweeps from a device on a SpectrumGraph, and lets the user pause, place
 * markers, toggle peak and minimum hold, switch level units, change sweep settings and save the
 * graph as a PNG. Device callbacks arrive through DeviceEventRelay, which hands each sweep to the
 * current SweepState and posts a message to UiHandler. The state decides whether MarkerDisplay
 * turns the sweep into graph series or only releases its buffer, and its constructor sets which
 * buttons are enabled. Series arrays and held peak/min arrays are replaced or filled under
 * graph.lock() in updateSweep, valueAt and the dialog handlers.
 */
package com.RenneBex.vespec.spectrum380;

import static java.lang.System.arraycopy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenneBex.vespec.spectrum380.device.SpectrumClient;
import com.RenneBex.vespec.spectrum380.device.SpectrumListener;
import com.RenneBex.vespec.spectrum380.sweep.Spectrum;
import com.RenneBex.vespec.spectrum380.sweep.SpectrumSettings;
import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;
import com.selnovio.lib.ui.SpectrumGraph;
import com.selnovio.lib.ui.StateListener;
import com.selnovio.lib.ui.series.Series;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Spectrum Measure Activity
 * 
 */
@SuppressLint("HandlerLeak")
public class SpectrumShowActivity extends Activity
{
	/*
	 * messages handled by UiHandler
	 */
	static final int MESSAGE_START_FINISHED = 258;
	/**
	 * START_FINISHED, START_FAILED and STOP_FINISHED are package-visible because StartSweepTask
	 * and StopSweepTask post them from outside this class; the other codes are only sent from
	 * inside it. UiHandler's switch has no default, so any other code is ignored.
	 */
	static final int MESSAGE_START_FAILED = 259;
	static final int MESSAGE_STOP_FINISHED = 260;
	private static final int MESSAGE_ERROR = 261;
	private static final int MESSAGE_PORT_BUSY = 262;
	private static final int MESSAGE_SWEEP_RECEIVED = 257;
	private static final int MESSAGE_SAVED = 264;
	private static final int MESSAGE_SAVE_FAILED = 265;
	private static final int MESSAGE_TOGGLE_UNIT = 266;
	private static final int MESSAGE_FINISH = 256;
	private static final int MESSAGE_PORT_REAVED = 263;
	
	/*
	 * UI components
	 */
	SpectrumGraph graph;
	private Button disconnectButton;
	private Button parametersButton;
	private Button saveButton;
	private Button startButton;
	private Button markerButton;
	private Button peakButton;
	private Button unitButton;
	/**
	 * Package-visible so RestartSweepTask can hide it when new settings have equal low and high
	 * frequency.
	 */
	LinearLayout vMarkerPanel;
	private LinearLayout hMarkerPanel;
	private TextView v1Text;
	private TextView v2Text;
	private TextView h1Text;
	private TextView h2Text;
	
	/* 
	 * helper components
	 */
	MarkerDisplay display;
	/**
	 * Replaced wholesale by RestartSweepTask when new parameters are applied. unit 0 means dBmV,
	 * any other value means dBuV.
	 */
	SpectrumSettings sweepSettings;
	/**
	 * Current SweepState; only setState assigns it, which keeps it in step with the copy held by
	 * deviceListener.
	 */
	private SweepState state;
	/**
	 * Built while the activity is constructed, so the no-argument Handler constructor binds it to
	 * that thread's looper; worker code posts results through it so views are updated on that
	 * thread.
	 */
	UiHandler handler = new UiHandler();
	/**
	 * Receives device callbacks; registered with the client in bindListeners and removed in
	 * onDestroy.
	 */
	private DeviceEventRelay deviceListener = new DeviceEventRelay();


	/**
	 * initialise graph control
	 */
	private void initGraph()
	{
		// Settings are loaded from the app files directory; the start Runnable, the click handlers
		// and RestartSweepTask all read this object afterwards.
		sweepSettings = SpectrumSettings.load(getFilesDir().getAbsolutePath());
		// display must already exist here; onCreate builds MarkerDisplay before calling initGraph.
		display.unitMode = sweepSettings.unit;
		updateSettingsText();
		float xMin = sweepSettings.low;
		float xMax = sweepSettings.high;
		// Equal low and high means one frequency: the vertical markers and x coordinates are
		// hidden, and the x label shows the frequency to three decimals, e.g. 99.5 becomes
		// "99.500". updateSweep then plots against point index.
		if (xMin == xMax) {
			vMarkerPanel.setVisibility(View.GONE);
			graph.setMarkersEnabled(false, graph.isH1Enabled());
			graph.setLabelX(String.format("%.3f", sweepSettings.low));
			graph.setShowXCoordinate(false);
		} else {
			graph.setXRange(xMin, xMax);
			graph.setLabelX("");
			graph.setShowXCoordinate(true);
		}
		
		if (sweepSettings.unit == 0)
		{
			/* unit = dBmV */
			graph.setLabelY(getString(R.string.spectrum_show_dBmV));
			unitButton.setText(R.string.spectrum_show_dBmV);
			// Both units use a window 70 wide, and the dBuV window sits 60 higher: with scale 0,
			// dBmV shows -60..10 and dBuV shows 0..70. This matches the +60 that updateSweep adds
			// to levels in dBuV mode.
			graph.setYRange(-60f + sweepSettings.getScale(), 10f + sweepSettings.getScale());
		}
		else
		{
			/* unit = dBuV */
			graph.setLabelY(getString(R.string.spectrum_show_dBuV));
			unitButton.setText(R.string.spectrum_show_dBuV);
			graph.setYRange(0f + sweepSettings.getScale(), 70f + sweepSettings.getScale());
		}
		
		graph.setBackColor(getResources().getColor(R.color.spectrum_view_bg));
		graph.setAssistantLine(3);
		graph.setCoordinateColor(getResources().getColor(R.color.diagram_table_line));
		graph.setAssistantLineColor(getResources().getColor(R.color.diagram_table_line));
		graph.setTextColor(getResources().getColor(R.color.diagram_table_text));
		
		// Each series starts with an empty array, so the first updateSweep allocates it at twice
		// the sweep length to hold x,y pairs.
		display.traceSeries = new Series(new float[0],
				new int[] { getResources().getColor(R.color.diagram_spectrum_line) }, 1, true);
		display.peakSeries = new Series(new float[0],
				new int[] { getResources().getColor(R.color.diagram_spectrum_peak_line) }, 1, false);
		display.minSeries = new Series(new float[0],
				new int[] { getResources().getColor(R.color.diagram_spectrum_min_line) }, 1, false);
		// Passed in the order peak, trace, min. Later code mutates these same Series objects
		// instead of calling setData again.
		graph.setData(new Series[] { display.peakSeries, display.traceSeries, display.minSeries });
	}
	
	
	/**
	 * initialise control bindings
	 */
	private void bindListeners()
	{
		SpectrumClient.getInstance().addListener(deviceListener);
		// One listener serves all four marker labels. It opens a MarkerValueDialog preloaded with
		// the graph's four marker values and the tag of the label that was tapped.
		OnClickListener valueListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				final MarkerValueDialog dialog = new MarkerValueDialog(SpectrumShowActivity.this);
				dialog.setMarkerValues(graph.getV1MarkerValue(), graph.getV2MarkerValue(),
						graph.getH1MarkerValue(), graph.getH2MarkerValue(),
						(Integer) v.getTag());
				dialog.setHorizontalUnit(sweepSettings.unit);
				dialog.setOnDismissListener(new OnDismissListener()
				{
					public void onDismiss(DialogInterface dialogInterface)
					{
						// A cancelled dialog changes nothing. On confirm, all four markers are
						// written back, even ones the user left alone, and the labels are
						// refreshed.
						if (!dialog.isConfirmed()) return;
						
						graph.setV1MarkerValue(dialog.getV1Value());
						graph.setV2MarkerValue(dialog.getV2Value());
						graph.setH1MarkerValue(dialog.getH1Value());
						graph.setH2MarkerValue(dialog.getH2Value());
						display.updateLabels();
					}
				});
				
				dialog.show();
			}
		};
		
		// Tags 0..3 mark V1, V2, H1 and H2; the listener's cast to Integer relies on every label
		// having one.
		v1Text.setTag(0);
		v2Text.setTag(1);
		h1Text.setTag(2);
		h2Text.setTag(3);
		h1Text.setOnClickListener(valueListener);
		h2Text.setOnClickListener(valueListener);
		v1Text.setOnClickListener(valueListener);
		v2Text.setOnClickListener(valueListener);
		
		// Both arguments are ignored: any marker move recomputes the labels, and updateLabels
		// itself skips the work when nothing changed.
		graph.setMarkerMovedListener(new StateListener()
		{
			@Override
			public void onStateChanged(boolean vertical, boolean first)
			{
				display.updateLabels();
			}
		});
		
		disconnectButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The activity finishes before ConnectActivity starts; its onDestroy removes the
				// relay and resets the shared client.
				finish();
				startActivity(new Intent(SpectrumShowActivity.this, ConnectActivity.class));
			}
		});
		
		parametersButton.setOnClickListener(new ParametersClickListener(this));
		
		saveButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Saving needs mounted external storage; otherwise only an info dialog is shown.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					final FileNameDialog dialog = new FileNameDialog(SpectrumShowActivity.this);
					dialog.setOnDismissListener(new OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialogInterface)
						{
							if (!dialog.isConfirmed()) return;
							final String fileName = dialog.getFileName();
							Dialogs.runWithProgress(SpectrumShowActivity.this,
									getString(R.string.spectrum_show_saving),
									getString(R.string.alert_dialog_wait),
									new Runnable()
							{
								public void run()
								{
									try {
										// The PNG is written as <name>.png at the top of external
										// storage. close runs in finally even if compress throws.
										// Any exception on the way becomes MESSAGE_SAVE_FAILED, so
										// the result dialog is always shown from the handler.
										Bitmap image = graph.getImage();
										File file = new File(Environment.getExternalStorageDirectory(), fileName + ".png");
										FileOutputStream out = new FileOutputStream(file);
										try {
											image.compress(CompressFormat.PNG, 100, out);
											out.flush();
										} finally {
											out.close();
										}
										handler.sendMessage(Message.obtain(handler, MESSAGE_SAVED));
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendMessage(Message.obtain(handler, MESSAGE_SAVE_FAILED));
									}
								}
							});
						}
					});
					dialog.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SpectrumShowActivity.this);
					builder.setTitle(R.string.alert_dialog_title_info);
					builder.setMessage(R.string.spectrum_show_can_not_save);
					builder.setPositiveButton(R.string.dialog_button_OK, null);
					builder.show();
				}
			}
		});
		
		startButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Delegates to the current state: Ready and Running swap with each other, and
				// Disconnected retries starting the device.
				state.toggleRun();
			}
		});
		
		markerButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final MarkerSettingDialog dialog = new MarkerSettingDialog(SpectrumShowActivity.this);
				// A single-frequency sweep has no frequency axis, so vertical markers cannot be
				// turned on.
				if (sweepSettings.low == sweepSettings.high) {
					dialog.setVerticalEnabled(false);
				}
				dialog.setCheckedStates(graph.isH1Enabled(),
						graph.isV1Enabled());
				dialog.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{
						if (!dialog.isConfirmed()) return;
						graph.setMarkersEnabled(dialog.isVerticalChecked(),
								dialog.isHorizontalChecked());
						display.updateLabels();
						// Each marker panel's visibility follows its checkbox in the dialog.
						if (dialog.isVerticalChecked())
						{
							vMarkerPanel.setVisibility(View.VISIBLE);
						}
						else
						{
							vMarkerPanel.setVisibility(View.GONE);
						}
						if (dialog.isHorizontalChecked())
						{
							hMarkerPanel.setVisibility(View.VISIBLE);
						}
						else
						{
							hMarkerPanel.setVisibility(View.GONE);
						}
					}
				});
				dialog.show();
			}
		});
		
		peakButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final PeakMinSettingDialog dialog = new PeakMinSettingDialog(SpectrumShowActivity.this);
				dialog.setStates(display.peakEnabled,
						display.traceEnabled,
						display.minEnabled);
				dialog.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{
						if (!dialog.isConfirmed()) return;
						// A one-element array never matches the sweep length, so the next
						// updateSweep reseeds the held values from the current sweep instead of
						// keeping old extremes.
						// Swapped under the graph's lock, which updateSweep holds while it reads them.
						graph.lock();
						try
						{
							if (display.peakEnabled != dialog.isPeakChecked()) {
								display.peakValues = new float[1];
							}
							if (display.minEnabled != dialog.isMinChecked()) {
								display.minValues = new float[1];
							}
						} finally {
							graph.unlock();
						}
						// The flags are updated only after the comparisons above, which need the
						// old values to detect a change.
						display.peakEnabled = dialog.isPeakChecked();
						display.traceEnabled = dialog.isNormalChecked();
						display.minEnabled = dialog.isMinChecked();
						graph.lock();
						try
						{
							// The flags are copied into the series under the lock and the graph is
							// redrawn at once, so a paused display shows the change without
							// waiting for a new frame.
							display.peakSeries.enabled = display.peakEnabled;
							display.traceSeries.enabled = display.traceEnabled;
							display.minSeries.enabled = display.minEnabled;
						} finally {
							graph.unlock();
						}
						graph.invalidateView(false);
					}
				});
				dialog.show();
			}
		});
		
		unitButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Disabled until MESSAGE_TOGGLE_UNIT re-enables it, so a second tap cannot start
				// another toggle thread before this one finishes.
				unitButton.setEnabled(false);
				graph.lock();
				try {
					// One-element arrays never match a sweep length, so the next updateSweep
					// reseeds max and min hold instead of carrying extremes across the unit
					// change.
					display.peakValues = new float[1];
					display.minValues = new float[1];
				} finally {
					graph.unlock();
				}
				new Thread(new Runnable()
				{
					public void run()
					{
						// Label, Y range, unit and unitMode change together under the lock, so
						// updateSweep, which sets the Y range under the same lock, never sees a
						// half-switched unit. With scale 0, going from dBmV to dBuV moves the
						// range from -60..10 to 0..70.
						graph.lock();
						try {
							if (sweepSettings.unit == 0) {
								graph.setLabelY(getString(R.string.spectrum_show_dBuV));
								graph.setYRange(0f + sweepSettings.getScale(),
										70f + sweepSettings.getScale());
								sweepSettings.unit = 1;
								display.unitMode = sweepSettings.unit;
							} else {
								graph.setLabelY(getString(R.string.spectrum_show_dBmV));
								graph.setYRange(-60f + sweepSettings.getScale(),
										10f + sweepSettings.getScale());
								sweepSettings.unit = 0;
								display.unitMode = sweepSettings.unit;
							}
						} finally {
							graph.unlock();
						}
						// The new unit is saved after the lock is released; the message then
						// updates the button text on the handler's thread.
						SpectrumSettings.save(sweepSettings, getFilesDir().getAbsolutePath());
						handler.sendMessage(Message.obtain(handler, MESSAGE_TOGGLE_UNIT));
					}
				}).start();
			}
		});
	}
	
    /**
     * update text on spectrum parameter button
     */
    final void updateSettingsText()
    {
		// Four lines, each a label string followed by a value: scale, window and step (the last
		// two cast to int, so 2.9 shows as 2), and rate. RestartSweepTask calls this after
		// replacing sweepSettings.
		parametersButton.setText(getText(R.string.spectrum_setting_Atten) + String.valueOf(sweepSettings.getScale())
				+ "\n" + getText(R.string.spectrum_setting_RBW) + String.valueOf((int) sweepSettings.getWindow())
				+ "\n" + getText(R.string.spectrum_setting_VBW) + String.valueOf((int) sweepSettings.getStep())
				+ "\n" + getText(R.string.spectrum_setting_Sweep) + String.valueOf(sweepSettings.rate));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spectrum_show);

		/* get references to UI components */
		graph = (SpectrumGraph) findViewById(R.id.spectrumGraph);
		disconnectButton = (Button) findViewById(R.id.spectrum_show_btDisconnect);
		parametersButton = (Button) findViewById(R.id.spectrum_show_btParameters);
		saveButton = (Button) findViewById(R.id.spectrum_show_btSave);
		startButton = (Button) findViewById(R.id.spectrum_show_btStart);
		markerButton = (Button) findViewById(R.id.spectrum_show_btMarker);
		peakButton = (Button) findViewById(R.id.spectrum_show_btPeak);
		unitButton = (Button) findViewById(R.id.spectrum_show_btUnit);
		vMarkerPanel = (LinearLayout) findViewById(R.id.spectrum_show_pnvMarkerValue);
		hMarkerPanel = (LinearLayout) findViewById(R.id.spectrum_show_pnhMarkerValue);
		h1Text = (TextView) findViewById(R.id.spectrum_show_h1_value);
		h2Text = (TextView) findViewById(R.id.spectrum_show_h2_value);
		v1Text = (TextView) findViewById(R.id.spectrum_show_v1_value);
		v2Text = (TextView) findViewById(R.id.spectrum_show_v2_value);
		
		/* set marker label colours */
		v1Text.setTextColor(0xFF00B0F0);
		v2Text.setTextColor(0xFFFF0000);
		h1Text.setTextColor(0xFFF0B920);
		h2Text.setTextColor(0xFFFFFFFF);
		
		/* initialise display helper */
		display = new MarkerDisplay(v1Text, v2Text, h1Text, h2Text, graph);
		
		/* initialise and bind components */
		initGraph();
		bindListeners();
		// Gives the relay the handler that each of its callbacks posts to.
		deviceListener.setHandler(handler);
		
		/* start looking for a device */
		setState(new DisconnectedState(display));
		// The state was set to Disconnected just before this, so save, peak and marker stay
		// disabled until MESSAGE_START_FINISHED switches to RunningState.
		Dialogs.runWithProgress(this, getText(R.string.spectrum_show_starting),
				getText(R.string.alert_dialog_wait), new Runnable(){
			@Override
			public void run()
			{
				// startSweep runs only if startSession succeeds, and settings are saved only when
				// both do. The result reaches the UI as a message. DisconnectedState.toggleRun and
				// StartSweepTask repeat this sequence.
				if (SpectrumClient.getInstance().startSession()
						&& SpectrumClient.getInstance().startSweep(sweepSettings)) {
					SpectrumSettings.save(sweepSettings, getFilesDir().getAbsolutePath());
					handler.sendMessage(Message.obtain(handler, MESSAGE_START_FINISHED));
				} else {
					handler.sendMessage(Message.obtain(handler, MESSAGE_START_FAILED));
				}
			}
		});
    }
    
    /**
     * helper class that updates the graph data & labels
     * 
     */
    class MarkerDisplay
    {
    	private TextView v1Label;
    	private TextView v2Label;
    	private TextView h1Label;
    	private TextView h2Label;
    	private SpectrumGraph graph;
    	
    	/**
    	 * Series values are interleaved x,y pairs: values[2i] is the frequency (or point index)
    	 * and values[2i+1] is the plotted level.
    	 */
    	public Series traceSeries;
    	public Series peakSeries;
    	public Series minSeries;
    	/**
    	 * Decide which series are drawn and which one valueAt reads. Only the trace is on by
    	 * default.
    	 */
    	public boolean peakEnabled;
    	public boolean traceEnabled = true;
    	public boolean minEnabled;
    	/**
    	 * peakValues holds the per-point maximum (max hold) and minValues the per-point minimum.
    	 * A null or wrong-length array makes the next updateSweep reseed from the incoming sweep.
    	 */
    	public float[] peakValues = null;
    	public float[] minValues = null;
    	/**
    	 * Mirror of sweepSettings.unit: 0 plots levels as received, and any other value adds 60 to
    	 * each level.
    	 */
    	public int unitMode = 0;
    	
    	/**
    	 * Last inputs shown by updateLabels. They start at NaN, which never compares equal, so the
    	 * first call always writes the labels. While a marker reading stays NaN, the labels are
    	 * rewritten on every call.
    	 */
    	private float lastV1 = Float.NaN;
    	private float lastV2 = Float.NaN;
    	private float lastH1 = Float.NaN;
    	private float lastH2 = Float.NaN;
    	private float lastPeakAtV1 = Float.NaN;
    	private float lastPeakAtV2 = Float.NaN;
    	
    	/**
    	 * Built once from the activity's string resources. H labels show a level to two decimals;
    	 * V labels show a frequency to three decimals, plus the level there when one exists.
    	 */
    	private final String h1DbmLabelFormat = "H1: %.2f" + getString(R.string.spectrum_show_dBmV);
    	private final String h2DbmLabelFormat = "H2: %.2f" + getString(R.string.spectrum_show_dBmV);
    	private final String h1DbuvLabelFormat = "H1: %.2f" + getString(R.string.spectrum_show_dBuV);
    	private final String h2DbuvLabelFormat = "H2: %.2f" + getString(R.string.spectrum_show_dBuV);
    	private final String v1MhzLabelFormat = "V1: %.3f" + getString(R.string.spectrum_show_MHz);
    	private final String v2MhzLabelFormat = "V2: %.3f" + getString(R.string.spectrum_show_MHz);
    	private final String v1DbmLabelFormat = "V1: %.3f" + getString(R.string.spectrum_show_MHz)
    			+ ", %.2f" + getString(R.string.spectrum_show_dBmV);
    	private final String v2DbmLabelFormat = "V2: %.3f" + getString(R.string.spectrum_show_MHz)
    			+ ", %.2f" + getString(R.string.spectrum_show_dBmV);
    	private final String v1DbuvLabelFormat = "V1: %.3f" + getString(R.string.spectrum_show_MHz)
    			+ ", %.2f" + getString(R.string.spectrum_show_dBuV);
    	private final String v2DbuvLabelFormat = "V2: %.3f" + getString(R.string.spectrum_show_MHz)
    			+ ", %.2f" + getString(R.string.spectrum_show_dBuV);
    	
    	/**
    	 * create a new helper class
    	 */
    	public MarkerDisplay(TextView v1label, TextView v2label, TextView h1label,
    			TextView h2label, SpectrumGraph graph)
    	{
    		this.v1Label = v1label;
    		this.v2Label = v2label;
    		this.h1Label = h1label;
    		this.h2Label = h2label;
    		this.graph = graph;
    	}
    	
    	/**
    	 * find the value in the active series at given frequency
    	 * 
    	 * @param frequency frequency to find value at
    	 * @return value of nearest data point, NaN if out of range
    	 */
    	private float valueAt(float frequency)
    	{
    	    Series series;
    		graph.lock();
    		try
    		{
        		// Markers read peak hold when it is on, else min hold, else the live trace,
        		// whether or not the trace is enabled.
        		if (peakEnabled)
        			series = peakSeries;
        		else if (minEnabled)
        			series = minSeries;
        		else
        			series = traceSeries;
        		if (series.values == null) return Float.NaN;
        		int index = -1;
        		// Walks consecutive x values at even indices for a pair that brackets the
        		// frequency, then takes the closer point, with ties going left. Example: x values
        		// 10 and 12 with frequency 11.5 give 1.5 > 0.5, so the 12 point is used.
        		// Frequencies outside the first and last x, and series with fewer than two points,
        		// give NaN.
        		for (int i = 0; i < series.values.length - 3; i += 2)
                {
                    if (series.values[i] <= frequency
                            && series.values[i + 2] >= frequency)
                    {
                        index = i;
                        if (frequency - series.values[index] > series.values[index + 2]
                                - frequency)
                            index += 2;
                        break;
                    }
                }
        		if (index == -1)
        			return Float.NaN;
        		else
        			return series.values[index + 1];
    		} finally
    		{
    			graph.unlock();
    		}
    	}
    	
    	/**
    	 * update the display (ie. repaint)
    	 */
    	public void refresh()
    	{
			graph.invalidateView(false);
    	}
    	
    	/**
    	 * update the data points of all series based on the passed in sweep data
    	 */
    	public void updateSweep(Spectrum sweep)
    	{
	        // An empty sweep leaves every series unchanged.
	        if (sweep.values.length == 0) return;
	        
	        // sweep.settings is overwritten with the x span to plot. For a single frequency the x
	        // axis is the point index, e.g. 5 points span 0..4.
	        if (sweepSettings.low == sweepSettings.high)
	        {
	        	/* plot linear x-axis */
	            sweep.settings.low = 0f;
	            sweep.settings.high = sweep.values.length - 1;
	        }
	        else
	        {
	        	/* plot configured frequency range */
	            sweep.settings.low = sweepSettings.low;
	            sweep.settings.high = sweepSettings.high;
	        }
	        // Spacing between points, e.g. low 50, high 850 and 401 points give 800 / 400 = 2.
	        float step = (sweep.settings.high - sweep.settings.low) / (sweep.values.length - 1);
	        graph.lock();
	        try {
	            graph.setXRange(sweep.settings.low, sweep.settings.high);
        		// The Y range uses the scale carried by the sweep rather than sweepSettings.
        		if (unitMode == 0)
        		{
        			graph.setYRange(-60f + sweep.settings.getScale(), 10f + sweep.settings.getScale());
        		}
        		else
        		{
        			graph.setYRange(0f + sweep.settings.getScale(), 70f + sweep.settings.getScale());
        		}
        		// Arrays are reallocated only when the point count changes, so sweeps of the same
        		// size reuse them.
        		if (sweep.values.length * 2 != traceSeries.values.length)
        		{
        			traceSeries.values = new float[sweep.values.length * 2];
        		}
        		// Max hold: a null or wrongly sized array is reseeded with a copy of the sweep;
        		// otherwise each point keeps the larger value. Example: held [-20,-30] and new
        		// [-25,-10] give [-20,-10].
        		if (peakValues == null)
        		{
        			peakValues = new float[sweep.values.length];
        			arraycopy(sweep.values, 0, peakValues, 0, sweep.values.length);
        		}
        		else 
        		{
            		if (peakValues.length != sweep.values.length)
            		{
            			peakValues = new float[sweep.values.length];
            			arraycopy(sweep.values, 0, peakValues, 0, sweep.values.length);
            		}
            		else
            		{
                		float[] oldValues = peakValues;
                		float[] newValues = sweep.values;
                		for (int i = 0, c = newValues.length; i < c; i++)
        				{
        					if (oldValues[i] < newValues[i])
        					{
        						oldValues[i] = newValues[i];
        					}
        				}
            		}
        		}
        		
        		// Sized from peakValues, which now always matches the sweep length.
        		if (peakValues.length * 2 != peakSeries.values.length)
        		{
        			peakSeries.values = new float[peakValues.length * 2];
        		}
        		// Min hold mirrors max hold, but keeps the smaller value: held [-20,-30] and new
        		// [-25,-10] give [-25,-30].
        		if (minValues == null)
        		{
        			minValues = new float[sweep.values.length];
        			arraycopy(sweep.values, 0, minValues, 0, sweep.values.length);
        		}
        		else 
        		{
            		if (minValues.length != sweep.values.length)
            		{
            			minValues = new float[sweep.values.length];
            			arraycopy(sweep.values, 0, minValues, 0, sweep.values.length);
            		}
            		else
            		{
                		float[] oldValues = minValues;
                		float[] newValues = sweep.values;
                		for (int i = 0, c = newValues.length; i < c; i++)
        				{
        					if (oldValues[i] > newValues[i])
        					{
        						oldValues[i] = newValues[i];
        					}
        				}
            		}
        		}
        		
        		if (minValues.length * 2 != minSeries.values.length)
        		{
        			minSeries.values = new float[minValues.length * 2];
        		}
        		
        		// Held arrays keep levels as received; the dBuV branch adds 60 only when filling
        		// the series, e.g. -25 plots as 35.
        		if (unitMode == 0)
        		{
        			float start = sweep.settings.low;
    	        	for (int i = 0; i < peakValues.length; i++) {
    		        	peakSeries.values[i * 2] = start + i * step;
    		        	peakSeries.values[i * 2 + 1] = peakValues[i];
    	        	}
        		    
    		        for (int i = 0; i < sweep.values.length; i++) {
    			        traceSeries.values[i * 2] = start + i * step;
    			        traceSeries.values[i * 2 + 1] = sweep.values[i];
    			    }
    		        
    		        for (int i = 0; i < minValues.length; i++) {
    			        minSeries.values[i * 2] = start + i * step;
    			        minSeries.values[i * 2 + 1] = minValues[i];
    			    }
        		}
        		else
        		{
        			float start = sweep.settings.low;
    	        	for (int i = 0; i < peakValues.length; i++) {
    		        	peakSeries.values[i * 2] = start + i * step;
    		        	peakSeries.values[i * 2 + 1] = peakValues[i] + 60;
    	        	}
        		    
    		        for (int i = 0; i < sweep.values.length; i++) {
    			        traceSeries.values[i * 2] = start + i * step;
    			        traceSeries.values[i * 2 + 1] = sweep.values[i] + 60;
    			    }
    		        
    		        for (int i = 0; i < minValues.length; i++) {
    			        minSeries.values[i * 2] = start + i * step;
    			        minSeries.values[i * 2 + 1] = minValues[i] + 60;
    			    }
        		}
        		// Enabled flags are copied into the series on every sweep, along with the data.
        		peakSeries.enabled = peakEnabled;
        		traceSeries.enabled = traceEnabled;
	            minSeries.enabled = minEnabled;
	            // Released only after all three loops have copied out of sweep.values; nothing
	            // below reads it.
	            Spectrum.release(sweep.values);
	        } finally {
	            graph.unlock();
	        }
    	}
    	
    	/** 
    	 * update the label text values
    	 */
    	public void updateLabels()
    	{
    		// Returns early when neither V1 nor H1 is enabled; only those two flags are checked.
    		if (!graph.isV1Enabled() && !graph.isH1Enabled()) return;
    		/* read marker positions and the values at the vertical markers */
    		float v1 = graph.getV1MarkerValue();
    		float v2 = graph.getV2MarkerValue();
    		float h1 = graph.getH1MarkerValue();
    		float h2 = graph.getH2MarkerValue();
    		// valueAt takes the graph lock itself, once per vertical marker.
    		float pv1 = valueAt(v1);
    		float pv2 = valueAt(v2);
    		// Skips every setText when the markers and their readings match the last call.
    		if (v1 == lastV1 && v2 == lastV2 && h1 == lastH1 && h2 == lastH2
    				&& pv1 == lastPeakAtV1 && pv2 == lastPeakAtV2) return;
    		lastV1 = v1;
    		lastV2 = v2;
    		lastH1 = h1;
    		lastH2 = h2;
    		lastPeakAtV1 = pv1;
    		lastPeakAtV2 = pv2;
    		if (unitMode == 0)
    		{
	    		h1Label.setText(String.format(h1DbmLabelFormat, h1));
	    		h2Label.setText(String.format(h2DbmLabelFormat, h2));

	    		// With no reading at the marker, only its frequency is shown.
	    		if (Float.isNaN(pv1))
	    			v1Label.setText(String.format(v1MhzLabelFormat, v1));
	    		else
	    			v1Label.setText(String.format(v1DbmLabelFormat, v1, pv1));
	    		if (Float.isNaN(pv2))
	    			v2Label.setText(String.format(v2MhzLabelFormat, v2));
	    		else
	    			v2Label.setText(String.format(v2DbmLabelFormat, v2, pv2));
    		}
    		else
    		{
	    		// Readings come straight from the series, so in this mode they already include the
	    		// +60 offset.
	    		h1Label.setText(String.format(h1DbuvLabelFormat, h1));
	    		h2Label.setText(String.format(h2DbuvLabelFormat, h2));

	    		if (Float.isNaN(pv1))
	    			v1Label.setText(String.format(v1MhzLabelFormat, v1));
	    		else
	    			v1Label.setText(String.format(v1DbuvLabelFormat, v1, pv1));
	    		if (Float.isNaN(pv2))
	    			v2Label.setText(String.format(v2MhzLabelFormat, v2));
	    		else
	    			v2Label.setText(String.format(v2DbuvLabelFormat, v2, pv2));
    		}
    	}
    }
    
    /**
     * application state: sweep not running
     * 
     */
    private class ReadyState implements SweepState
    {
    	private MarkerDisplay display;
    	
    	public ReadyState(MarkerDisplay display)
    	{
    		this.display = display;
    		// Paused: save, peak and marker are enabled and the start button offers Start.
    		saveButton.setEnabled(true);
    		peakButton.setEnabled(true);
    		markerButton.setEnabled(true);
    		startButton.setText(R.string.spectrum_show_Start);
    	}
    	
		/**
		 * Only swaps the local state; no device command is sent, so frames keep arriving and are
		 * dropped.
		 */
		@Override
		public void toggleRun()
		{
			setState(new RunningState(display));
		}

		/**
		 * While paused, the graph keeps showing the last plotted sweep.
		 */
		@Override
		public void handleSweep(Spectrum sweep)
		{
			/* dispose buffer */
			Spectrum.release(sweep.values);
		}

		/**
		 * Updates labels only; the graph is not repainted.
		 */
		@Override
		public void refresh()
		{
			display.updateLabels();
		}
    }
    
    /**
     * application state: sweep running
     * 
     */
    private class RunningState implements SweepState
    {
    	private MarkerDisplay display;
    	
    	public RunningState(MarkerDisplay display)
    	{
    		this.display = display;
    		saveButton.setEnabled(true);
    		peakButton.setEnabled(true);
    		markerButton.setEnabled(true);
    		startButton.setText(R.string.spectrum_show_Pause);
    	}
    	
		@Override
		public void toggleRun()
		{
			setState(new ReadyState(display));
		}

		@Override
		public void handleSweep(Spectrum sweep)
		{
			/* update display */
			display.updateSweep(sweep);
		}

		/**
		 * Repaints first so the labels describe the frame just drawn.
		 */
		@Override
		public void refresh()
		{
			display.refresh();
			display.updateLabels();
		}
    }
    
    /**
     * application state: device not connected
     * 
     */
    private class DisconnectedState implements SweepState
    {
    	private MarkerDisplay display;
    	
    	public DisconnectedState(MarkerDisplay display)
    	{
    		this.display = display;
    		// No device: save, peak and marker stay off until a start succeeds.
    		saveButton.setEnabled(false);
    		peakButton.setEnabled(false);
    		markerButton.setEnabled(false);
    		startButton.setText(R.string.spectrum_show_Start);
    	}
    	
		@Override
		public void toggleRun()
		{
			/* attempt to start the device again */
			Dialogs.runWithProgress(SpectrumShowActivity.this, getText(R.string.spectrum_show_starting),
					getText(R.string.alert_dialog_wait), new Runnable(){
				@Override
				public void run()
				{
					// On success UiHandler moves to RunningState; on failure it shows an error and
					// sets a fresh DisconnectedState.
					if (SpectrumClient.getInstance().startSession()
							&& SpectrumClient.getInstance().startSweep(sweepSettings)) {
						SpectrumSettings.save(sweepSettings, getFilesDir().getAbsolutePath());
						handler.sendMessage(Message.obtain(handler, MESSAGE_START_FINISHED));
					} else {
						handler.sendMessage(Message.obtain(handler, MESSAGE_START_FAILED));
					}
				}
			});
		}

		@Override
		public void handleSweep(Spectrum sweep)
		{
			/* dispose buffer */
			Spectrum.release(sweep.values);
		}

		@Override
		public void refresh()
		{
			display.updateLabels();
		}
    }
    
    /**
     * interface for application states
     * 
     */
    private interface SweepState
    {
    	/**
    	 * switch state
    	 */
    	void toggleRun();
    	
    	/**
    	 * handle incoming sweep
    	 */
    	void handleSweep(Spectrum sweep);
    	
    	/**
    	 * update the display
    	 */
    	void refresh();
    }
    
    /**
     * set current state
     * 
     * @param state new state
     */
    private void setState(SweepState state)
    {
    	// The relay keeps its own copy, and that copy decides what onFrame does with each sweep.
    	this.state = state;
    	deviceListener.setState(state);
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The relay is removed from the shared client before the client is reset.
    	SpectrumClient.getInstance().removeListener(deviceListener);
    	SpectrumClient.getInstance().reset();
    }
    
    /**
     * handles messages from other threads
     * 
     */
    class UiHandler extends Handler 
	{
    	/**
    	 * Only created by the activity's field initializer.
    	 */
    	private UiHandler() {}

    	@Override
		public void handleMessage(Message msg)
		{
			AlertDialog.Builder dialog;
			SpectrumShowActivity activity = SpectrumShowActivity.this;
			switch (msg.what)
			{
			/* device has started */
			case MESSAGE_START_FINISHED:
				Toast toast = Toast.makeText(activity, getString(R.string.spectrum_show_start_wait), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// After the toast, RunningState enables the buttons and offers Pause.
				activity.setState(new RunningState(display));
				return;
			/* start failure */
			case MESSAGE_START_FAILED:
				// Each failure path shows a dialog and falls back to DisconnectedState, so Start
				// retries the device.
				dialog = new AlertDialog.Builder(SpectrumShowActivity.this);
				dialog.setTitle(R.string.alert_dialog_title_error);
				dialog.setMessage(R.string.spectrum_show_start_fail);
				dialog.setPositiveButton(R.string.dialog_button_OK, null);
				dialog.show();
				activity.setState(new DisconnectedState(display));
				return;
			/* device has successfully stopped */
			case MESSAGE_STOP_FINISHED:
				// Posted by StopSweepTask during a settings change; RestartSweepTask then starts
				// the device again.
				activity.setState(new DisconnectedState(display));
				return;
			/* device disconnected */
			case MESSAGE_ERROR:
				dialog = new AlertDialog.Builder(SpectrumShowActivity.this);
				dialog.setTitle(R.string.alert_dialog_title_error);
				dialog.setMessage(R.string.spectrum_show_disconnect);
				dialog.setPositiveButton(R.string.dialog_button_OK, null);
				dialog.show();
				activity.setState(new DisconnectedState(display));
				return;
			/* port busy */
			case MESSAGE_PORT_BUSY:
				dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.alert_dialog_title_warning);
				dialog.setMessage(R.string.spectrum_show_port_busy);
				dialog.setPositiveButton(R.string.dialog_button_OK, null);
				dialog.show();
				activity.setState(new DisconnectedState(display));
				return;
			/* port taken away */
			case MESSAGE_PORT_REAVED:
				dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.alert_dialog_title_warning);
				dialog.setMessage(R.string.spectrum_show_port_reaved);
				dialog.setPositiveButton(R.string.dialog_button_OK, null);
				dialog.show();
				activity.setState(new DisconnectedState(display));
				return;
			/* received sweep: update display */
			case MESSAGE_SWEEP_RECEIVED:
				// Uses the activity's current state, which may have changed since the relay
				// handled the frame.
				activity.state.refresh();
				return;
			/* saved png image to disk */
			case MESSAGE_SAVED:
				dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.alert_dialog_title_info);
				dialog.setMessage(R.string.spectrum_show_save_ok);
				dialog.setPositiveButton(R.string.dialog_button_OK, null);
				dialog.show();
				return;
			/* failed to save png image to disk */
			case MESSAGE_SAVE_FAILED:
				dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.alert_dialog_title_error);
				dialog.setMessage(R.string.spectrum_show_save_fail);
				dialog.setPositiveButton(R.string.dialog_button_OK, null);
				dialog.show();
				return;
			/* toggled units */
			case MESSAGE_TOGGLE_UNIT:
				// The worker thread has already flipped unit, so the button shows the new unit.
				unitButton.setText(sweepSettings.unit == 0 ? R.string.spectrum_show_dBmV : R.string.spectrum_show_dBuV);
				unitButton.setEnabled(true);
				graph.invalidateView(false);
				return;
			/* close activity */
			case MESSAGE_FINISH:
				activity.finish();
				return;
			}
		}

	}
    
    /**
     * bridges communication from the device to UI thread
     * 
     */
    private class DeviceEventRelay implements SpectrumListener
    {
    	/**
    	 * Set through setState; onFrame reads it on whatever thread the client calls back on.
    	 */
    	private SweepState state;
    	private Handler handler;
    	
    	public void setState(SweepState state)
    	{
    		this.state = state;
    	}
    	
    	public void setHandler(UiHandler handler)
    	{
    		this.handler = handler;
    	}
    	
		@Override
		public void onFrame(Spectrum sweep)
		{
			// handleSweep runs on the calling thread, so updateSweep does its work there under the
			// graph lock; only the refresh is posted to the handler.
			state.handleSweep(sweep);
			handler.sendMessage(Message.obtain(handler, MESSAGE_SWEEP_RECEIVED));
		}

		@Override
		public void onConnectionLost() {
			handler.sendMessage(Message.obtain(handler, MESSAGE_ERROR));
		}

		@Override
		public void stop()
		{
			// stop maps to the port-busy warning, and onReset to the port-taken warning.
			handler.sendMessage(Message.obtain(handler, MESSAGE_PORT_BUSY));
		}

		@Override
		public void onReset()
		{
			handler.sendMessage(Message.obtain(handler, MESSAGE_PORT_REAVED));
		}
    }
}
