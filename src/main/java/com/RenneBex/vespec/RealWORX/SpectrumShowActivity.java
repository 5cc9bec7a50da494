/*
 * Shows a live spectrum trace from a remote analyzer port. The user can pause it, change settings,
 * place markers, hold peak and minimum curves, switch units and save the graph as a PNG. onCreate
 * builds the views, starts in BusyState and calls connectAnalyzer, which reads the analyzer's
 * stored settings as JSON from the server and then switches to LiveState. LiveState polls the
 * device every 500 ms through RealWorxClient, and dataHandler turns each reply into new settings
 * or a packed trace that SpectrumDisplay merges into the trace, peak and minimum series. Button
 * handlers, both Handlers and background threads read and replace the shared SpectrumSettings,
 * axis bounds and current ViewState, and graph.lock/unlock guards the series arrays shared with
 * drawing.
 */
package com.RenneBex.vespec.RealWORX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import app.network.client.ProtocolMessage;
import app.network.client.RealWorxClient;
import lib.common.util.codec.ByteCodec;

import com.RenneBex.vespec.RealWORX.storage.SpectrumFrame;
import com.RenneBex.vespec.RealWORX.storage.SpectrumSettings;
import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;
import com.selnovio.lib.ui.SpectrumGraph;
import com.selnovio.lib.ui.StateListener;
import com.selnovio.lib.ui.series.Series;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one analyzer port; its Handlers are inner instances created on the main thread, so
 * their handleMessage runs there and may touch views and the current state directly.
 */
@SuppressLint("HandlerLeak")
public class SpectrumShowActivity extends Activity {

	/**
	 * Names for the work mode code in byte 5 of a settings frame; dataHandler indexes this only
	 * when that byte is below the array length.
	 */
	private final String[] modeNames = new String[] { "SA", "SS", "BAS",
			"DCP", "SM1", "SM2", "SM6", "SMn", "HUM", "NI", "FR", "DM", "",
			"MONITORING", "TDMA", "QAM", "MONITORING", "", "DIGITAL MONITORING", "ANALOG MONITORING"};
	/**
	 * Holds the name picked from modeNames by the latest settings frame; starts as the first
	 * entry.
	 */
	private String modeName = modeNames[0];

	/**
	 * Receives status codes 256 to 266 from background work and applies them on the main thread.
	 */
	private MessageHandler messageHandler = new MessageHandler();
	/**
	 * Shared client instance; LiveState's timer task sends the start command through it and
	 * onDestroy pings the device with it.
	 */
	private RealWorxClient connection = RealWorxClient.getInstance();

	private SpectrumDisplay display;
	/**
	 * Timer and task exist for streaming: LiveState creates them, while StoppedState and onDestroy
	 * cancel them.
	 */
	private Timer timer;
	private TimerTask refreshTask;

	/**
	 * Raw map from the first entry of the portDic intent extra; supplies analyzer_id for the
	 * settings URL and the names shown in the title.
	 */
	private Map portInfo;
	private ProgressDialog progressDialog;
	private AsyncHttpClient client;

	/**
	 * Payload of the most recent settings-type message (code 12848).
	 */
	private byte[] lastFrame;

	/**
	 * Loaded from the files directory in onCreate, overwritten by the JSON reply, by settings
	 * frames and by the parameters dialog, and saved back on unit changes and in onDestroy.
	 */
	private SpectrumSettings settings;
	/**
	 * Frequency window in MHz, set to start and stop minus 0.000001; the trace decoder maps the
	 * current settings onto its 125 sample groups through these bounds, and the parameters dialog
	 * starts from them.
	 */
	private float axisMin = 0f, axisMax = 0f;
	/**
	 * Reference offset in dB from the JSON reply, added to both Y bounds together with the
	 * attenuation.
	 */
	private int refOffset = 0;

	private SpectrumGraph graph;
	private Button indoorButton;
	private Button parametersButton;
	private Button saveButton;
	private Button startButton;
	private Button backButton;
	private Button markerButton;
	private Button peakButton;
	private Button unitButton;
	private LinearLayout verticalMarkerPanel, horizontalMarkerPanel;
	private TextView h1Text, h2Text, v1Text, v2Text;

	/**
	 * Current ViewState, replaced through setState and consulted by the Start button, the refresh
	 * message and the timer task.
	 */
	private ViewState state;

	/**
	 * Pushes settings onto the graph and replaces the three series with empty ones, so nothing is
	 * drawn until updateTrace fills them from the next frame; peakValues and minValues are left as
	 * they are. Unit 0 shows dBmV over -70..0 and unit 1 dBuV over -10..60, both shifted by
	 * attenuation plus refOffset: attenuation 10 and offset 0 give -60..10 for unit 0. The unit
	 * button is labelled with the other unit, the one a press switches to.
	 */
	private void applyGraphSettings() {
		display.unitMode = settings.unit;
		updateInfoText();

		graph.setXRange(settings.startFreq, settings.stopFreq);

		if (settings.unit == 0) {
			graph.setLabelY(getString(R.string.spectrum_show_dBmV));
			unitButton.setText(R.string.spectrum_show_dBuV);
			graph.setYRange(-70f + settings.getAttenuation() + refOffset, 0f + settings.getAttenuation() + refOffset);
		}
		else {
			graph.setLabelY(getString(R.string.spectrum_show_dBuV));
			unitButton.setText(R.string.spectrum_show_dBmV);
			graph.setYRange(-10f + settings.getAttenuation() + refOffset, 60f + settings.getAttenuation() + refOffset);
		}

		graph.setBackColor(getResources().getColor(R.color.spectrum_view_bg));
		graph.setAssistantLine(3);
		graph.setCoordinateColor(getResources().getColor(R.color.diagram_table_line)); 
		graph.setAssistantLineColor(getResources().getColor(R.color.diagram_table_line));
		graph.setTextColor(getResources().getColor(R.color.diagram_table_text));
		// Series order matters: the array handed to setData puts the trace at index 1, the index
		// the indoor/outdoor code recolours through setSeriesColors.
		display.traceLine = new Series(new float[]{}, new int[]{getResources().getColor(R.color.diagram_spectrum_line)},
				1, true);
		display.peakLine = new Series(new float[]{}, new int[]{ getResources().getColor(R.color.diagram_spectrum_peak_line)},
				1, false);
		display.minLine = new Series(new float[]{}, new int[]{ getResources().getColor(R.color.diagram_spectrum_min_line)},
				1, false);
		graph.setData(new Series[]{display.peakLine, display.traceLine, display.minLine});
	}

	/**
	 * Only stores the new state; the work of a transition is done by each state's constructor,
	 * which has already run when this is called.
	 */
	private void setState(ViewState state) {
		this.state = state;
	}

	/**
	 * Shows a progress dialog and runs the settings request inside its runnable. SyncHttpClient
	 * performs the GET and calls its handler on the calling thread, so UI changes in onSuccess go
	 * through runOnUiThread. A failed request only dismisses the dialog and leaves the activity in
	 * BusyState; an exception while setting up the request also posts 259, the start-failure
	 * alert.
	 */
	private void connectAnalyzer() {
		/* read the analyzer's settings from the server */
		progressDialog = Dialogs.showProgress(SpectrumShowActivity.this,
				getText(R.string.port_select_connecting),
				getText(R.string.alert_dialog_wait), new Runnable() {
					@Override
					public void run() {
						try {
							// URL is the client's address plus the analyzer_id value from the port
							// map, concatenated as is.
							String url = RealWorxClient.getInstance()
									.getAddress() + "/amf_services/json_analyzer/"
									+ portInfo.get("analyzer_id");
							org.apache.http.conn.ssl.SSLSocketFactory sf = SSLSocketFactory
									.getSocketFactory();

                            client = new SyncHttpClient();
                            client.setSSLSocketFactory(sf);
                            client.get(url, new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode,
                                        Header[] headers, String responseBody,
                                        Throwable error) {
                                    super.onFailure(statusCode, headers,
                                            responseBody, error);
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(int statusCode,
                                        Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {

                                        // Attenuator and resol_bwd values are turned into indexes
                                        // by SpectrumSettings; frequencies arrive in Hz and are
                                        // divided by 1,000,000, so 54000000 becomes 54.0 MHz.
                                        refOffset = response.getInt("ref_offset");
                                        settings.attenuationIndex = settings
                                                .indexForAttenuation(response
                                                        .getInt("attenuator"));
                                        settings.mode = settings
                                                .indexForBandwidth(
                                                        response.getInt("resol_bwd"));
                                        settings.startFreq = (float) (response
                                                .getDouble("start_freq") / 1000000);
                                        settings.stopFreq = (float) (response
                                                .getDouble("stop_freq") / 1000000);

                                        axisMin = settings.startFreq - 0.000001f;
                                        axisMax = settings.stopFreq - 0.000001f;

                                        // Toasts, views and state changes belong on the main
                                        // thread, so the rest runs through runOnUiThread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast toast = Toast.makeText(SpectrumShowActivity.this,
                                                        SpectrumShowActivity.this.getString(R.string.spectrum_show_start_wait), Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();

                                                applyGraphSettings();
                                                // Re-applies the indoor/outdoor look stored in
                                                // settings.enabled, because applyGraphSettings has
                                                // just reset background and text colours.
                                                if (settings.enabled) {
                                                    indoorButton.setText(R.string.outdoor);
                                                    graph.setBackColor(Color.BLACK);
                                                    graph.setH2MarkerValue(-1);
                                                    graph.setTextColor(Color.WHITE);
                                                    graph.setSeriesColors(new int[]{ 1 }, new int[]{ getResources().getColor(R.color.diagram_spectrum_line) });
                                                } else {
                                                    indoorButton.setText("Indoor");
                                                    graph.setBackColor(Color.WHITE);
                                                    graph.setH2MarkerValue(-1.6711936E07F);
                                                    graph.setTextColor(Color.BLACK);
                                                    graph.setSeriesColors(new int[]{ 1 }, new int[]{ Color.BLUE });
                                                }
                                                // Entering LiveState enables the buttons and starts
                                                // the 500 ms polling timer.
                                                setState(new LiveState(display));
                                            }
                                        });

                                    } catch (JSONException e) {
                                        // A missing or mistyped key lands here after earlier
                                        // fields may already be written; the state stays Busy and
                                        // the progress dialog stays up, as it is dismissed only on
                                        // failure or by the first trace.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                }
                            });

						} catch (Exception e) {
							// Reached when building the client or starting the request throws; 259
							// shows an error alert and sets BusyState.
							progressDialog.dismiss();
							messageHandler
									.sendEmptyMessage(259);
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Wires every control on the screen. Called from onCreate and again for each accepted settings
	 * frame; setOnClickListener replaces the previous listener, so the buttons do not gain
	 * duplicates.
	 */
	private void bindListeners() {
		// Tags identify the clicked marker text: 0 V1, 1 V2, 2 H1, 3 H2; the click handler passes
		// the tag as the last argument of setValues.
		v1Text.setTag(Integer.valueOf(0));
		v2Text.setTag(Integer.valueOf(1));
		h1Text.setTag(Integer.valueOf(2));
		h2Text.setTag(Integer.valueOf(3));

		OnClickListener markerTextClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final MarkerValueDialog dialog = new MarkerValueDialog(
						SpectrumShowActivity.this, R.style.fullHeightDialog);
				dialog.setValues(graph.getV1MarkerValue(),
						graph.getV2MarkerValue(), graph.getH1MarkerValue(),
						graph.getH2MarkerValue(), (Integer) v.getTag());
				dialog.setHorizontalUnit(settings.unit);
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog1) {
						// All four marker values are written back only on confirm, then the texts
						// are refreshed.
						if (dialog.isConfirmed()) {
							graph.setV1MarkerValue(dialog.getV1Value());
							graph.setV2MarkerValue(dialog.getV2Value());
							graph.setH1MarkerValue(dialog.getH1Value());
							graph.setH2MarkerValue(dialog.getH2Value());
							display.refreshMarkers();
						}
					}
				});
				dialog.show();
			}
		};

		h1Text.setOnClickListener(markerTextClickListener);
		h2Text.setOnClickListener(markerTextClickListener);
		v1Text.setOnClickListener(markerTextClickListener);
		v2Text.setOnClickListener(markerTextClickListener);
		graph.setMarkerMovedListener(new StateListener() {
			@Override
			public void onStateChanged(boolean vertical, boolean first) {
				display.refreshMarkers();
			}
		});
		// Flips settings.enabled and swaps between the outdoor look (black background, white text,
		// trace in its theme colour) and the indoor look (white background, black text, blue
		// trace); series index 1 is the trace.
		indoorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.enabled = !settings.enabled;
				if (settings.enabled) {
					indoorButton.setText(R.string.outdoor);
					graph.setBackColor(Color.BLACK);
					graph.setH2MarkerValue(-1);
					graph.setTextColor(Color.WHITE);
					graph.setSeriesColors(new int[]{1},
							new int[]{ getResources().getColor(R.color.diagram_spectrum_line) });
				} else {
					indoorButton.setText("Indoor");
					graph.setBackColor(Color.WHITE);
					graph.setH2MarkerValue(-1.6711936E07F);
					graph.setTextColor(Color.BLACK);
					graph.setSeriesColors(new int[]{1}, new int[]{Color.BLUE});
				}
			}
		});
		parametersButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pauses polling while the dialog is open, but only when live; a busy or already
				// stopped state is left alone.
				if (state.getClass() == LiveState.class) {
					setState(new StoppedState(display));
				}
				final SpectrumSettingDialog dialog = new SpectrumSettingDialog(
						SpectrumShowActivity.this, R.style.fullHeightDialog);
				// The dialog starts from the current axis bounds and settings values.
				dialog.startFreq = axisMin;
				dialog.endFreq = axisMax;
				dialog.writeSettings(settings);
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog1) {
						// On confirm the new settings object replaces the old one, peak and
						// minimum holds are cleared (null makes updateTrace reseed them from the
						// next frame) and the series are emptied; streaming stays stopped until
						// Start is pressed. On cancel onActivate runs: from StoppedState it
						// restarts polling, also when the user had paused before opening the
						// dialog, and from BusyState it does nothing.
						if (dialog.isConfirmed()) {
							settings = dialog.readSettings();
							updateInfoText();
							display.peakValues = null;
							display.minValues = null;

                            // The lock keeps drawing from reading the series while their arrays
                            // are being replaced.
                            graph.lock();
							try {
								display.peakLine.values = new float[]{};
								display.traceLine.values = new float[]{};
								display.minLine.values = new float[]{};
							} finally {
								graph.unlock();
							}

                            graph.setXRange(settings.startFreq, settings.stopFreq);
						} else {
							state.onActivate();
						}
					}
				});
				dialog.show();
			}
		});

		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Live pauses, stopped resumes, busy ignores the press.
				state.onActivate();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs mounted external storage; otherwise only an information alert is
				// shown.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					final FileNameDialog dialog = new FileNameDialog(
							SpectrumShowActivity.this,
							R.style.fullHeightDialog);
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog1) {
							if (dialog.isConfirmed()) {
								final String fileName = dialog.getFileName();
								Dialogs.runWithProgress(
										SpectrumShowActivity.this,
										getString(R.string.spectrum_show_saving), 
										getString(R.string.alert_dialog_wait),
										new Runnable() {
											@Override
											public void run() {
												try {
													// The graph image is written as fileName.png at the
													// root of external storage; PNG is lossless, so the
													// quality value 100 has no effect. The outcome is
													// reported through codes 264 and 265 so the alert is
													// shown by MessageHandler.
													Bitmap bitmap = graph
															.getImage();
													File cacheFile = new File(
															Environment
																	.getExternalStorageDirectory(),
															fileName + ".png");
													FileOutputStream fos = new FileOutputStream(
															cacheFile);
													// The finally closes the stream even when compress
													// or flush throws; the exception then reaches the
													// outer catch and reports 265.
													try {
														bitmap.compress(
																CompressFormat.PNG,
																100, fos);
														fos.flush();
													} finally {
														fos.close();
													}
													messageHandler
															.sendMessage(Message
																	.obtain(
																			messageHandler,
																			264));
												} catch (Exception e) {
													e.printStackTrace();
													messageHandler
															.sendMessage(Message
																	.obtain(
																			messageHandler,
																			265));
												}
											}
										});
							}
						}
					});
					dialog.show();
				} else {
					new Builder(SpectrumShowActivity.this)
							.setTitle(R.string.alert_dialog_title_info)
							.setMessage(
									R.string.spectrum_show_can_not_save)
							.setPositiveButton(
									R.string.dialog_button_OK, null)
							.show();
				}
			}
		});

        markerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final MarkerSettingDialog dialog = new MarkerSettingDialog(
						SpectrumShowActivity.this, R.style.fullHeightDialog);
				// The dialog's checks come from H1 and V1, and setMarkersEnabled takes vertical
				// first, then horizontal; the value panels are shown or hidden to match.
				dialog.setChecks(graph.isH1Enabled(), graph.isV1Enabled());
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog1) {
						if (dialog.isConfirmed()) {
							graph.setMarkersEnabled(dialog.isVerticalChecked(), dialog.isHorizontalChecked());
                            display.refreshMarkers();
							if (dialog.isVerticalChecked()) {
								verticalMarkerPanel.setVisibility(View.VISIBLE);
                            }
							else {
								verticalMarkerPanel.setVisibility(View.GONE);
                            }
							
							if (dialog.isHorizontalChecked()) {
                                horizontalMarkerPanel.setVisibility(View.VISIBLE);
                            }
							else {
                                horizontalMarkerPanel.setVisibility(View.GONE);
                            }
						}
					}
				});
				dialog.show();
			}
		});
		
		peakButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final PeakMinSettingDialog dialog = new PeakMinSettingDialog(
						SpectrumShowActivity.this, R.style.fullHeightDialog);
				dialog.setChecks(display.peakVisible, display.traceVisible, display.minVisible);
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog1) {
						if (dialog.isConfirmed()) {
							// Changing a curve's visibility replaces its hold buffer with a
							// one-element array; as that length differs from a multi-point frame,
							// updateTrace reseeds the hold from the next frame instead of merging
							// old values.
							if (display.peakVisible != dialog.isPeakChecked())
								display.peakValues = new float[1];

							if (display.minVisible != dialog.isMinChecked())
								display.minValues = new float[1];

							display.peakVisible = dialog.isPeakChecked();
							display.traceVisible = dialog.isNormalChecked();
							display.minVisible = dialog.isMinChecked();

							// Reset restarts both holds the same way.
							if (dialog.resetPressed)
							{
								display.peakValues = new float[1];
								display.minValues = new float[1];
								dialog.resetPressed = false;
							}

							// Enabled flags change under the lock, then the graph is redrawn.
							graph.lock();
							try {
								display.peakLine.enabled = display.peakVisible;
								display.traceLine.enabled = display.traceVisible;
								display.minLine.enabled = display.minVisible;
							} finally {
								graph.unlock();
							}
							graph.invalidateView(false);
						}
					}
				});
				dialog.show();
			}
		});

		unitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

                // The button stays disabled until message 266 arrives, so a second press cannot
                // start another switch while this one runs.
                unitButton.setEnabled(false);

                // Samples are decoded relative to graph.getMinY(), which this switch moves, so old
                // holds would not line up with new samples and are restarted.
                display.peakValues = new float[1];
                display.minValues = new float[1];

                // switch the unit off the UI thread
                Thread unitThread = new Thread (new Runnable() {
                    @Override
                    public void run() {

                        graph.lock();
                        try {
                            // Unit, label and Y range change together under the lock, from dBmV
                            // (-70..0) to dBuV (-10..60) or back, both shifted by attenuation plus
                            // refOffset.
                            if (settings.unit == 0) {
                                graph.setLabelY(getString(R.string.spectrum_show_dBuV));
                                graph.setYRange(-10f + settings.getAttenuation() + refOffset, 60f + settings.getAttenuation() + refOffset);
                                settings.unit = 1;
                                display.unitMode = settings.unit;
                            } else {
                                graph.setLabelY(getString(R.string.spectrum_show_dBmV));
                                graph.setYRange(-70f + settings.getAttenuation() + refOffset, 0f + settings.getAttenuation() + refOffset);
                                settings.unit = 0;
                                display.unitMode = settings.unit;
                            }
                        } finally {
                            graph.unlock();
                        }

                        // The choice is saved at once, and 266 relabels and re-enables the button
                        // on the main thread.
                        SpectrumSettings.save(settings, getFilesDir()
                                .getAbsolutePath());

                        messageHandler.sendMessage(Message.obtain(messageHandler,
                                266));
                    }
                });

                unitThread.start();
			}
		});
	}

	/**
	 * Shows attenuation, bandwidth truncated to an int, and the start~stop range in MHz on the
	 * parameters button; start 54.0 and stop 1002.0 give "Freq(MHz):54.0~1002.0".
	 */
	private void updateInfoText() {
		parametersButton.setText(getText(R.string.spectrum_setting_Atten)
				+ String.valueOf(settings.getAttenuation()) + "\n"
				+ getText(R.string.spectrum_setting_RBW)
				+ String.valueOf((int)(settings.getBandwidth())) + "\n"
				+ "Freq(MHz):"
				+ String.valueOf(settings.startFreq) + "~"
				+ String.valueOf(settings.stopFreq));
	}

	/**
	 * Order matters: the window feature is requested before setContentView, buttons are looked up
	 * before BusyState disables some of them, display exists before a state stores it, and
	 * listeners are bound before connectAnalyzer can switch to LiveState.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.realworx_spectrum_show);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		// Only the first entry of the portDic list is used, cast to a raw Map.
		portInfo = (Map) getIntent().getParcelableArrayListExtra("portDic")
				.get(0);

		((TextView) findViewById(R.id.textTile))
				.setText(portInfo.get("analyzer_name") + "-"
						+ portInfo.get("switch_name") + "-"
						+ portInfo.get("port_name"));
		// Settings persist in the app files directory between sessions.
		settings = SpectrumSettings.load(getFilesDir().getAbsolutePath());
		graph = (SpectrumGraph) findViewById(R.id.spectrumGraph);
		backButton = (Button) findViewById(R.id.spectrum_show_btPort);
		backButton.setText(getText(R.string.Back));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SpectrumShowActivity.this.finish();
			}
		});

		indoorButton = (Button) findViewById(R.id.spectrum_show_indoorBtn);
		parametersButton = (Button) findViewById(R.id.spectrum_show_btParameters);
		saveButton = (Button) findViewById(R.id.spectrum_show_btSave);
		startButton = (Button) findViewById(R.id.spectrum_show_btStart);
		markerButton = (Button) findViewById(R.id.spectrum_show_btMarker);
		peakButton = (Button) findViewById(R.id.spectrum_show_btPeak);
		unitButton = (Button) findViewById(R.id.spectrum_show_btUnit);
		verticalMarkerPanel = (LinearLayout) findViewById(R.id.spectrum_show_pnvMarkerValue);
		horizontalMarkerPanel = (LinearLayout) findViewById(R.id.spectrum_show_pnhMarkerValue);
		h1Text = (TextView) findViewById(R.id.spectrum_show_h1_value);
		h2Text = (TextView) findViewById(R.id.spectrum_show_h2_value);
		v1Text = (TextView) findViewById(R.id.spectrum_show_v1_value);
		v2Text = (TextView) findViewById(R.id.spectrum_show_v2_value);

		v1Text.setTextColor(-16731920);
		v2Text.setTextColor(-65536);
		h1Text.setTextColor(-1001184);
		h2Text.setTextColor(-1);

		display = new SpectrumDisplay(v1Text, v2Text, h1Text, h2Text, graph);
		setState(new BusyState(display));
		bindListeners();
		connectAnalyzer();
	}

	/**
	 * Stops polling, persists settings, and pings the device on a new thread so onDestroy does not
	 * wait for it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (timer != null) {
			timer.cancel();
		}
		timer = null;

		SpectrumSettings.save(settings, getFilesDir().getAbsolutePath());

		new Thread(new Runnable() {
			@Override
			public void run() {
				connection.pingDevice();
			}
		}).start();
	}

	/**
	 * States of the stream: onRefresh handles message 257 and onActivate the Start button; each
	 * implementation sets up buttons and timer in its constructor.
	 */
	private interface ViewState {
		void onRefresh();

		void onActivate();
	}

	/**
	 * Waiting for a connection or after an error: save, peak and marker buttons are disabled,
	 * Start does nothing and refresh updates only marker texts. The timer is not cancelled here; a
	 * running task stops sending because it checks for LiveState.
	 */
	private class BusyState implements ViewState {
		private SpectrumDisplay display;

		public BusyState(SpectrumDisplay display) {
			this.display = display;
			saveButton.setEnabled(false);
			peakButton.setEnabled(false);
			markerButton.setEnabled(false);

			startButton.setText(R.string.spectrum_show_Start);
		}

		@Override
		public void onRefresh() {
			display.refreshMarkers();
		}

		@Override
		public void onActivate() {
		}
	}

	/**
	 * Polling: any earlier timer is cancelled, then a new one fires at once and every 500 ms.
	 */
	private class LiveState implements ViewState {
		private SpectrumDisplay display;

		public LiveState(SpectrumDisplay display) {
			this.display = display;
			saveButton.setEnabled(true);
			peakButton.setEnabled(true);
			markerButton.setEnabled(true);
			startButton.setText(R.string.spectrum_show_Pause);

			if (timer != null) timer.cancel();
			timer = new Timer();
			refreshTask = new TimerTask() {
				@Override
				public void run() {
					// The class check stops sends once the state has moved on, since BusyState
					// replaces this state without cancelling the timer.
					if (state.getClass() == LiveState.class)
						connection.sendStartCommand(dataHandler);
				}
			};
			timer.schedule(refreshTask, 0, 500);
		}

		@Override
		public void onRefresh() {
			display.redraw();
			display.refreshMarkers();
		}

		/**
		 * Start while live pauses.
		 */
		@Override
		public void onActivate() {
			setState(new StoppedState(display));
		}
	}

	/**
	 * Paused: buttons stay usable and Start resumes. The constructor cancels refreshTask and
	 * timer, relying on a LiveState having set them; both callers create it only from LiveState.
	 */
	private class StoppedState implements ViewState {
		private SpectrumDisplay display;

		public StoppedState(SpectrumDisplay display) {
			this.display = display;
			saveButton.setEnabled(true);
			peakButton.setEnabled(true);
			markerButton.setEnabled(true);
			startButton.setText(R.string.spectrum_show_Start);
			refreshTask.cancel();
			timer.cancel();
		}

		@Override
		public void onRefresh() {
			display.refreshMarkers();
		}

		@Override
		public void onActivate() {
			setState(new LiveState(display));
		}
	}

	/**
	 * Owns the three curves and the marker readouts. updateTrace merges a frame into the trace,
	 * peak-hold and minimum-hold arrays, and valueAt with refreshMarkers turns marker positions
	 * into text. Series values are interleaved x,y pairs, so n points take 2n floats.
	 */
	private class SpectrumDisplay {
		/**
		 * Formats are built once, when the display is constructed, from string resources.
		 */
		private final String h1DbmFormat = "H1: %.2f" + getString(R.string.spectrum_show_dBmV);
		private final String h2DbmFormat = "H2: %.2f" + getString(R.string.spectrum_show_dBmV);
		private final String h1DbuvFormat = "H1: %.2f" + getString(R.string.spectrum_show_dBuV);
		private final String h2DbuvFormat = "H2: %.2f" + getString(R.string.spectrum_show_dBuV);

		private final String v1Format = "V1: %.3f" + getString(R.string.spectrum_show_MHz);
		private final String v2Format = "V2: %.3f" + getString(R.string.spectrum_show_MHz);
		private final String v1DbmFormat = "V1: %.3f" + getString(R.string.spectrum_show_MHz)+", %.2f" + getString(R.string.spectrum_show_dBmV);
		private final String v2DbmFormat = "V2: %.3f" + getString(R.string.spectrum_show_MHz)+", %.2f" + getString(R.string.spectrum_show_dBmV);
		private final String v1DbuvFormat = "V1: %.3f" + getString(R.string.spectrum_show_MHz)+", %.2f" + getString(R.string.spectrum_show_dBuV);
		private final String v2DbuvFormat = "V2: %.3f" + getString(R.string.spectrum_show_MHz)+", %.2f" + getString(R.string.spectrum_show_dBuV);


		private SpectrumGraph spectrumGraph;

		public Series traceLine;
		public Series peakLine;
		public Series minLine;

		public boolean traceVisible = true;
		public boolean peakVisible;
		public boolean minVisible;
		/**
		 * Per-point holds; null or a length different from the frame makes updateTrace copy the
		 * next frame as a fresh start.
		 */
		public float[] peakValues = null;
		public float[] minValues = null;
		/**
		 * 0 for dBmV, 1 for dBuV; selects the Y range and marker formats.
		 */
		public int unitMode = 0;

		private TextView v1Text, v2Text, h1Text, h2Text;

		/**
		 * NaN start values never compare equal, so the first refreshMarkers always writes the
		 * texts.
		 */
		private float lastV1 = Float.NaN, lastV2 = Float.NaN, lastH1 = Float.NaN, lastH2 = Float.NaN;
		private float lastV1Level = Float.NaN, lastV2Level = Float.NaN;
		
		public SpectrumDisplay(TextView v1Text, TextView v2Text,
				TextView h1Text, TextView h2Text, SpectrumGraph spectrumGraph) {
			this.v1Text = v1Text;
			this.v2Text = v2Text;
			this.h1Text = h1Text;
			this.h2Text = h2Text;
			this.spectrumGraph = spectrumGraph;
		}

		/**
		 * Returns the level at frequency val from the peak curve if shown, else the minimum curve
		 * if shown, else the trace, using the nearer of the two bracketing points and the lower
		 * one on a tie. With values [1,a,2,b,3,c] and val 2.6 the pair at index 2 brackets it, 0.6
		 * > 0.4, so c is returned. NaN comes back when val lies outside the curve or it has fewer
		 * than two points.
		 */
		private float valueAt(float val) {
			spectrumGraph.lock();
			try {
				Series s = peakVisible ? peakLine : (minVisible ? minLine : traceLine);
				if (s.values == null)
					return Float.NaN;
				// last = length - 3 keeps i + 3 inside the array while i steps over x positions.
				for (int i = 0, last = s.values.length - 3; i < last; i += 2) {
					if (s.values[i] <= val && s.values[i + 2] >= val) {
						if (val - s.values[i] > s.values[i + 2] - val)
							return s.values[i + 3];
						else
							return s.values[i + 1];
					}
				}
				return Float.NaN;
			} finally {
				spectrumGraph.unlock();
			}
		}

		public void redraw() {
			spectrumGraph.invalidateView(false);
		}

		/**
		 * Frames with no data are ignored. x positions are spread evenly: 500 samples from 550 to
		 * 650 MHz give step 100/499, about 0.2004 MHz. The Y range is reset from the frame's
		 * settings on every call.
		 */
		public void updateTrace(SpectrumFrame frame) {
			if (frame.data.length == 0)
				return;
			
			float step = (frame.settings.stopFreq - frame.settings.startFreq)
					/ (frame.data.length - 1);

			SpectrumGraph graph = spectrumGraph;
			Series trace = traceLine;
			Series peak = peakLine;
			Series min = minLine;

			graph.lock();
			try {
				graph.setXRange(frame.settings.startFreq, frame.settings.stopFreq);

				if (unitMode == 0)
					graph.setYRange(-70f + frame.settings.getAttenuation() + refOffset, 0f + frame.settings.getAttenuation() + refOffset);
				else
					graph.setYRange(-10f + frame.settings.getAttenuation() + refOffset, 60f + frame.settings.getAttenuation() + refOffset);

				// Arrays are reallocated only when the point count changes; otherwise they are
				// overwritten in place.
				if (frame.data.length * 2 != trace.values.length)
					trace.values = new float[frame.data.length * 2];
				// Peak hold keeps the per-point maximum over frames and minimum hold below keeps
				// the per-point minimum.
				if (peakValues == null) {
					peakValues = new float[frame.data.length];
					System.arraycopy(frame.data, 0, peakValues, 0, frame.data.length);
				} else if (peakValues.length != frame.data.length) {
					peakValues = new float[frame.data.length];
					System.arraycopy(frame.data, 0, peakValues, 0, frame.data.length);
				} else {
					for (int i = 0, count = frame.data.length; i < count; ++i) {
						if (peakValues[i] < frame.data[i]) {
							peakValues[i] = frame.data[i];
						}
					}
				}
				if (peakValues.length * 2 != peak.values.length)
					peak.values = new float[peakValues.length * 2];
				
				if (minValues == null) {
					minValues = new float[frame.data.length];
					System.arraycopy(frame.data, 0, minValues, 0, frame.data.length);
				} else if (minValues.length != frame.data.length) {
					minValues = new float[frame.data.length];
					System.arraycopy(frame.data, 0, minValues, 0, frame.data.length);
				} else {
					for (int i = 0, count = frame.data.length; i < count; ++i) {
						if (minValues[i] > frame.data[i]) {
							minValues[i] = frame.data[i];
						}
					}
				}
				
				if (minValues.length * 2 != min.values.length)
					min.values = new float[minValues.length * 2];


				float start = frame.settings.startFreq;
				for (int i = 0, count = peakValues.length; i < count; ++i) {
					peak.values[i * 2] = i * step + start;
					peak.values[i * 2 + 1] = peakValues[i];
				}
				for (int i = 0, count = frame.data.length; i < count; ++i) {
					trace.values[i * 2] = i * step + start;
					trace.values[i * 2 + 1] = frame.data[i];
				}
				for (int i = 0, count = minValues.length; i < count; ++i) {
					min.values[i * 2] = i * step + start;
					min.values[i * 2 + 1] = minValues[i];
				}
				peak.enabled = peakVisible;
				trace.enabled = traceVisible;
				min.enabled = minVisible;

				// frame.data goes to SpectrumFrame.recycle after its values were copied into the
				// series, so this method keeps no reference to it.
				SpectrumFrame.recycle(frame.data);
			} finally {
				graph.unlock();
			}
		}

		/**
		 * Updates the four marker texts only when V1 or H1 is enabled and some position or level
		 * changed since the last write. A NaN level is unequal to itself, so while a level is NaN
		 * the texts are rewritten on every call, and that marker shows only its frequency.
		 */
		public void refreshMarkers() {
			SpectrumGraph spectrumGraph = this.spectrumGraph;
			TextView v1Text = this.v1Text;
			TextView v2Text = this.v2Text;
			TextView h1Text = this.h1Text;
			TextView h2Text = this.h2Text;
			if (spectrumGraph.isV1Enabled() || spectrumGraph.isH1Enabled()) {
				float v1 = spectrumGraph.getV1MarkerValue(), v2 = spectrumGraph.getV2MarkerValue(), h1 = spectrumGraph
						.getH1MarkerValue(), h2 = spectrumGraph
						.getH2MarkerValue();
				float v1Level = valueAt(v1);
				float v2Level = valueAt(v2);
				if (v1 != lastV1 || v2 != lastV2 || h1 != lastH1
						|| h2 != lastH2 || v1Level != lastV1Level
						|| v2Level != lastV2Level) {
					lastV1 = v1;
					lastV2 = v2;
					lastH1 = h1;
					lastH2 = h2;
					lastV1Level = v1Level;
					lastV2Level = v2Level;

					if (unitMode == 0) {
						h1Text.setText(String.format(h1DbmFormat, h1));
						h2Text.setText(String.format(h2DbmFormat, h2));
						if (Float.isNaN(v1Level)) {
							v1Text.setText(String.format(v1Format, v1));
						} else {
							v1Text.setText(String.format(v1DbmFormat, v1,
									v1Level));
						}
						if (Float.isNaN(v2Level)) {
							v2Text.setText(String.format(v2Format, v2));
						} else {
							v2Text.setText(String.format(v2DbmFormat, v2,
									v2Level));
						}
					}
					else {
						h1Text.setText(String.format(h1DbuvFormat, h1));
						h2Text.setText(String.format(h2DbuvFormat, h2));
						if (Float.isNaN(v1Level)) {
							v1Text.setText(String.format(v1Format, v1));
						} else {
							v1Text.setText(String.format(v1DbuvFormat, v1,
									v1Level));
						}
						if (Float.isNaN(v2Level)) {
							v2Text.setText(String.format(v2Format, v2));
						} else {
							v2Text.setText(String.format(v2DbuvFormat, v2,
									v2Level));
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the main thread; 259, 261, 262 and 263 show an alert and drop back to BusyState,
	 * which disables saving, peak and marker buttons.
	 */
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 257: // refresh
					state.onRefresh();
					break;
				case 260: { // stop refresh
					setState(new BusyState(display));
					break;
				}
				case 256: { // exit
					finish();
					break;
				}
				case 259: { // start failed
					new Builder(SpectrumShowActivity.this)
							.setTitle(R.string.alert_dialog_title_error)
							.setMessage(R.string.spectrum_show_start_fail)
							.setPositiveButton(R.string.dialog_button_OK, null)
							.show();
					setState(new BusyState(display));
					break;
				}
				case 265: { // save failed
					new Builder(SpectrumShowActivity.this)
							.setTitle(R.string.alert_dialog_title_error)
							.setMessage(R.string.spectrum_show_save_fail)
							.setPositiveButton(R.string.dialog_button_OK, null)
							.show();
					break;
				}
				case 264: { // saved
					new Builder(SpectrumShowActivity.this)
							.setTitle(R.string.alert_dialog_title_info)
							.setMessage(R.string.spectrum_show_save_ok)
							.setPositiveButton(R.string.dialog_button_OK, null)
							.show();
					break;
				}
				case 261: { // disconnected
					new Builder(SpectrumShowActivity.this)
							.setTitle(R.string.alert_dialog_title_error)
							.setMessage(R.string.spectrum_show_disconnect)
							.setPositiveButton(R.string.dialog_button_OK, null)
							.show();
					setState(new BusyState(display));
					break;
				}
				case 262: { // port busy
					new Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_warning)
							.setMessage(R.string.spectrum_show_port_busy)
							.setPositiveButton(R.string.dialog_button_OK, null).show();
					setState(new BusyState(display));
					break;
				}
				case 263: { // port taken over
					new Builder(SpectrumShowActivity.this).setTitle(R.string.alert_dialog_title_warning)
							.setMessage(R.string.spectrum_show_port_reaved)
							.setPositiveButton(R.string.dialog_button_OK, null).show();
					setState(new BusyState(display));
					break;
				}

				case 266: { // unit switched
					// The label names the unit the next press switches to, matching
					// applyGraphSettings.
					unitButton.setText((settings.unit == 1)?R.string.spectrum_show_dBmV:R.string.spectrum_show_dBuV);
					unitButton.setEnabled(true);
					graph.invalidateView(false);
					break;
				}
			}
		}
	}

    /**
     * Receives device replies for the handler given to sendStartCommand: code 12848 carries
     * settings, 12341 a packed trace. It runs on the main thread, so it updates views and shows
     * toasts directly.
     */
    private Handler dataHandler = new Handler() {// 处理传回的消息
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12848:
				ProtocolMessage message = (ProtocolMessage) msg.obj;
				byte[] data = message.getPayload();
				lastFrame = message.getPayload();
				// A settings frame needs at least 32 bytes and byte 2 equal to 1; attenuation is a
				// short at offset 10 and bandwidth a long at offset 46, both turned into setting
				// indexes.
				if (data.length >= 32 && data[2] == 1) {// 判断帧的长度
					settings.attenuationIndex = settings
							.indexForAttenuation(ByteCodec.readShort(data, 10));
					settings.mode = settings
							.indexForBandwidth(ByteCodec.readLong(data, 46));

					ByteCodec.readUnsignedShort(data, 12);
					// The frame gives a centre frequency and a span in Hz; centre 600000000 and
					// span 100000000 yield 550 to 650 MHz.
					double start = ByteCodec.readLong(data, 14);
					double range = ByteCodec.readLong(data, 22);

					settings.startFreq = (float) ((start / 1000000) - (range / 1000000 / 2));
					settings.stopFreq = (float) ((start / 1000000) + (range / 1000000 / 2));
					axisMin = settings.startFreq - 0.000001f;
					axisMax = settings.stopFreq - 0.000001f;

					if (data[5] < modeNames.length)// 判断工作模式是否在预设内
						modeName = modeNames[data[5]];

					Toast toast = Toast.makeText(SpectrumShowActivity.this,
                                        getString(R.string.spectrum_show_start_wait), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					applyGraphSettings();
					if (settings.enabled) {
						indoorButton.setText(R.string.outdoor);
						graph.setBackColor(Color.BLACK);
						graph.setH2MarkerValue(-1);
						graph.setTextColor(Color.WHITE);
						graph.setSeriesColors(new int[] { 1 },new int[] { getResources().getColor(R.color.diagram_spectrum_line)});
					} else {
						indoorButton.setText("Indoor");
						graph.setBackColor(Color.WHITE);
						graph.setH2MarkerValue(-1.6711936E07F);
						graph.setTextColor(Color.BLACK);
						graph.setSeriesColors(new int[] { 1 },new int[] { Color.BLUE });
					}
					// Listeners are bound again and streaming goes live; each accepted settings
					// frame restarts the timer through a new LiveState.
					bindListeners();
					setState(new LiveState(display));
				}
				break;
			case 12341:
				message = (ProtocolMessage) msg.obj;
				byte data2[] = message.getPayload();
				// Maps the settings window onto the 125 five-byte groups through the axis bounds;
				// when both come from the same settings, start is 0 and end 125, giving 500
				// samples.
				if (data2.length >= 625) {
					float fstart = settings.startFreq;
					float fend = settings.stopFreq;
					int start = (int) ((fstart - axisMin) / (axisMax - axisMin) * 125f);
					if (start < 0) {
						start = 0;
					}
					int end = (int) ((fend - axisMin) / (axisMax - axisMin) * 125f);
					int datalen = (end - start) * 4;
					float[] graphData = new float[datalen];
					Arrays.fill(graphData, 0f);
					// every 5-byte group packs four 10-bit samples
					for (int i = start; i < end; i++) {
						// Each group unpacks into four 10-bit values from bytes i*5+1 to i*5+5;
						// bytes 0xFF,0xC0 give a first value of (0xFF<<2)|(0xC0>>6) = 1023. The
						// factor 0.068359375 is 70/1024, so raw 0..1023 spans nearly 70 dB above
						// graph.getMinY(), the width of the dBmV axis.
						graphData[(i - start) * 4] = (((data2[i*5+1] & 0xff)<<2)|((data2[i*5+2]&0xff)>>6)) * 0.068359375f + graph.getMinY();
						graphData[(i - start) * 4+1] = (((data2[i*5+2] & 0x3f)<<4)|((data2[i*5+3]&0xff)>>4)) * 0.068359375f + graph.getMinY();
						graphData[(i - start) * 4+2] = (((data2[i*5+3] & 0xf)<<6)|((data2[i*5+4]&0xff)>>2)) * 0.068359375f + graph.getMinY();
						graphData[(i - start) * 4+3] = (((data2[i*5+4] & 0x3)<<8)|((data2[i*5+5]&0xff))) * 0.068359375f + graph.getMinY();
					}
					// The frame carries the live settings object, from which updateTrace takes the
					// window and attenuation.
					SpectrumFrame frame = new SpectrumFrame(0, 0, settings,
							graphData);

					display.updateTrace(frame);
					display.redraw();
					display.refreshMarkers();
					
					/* Hide the progress dialog when trace displays. */
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();						
					}
				}
				break;
			}
		}
	};

}
