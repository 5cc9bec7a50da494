/*
 * Draws one or more series of interleaved x,y pairs over linear or decade-scaled axes on a
 * SurfaceView, with up to four draggable marker lines, and renders on its own thread. Setters
 * store state and call invalidateView, which only raises pending flags. The run loop polls those
 * flags about every 33 ms. When the axes flag is set, drawAxes lays out margins and paints
 * background, grid and labels into frontBuffer. drawSeries then copies frontBuffer into
 * imageBuffer, draws the series, peak and minimum arrows over it, and the result is blitted to the
 * surface with the markers on top. bufferLock, frontBufferLock and imageBufferLock guard the data,
 * the axes bitmap and the composed frame, and nothing is drawn until surfaceChanged has created
 * both bitmaps.
 */
package com.selnovio.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selnovio.lib.ui.series.Series;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Runnable so the view itself is the body of the render thread started in
 * surfaceCreated, and SurfaceHolder.Callback so surface events allocate the bitmaps and start and
 * stop that thread.
 */
@SuppressLint("DefaultLocale")
public class SpectrumGraph extends
		SurfaceView implements
		Runnable,
		SurfaceHolder.Callback {

	/**
	 * Every range setter clamps its bounds to ±2^30 (1073741824). drawAxes computes tick values as
	 * int products n * step, with step at most 500000000. The clamp keeps those products, roughly
	 * ±1.57e9, inside int range.
	 */
	private static final float MAX_ABS_VALUE = (float)Math.pow(2.0, 30.0);
	/**
	 * Process-wide switch. When true, drawAxes installs an anti-alias draw filter on every axes
	 * canvas. drawSeries installs the filter only when smoothCurrent is also true.
	 */
	public static boolean antiAlias = false;
	/**
	 * Candidate tick steps in a 1-2-5 sequence for linear axes. drawAxes takes the first step for
	 * which range / step falls below the tick budget. If no entry qualifies, the loop leaves the
	 * last entry, 500000000, in place.
	 */
	private static final int[] NICE_STEPS_125 = new int[] {1, 2, 5, 10, 20, 50,
			100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000,
			1000000, 2000000, 5000000, 10000000, 20000000, 50000000, 100000000,
			200000000, 500000000};
	/**
	 * Candidate steps for coordinateType 1. On that axis a value is an exponent, so a step of 1
	 * puts one major tick on every decade.
	 */
	private static final int[] DECADE_STEPS = new int[] {1, 10, 100, 1000,
			10000, 100000, 1000000, 10000000, 100000000};
	/**
	 * Minor tick offsets for the digits 2 to 9 inside one decade, as fractions of the decade's
	 * pixel width. log10(2) is about 0.301, so with a decade 200 px wide the "2" tick sits about
	 * 60 px past the major tick.
	 */
	private static final double[] LOG_TICK_FRACTIONS = new double[] { Math.log10(2.0), Math.log10(3.0), Math.log10(4.0), Math.log10(5.0), Math.log10(6.0), Math.log10(7.0), Math.log10(8.0), Math.log10(9.0) };
	/**
	 * Long dash (5 px on, 5 off) for the main grid lines; the short dash below is used only for
	 * the minor lines inside a decade.
	 */
	private static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[] { 5f, 5f }, 0f);
	private static final DashPathEffect SHORT_DASH_EFFECT = new DashPathEffect(new float[] { 2.5f, 2.5f }, 0f);

	/**
	 * Process-wide choice for linear axes. True picks steps from NICE_STEPS_125. False draws
	 * eleven evenly spaced X ticks and a Y tick on every multiple of 10.
	 */
	public static boolean useNiceSteps = true;

	// Cached view state
	private int viewHeight;
	/**
	 * viewWidth and viewHeight are written only by surfaceChanged. Until then they are 0, so any
	 * layout or gradient computed earlier is based on a zero size.
	 */
	private int viewWidth;

	/**
	 * Axis range in data units. drawAxes and drawSeries each skip their work while a max is not
	 * above its min.
	 */
	private float maxX;
	private float maxY;
	private float minX;
	private float minY;
	private int textColor = Color.GREEN;
	private int backColor = Color.BLACK;
	private int backColor2 = Color.BLACK;
	private int coordinateColor = Color.GREEN;
	private int assistantLineColor = Color.GREEN;
	/**
	 * Guards data and imageRedrawPending, and is held for the whole of drawSeries. It is exposed
	 * through lock() and unlock() so callers can change Series contents between frames.
	 */
	private final Lock bufferLock = new ReentrantLock();
	private Series[] data;
	private float textSize;
	/**
	 * Grid selector read by drawAxes: 1 draws vertical lines, 2 draws horizontal lines, 3 draws
	 * both, and any other value draws none.
	 */
	private int assistantLine = 0;
	private String labelX = "";
	private String labelY = "";
	private boolean multiBackColor = false;
	// 是否显示X轴标注
	private boolean showXCoordinate = true;
	// 是否显示Y轴标注
	private boolean showYCoordinate = true;
	/**
	 * When true, X labels are dates: startDate plus value * secondsPerUnit seconds. startDate must
	 * be set before this is enabled.
	 */
	private boolean showDateTimeInX = false;
	// 是否显示峰值
	private boolean showPeak = false;
	// 是否显示谷值
	private boolean showMin = false;
	/**
	 * Lets drawSeries anti-alias the series. It has an effect only together with the static
	 * antiAlias flag.
	 */
	private boolean smoothCurrent = true;
	/**
	 * Divisor for the column width of style 4. A value of 0 makes drawSeries derive the width from
	 * the data instead.
	 */
	private int continuousCuboidCount = 0;
	/**
	 * 0 draws linear axes; 1 treats axis values as powers of ten.
	 */
	private int coordinateType = 0;
	/**
	 * When enabled, the four margin strips around the plot are filled with coordinateAreaColor, so
	 * only the plot area shows the background.
	 */
	private boolean coordinateAreaEnabled = false;
	private int coordinateAreaColor = 0;
	// 直接绘制，不插值
	private boolean simpleDraw = false;
	// Double buffering for continuous rendering
	private final Lock frontBufferLock = new ReentrantLock();
	/**
	 * Holds only the axes layer. It is repainted only when frontRedrawPending is set and is copied
	 * as the background of every series frame.
	 */
	private Bitmap frontBuffer;
	private final Lock imageBufferLock = new ReentrantLock();
	/**
	 * Holds the composed frame, axes plus series. It is blitted to the surface every frame and
	 * copied by getImage.
	 */
	private Bitmap imageBuffer;
	/**
	 * Both flags are set by invalidateView and cleared at the end of drawAxes and drawSeries. In
	 * run, a pending axes redraw also redraws the series.
	 */
	private boolean frontRedrawPending = false;
	private boolean imageRedrawPending = false;
	// Control variables for the cuboid drawing
	private int[] cuboidColors = null;
	private int cuboidColorIndex = -1;
	// Rendering thread management
	private SurfaceHolder holder;
	/**
	 * Set before the render thread starts and cleared in surfaceDestroyed. run checks it once per
	 * loop, so the thread ends after the frame in progress.
	 */
	private boolean running;
	/**
	 * End time of the previous loop pass, used to hold the loop to about one pass per 33 ms.
	 */
	private long lastFrameTime = 0;

	private Paint textPaint = new Paint();
	private Paint backGradientPaint = new Paint();
	private Paint coordinateAreaPaint = new Paint();
	private Paint assistantPaint = new Paint();
	private Paint assistantDashPaint = new Paint();
	private Paint coordinatePaint = new Paint();
	private Paint cuboidPaint = new Paint();
	private Paint linePaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Paint peakPaint = new Paint();
	private Paint minPaint = new Paint();
	private Path linePath = new Path();
	private Path peakPath = new Path();
	private Path minPath = new Path();
	// 绘图辅助对象
	private float[] lineOutput = null;
	private float[] linePoints = null;
	private float[] simplifiedPoints = null;
	private float[] simplifyBuffer = null;
	private Date startDate;
	private int secondsPerUnit;
	/**
	 * Base margins in pixels. The public getters add the matching *Extra value, which
	 * setMarkersEnabled uses to reserve space for the markers.
	 */
	private int leftMargin;
	private int topMargin;
	private int rightMargin;
	private int bottomMargin;
	private int leftExtra = 0;
	private int rightExtra = 0;
	private int topExtra = 0;
	private int bottomExtra = 0;
	/**
	 * Plot area in view pixels. It is recomputed whenever the margins or the size change and is
	 * passed to all four markers as their bounds.
	 */
	private Rect plotRect;
	/**
	 * When false, V2 and H2 are neither drawn nor hit-tested, so only one marker of each pair
	 * stays active.
	 */
	private boolean doubleMarkerEnabled = true;
	private Indicator h1Marker;
	private Indicator v1Marker;
	private Indicator v2Marker;
	private Indicator h2Marker;
	private boolean v1Enabled;
	private boolean h1Enabled;
	private int arrowSize;
	/**
	 * Markers being dragged in the current gesture. They are set on down or move and cleared on
	 * up, and the dragged one is drawn last so it stays on top of its partner.
	 */
	private Indicator draggedHMarker;
	private Indicator draggedVMarker;
	private StateListener markerListener;

	/**
	 * Every constructor funnels into initMarkersAndPaints, which also registers this view as its
	 * own surface callback.
	 */
	public SpectrumGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initMarkersAndPaints();
	}

	public SpectrumGraph(Context context, AttributeSet attrs) {
		super(context, attrs);

		initMarkersAndPaints();
	}

	public SpectrumGraph(Context context) {
		super(context);

		initMarkersAndPaints();
	}

	/**
	 * Runs in two passes over the same settings. The first pass fixes bottom, right and left
	 * margins from the widths of the labels that will be drawn, so the plot rect fits them. The
	 * second pass paints background, grid, ticks, labels and axis lines with that layout. The left
	 * margin depends on the widest Y label, so it has to be measured before anything is drawn. run
	 * holds frontBufferLock around this call, so invalidateView(true) cannot set the flag mid-draw
	 * and then have it cleared at the end.
	 */
	private void drawAxes(Canvas canvas) {
		float xRange = maxX - minX;
		float yRange = maxY - minY;
		// A range that is zero or reversed draws nothing and still clears the flag, so frontBuffer
		// keeps its old content until the next invalidation.
		if (xRange < Float.MIN_VALUE || yRange < Float.MIN_VALUE) {
			frontRedrawPending = false;
			return;
		}
		int stepIdx;
		Rect contentRect;
		// Bottom margin is one text row for tick labels plus one row for the axis title when there
		// is one. With textSize 26 and a title, that is 26 * 2 + 5 = 57. At this point contentRect
		// still uses the previous left margin.
		if (showXCoordinate) {
			if (labelX.length() > 0) {
				bottomMargin = (int) textSize * 2 + 5;
				contentRect = new Rect(this.getLeftMargin(), this.getTopMargin(),
						viewWidth - this.getRightMargin(), viewHeight
								- this.getBottomMargin());
			} else {
				bottomMargin = (int) textSize + 5;
				contentRect = new Rect(this.getLeftMargin(), this.getTopMargin(),
						viewWidth - this.getRightMargin(), viewHeight
								- this.getBottomMargin());
			}
		} else {
			if (labelX.length() > 0) {
				bottomMargin = (int) textSize + 5;
				contentRect = new Rect(this.getLeftMargin(), this.getTopMargin(),
						viewWidth - this.getRightMargin(), viewHeight
								- this.getBottomMargin());
			} else {
				bottomMargin = (int) textSize / 2 + 5;
				contentRect = new Rect(this.getLeftMargin(), this.getTopMargin(),
						viewWidth - this.getRightMargin(), viewHeight
								- this.getBottomMargin());
			}
		}
		// Markers get bounds now for the new bottom margin, and again below once the left margin
		// is known.
		plotRect = contentRect;
		v1Marker.setBounds(contentRect);
		v2Marker.setBounds(plotRect);
		h1Marker.setBounds(plotRect);
		h2Marker.setBounds(plotRect);
		// Leaves room for half of the rightmost label, since labels are centred on their ticks.
		// For maxX 5000 this is half the width of "5000", plus 5. At 10000 and above it measures
		// the sample "9.9E9", which matches the mantissa-exponent labels.
		if (showXCoordinate) {
			if (maxX < 10000f) {
				rightMargin = (int) (textPaint.measureText(String
						.valueOf((int) maxX)) / 2) + 5;
			} else {
				rightMargin = (int) (textPaint.measureText("9.9E9") / 2) + 5;
			}
		} else {
			rightMargin = (int) (textSize / 2) + 5;
		}
		// The measuring pass must follow the same tick selection as the drawing pass below, or the
		// left margin will not fit the labels actually drawn.
		switch (coordinateType) {
		case 0:
			if (useNiceSteps) {
				int leftTextWidth = 0;
				if (showYCoordinate) {
					// Y tick budget is the plot height divided by the larger of textSize and 30,
					// then divided by 1.5, plus 1. For a 300 px plot with textSize 20: 300 / 30 =
					// 10, 10 / 1.5 = 6.67, truncated to 6, plus 1 gives 7. For a range of 0 to
					// 100, steps 1, 2, 5 and 10 give 100, 50, 20 and 10 ticks; 20 gives 5, which
					// is under 7, so the step is 20.
					float measure = textSize < 30f ?
							(viewHeight - this.getTopMargin() - this.getBottomMargin()) / 30f :
							(viewHeight - this.getTopMargin() - this.getBottomMargin()) / textSize;
					int yTicks = (int) (measure / 1.5) + 1;
					int niceValue = 1;
					for (stepIdx = 0; stepIdx < NICE_STEPS_125.length; stepIdx++) {
						niceValue = NICE_STEPS_125[stepIdx];
						if ((maxY - minY) / niceValue < yTicks) {
							break;
						}
					}
					// int division truncates toward zero, so the loop starts one step below minY /
					// step and skips values under minY. For minY -35 and step 20: (int) -1.75 =
					// -1, minus 1 gives -2. That yields -40, which is skipped, then -20, 0, 20 and
					// so on.
					int n = (int) (minY / niceValue) - 1;
					while (n * niceValue <= maxY) {
						int value = n * niceValue;
						if (value < minY) {
							n++;
							continue;
						}
						String label = String.valueOf(value);
						// Large labels are shortened to first digit, second digit and an exponent
						// of digit count minus one. 25000 becomes "2.5E4" and -12000 becomes
						// "-1.2E4". The remaining digits are dropped without rounding.
						if (value >= 10000) {
							label = label.substring(0, 1) + "."
									+ label.substring(1, 2) + "E"
									+ String.valueOf(label.length() - 1);
						} else if (value <= -1000) {
							label = "-" + label.substring(1, 2) + "."
									+ label.substring(2, 3) + "E"
									+ String.valueOf(label.length() - 2);
						}
						float w = textPaint.measureText(label);
						if (w > leftTextWidth) {
							leftTextWidth = (int) w;
						}
						n++;
					}
				}

				// The left margin is the widest Y label plus 5. When there is a Y title, one text
				// height is added, because the title is drawn rotated in that column.
				if (labelY.length() > 0) {
					leftMargin = (int) textSize + 5 + leftTextWidth;
					contentRect = new Rect(this.getLeftMargin(),
							this.getTopMargin(), viewWidth
									- this.getRightMargin(), viewHeight
									- this.getBottomMargin());
				} else {
					leftMargin = 5 + leftTextWidth;
					contentRect = new Rect(this.getLeftMargin(),
							this.getTopMargin(), viewWidth
									- this.getRightMargin(), viewHeight
									- this.getBottomMargin());
				}

			} else {
				// The fixed-step layout labels every multiple of 10, so it is measured here the
				// same way.
				int leftTextWidth = 0;
				if (showYCoordinate) {
					int n = (int) (minY / 10) - 1;
					while (n * 10 <= maxY) {
						int value = n * 10;
						if (value < minY) {
							n++;
							continue;
						}
						String label = String.valueOf(value);
						if (value >= 10000) {
							label = label.substring(0, 1) + "."
									+ label.substring(1, 2) + "E"
									+ String.valueOf(label.length() - 1);
						} else if (value <= -1000) {
							label = "-" + label.substring(1, 2) + "."
									+ label.substring(2, 3) + "E"
									+ String.valueOf(label.length() - 2);
						}
						float w = textPaint.measureText(label);
						if (w > leftTextWidth) {
							leftTextWidth = (int) w;
						}
						n++;
					}
				}

				if (labelY.length() > 0) {
					leftMargin = (int) textSize + 5 + leftTextWidth;
					contentRect = new Rect(this.getLeftMargin(),
							this.getTopMargin(), viewWidth
									- this.getRightMargin(), viewHeight
									- this.getBottomMargin());
				} else {
					leftMargin = 5 + leftTextWidth;
					contentRect = new Rect(this.getLeftMargin(),
							this.getTopMargin(), viewWidth
									- this.getRightMargin(), viewHeight
									- this.getBottomMargin());
				}

			}
			plotRect = contentRect;
			v1Marker.setBounds(contentRect);
			v2Marker.setBounds(plotRect);
			h1Marker.setBounds(plotRect);
			h2Marker.setBounds(plotRect);
			break;
		// In decade mode a value is an exponent, so widths are measured on the text of 10^value.
		// From 10^4 up the label is "1.0E" plus the exponent, so value 5 gives "1.0E5". Below that
		// it is the double's text, so value 2 gives "100.0".
		case 1:
			int leftTextWidth = 0;
			if (showYCoordinate) {
				float measure = textSize < 30f ?
						(viewHeight - this.getTopMargin() - this.getBottomMargin()) / 30f :
						(viewHeight - this.getTopMargin() - this.getBottomMargin()) / textSize;
				int yTicks = (int) (measure / 1.5) + 1;
				int chosenStep = 1;
				for (stepIdx = 0; stepIdx < DECADE_STEPS.length; stepIdx++) {
					chosenStep = DECADE_STEPS[stepIdx];
					if ((maxY - minY) / chosenStep < yTicks) {
						break;
					}
				}
				int n = (int) (minY / chosenStep) - 1;
				while (n * chosenStep <= maxY) {
					int value = n * chosenStep;
					if (value < minY) {
						n++;
						continue;
					}
					String label = String.valueOf(Math.pow(10, value));

					// The tick is 10 to the power value, so value is its exponent.
					if (Math.pow(10, value) >= 10000) {
						label = "1.0E" + String.valueOf(value);
					} else if (Math.pow(10, value) <= -1000) {
						label = "-" + label.substring(1, 1) + "."
								+ label.substring(2, 1) + "E"
								+ String.valueOf(label.length() - 2);
					}
					float w = textPaint.measureText(label);
					if (w > leftTextWidth) {
						leftTextWidth = (int) w;
					}
					n++;
				}
			}
			if (labelY.length() > 0) {
				leftMargin = (int) textSize + 5 + leftTextWidth;
				contentRect = new Rect(this.getLeftMargin(),
						this.getTopMargin(), viewWidth
								- this.getRightMargin(), viewHeight
								- this.getBottomMargin());
			} else {
				leftMargin = 5 + leftTextWidth;
				contentRect = new Rect(this.getLeftMargin(),
						this.getTopMargin(), viewWidth
								- this.getRightMargin(), viewHeight
								- this.getBottomMargin());
			}
			plotRect = contentRect;
			v1Marker.setBounds(contentRect);
			v2Marker.setBounds(plotRect);
			h1Marker.setBounds(plotRect);
			h2Marker.setBounds(plotRect);
			break;
		}
		// renderFrontBuffer builds a new Canvas on every call, so the filter has to be installed
		// each time.
		if (antiAlias) {
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG));
		}
		// The gradient runs top to bottom from backColor to backColor2. Its endpoints come from
		// the view size at the time the shader was last rebuilt, in initMarkersAndPaints or a back
		// color setter. The rect reaches one pixel past each edge so no border is left unpainted.
		if (multiBackColor) {
			canvas.drawRect(
					new RectF(-1, -1, viewWidth + 2, viewHeight + 2),
					backGradientPaint);
		} else {
			canvas.drawColor(backColor);
		}

		if (coordinateAreaEnabled) {
			canvas.drawRect(new RectF(0, 0, getLeftMargin(), viewHeight), coordinateAreaPaint);
			canvas.drawRect(new RectF(getLeftMargin(), viewHeight - getBottomMargin(), viewWidth - getRightMargin(), viewHeight), coordinateAreaPaint);
			canvas.drawRect(new RectF(viewWidth - getRightMargin(), 0, viewWidth, viewHeight), coordinateAreaPaint);
			canvas.drawRect(new RectF(getLeftMargin(), 0, viewWidth - getRightMargin(), getTopMargin()), coordinateAreaPaint);
		}
		switch (coordinateType) {
		case 0:
			if (useNiceSteps) {
				// X tick budget is the plot width divided by the larger of the widest label and
				// 30, then divided by 1.5, with no +1. For a 600 px plot and 40 px labels: 15 /
				// 1.5 = 10. For 0 to 1000, step 100 gives 10 ticks, which is not under 10, so the
				// step becomes 200.
				float xMeasuredWidth = maxX < 10000f ? textPaint.measureText(String.valueOf((int) maxX) + " ")
						: textPaint.measureText("9.9E9");
				if (xMeasuredWidth < 30f) {
					xMeasuredWidth = 30f;
				}
				float xTickSpace = (viewWidth - this.getLeftMargin() - this
						.getRightMargin()) / xMeasuredWidth;
				int xTicks = (int) (xTickSpace / 1.5);
				int niceValue = 1;
				for (stepIdx = 0; stepIdx < NICE_STEPS_125.length; stepIdx++) {
					niceValue = NICE_STEPS_125[stepIdx];
					if ((maxX - minX) / niceValue < xTicks) {
						break;
					}
				}
				int n = (int) (minX / niceValue) - 1;
				while (n * niceValue <= maxX) {
					int value = n * niceValue;
					if (value < minX) {
						n++;
						continue;
					}
					// Maps a value to a pixel in double precision: left + (value - minX) *
					// plotWidth / (maxX - minX). With left 50, a 600 px plot and a range of 0 to
					// 1000, value 200 lands at 50 + 120 = 170.
					int x = this.getLeftMargin()
							+ (int) ((double) (value - minX)
									* (double) (viewWidth - this
											.getLeftMargin()
											- this.getRightMargin()) / (double) (maxX - minX));
					if (this.assistantLine == 1 || this.assistantLine == 3) {
						canvas.drawLine(x, getTopMargin(), x, viewHeight
								- getBottomMargin(), assistantPaint);
					}
					if (showXCoordinate) {
						canvas.drawLine(x, viewHeight - getBottomMargin(),
								x, viewHeight - getBottomMargin() + 5,
								coordinatePaint);
						String xCoordinate = "";
						if (showDateTimeInX) {
							xCoordinate = new Date(startDate
									.getTime()
									+ value
											* secondsPerUnit
											* 1000).toLocaleString();
						} else {
							xCoordinate = String.valueOf(value);
							if (value >= 10000) {
								xCoordinate = xCoordinate.substring(0, 1)
										+ "."
										+ xCoordinate.substring(1, 2)
										+ "E"
										+ String.valueOf(xCoordinate.length() - 1);
							} else if (value <= -1000) {
								xCoordinate = "-"
										+ xCoordinate.substring(1, 2)
										+ "."
										+ xCoordinate.substring(2, 3)
										+ "E"
										+ String.valueOf(xCoordinate.length() - 2);
							}
						}
						// The label is centred on its tick, with its baseline one text size below
						// the 5 px tick mark.
						canvas.drawText(xCoordinate, x
								- textPaint.measureText(xCoordinate) / 2,
								viewHeight - getBottomMargin() + 5 + textSize,
								textPaint);
					}
					n++;
				}
				// The X title is centred on the whole view width, with its baseline 2 px above the
				// bottom edge.
				if (labelX.length() > 0) {

					canvas.drawText(labelX, (viewWidth - textPaint
							.measureText(labelX)) / 2, viewHeight - 2,
							textPaint);
				}
				float measure = textSize < 30f ?
						(viewHeight - this.getTopMargin() - this.getBottomMargin()) / 30f :
						(viewHeight - this.getTopMargin() - this.getBottomMargin()) / textSize;
				int yTicks = (int) (measure / 1.5) + 1;
				int yStep = 1;
				for (stepIdx = 0; stepIdx < NICE_STEPS_125.length; stepIdx++) {
					yStep = NICE_STEPS_125[stepIdx];
					if ((maxY - minY) / yStep < yTicks) {
						break;
					}
				}
				n = (int) (minY / yStep) - 1;
				while (n * yStep <= maxY) {
					int value = n * yStep;
					if (value < minY) {
						n++;
						continue;
					}
					// Screen y grows downward, so the scaled value is subtracted from the plot's
					// bottom edge.
					int y = viewHeight
							- this.getBottomMargin()
							- (int) ((double) (value - minY)
									* (double) (viewHeight - this
											.getTopMargin()
											- this.getBottomMargin()) / (double) (maxY - minY));
					if (assistantLine == 2 || assistantLine == 3) {
						canvas.drawLine(this.getLeftMargin(), y,
								viewWidth - this.getRightMargin(), y,
								assistantPaint);
					}
					canvas.drawLine(this.getLeftMargin() - 5, y,
							this.getLeftMargin(), y, coordinatePaint);
					String yCoordinate = "";
					if (showYCoordinate) {
						yCoordinate = String.valueOf(value);
						if (value >= 10000) {
							yCoordinate = yCoordinate.substring(0, 1)
									+ "."
									+ yCoordinate.substring(1, 2)
									+ "E"
									+ String.valueOf(yCoordinate.length() - 1);
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						} else if (value <= -1000) {
							yCoordinate = "-"
									+ yCoordinate.substring(1, 2)
									+ "."
									+ yCoordinate.substring(2, 3)
									+ "E"
									+ String.valueOf(yCoordinate.length() - 2);
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						} else {
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						}
					}
					n++;
				}
				// Rotating 90 degrees about (0, viewHeight / 2) puts the title along the left
				// edge, and x = -width / 2 centres it there. The rotation must be undone because
				// the remaining lines share this canvas.
				if (labelY.length() > 0) {
					canvas.rotate(90, 0, viewHeight / 2);
					canvas.drawText(labelY,
							-textPaint.measureText(labelY) / 2, viewHeight
									/ 2 - 2, textPaint);
					canvas.rotate(-90, 0, viewHeight / 2);
				}
			} else {
				// Eleven ticks split the plot width into ten equal parts. The pixel step is
				// truncated to int, so with a 605 px plot the step is 60 and the last tick lands
				// at left + 600. Labels are minX + i * range / 10, formatted with one decimal.
				int xStepSize = (viewWidth - this.getLeftMargin() - this
						.getRightMargin()) / 10;
				float xValueStep = (maxX - minX) / 10;
				for (int i = 0; i < 11; i++) {
					int x = this.getLeftMargin() + i * xStepSize;
					if (this.assistantLine == 1 || this.assistantLine == 3) {
						canvas.drawLine(x, getTopMargin(), x, viewHeight
								- getBottomMargin(), assistantPaint);
					}
					if (showXCoordinate) {
						canvas.drawLine(x, viewHeight - getBottomMargin(),
								x, viewHeight - getBottomMargin() + 5,
								coordinatePaint);
						String xCoordinate = "";
						if (showDateTimeInX) {
							xCoordinate = new Date(startDate
									.getTime()
									+ (long) ((minX + i * xValueStep)
											* secondsPerUnit
											* 1000f)).toLocaleString();
						} else {
							xCoordinate = String.format("%.1f", minX + i
									* xValueStep);
						}
						canvas.drawText(xCoordinate, x
								- textPaint.measureText(xCoordinate) / 2,
								viewHeight - getBottomMargin() + 5 + textSize,
								textPaint);
					}
				}
				// The fixed-step layout puts a Y tick on every multiple of 10 inside the range,
				// matching the measuring pass.
				int n = (int) (minY / 10) - 1;
				while (n * 10 <= maxY) {
					int value = n * 10;
					if (value < minY) {
						n++;
						continue;
					}
					int y = viewHeight
							- this.getBottomMargin()
							- (int) ((double) (value - minY)
									* (double) (viewHeight - this
											.getTopMargin()
											- this.getBottomMargin()) / (double) (maxY - minY));
					if (assistantLine == 2 || assistantLine == 3) {
						canvas.drawLine(this.getLeftMargin(), y,
								viewWidth - this.getRightMargin(), y,
								assistantPaint);
					}
					canvas.drawLine(this.getLeftMargin() - 5, y,
							this.getLeftMargin(), y, coordinatePaint);
					String yCoordinate = "";
					if (showYCoordinate) {
						yCoordinate = String.valueOf(value);
						if (value >= 10000) {
							yCoordinate = yCoordinate.substring(0, 1) + "."
									+ yCoordinate.substring(1, 2) + "E"
									+ String.valueOf(yCoordinate.length() - 1);
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5 - textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						} else if (value <= -1000) {
							yCoordinate = "-"
									+ yCoordinate.substring(1, 2)
									+ "."
									+ yCoordinate.substring(2, 3)
									+ "E"
									+ String.valueOf(yCoordinate.length() - 2);
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						} else {
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						}
					}
					n++;
				}
				if (labelY.length() > 0) {
					canvas.rotate(90, 0, viewHeight / 2);
					canvas.drawText(labelY,
							-textPaint.measureText(labelY) / 2, viewHeight
									/ 2 - 2, textPaint);
					canvas.rotate(-90, 0, viewHeight / 2);
				}
			}
			break;
		// Decade mode sizes X labels from the text of maxX plus one extra digit and uses the
		// budget without the 1.5 divisor.
		case 1:
			float xMeasuredWidth = 0f;
			xMeasuredWidth = maxX < 10000f ? textPaint.measureText(String.valueOf(maxX) + "9")
					: textPaint.measureText("9.9E9");
			if (xMeasuredWidth < 30f) {
				xMeasuredWidth = 30f;
			}
			int xTicks = (int) ((viewWidth - this.getLeftMargin() - this
					.getRightMargin()) / xMeasuredWidth);
			int chosenStep = 1;
			for (stepIdx = 0; stepIdx < DECADE_STEPS.length; stepIdx++) {
				chosenStep = DECADE_STEPS[stepIdx];
				if ((maxX - minX) / chosenStep < xTicks) {
					break;
				}
			}
			// pixel width of one decade on the X axis
			float logStep = (float) ((viewWidth - this.getLeftMargin() - this
					.getRightMargin()) * chosenStep) / (maxX - minX);
			// Starting one step below minX lets the partial decade before the first major tick
			// still show its minor ticks. The else branch draws those, clipped to the plot.
			int n = (int) (minX / chosenStep) - 1;
			while (n * chosenStep <= maxX) {
				int value = n * chosenStep;
				int x = this.getLeftMargin()
						+ (int) ((double) (value - minX)
								* (double) (viewWidth - this.getLeftMargin() - this
										.getRightMargin()) / (double) (maxX - minX));
				// A major tick at or after minX gets a full grid line, dashed minor grid lines,
				// tick marks and a label. Minor ticks beyond the right edge are skipped.
				if (value >= minX) {
					if (this.assistantLine == 1 || this.assistantLine == 3) {
						canvas.drawLine(x, getTopMargin(), x,
								viewHeight - getBottomMargin(), assistantPaint);
						for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
							float subX = (float) (x + logStep
									* LOG_TICK_FRACTIONS[j]);
							if (subX > (viewWidth - this.getRightMargin())) {
								continue;
							}
							canvas.drawLine(subX, getTopMargin(), subX,
									viewHeight - getBottomMargin(),
									assistantDashPaint);
						}
					}
					if (showXCoordinate) {
						canvas.drawLine(x, viewHeight - getBottomMargin() + 5,
								x, viewHeight - getBottomMargin(),
								coordinatePaint);
						for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
							float subX = (float) (x + logStep
									* LOG_TICK_FRACTIONS[j]);
							if (subX > (viewWidth - this.getRightMargin())) {
								continue;
							}
							canvas.drawLine(subX, viewHeight - getBottomMargin()
									+ 5, subX, viewHeight - getBottomMargin(),
									coordinatePaint);
						}
						String xCoordinate = "";
						// The label is 10^value: value 2 shows "100.0" and value 4 shows "1.0E4".
						xCoordinate = String.valueOf(Math.pow(10, value));
						if (Math.pow(10, value) >= 10000) {
							xCoordinate = "1.0E" + String.valueOf(value);
						} else if (Math.pow(10, value) <= -1000) {
							xCoordinate = "-" + xCoordinate.substring(2, 1) + "."
									+ xCoordinate.substring(2, 1) + "E"
									+ String.valueOf(xCoordinate.length() - 2);
						}
						canvas.drawText(xCoordinate, x
								- textPaint.measureText(xCoordinate) / 2,
								viewHeight - getBottomMargin() + 5 + textSize,
								textPaint);
					}
				} else {
					// Before minX only the minor lines and ticks that fall inside the plot are
					// drawn. These minor grid lines use the long-dash paint.
					if (this.assistantLine == 1 || this.assistantLine == 3) {
						for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
							float subX = (float) (x + logStep
									* LOG_TICK_FRACTIONS[j]);
							if (subX > (viewWidth - this.getRightMargin())
									|| subX < this.getLeftMargin()) {
								continue;
							}
							canvas.drawLine(subX, getTopMargin(), subX,
									viewHeight - getBottomMargin(),
									assistantPaint);
						}
					}
					for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
						float subX = (float) (x + logStep
								* LOG_TICK_FRACTIONS[j]);
						if (subX > (viewWidth - this.getRightMargin())
								|| subX < this.getLeftMargin()) {
							continue;
						}
						canvas.drawLine(subX, viewHeight
								- getBottomMargin() + 5, subX,
								viewHeight - getBottomMargin(),
								coordinatePaint);
					}
				}
				n++;
			}
			if (labelX.length() > 0) {
				canvas.drawText(labelX,
						(viewWidth - textPaint.measureText(labelX)) / 2,
						viewHeight - 2, textPaint);
			}
			float measure = textSize < 30f ?
					(viewHeight - this.getTopMargin() - this.getBottomMargin()) / 30f :
					(viewHeight - this.getTopMargin() - this.getBottomMargin()) / textSize;
			int yTicks = (int) (measure / 1.5) + 1;
			int yStep = 1;
			for (stepIdx = 0; stepIdx < DECADE_STEPS.length; stepIdx++) {
				yStep = DECADE_STEPS[stepIdx];
				if ((maxY - minY) / yStep < yTicks) {
					break;
				}
			}
			// pixel height of one decade on the Y axis
			float yLogStep = (float) ((viewHeight - this.getTopMargin() - this
					.getBottomMargin()) * yStep) / (maxY - minY);
			n = (int) (minY / yStep) - 1;
			while (n * yStep <= maxY) {
				int value = n * yStep;
				int y = viewHeight
						- this.getBottomMargin()
						- (int) ((double) (value - minY)
								* (double) (viewHeight - this
										.getTopMargin()
										- this.getBottomMargin()) / (double) (maxY - minY));
				if (value >= minY) {
					if (assistantLine == 2 || assistantLine == 3) {
						canvas.drawLine(this.getLeftMargin(), y,
								viewWidth - this.getRightMargin(), y,
								assistantPaint);
						for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
							float subY = (float) (y - yLogStep
									* LOG_TICK_FRACTIONS[j]);
							if (subY < this.getTopMargin()) {
								continue;
							}
							canvas.drawLine(this.getLeftMargin(), subY,
									viewWidth - this.getRightMargin(), subY,
									assistantDashPaint);
						}
					}
					canvas.drawLine(this.getLeftMargin() - 5, y,
							this.getLeftMargin(), y, coordinatePaint);
					for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
						float subY = (float) (y - yLogStep
								* LOG_TICK_FRACTIONS[j]);
						if (subY < this.getTopMargin()) {
							continue;
						}
						canvas.drawLine(this.getLeftMargin() - 5, subY,
								this.getLeftMargin(), subY, coordinatePaint);
					}
					String yCoordinate = "";
					if (showYCoordinate) {
						yCoordinate = String
								.valueOf(Math.pow(10, value));
						if (Math.pow(10, value) >= 10000) {
							yCoordinate = "1.0E" + String.valueOf(value);
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						} else if (Math.pow(10, value) <= -1000) {
							yCoordinate = "-"
									+ yCoordinate.substring(1, 1)
									+ "."
									+ yCoordinate.substring(2, 1)
									+ "E"
									+ String.valueOf(yCoordinate.length() - 2);
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						} else {
							canvas.drawText(
									yCoordinate,
									this.getLeftMargin() - 5
											- textPaint.measureText(yCoordinate),
									y + textSize / 2, textPaint);
						}
					}
				} else {
					if (assistantLine == 2 || assistantLine == 3) {
						for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
							float subY = (float) (y - yLogStep
									* LOG_TICK_FRACTIONS[j]);
							if (subY < this.getTopMargin()
									|| subY > (viewHeight - getBottomMargin())) {
								continue;
							}
							canvas.drawLine(this.getLeftMargin(), subY,
									viewWidth - this.getRightMargin(), subY,
									assistantPaint);
						}
					}
					for (int j = 0; j < LOG_TICK_FRACTIONS.length; j++) {
						float subY = (float) (y - yLogStep
								* LOG_TICK_FRACTIONS[j]);
						if (subY < this.getTopMargin()
								|| subY > (viewHeight - getBottomMargin())) {
							continue;
						}
						canvas.drawLine(getLeftMargin() - 5, subY,
								getLeftMargin(), subY, coordinatePaint);
					}
				}
				n++;
			}
			if (labelY.length() > 0) {
				canvas.rotate(90, 0, viewHeight / 2);
				canvas.drawText(labelY,
						-textPaint.measureText(labelY) / 2, viewHeight / 2
								- 2, textPaint);
				canvas.rotate(-90, 0, viewHeight / 2);
			}
			break;
		}
		// Axis lines are drawn last so they sit on top of the grid. The Y axis extends 5 px above
		// the plot and the X axis 5 px past its right end.
		canvas.drawLine(this.getLeftMargin(), this.getTopMargin() - 5,
				this.getLeftMargin(), viewHeight - this.getBottomMargin(),
				coordinatePaint);
		canvas.drawLine(this.getLeftMargin(),
				viewHeight - this.getBottomMargin(),
				viewWidth - this.getRightMargin() + 5, viewHeight
						- this.getBottomMargin(), coordinatePaint);
		frontRedrawPending = false;
	}

	/**
	 * Maps without edge interpolation. currentSeries true makes the result reuse the shared
	 * scratch arrays.
	 */
	private float[] toScreen(float[] points, boolean currentSeries) {
		return toScreenCoords(points, currentSeries, false);
	}

	/**
	 * Maps interleaved data pairs to pixel pairs, keeping only pairs whose x lies in [minX, maxX]
	 * and clamping y to the plot's top and bottom. With interpolate, the output is framed as
	 * (firstX, base), an optional left-edge pair, the in-range pairs, an optional right-edge pair,
	 * then (lastX, base). A filled path through it therefore closes along the X axis. An edge pair
	 * appears only when data exists beyond that side of the range.
	 */
	private float[] toScreenCoords(float[] points, boolean currentSeries,
			boolean interpolate) {
		if (interpolate) {
			float[] p, pA;
			int indexA = 0;
			float leftX = -Float.MAX_VALUE;
			float leftY = 0f;
			float rightX = Float.MAX_VALUE;
			float rightY = 0f;
			boolean hasLeft = false;
			boolean hasRight = false;
			if (points == null) {
				return null;
			}
			// An empty array gives null. Because the loops stop before points.length - 1, a
			// trailing unpaired value is ignored.
			if (points.length < 1) {
				return null;
			}
			float xCPP = 0f;
			float yCPP = 0f;
			int base = viewHeight - getBottomMargin();
			int right = viewWidth - getRightMargin();
			// Pixels per data unit. For a 300 px tall plot and a Y range of 0 to 100 that is 3, so
			// y = 40 maps to base - 120.
			yCPP = ((float) (viewHeight - getBottomMargin() - getTopMargin()))
					/ (maxY - minY);
			xCPP = ((float) (viewWidth - getLeftMargin() - getRightMargin()))
					/ (maxX - minX);
			// The scratch array is sized at twice the input length. Only its first j entries are
			// filled and copied out.
			if (currentSeries) {
				if (linePoints == null) {
					linePoints = new float[points.length * 2];
				} else if (linePoints.length != points.length * 2) {
					linePoints = new float[points.length * 2];
				}
				p = linePoints;
			} else {
				p = new float[points.length * 2];
			}

			int maxIndex = points.length - 1;
			int left = getLeftMargin();
			int top = getTopMargin();
			float offsetX = minX;
			float endX = maxX;
			float minV = minY;
			float maxV = maxY;
			int i, j;
			// Pairs left of minX keep only the one with the largest x, the nearest neighbour on
			// that side. Pairs right of maxX keep only the one with the smallest x. Neither
			// neighbour appears in the output itself; each is used only to interpolate an edge
			// point.
			for (i = 0, j = 0; i < maxIndex; i += 2) {
				if (points[i] >= offsetX && points[i] <= endX) {
					p[j] = left + (points[i] - offsetX) * xCPP;
					if (points[i + 1] > maxV) {
						p[j + 1] = top;
					} else if (points[i + 1] < minV) {
						p[j + 1] = base;
					} else {
						p[j + 1] = base - (points[i + 1] - minV) * yCPP;
					}
					j += 2;
				} else if (points[i] < offsetX) {
					if (points[i] > leftX) {
						leftX = points[i];
						leftY = points[i + 1];
						hasLeft = true;
					}
				} else if (points[i] > endX && points[i] < rightX) {
					rightX = points[i];
					rightY = points[i + 1];
					hasRight = true;
				}
			}
			// Neighbours get the same pixel mapping and clamping as in-range pairs. Their x falls
			// outside the plot, which the interpolation below depends on.
			if (hasLeft) {
				leftX = left + (leftX - offsetX) * xCPP;
				if (leftY > maxV) {
					leftY = top;
				} else if (leftY < minV) {
					leftY = base;
				} else {
					leftY = base - (leftY - minV) * yCPP;
				}
			}
			if (hasRight) {
				rightX = left + (rightX - offsetX) * xCPP;
				if (rightY > maxV) {
					rightY = getTopMargin();
				} else if (rightY < minV) {
					rightY = base;
				} else {
					rightY = base - (rightY - minV) * yCPP;
				}
			}
			// With no in-range pair the result is null even when neighbours exist, so a series
			// lying entirely outside the range draws nothing.
			if (j > 0) {
				if (hasLeft && hasRight) {
					if (currentSeries) {
						if (lineOutput == null) {
							lineOutput = new float[j + 8];
						} else if (lineOutput.length != j + 8) {
							lineOutput = new float[j + 8];
						}
						pA = lineOutput;
					} else {
						pA = new float[j + 8];
					}
					pA[2] = getLeftMargin();
					// Left-edge y is a linear interpolation, at x = left, between the last pair
					// left of minX and the first in-range pair. With (leftX, leftY) = (40,
					// 200), first point (60, 100) and left = 50: (100 - 200) * 10 / 20 + 200 = 150.
					pA[3] = (p[1] - leftY) * (left - leftX)
							/ (p[0] - leftX) + leftY;
					// The right edge is interpolated the same way. With last in-range pair (640,
					// 100), right neighbour (660, 200) and right = 650: (100 - 200) * (650 - 660)
					// / (640 - 660) + 200 = 150.
					pA[pA.length - 4] = right;
					pA[pA.length - 3] = (p[j - 1] - rightY)
							* (pA[pA.length - 4] - rightX)
							/ (p[j - 2] - rightX) + rightY;
					pA[0] = p[0];
					pA[1] = base;
					pA[pA.length - 2] = p[j - 2];
					pA[pA.length - 1] = base;
					indexA = 4;
				} else if (hasLeft) {
					if (currentSeries) {
						if (lineOutput == null) {
							lineOutput = new float[j + 6];
						} else if (lineOutput.length != j + 6) {
							lineOutput = new float[j + 6];
						}
						pA = lineOutput;
					} else {
						pA = new float[j + 6];
					}
					pA[2] = getLeftMargin();
					pA[3] = (p[1] - leftY) * (left - leftX)
							/ (p[0] - leftX) + leftY;
					pA[0] = p[0];
					pA[1] = base;
					pA[pA.length - 2] = p[j - 2];
					pA[pA.length - 1] = base;
					indexA = 4;
				} else if (hasRight) {
					if (currentSeries) {
						if (lineOutput == null) {
							lineOutput = new float[j + 6];
						} else if (lineOutput.length != j + 6) {
							lineOutput = new float[j + 6];
						}
						pA = lineOutput;
					} else {
						pA = new float[j + 6];
					}
					pA[pA.length - 4] = right;
					pA[pA.length - 3] = (p[j - 1] - rightY)
							* (pA[pA.length - 4] - rightX)
							/ (p[j - 2] - rightX) + rightY;
					pA[0] = p[0];
					pA[1] = base;
					pA[pA.length - 2] = p[j - 2];
					pA[pA.length - 1] = base;
					indexA = 2;
				} else {
					if (currentSeries) {
						if (lineOutput == null) {
							lineOutput = new float[j + 4];
						} else if (lineOutput.length != j + 4) {
							lineOutput = new float[j + 4];
						}
						pA = lineOutput;
					} else {
						pA = new float[j + 4];
					}
					pA[0] = p[0];
					pA[1] = base;
					pA[pA.length - 2] = p[j - 2];
					pA[pA.length - 1] = base;
					indexA = 2;
				}
			} else {
				return null;
			}
			// indexA is where the in-range pairs start: after the opening base pair, and after the
			// left-edge pair when there is one.
			System.arraycopy(p, 0, pA, indexA, j);
			return pA;
		} else {
			// The plain path returns only the in-range pairs, trimmed to their count, with no
			// framing.
			float[] p, pA;
			if (points == null) {
				return null;
			}
			if (points.length < 1) {
				return null;
			}
			float xCPP = 0f;
			float yCPP = 0f;
			int base = viewHeight - getBottomMargin();
			yCPP = ((float) (viewHeight - getBottomMargin() - getTopMargin()))
					/ (maxY - minY);
			xCPP = ((float) (viewWidth - getLeftMargin() - getRightMargin()))
					/ (maxX - minX);
			if (currentSeries) {
				if (linePoints == null) {
					linePoints = new float[points.length * 2];
				} else if (linePoints.length != points.length * 2) {
					linePoints = new float[points.length * 2];
				}
				p = linePoints;
			} else {
				p = new float[points.length * 2];
			}

			int maxIndex = points.length - 1;
			int left = getLeftMargin();
			int top = getTopMargin();
			float offsetX = minX;
			float endX = maxX;
			float minV = minY;
			float maxV = maxY;
			int i, j;
			for (i = 0, j = 0; i < maxIndex; i += 2) {
				if (points[i] >= offsetX && points[i] <= endX) {
					p[j] = left + (points[i] - offsetX) * xCPP;
					if (points[i + 1] > maxV) {
						p[j + 1] = top;
					} else if (points[i + 1] < minV) {
						p[j + 1] = base;
					} else {
						p[j + 1] = base - (points[i + 1] - minV) * yCPP;
					}
					j += 2;
				}
			}
			if (j > 0) {
				if (currentSeries) {
					if (lineOutput == null) {
						lineOutput = new float[j];
					} else if (lineOutput.length != j) {
						lineOutput = new float[j];
					}
					pA = lineOutput;
				} else {
					pA = new float[j];
				}
			} else {
				return null;
			}
			System.arraycopy(p, 0, pA, 0, j);
			return pA;
		}
	}

	/**
	 * Scans selected and enabled series for the pair with the smallest y. Ties keep the earliest
	 * pair. The result is a new two-element array, or null when no pair was found.
	 */
	private float[] findMinPoint(Series[] data) {
		float[] point = null;
		float min = Float.MAX_VALUE;
		for (Series series : data) {
			if (series != null && series.selected && series.enabled) {
				float[] points = series.values;
				if (points == null || points.length == 0) {
					continue;
				}
				int maxIndex = points.length - 1;
				for (int i = 0; i < maxIndex; i += 2) {
					if (points[i + 1] < min) {
						if (point == null) {
							point = new float[2];
						}
						point[0] = points[i];
						point[1] = points[i + 1];
						min = points[i + 1];
					}
				}
			}
		}
		return point;
	}

	/**
	 * Composes a frame into the given canvas, normally imageBuffer. The steps are: copy the axes
	 * bitmap, draw each enabled series by its style, add peak and minimum arrows, then redraw the
	 * axis lines over everything. bufferLock is held throughout so data cannot be swapped
	 * mid-frame, and frontBufferLock is taken inside it only for the copy. The finally block
	 * clears imageRedrawPending on every exit, including the early returns.
	 */
	private void drawSeries(Canvas canvas) {
		bufferLock.lock();
		try {
			// An invalid range returns before the axes copy, so imageBuffer keeps the previous
			// frame.
			if (minX >= maxX || minY >= maxY) {
				return;
			}
			if (smoothCurrent && antiAlias) {
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG));
			}
			frontBufferLock.lock();
			try {
				if (frontBuffer != null) {
					canvas.drawBitmap(frontBuffer, 0, 0, bitmapPaint);
				}
			} finally {
				frontBufferLock.unlock();
			}
			// With no data the frame shows only the axes.
			if (data == null) {
				return;
			}
			Series currentSeries;
			int length = data.length;
			for (int i = 0; i < length; i++) {
				currentSeries = data[i];
				if (currentSeries == null) {
					continue;
				}
				if (!currentSeries.enabled) {
					continue;
				}
				float[] points = currentSeries.values;
				if (points == null || points.length == 0) {
					continue;
				}
				float[] pA;
				// simpleDraw takes precedence over style. Styles 1 and 2 need the framed layout
				// from the interpolating path; every other style uses plain pairs.
				if (simpleDraw) {
					pA = simplify(points);
				} else if (currentSeries.style == 2
						|| currentSeries.style == 1) {
					pA = toScreenCoords(points, true, true);
				} else {
					pA = toScreen(points, true);
				}
				if (pA != null) {
					// Stopping the polyline before length - 3 leaves out the closing base pair,
					// and starting at index 2 leaves out the opening one.
					int lineEnd = pA.length - 3;
					int maxIndex = pA.length - 1;
					float scale = currentSeries.scale;
					// style picks the look: 0 circles, 1 polyline, 2 filled area, 3 bars, 4 evenly
					// sized columns, 5 squares. Other values draw nothing.
					switch (currentSeries.style) {
					case 0:
						// Each series restarts the color cycle from its own colors.
						setCuboidColor(currentSeries.colors);
						for (int i1 = 0; i1 < maxIndex; i1 += 2) {
							cuboidPaint.setColor(getCuboidColor());
							canvas.drawCircle(pA[i1] - (scale / 2),
									pA[i1 + 1] - (scale / 2), scale / 2, cuboidPaint);
						}
						break;
					case 1:
						// More than four entries means there is at least one pair besides the two
						// base pairs. The line uses the first color, or black when there are none,
						// with a stroke width of scale.
						if (pA.length > 4) {
							linePaint.setColor(currentSeries.colors != null
									&& currentSeries.colors.length > 0 ? currentSeries.colors[0]
									: Color.BLACK);
							linePaint.setStrokeWidth(scale);
							linePath.reset();
							linePath.moveTo(pA[2], pA[3]);
							for (int i1 = 4; i1 < lineEnd; i1 += 2) {
								linePath.lineTo(pA[i1], pA[i1 + 1]);
							}
							canvas.drawPath(linePath, linePaint);
						}
						break;
					// The path runs through every pair, base pairs included, so the
					// FILL_AND_STROKE paint fills the area down to the X axis.
					case 2:
						cuboidPaint.setColor(currentSeries.colors != null
								&& currentSeries.colors.length > 0 ? currentSeries.colors[0]
								: Color.BLACK);
						linePath.reset();
						linePath.moveTo(pA[0], pA[1]);
						for (int i1 = 2; i1 < maxIndex; i1 += 2) {
							linePath.lineTo(pA[i1], pA[i1 + 1]);
						}
						canvas.drawPath(linePath, cuboidPaint);
						break;
					// Bar width is the plot width per data unit, or per point when there are more
					// points than units. For a 600 px plot over 0 to 100 that is 6 px. Above 5 px,
					// bars are centred and trimmed to 80%, here 4.8 px. At 5 px or less they start
					// at the point and use the full width.
					case 3:
						setCuboidColor(currentSeries.colors);
						float barWidth = 0f;
						if (pA.length / 2 > (maxX - minX)) {
							barWidth = (viewWidth - getLeftMargin() - getRightMargin()) / (pA.length / 2);
						} else {
							barWidth = ((float) (viewWidth - getLeftMargin() - getRightMargin()) / (maxX - minX));
						}
						int bottom = viewHeight - getBottomMargin();
						if (barWidth > 5f) {
							for (int i1 = 0; i1 < maxIndex; i1 += 2) {
								cuboidPaint.setColor(getCuboidColor());
								canvas.drawRect(
										new RectF(pA[i1]
												- (barWidth / 2 * 0.8f),
												pA[i1 + 1],
												pA[i1]
														+ (barWidth / 2 * 0.8f),
												bottom), cuboidPaint);
							}
						} else {
							for (int i1 = 0; i1 < maxIndex; i1 += 2) {
								cuboidPaint.setColor(getCuboidColor());
								canvas.drawRect(new RectF(pA[i1],
										pA[i1 + 1], pA[i1] + barWidth,
										bottom), cuboidPaint);
							}
						}
						break;
					// Column width is the plot width divided by continuousCuboidCount. For 600 px
					// and 50 columns that gives 12, and each column is drawn 10.8 px wide,
					// centred, never under 1 px. With no count set, the divisor comes from the
					// lengths of the series' value arrays, floored at 1 so it is never zero.
					case 4:
						setCuboidColor(currentSeries.colors);
						int width = 0;
						if (continuousCuboidCount > 0) {
							width = (viewWidth - getLeftMargin() - getRightMargin())
									/ continuousCuboidCount;
						} else {
							int count = 0;
							for (int i1 = 0; i1 < length; i1 += 2) {
								Series next = data[i1];
								if (next != null && next.enabled && next.values != null) {
									count += next.values.length;
								}
							}
							width = (viewWidth - getLeftMargin() - getRightMargin())
									/ Math.max(count, 1);
						}
						float cuboidWidth = width * 0.9f;
						if (cuboidWidth < 1f) {
							cuboidWidth = 1f;
						}
						int baseY = viewHeight - getBottomMargin();
						for (int i1 = 0; i1 < maxIndex; i1 += 2) {
							cuboidPaint.setColor(getCuboidColor());
							canvas.drawRect(new RectF(pA[i1]
									- (cuboidWidth / 2), pA[i1 + 1],
									pA[i1] + (cuboidWidth / 2), baseY), cuboidPaint);
						}
						break;
					// Each point is drawn as a square with side scale, centred on the point.
					case 5:
						setCuboidColor(currentSeries.colors);
						for (int i1 = 0; i1 < maxIndex; i1 += 2) {
							cuboidPaint.setColor(getCuboidColor());
							canvas.drawRect(
									new RectF(pA[i1] - (scale / 2),
											pA[i1 + 1] - (scale / 2),
											pA[i1] + (scale / 2),
											pA[i1 + 1] + (scale / 2)), cuboidPaint);
						}
						break;
					}

				}
			}
			// Draws a filled triangle with its tip on the peak and its base arrowSize * 2 above, 2
			// * arrowSize wide. The public toScreen allocates fresh arrays, so this does not
			// overwrite the scratch arrays. A peak outside the X range maps to null and no arrow
			// is drawn.
			if (showPeak) {
				float[] point = findMaxPoint(data);
				if (point != null) {
					point = toScreen(point);
					if (point != null) {
						peakPath.reset();
						peakPath.moveTo(point[0], point[1]);
						peakPath.lineTo(point[0] - arrowSize, point[1] - arrowSize * 2);
						peakPath.lineTo(point[0] + arrowSize, point[1] - arrowSize * 2);
						canvas.drawPath(peakPath, peakPaint);
					}
				}
			}
			// The minimum arrow mirrors the peak arrow, pointing up at the point from below.
			if (showMin) {
				float[] point = findMinPoint(data);
				if (point != null) {
					point = toScreen(point);
					if (point != null) {
						minPath.reset();
						minPath.moveTo(point[0], point[1]);
						minPath.lineTo(point[0] - arrowSize, point[1] + arrowSize * 2);
						minPath.lineTo(point[0] + arrowSize, point[1] + arrowSize * 2);
						canvas.drawPath(minPath, minPaint);
					}
				}
			}
			// Axis lines are redrawn over the series so bars and areas do not cover them. Here the
			// Y line starts 5 px below the plot top.
			canvas.drawLine(getLeftMargin(), getTopMargin() + 5,
					getLeftMargin(), viewHeight - getBottomMargin(),
					coordinatePaint);
			canvas.drawLine(getLeftMargin(), viewHeight - getBottomMargin(),
					viewWidth - getRightMargin() + 5, viewHeight
							- getBottomMargin(), coordinatePaint);
		} finally {
			imageRedrawPending = false;
			bufferLock.unlock();
		}
	}

	/**
	 * Thins runs of screen points that share an x column within 1 px, so dense data draws as one
	 * vertical span instead of many overlapping pairs. The first three pairs are copied as they
	 * are. When the last three kept pairs share a column, the new y only pushes the pair's lower
	 * or upper bound outward. For example, y values 50, 60, 40 and 70 at x = 100 keep (100,50),
	 * (100,70), (100,40). When only the last two kept pairs share a column, the new pair is
	 * appended only if its y lies at least 1 px beyond the earlier one, opposite to the last step.
	 */
	private float[] simplify(float[] points) {
		float[] pA = toScreen(points, true);
		if (pA == null) {
			return null;
		}
		if (pA.length > 0) {
			if (simplifyBuffer == null) {
				simplifyBuffer = new float[pA.length];
			} else if (simplifyBuffer.length != pA.length) {
				simplifyBuffer = new float[pA.length];
			}
			float[] dest = simplifyBuffer;
			// Arrays shorter than three pairs are copied whole and skip the loop, since it starts
			// at index 6.
			int j = Math.min(6, pA.length);
			System.arraycopy(pA, 0, dest, 0, j);
			int maxLength = pA.length;
			for (int i = 6; i < maxLength; i += 2) {
				if (Math.abs(pA[i] - dest[j - 2]) <= 1
						&& Math.abs(dest[j - 2]
								- dest[j - 4]) <= 1
						&& Math.abs(dest[j - 4]
								- dest[j - 6]) <= 1) {
					if (dest[j - 1] < dest[j - 3]) {
						if (dest[j - 1] - pA[i + 1] >= 1) {
							dest[j - 1] = pA[i + 1];
						} else if (pA[i + 1] - dest[j - 3] >= 1) {
							dest[j - 3] = pA[i + 1];
						}
					} else {
						if (dest[j - 3] - pA[i + 1] >= 1) {
							dest[j - 3] = pA[i + 1];
						} else if (pA[i + 1] - dest[j - 1] >= 1) {
							dest[j - 1] = pA[i + 1];
						}
					}
				} else if (Math.abs(pA[i] - dest[j - 2]) <= 1
						&& Math.abs(dest[j - 2]
								- dest[j - 4]) <= 1) {
					if (dest[j - 1] < dest[j - 3]) {
						if (pA[i + 1] - dest[j - 3] >= 1) {
							dest[j++] = pA[i];
							dest[j++] = pA[i + 1];
						}
					} else {
						if (dest[j - 3] - pA[i + 1] >= 1) {
							dest[j++] = pA[i];
							dest[j++] = pA[i + 1];
						}
					}
				} else {
					dest[j++] = pA[i];
					dest[j++] = pA[i + 1];
				}
			}
			if (simplifiedPoints == null) {
				simplifiedPoints = new float[j];
			} else if (simplifiedPoints.length != j) {
				simplifiedPoints = new float[j];
			}
			System.arraycopy(dest, 0, simplifiedPoints, 0, j);
			return simplifiedPoints;
		}
		return null;
	}

	/**
	 * Mirrors findMinPoint for the largest y, starting from Float.MIN_VALUE. Ties keep the
	 * earliest pair, and the result is null when no pair exceeds that start.
	 */
	private float[] findMaxPoint(Series[] data) {
		float[] point = null;
		float max = Float.MIN_VALUE;
		for (Series polyline : data) {
			if (polyline != null && polyline.selected && polyline.enabled) {
				float[] points = polyline.values;
				if (points == null || points.length == 0) {
					continue;
				}
				int maxIndex = points.length - 1;
				for (int i = 0; i < maxIndex; i += 2) {
					if (points[i + 1] > max) {
						if (point == null) {
							point = new float[2];
						}
						point[0] = points[i];
						point[1] = points[i + 1];
						max = points[i + 1];
					}
				}
			}
		}
		return point;
	}

	/**
	 * Does nothing until surfaceChanged has created the bitmap. The caller in run holds
	 * frontBufferLock.
	 */
	private void renderFrontBuffer() {
		if (frontBuffer != null) {
			Canvas borderCanvas = new Canvas(frontBuffer);
			drawAxes(borderCanvas);
		}
	}

	/**
	 * run holds imageBufferLock here, and drawSeries then takes bufferLock and briefly
	 * frontBufferLock. That is the nesting order in the render path.
	 */
	private void renderImageBuffer() {
		if (imageBuffer != null) {
			Canvas imageCanvas = new Canvas(imageBuffer);
			drawSeries(imageCanvas);
		}
	}

	/**
	 * Registers the surface callback and scales arrow and text sizes by the display's
	 * scaledDensity. It configures every paint, sets the starting margins (twice textSize left and
	 * bottom, half textSize top and right) and builds the four markers. It runs before any surface
	 * exists, so the plot rect and gradient are computed from a zero view size. surfaceChanged and
	 * drawAxes later replace the plot rect.
	 */
	private void initMarkersAndPaints() {
		holder = getHolder();
		holder.addCallback(this);
		DisplayMetrics metrics = null;
		try {
			metrics = getContext().getResources().getDisplayMetrics();
		} catch (Exception ex) {
			ex.printStackTrace();
			// If the resources cannot be read, an empty DisplayMetrics is used, so sizes are
			// computed from its default density fields.
			metrics = new DisplayMetrics();
		}
		arrowSize = Dialogs
				.roundedProductAlt(5f, metrics.scaledDensity);
		textSize = Dialogs.roundedProductAlt(13f, metrics.scaledDensity);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setTextSize(textSize);
		backGradientPaint.setShader(new LinearGradient(viewWidth / 2, -1,
				viewWidth / 2, viewHeight + 2, new int[] { backColor,
						backColor2 }, null, TileMode.REPEAT));
		backGradientPaint.setStyle(Style.FILL_AND_STROKE);
		coordinateAreaPaint.setColor(coordinateAreaColor);
		coordinateAreaPaint.setStyle(Style.FILL_AND_STROKE);
		assistantPaint.setColor(assistantLineColor);
		assistantPaint.setStyle(Style.STROKE);
		assistantPaint.setPathEffect(DASH_EFFECT);
		assistantDashPaint.setColor(assistantLineColor);
		assistantDashPaint.setStyle(Style.STROKE);
		assistantDashPaint.setPathEffect(SHORT_DASH_EFFECT);
		coordinatePaint.setColor(coordinateColor);
		coordinatePaint.setStyle(Style.STROKE);
		peakPaint.setColor(Color.RED);
		peakPaint.setStyle(Style.FILL_AND_STROKE);
		minPaint.setColor(Color.BLUE);
		minPaint.setStyle(Style.FILL_AND_STROKE);
		cuboidPaint.setStyle(Style.FILL_AND_STROKE);
		linePaint.setStyle(Style.STROKE);
		leftMargin = bottomMargin = (int) (textSize * 2.0f);
		topMargin = rightMargin = (int) (textSize / 2.0f);
		int markerWidth = Dialogs
				.roundedProduct(28f, metrics.density);
		int markerHeight = (int) textSize + 6;
		// orientation: 1 for the V markers, 2 for the H markers
		v1Marker = new Indicator(1);
		v1Marker.strokeColor = 0xff00b0f0;
		v1Marker.fillColor = 0xffc9c8c8;
		v1Marker.textColor = Color.BLACK;
		v1Marker.width = markerWidth;
		v1Marker.height = markerHeight;
		v1Marker.text = "V1";
		v1Marker.textSize = textSize;
		v2Marker = new Indicator(1);
		v2Marker.strokeColor = 0xffff0000;
		v2Marker.fillColor = 0xffc9c8c8;
		v2Marker.textColor = Color.BLACK;
		v2Marker.width = markerWidth;
		v2Marker.height = markerHeight;
		v2Marker.text = "V2";
		v2Marker.textSize = textSize;
		h1Marker = new Indicator(2);
		h1Marker.strokeColor = 0xfff0b920;
		h1Marker.fillColor = 0xffc9c8c8;
		h1Marker.textColor = Color.BLACK;
		h1Marker.width = markerWidth;
		h1Marker.height = markerHeight;
		h1Marker.text = "H1";
		h1Marker.textSize = textSize;
		h2Marker = new Indicator(2);
		h2Marker.strokeColor = 0xffffffff;
		h2Marker.fillColor = 0xffc9c8c8;
		h2Marker.textColor = Color.BLACK;
		h2Marker.width = markerWidth;
		h2Marker.height = markerHeight;
		h2Marker.text = "H2";
		h2Marker.textSize = textSize;

		plotRect = new Rect(this.getLeftMargin(), this.getTopMargin(),
				viewWidth - this.getRightMargin(), viewHeight
						- this.getBottomMargin());
		v1Marker.setBounds(plotRect);
		v2Marker.setBounds(plotRect);
		h1Marker.setBounds(plotRect);
		h2Marker.setBounds(plotRect);

		// The offset is half the text size, matching setTextSize, which recomputes it when the
		// size changes.
		v1Marker.offset = (int) textSize / 2;
		v2Marker.offset = (int) textSize / 2;
		h1Marker.offset = (int) textSize / 2;
		h2Marker.offset = (int) textSize / 2;
	}

	/**
	 * Cycles through the installed colors, returning black when none are set. Because
	 * setCuboidColor resets the index to 0 and this method pre-increments, colors [A, B, C] come
	 * out as B, C, A, B and so on. A single color always gives A.
	 */
	private int getCuboidColor() {
		if (cuboidColors == null) {
			return Color.BLACK;
		} else if (cuboidColors.length == 0) {
			return Color.BLACK;
		} else if (cuboidColorIndex < cuboidColors.length - 1) {
			return cuboidColors[++cuboidColorIndex];
		} else {
			cuboidColorIndex = 0;
			return cuboidColors[cuboidColorIndex];
		}
	}

	private void setCuboidColor(int[] cuboidColor) {
		this.cuboidColors = cuboidColor;
		this.cuboidColorIndex = 0;
	}

	/**
	 * Acts only when a bound changes. Each bound is clamped to ±2^30 on its own, and min < max is
	 * not checked here. The drawing code skips an invalid range instead. The axes are redrawn
	 * because their labels depend on the range.
	 */
	public void setXRange(float minX, float maxX) {
		if (maxX != this.maxX || minX != this.minX) {
			this.maxX = maxX;
			if (this.maxX > MAX_ABS_VALUE) {
				this.maxX = MAX_ABS_VALUE;
			}
			if (this.maxX < -MAX_ABS_VALUE) {
				this.maxX = -MAX_ABS_VALUE;
			}

			this.minX = minX;
			if (this.minX > MAX_ABS_VALUE) {
				this.minX = MAX_ABS_VALUE;
			}
			if (this.minX < -MAX_ABS_VALUE) {
				this.minX = -MAX_ABS_VALUE;
			}
			invalidateView(true);
		}
	}

	/**
	 * borderChanged true schedules an axes redraw, which run follows with a series redraw. false
	 * schedules only the series. Each flag is set under its own lock, one after the other.
	 */
	public void invalidateView(boolean borderChanged) {
		if (borderChanged) {
			frontBufferLock.lock();
			try {
				frontRedrawPending = true;
			} finally {
				frontBufferLock.unlock();
			}
		}
		bufferLock.lock();
		try {
			imageRedrawPending = true;
		} finally {
			bufferLock.unlock();
		}
	}

	/**
	 * Reserves v1Marker.height + offset pixels above the plot when the V markers are on. With only
	 * H markers on it uses half the marker width minus topMargin plus 1; for a 56 px marker and
	 * topMargin 13 that is 28 - 13 + 1 = 16. The right margin works the same way with the roles
	 * swapped. Newly enabled markers jump to the plot edges: V1 left, V2 right, H1 top, H2 bottom.
	 */
	public void setMarkersEnabled(boolean v1Enabled, boolean h1Enabled) {
		if (this.v1Enabled != v1Enabled || this.h1Enabled != h1Enabled) {
			if (v1Enabled) {
				topExtra = v1Marker.height + v1Marker.offset;
			} else if (h1Enabled) {
				topExtra = h1Marker.width / 2 - topMargin + 1;
			} else {
				topExtra = 0;
			}
			if (h1Enabled) {
				rightExtra = h1Marker.height + h1Marker.offset;
			} else if (v1Enabled) {
				rightExtra = v1Marker.width / 2 - rightMargin + 1;
			} else {
				rightExtra = 0;
			}
			plotRect = new Rect(this.getLeftMargin(), this.getTopMargin(),
					viewWidth - this.getRightMargin(), viewHeight
							- this.getBottomMargin());
			v1Marker.setBounds(plotRect);
			v2Marker.setBounds(plotRect);
			h1Marker.setBounds(plotRect);
			h2Marker.setBounds(plotRect);
			if (this.v1Enabled != v1Enabled) {
				this.v1Enabled = v1Enabled;
				if (v1Enabled) {
					v1Marker.setPosition(plotRect.left);
					v2Marker.setPosition(plotRect.right);
				}
			}
			if (this.h1Enabled != h1Enabled) {
				this.h1Enabled = h1Enabled;
				if (h1Enabled) {
					h1Marker.setPosition(plotRect.top);
					h2Marker.setPosition(plotRect.bottom);
				}
			}
			invalidateView(true);
		}
	}

	/**
	 * Gives every indexed series the same colors array. Indices at or beyond data.length and null
	 * slots are skipped. Only the series layer is invalidated, since colors do not touch the axes.
	 */
	public void setSeriesColors(int[] index, int[] colors) {
		bufferLock.lock();
		try {
			if (data == null || index == null || colors == null) {
				return;
			}
			int maxIndex = index.length;
			int maxData = data.length;
			for (int i = 0; i < maxIndex; i++) {
				if (index[i] < maxData && data[index[i]] != null) {
					data[index[i]].colors = colors;
				}
			}
		} finally {
			bufferLock.unlock();
		}
		invalidateView(false);
	}

	public boolean isH1Enabled() {
		return h1Enabled;
	}

	/**
	 * Allocates new arrays on every call, so the result is not shared with the render path's
	 * scratch arrays.
	 */
	public float[] toScreen(float[] points) {
		return toScreen(points, false);
	}

	/**
	 * Lets a caller hold bufferLock while changing Series contents in place, so drawSeries never
	 * reads them half updated. The same thread must call unlock, since the lock is a
	 * ReentrantLock.
	 */
	public void lock() {
		bufferLock.lock();
	}

	public void setYRange(float minY, float maxY) {
		if (this.maxY != maxY || this.minY != minY) {
			this.maxY = maxY;
			if (this.maxY > MAX_ABS_VALUE) {
				this.maxY = MAX_ABS_VALUE;
			}
			if (this.maxY < -MAX_ABS_VALUE) {
				this.maxY = -MAX_ABS_VALUE;
			}

			this.minY = minY;
			if (this.minY > MAX_ABS_VALUE) {
				this.minY = MAX_ABS_VALUE;
			}
			if (this.minY < -MAX_ABS_VALUE) {
				this.minY = -MAX_ABS_VALUE;
			}
			invalidateView(true);
		}
	}

	public void unlock() {
		bufferLock.unlock();
	}

	public boolean isV1Enabled() {
		return v1Enabled;
	}

	public int getAssistantLine() {
		return assistantLine;
	}

	public int getAssistantLineColor() {
		return assistantLineColor;
	}

	public int getBackColor() {
		return backColor;
	}

	public int getBackColor2() {
		return backColor2;
	}

	/**
	 * The margin getters add the marker extras to the base margins. All layout and mapping code
	 * reads margins through them.
	 */
	public int getBottomMargin() {
		return bottomMargin + bottomExtra;
	}

	public int getCoordinateAreaColor() {
		return coordinateAreaColor;
	}

	public boolean getCoordinateAreaColorEnabled() {
		return coordinateAreaEnabled;
	}

	public int getCoordinateColor() {
		return coordinateColor;
	}

	public int getCoordinateType() {
		return coordinateType;
	}

	public int getCountOfContinuousCuboid() {
		return continuousCuboidCount;
	}

	public Series[] getData() {
		return data;
	}

	/**
	 * Reverses setH1MarkerValue by mapping the marker's pixel position back to data units. With
	 * viewHeight 400, bottom margin 50 and top margin 10, the plot is 340 px. A marker at 220
	 * gives (400 - 50 - 220) / 340 = 0.382 of the range, or 38.2 for 0 to 100.
	 */
	public float getH1MarkerValue() {
		return this.minY
				+ (viewHeight - this.getBottomMargin() - h1Marker
						.getPosition())
				/ (float) (viewHeight - this.getTopMargin() - this
						.getBottomMargin())
				* (maxY - minY);
	}

	public float getH2MarkerValue() {
		return this.minY
				+ (viewHeight - this.getBottomMargin() - h2Marker
						.getPosition())
				/ (float) (viewHeight - this.getTopMargin() - this
						.getBottomMargin())
				* (maxY - minY);
	}

	/**
	 * Returns a new RGB_565 copy of the last composed frame. Markers are drawn straight onto the
	 * surface, so they are not in it. Before surfaceChanged the size is 0, which
	 * Bitmap.createBitmap rejects.
	 */
	public Bitmap getImage() {
		Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		imageBufferLock.lock();
		try {
			if (imageBuffer != null) {
				canvas.drawBitmap(imageBuffer, 0, 0, bitmapPaint);
			}
		} finally {
			imageBufferLock.unlock();
		}
		return bitmap;
	}

	public String getLabelX() {
		return labelX;
	}

	public String getLabelY() {
		return labelY;
	}

	public int getLeftMargin() {
		return leftMargin + leftExtra;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMaxY() {
		return maxY;
	}

	public float getMinX() {
		return minX;
	}

	public float getMinY() {
		return minY;
	}

	public boolean getMultiBackColor() {
		return multiBackColor;
	}

	public int getRightMargin() {
		return rightMargin + rightExtra;
	}

	public boolean getShowDateTimeInX() {
		return showDateTimeInX;
	}

	public boolean getShowMin() {
		return showMin;
	}

	public boolean getShowPeak() {
		return showPeak;
	}

	public boolean getShowXCoordinate() {
		return showXCoordinate;
	}

	public boolean getShowYCoordinate() {
		return showYCoordinate;
	}

	public boolean getSimpleDraw() {
		return simpleDraw;
	}

	public boolean getSmoothCurrent() {
		return smoothCurrent;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getTopMargin() {
		return topMargin + topExtra;
	}

	/**
	 * Maps the marker's x back to data units. With left 50 and a 600 px plot, a marker at 350 sits
	 * at 300 / 600 = 0.5 of the X range.
	 */
	public float getV1MarkerValue() {
		return this.minX
				+ (v1Marker.getPosition() - this.getLeftMargin())
				/ (float) (viewWidth - this.getLeftMargin() - this
						.getRightMargin()) * (maxX - minX);
	}

	public float getV2MarkerValue() {
		return this.minX
				+ (v2Marker.getPosition() - this.getLeftMargin())
				/ (float) (viewWidth - this.getLeftMargin() - this
						.getRightMargin()) * (maxX - minX);
	}

	/**
	 * On down, the markers are tried in the order V1, V2, H1, H2, first by isNear and then by
	 * isHit. On move, a dragged V marker follows x and an H marker follows y. The listener then
	 * receives (vertical?, first of pair?). A move with nothing dragged tries to pick up a marker
	 * near the pointer, so sliding onto one grabs it. Up releases both. Every event returns true
	 * so the view keeps the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v1Marker.isNear(event.getX(), event.getY())) {
				draggedVMarker = v1Marker;
				return true;
			} else if (doubleMarkerEnabled
					&& v2Marker.isNear(event.getX(), event.getY())) {
				draggedVMarker = v2Marker;
				return true;
			} else if (h1Marker.isNear(event.getX(), event.getY())) {
				draggedHMarker = h1Marker;
				return true;
			} else if (doubleMarkerEnabled
					&& h2Marker.isNear(event.getX(), event.getY())) {
				draggedHMarker = h2Marker;
				return true;
			}
			if (v1Marker.isHit(event.getX(), event.getY())) {
				draggedVMarker = v1Marker;
			} else if (doubleMarkerEnabled
					&& v2Marker.isHit(event.getX(), event.getY())) {
				draggedVMarker = v2Marker;
			} else if (h1Marker.isHit(event.getX(), event.getY())) {
				draggedHMarker = h1Marker;
			} else if (doubleMarkerEnabled
					&& h2Marker.isHit(event.getX(), event.getY())) {
				draggedHMarker = h2Marker;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (draggedVMarker != null) {
				draggedVMarker.setPosition(event.getX());
				if (markerListener != null) {
					if (draggedVMarker == v1Marker) {
						markerListener.onStateChanged(true, true);
					} else {
						markerListener.onStateChanged(true, false);
					}
				}
			} else if (draggedHMarker != null) {
				draggedHMarker.setPosition(event.getY());
				if (markerListener != null) {
					if (draggedHMarker == h1Marker) {
						markerListener.onStateChanged(false, true);
					} else {
						markerListener.onStateChanged(false, false);
					}
				}
			} else if (v1Marker.isNear(event.getX(), event.getY())) {
				draggedVMarker = v1Marker;
			} else if (doubleMarkerEnabled
					&& v2Marker.isNear(event.getX(), event.getY())) {
				draggedVMarker = v2Marker;
			} else if (h1Marker.isNear(event.getX(), event.getY())) {
				draggedHMarker = h1Marker;
			} else if (doubleMarkerEnabled
					&& h2Marker.isNear(event.getX(), event.getY())) {
				draggedHMarker = h2Marker;
			}
			return true;
		case MotionEvent.ACTION_UP:
			draggedVMarker = null;
			draggedHMarker = null;
			return true;
		default:
			return true;
		}
	}

	/**
	 * Each pass redraws the axes and then the series when the axes flag is set, redraws only the
	 * series when the series flag is set, and otherwise, while markers are enabled, just re-blits
	 * the frame so marker moves show. Markers go straight onto the surface after the blit. When
	 * lockCanvas returns null the pass is skipped and the flags stay set, so the work is retried
	 * on the next pass.
	 */
	@Override
	public void run() {
		while (running) {
			Canvas canvas;
			if (frontRedrawPending) {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					frontBufferLock.lock();
					try {
						renderFrontBuffer();
					} finally {
						frontBufferLock.unlock();
					}
					imageBufferLock.lock();
					try {
						renderImageBuffer();
						if (imageBuffer != null) {
							canvas.drawBitmap(imageBuffer, 0, 0, bitmapPaint);
						}
					} finally {
						imageBufferLock.unlock();
					}
					if (v1Enabled) {
						// The dragged marker is drawn after its partner so it stays on top where
						// the two overlap.
						if (v1Marker == draggedVMarker) {
							if (doubleMarkerEnabled) {
								v2Marker.draw(canvas);
							}
							v1Marker.draw(canvas);
						} else {
							v1Marker.draw(canvas);
							if (doubleMarkerEnabled) {
								v2Marker.draw(canvas);
							}
						}
					}
					if (h1Enabled) {
						if (h1Marker == draggedHMarker) {
							if (doubleMarkerEnabled) {
								h2Marker.draw(canvas);
							}
							h1Marker.draw(canvas);
						} else {
							h1Marker.draw(canvas);
							if (doubleMarkerEnabled) {
								h2Marker.draw(canvas);
							}
						}
					}
					holder.unlockCanvasAndPost(canvas);
				}
			} else if (imageRedrawPending) {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					imageBufferLock.lock();
					try {
						renderImageBuffer();
						if (imageBuffer != null) {
							canvas.drawBitmap(imageBuffer, 0, 0, bitmapPaint);
						}
					} finally {
						imageBufferLock.unlock();
					}
					if (v1Enabled) {
						if (v1Marker == draggedVMarker) {
							if (doubleMarkerEnabled) {
								v2Marker.draw(canvas);
							}
							v1Marker.draw(canvas);
						} else {
							v1Marker.draw(canvas);
							if (doubleMarkerEnabled) {
								v2Marker.draw(canvas);
							}
						}
					}
					if (h1Enabled) {
						if (h1Marker == draggedHMarker) {
							if (doubleMarkerEnabled) {
								h2Marker.draw(canvas);
							}
							h1Marker.draw(canvas);
						} else {
							h1Marker.draw(canvas);
							if (doubleMarkerEnabled) {
								h2Marker.draw(canvas);
							}
						}
					}
					holder.unlockCanvasAndPost(canvas);
				}
			} else if (v1Enabled || h1Enabled) {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					imageBufferLock.lock();
					try {
						if (imageBuffer != null) {
							canvas.drawBitmap(imageBuffer, 0, 0, bitmapPaint);
						}
					} finally {
						imageBufferLock.unlock();
					}
					if (v1Enabled) {
						if (v1Marker == draggedVMarker) {
							if (doubleMarkerEnabled) {
								v2Marker.draw(canvas);
							}
							v1Marker.draw(canvas);
						} else {
							v1Marker.draw(canvas);
							if (doubleMarkerEnabled) {
								v2Marker.draw(canvas);
							}
						}
					}
					if (h1Enabled) {
						if (h1Marker == draggedHMarker) {
							if (doubleMarkerEnabled) {
								h2Marker.draw(canvas);
							}
							h1Marker.draw(canvas);
						} else {
							h1Marker.draw(canvas);
							if (doubleMarkerEnabled) {
								h2Marker.draw(canvas);
							}
						}
					}
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// Sleeps for the rest of 33 ms since the previous pass ended. A pass that took 10 ms
			// sleeps 23. The loop keeps waking at this rate even when there is nothing to draw.
			if (System.currentTimeMillis() - lastFrameTime < 33) {
				long sleepMillis = 33 - (System.currentTimeMillis() - lastFrameTime);
				if (sleepMillis > 0) {
					SystemClock.sleep(sleepMillis);
				}
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * The grid is drawn into the axes bitmap, so changing it needs an axes redraw.
	 */
	public void setAssistantLine(int assistantLine) {
		if (this.assistantLine != assistantLine) {
			this.assistantLine = assistantLine;
			invalidateView(true);
		}
	}

	public void setAssistantLineColor(int assistantLineColor) {
		if (this.assistantLineColor != assistantLineColor) {
			this.assistantLineColor = assistantLineColor;
			assistantPaint.setColor(assistantLineColor);
			assistantDashPaint.setColor(this.assistantLineColor);
			invalidateView(true);
		}
	}

	/**
	 * The gradient shader is rebuilt with the current view size whenever either back color
	 * changes.
	 */
	public void setBackColor(int backColor) {
		if (this.backColor != backColor) {
			this.backColor = backColor;
			backGradientPaint.setShader(new LinearGradient(viewWidth / 2, -1,
					viewWidth / 2, viewHeight + 2, new int[] { this.backColor,
							this.backColor2 }, null, TileMode.REPEAT));
			invalidateView(true);
		}
	}

	public void setBackColor2(int backColor2) {
		if (this.backColor2 != backColor2) {
			this.backColor2 = backColor2;
			backGradientPaint.setShader(new LinearGradient(viewWidth / 2, -1,
					viewWidth / 2, viewHeight + 2, new int[] {
							this.backColor, this.backColor2 }, null,
					TileMode.REPEAT));
			invalidateView(true);
		}
	}

	public void setCoordinateAreaColor(int coordinateAreaColor) {
		if (this.coordinateAreaColor != coordinateAreaColor) {
			this.coordinateAreaColor = coordinateAreaColor;
			coordinateAreaPaint.setColor(coordinateAreaColor);
			invalidateView(true);
		}
	}

	public void setCoordinateAreaColorEnabled(boolean coordinateAreaEnable) {
		if (this.coordinateAreaEnabled != coordinateAreaEnable) {
			this.coordinateAreaEnabled = coordinateAreaEnable;
			invalidateView(true);
		}
	}

	public void setCoordinateColor(int coordinateColor) {
		if (this.coordinateColor != coordinateColor) {
			this.coordinateColor = coordinateColor;
			coordinatePaint.setColor(coordinateColor);
			invalidateView(true);
		}
	}

	/**
	 * Values other than 0 and 1 leave drawAxes drawing only the background and axis lines, and
	 * they do not recompute the left margin.
	 */
	public void setCoordinateType(int coordinateType) {
		if (this.coordinateType != coordinateType) {
			this.coordinateType = coordinateType;
			invalidateView(true);
		}
	}

	public void setCountOfContinuousCuboid(int count) {
		if (continuousCuboidCount != count) {
			continuousCuboidCount = count;
			invalidateView(false);
		}
	}

	/**
	 * The array reference itself is stored under bufferLock, so later changes to its Series
	 * objects show on the next frame. Callers should hold lock() while making them.
	 */
	public void setData(Series[] data) {
		bufferLock.lock();
		try {
			this.data = data;
		} finally {
			bufferLock.unlock();
		}
		invalidateView(false);
	}

	/**
	 * Does not invalidate. While markers are enabled, run's per-pass re-blit picks up the change.
	 */
	public void setDoubleMarkerEnabled(boolean enabled) {
		doubleMarkerEnabled = enabled;
	}

	/**
	 * Maps a data value to a marker pixel, the inverse of getH1MarkerValue. With the plot from
	 * that example, 38.2 lands at about 220. Before surfaceChanged the view height is 0, so the
	 * position comes out negative.
	 */
	public void setH1MarkerValue(float value) {
		h1Marker.setPosition(viewHeight
				- this.getBottomMargin()
				- (value - minY) / (maxY - minY)
				* (viewHeight - this.getTopMargin() - this
						.getBottomMargin()));
	}

	public void setH2MarkerValue(float value) {
		h2Marker.setPosition(viewHeight
				- this.getBottomMargin()
				- (value - minY) / (maxY - minY)
				* (viewHeight - this.getTopMargin() - this
						.getBottomMargin()));
	}

	public void setLabelX(String labelX) {
		if (!this.labelX.equals(labelX)) {
			this.labelX = labelX;
			invalidateView(true);
		}
	}

	public void setLabelY(String labelY) {
		if (!this.labelY.equals(labelY)) {
			this.labelY = labelY;
			invalidateView(true);
		}
	}

	public void setMarkerMovedListener(StateListener markerListener) {
		this.markerListener = markerListener;
	}

	public void setMaxX(float maxX) {
		if (maxX != this.maxX) {
			this.maxX = maxX;
			if (this.maxX > MAX_ABS_VALUE) {
				this.maxX = MAX_ABS_VALUE;
			}
			if (this.minX < -MAX_ABS_VALUE) {
				this.minX = -MAX_ABS_VALUE;
			}
			invalidateView(true);
		}
	}

	/**
	 * Clamps to ±2^30 like setYRange, but changes only this one bound.
	 */
	public void setMaxY(float maxY) {
		if (this.maxY != maxY) {
			this.maxY = maxY;
			if (this.maxY > MAX_ABS_VALUE) {
				this.maxY = MAX_ABS_VALUE;
			}
			if (this.maxY < -MAX_ABS_VALUE) {
				this.maxY = -MAX_ABS_VALUE;
			}
			invalidateView(true);
		}
	}

	/**
	 * Clamps to ±2^30 like setXRange and triggers an axes redraw.
	 */
	public void setMinX(float minX) {
		if (minX != this.minX) {
			this.minX = minX;
			if (this.minX > MAX_ABS_VALUE) {
				this.minX = MAX_ABS_VALUE;
			}
			if (this.minX < -MAX_ABS_VALUE) {
				this.minX = -MAX_ABS_VALUE;
			}
			invalidateView(true);
		}
	}

	public void setMinY(float minY) {
		if (this.minY != minY) {
			this.minY = minY;
			if (this.minY > MAX_ABS_VALUE) {
				this.minY = MAX_ABS_VALUE;
			}
			if (this.minY < -MAX_ABS_VALUE) {
				this.minY = -MAX_ABS_VALUE;
			}
			invalidateView(true);
		}
	}

	public void setMultiBackColor(boolean multiBackColor) {
		if (this.multiBackColor != multiBackColor) {
			this.multiBackColor = multiBackColor;
			invalidateView(true);
		}
	}

	public void setShowDateTimeInX(boolean showDateTimeInX) {
		if (this.showDateTimeInX != showDateTimeInX) {
			this.showDateTimeInX = showDateTimeInX;
			invalidateView(true);
		}
	}

	/**
	 * The peak and minimum arrows are drawn in drawSeries, so only the series layer needs
	 * redrawing.
	 */
	public void setShowMin(boolean showMin) {
		if (this.showMin != showMin) {
			this.showMin = showMin;
			invalidateView(false);
		}
	}

	public void setShowPeak(boolean showPeak) {
		if (this.showPeak != showPeak) {
			this.showPeak = showPeak;
			invalidateView(false);
		}
	}

	public void setShowXCoordinate(boolean showXCoordinate) {
		if (this.showXCoordinate != showXCoordinate) {
			this.showXCoordinate = showXCoordinate;
			invalidateView(true);
		}
	}

	public void setShowYCoordinate(boolean showYCoordinate) {
		if (this.showYCoordinate != showYCoordinate) {
			this.showYCoordinate = showYCoordinate;
			invalidateView(true);
		}
	}

	public void setSimpleDraw(boolean simpleDraw) {
		if (this.simpleDraw != simpleDraw) {
			this.simpleDraw = simpleDraw;
			invalidateView(false);
		}
	}

	/**
	 * Requests a full redraw, though the flag is read only by drawSeries.
	 */
	public void setSmoothCurrent(boolean smoothCurrent) {
		if (this.smoothCurrent != smoothCurrent) {
			this.smoothCurrent = smoothCurrent;
			invalidateView(true);
		}
	}

	public void setTextColor(int textColor) {
		if (this.textColor != textColor) {
			this.textColor = textColor;
			textPaint.setColor(textColor);
			invalidateView(true);
		}
	}

	/**
	 * Takes a size in pixels; unlike initMarkersAndPaints, it applies no density scaling. It
	 * updates the top margin and all marker sizes here. The left, bottom and right margins follow
	 * from textSize the next time drawAxes runs.
	 */
	public void setTextSize(float size) {
		topMargin = (int) (size / 2.0f);
		int markerHeight = (int) size + 6;
		v1Marker.height = markerHeight;
		v1Marker.textSize = size;
		v2Marker.height = markerHeight;
		v2Marker.textSize = size;
		h1Marker.height = markerHeight;
		h1Marker.textSize = size;
		h2Marker.height = markerHeight;
		h2Marker.textSize = size;

		v1Marker.offset = (int) size / 2;
		v2Marker.offset = (int) size / 2;
		h1Marker.offset = (int) size / 2;
		h2Marker.offset = (int) size / 2;
		this.textSize = size;
		textPaint.setTextSize(this.textSize);
		bitmapPaint.setTextSize(this.textSize);

		invalidateView(true);
	}

	/**
	 * Inverse of getV1MarkerValue. With left 50, a 600 px plot and a range of 0 to 1000, value 500
	 * puts the marker at 350.
	 */
	public void setV1MarkerValue(float value) {
		v1Marker.setPosition((value - minX)
				/ (maxX - minX)
				* (viewWidth - this.getLeftMargin() - this.getRightMargin())
				+ this.getLeftMargin());
	}

	public void setV2MarkerValue(float value) {
		v2Marker.setPosition((value - minX)
				/ (maxX - minX)
				* (viewWidth - this.getLeftMargin() - this.getRightMargin())
				+ this.getLeftMargin());
	}

	/**
	 * Zero sizes are ignored. Otherwise it records the size, recomputes the plot rect and replaces
	 * both bitmaps at the new size, discarding their content, and schedules a full redraw. Each
	 * bitmap is replaced under its own lock so the render thread never draws into one while it is
	 * being swapped.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		viewHeight = height;
		viewWidth = width;
		plotRect = new Rect(this.getLeftMargin(), this.getTopMargin(),
				viewWidth - this.getRightMargin(), viewHeight
						- this.getBottomMargin());
		v1Marker.setBounds(plotRect);
		v2Marker.setBounds(plotRect);
		h1Marker.setBounds(plotRect);
		h2Marker.setBounds(plotRect);
		frontBufferLock.lock();
		try {
			frontBuffer = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
		} finally {
			frontBufferLock.unlock();
		}
		imageBufferLock.lock();
		try {
			imageBuffer = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
		} finally {
			imageBufferLock.unlock();
		}
		invalidateView(true);
	}

	/**
	 * Starts a new render thread each time a surface is created. surfaceDestroyed ends that
	 * thread's loop by clearing running.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		running = true;
		new Thread(this).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
	}
}
