/*
 * Shows an SVG map inside a WebView and paints native route markers over it. loadMap runs a
 * LoadTask on a single-thread executor; onMapLoadedFromFile takes the SVG text, adds a fader group
 * and hands it to a MapLoader. Map commands go to the page as script strings on Melvovio.Map
 * through evaluateJavascript, and a JsBridge is registered under "MapView" for script calls back
 * into the view. Markers are measured when added, then painted in onDraw at their map position
 * times the current scale, and each draw records a touchRect. Zoom and pan animations drive
 * scrollX, scrollY and scaleOfView with ObjectAnimators. Every constructor calls setupWebView,
 * which builds the paints and detectors the rest of the class relies on.
 */
package com.melvovio.svg.library

import config.DebugFlags

import client.WebClient

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.annotation.Keep

import util.MarkerUtils

import display.DensityUtils

import loader.MapLoader

import storage.SingletonHolder

import tasks.LoadTask

import java.util.concurrent.Executors

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

import mapview.ActionListener
import mapview.DebugLog
import mapview.GestureListener
import mapview.InteractionListener
import mapview.JsBridge
import mapview.JsResultCallback
import mapview.MapLoadListener
import mapview.MapViewInterface
import mapview.Marker
import mapview.MoveRunnable
import mapview.PanPathRunnable
import mapview.PanRunnable
import mapview.ScaleListener
import mapview.ScrollListener

/**
 * Open for subclassing, but onDraw is final, so the marker painting order stays fixed.
 */
open class MelvovioMapView : WebView, MapViewInterface {
    /**
     * Both detectors are built in setupWebView and stay null in edit mode, which is why
     * onTouchEvent null-checks them.
     */
    @JvmField var gestureDetector: GestureDetector? = null
    @JvmField var scaleDetector: ScaleGestureDetector? = null

    @JvmField var mapLoadCallback: MapLoadListener? = null
    @JvmField var actionListener: ActionListener? = null
    @JvmField var interactionListener: InteractionListener? = null

    /**
     * Map size in unscaled map units; the code multiplies these by the scale to get content pixels
     * for clamping and halves them for the centre.
     */
    @JvmField var mapWidth = 0
    @JvmField var mapHeight = 0
    @JvmField var routeInfo: JSONArray? = null
    @JvmField var svgContent: String? = null
    @JvmField var debugCommonJs: String? = null
    /**
     * minScale and maxScale are compared against the raw WebView scale divided by screen density;
     * at density 2, maxScale 10 allows a raw scale of up to 20.
     */
    @JvmField val minScale = 1
    @JvmField var maxScale = 10
    @JvmField val defaultLevel = 1
    /**
     * When set, the next touch event bypasses both detectors and the flag is cleared, so only one
     * event is skipped.
     */
    @JvmField var skipNextTouch = false
    @JvmField var backgroundEnabled = false
    @JvmField var darkmodeEnabled = false

    /**
     * Captured when the view is constructed; getNearestStation divides by it to turn content
     * pixels back into map units.
     */
    @JvmField var cachedScale = scale

    @JvmField val greenPaint = Paint()
    @JvmField val redPaint = Paint()
    @JvmField var shadowPaint = Paint()
    @JvmField var accentPaint = Paint()
    @JvmField var titlePaint = Paint()
    @JvmField var subtitlePaint = Paint()
    @JvmField var bitmapPaint = Paint()

    /**
     * Created with the view so setupWebView can install it as the WebViewClient.
     */
    @JvmField val webClient = WebClient(this, 3)
    /**
     * Only incremented here, by stopAnyAnimations.
     */
    @JvmField var animationCount = 0
    @JvmField val defaultDelay = 200

    constructor(context: Context) : super(context) {
        setupWebView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupWebView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        setupWebView()
    }

    private fun log(message: String) {
        DebugLog.log("com.melvovio.svg.library.MelvovioMapView", message)
    }

    /**
     * These overloads set the icon before adding; drawMarker dereferences marker.icon with !!, so
     * every drawn marker needs one.
     */
    fun addFromMarker(marker: Marker, img: Bitmap?) {
        marker.icon = img
        addFromMarker(marker)
    }

    fun addInterchangeMarker(marker: Marker, img: Bitmap?) {
        marker.icon = img
        addInterchangeMarker(marker)
    }

    fun addToMarker(marker: Marker, img: Bitmap?) {
        marker.icon = img
        addToMarker(marker)
    }

    fun scaleToAnimated(newScale: Float, fromX: Int, fromY: Int) {
        scaleToAnimated(newScale, fromX, fromY, 800)
    }

    /**
     * Clamps the target scale, works out the scroll offset that centres map point (fromX, fromY),
     * clamps that offset to the scaled map, and animates scroll and scale together over duration
     * milliseconds.
     */
    fun scaleToAnimated(scal: Float, fromX: Int, fromY: Int, duration: Int) {
        var newScale = scal
        log("scaleToAnimated new scale = " + newScale + ", current = " + this.scale)

        //Make certain scale is not too small
        if ((newScale / resources.displayMetrics.density) < minScale) {
            // With density 2 and minScale 1, a request of 1.5 gives 0.75, which is below 1, so it
            // is raised to 2.0.
            newScale = minScale * resources.displayMetrics.density
            log("scaleToAnimated new < min, reset to [" + newScale + "]")
        }

        //make sure scale is not too large
        if ((newScale / resources.displayMetrics.density) > maxScale) {
            log("scaleToAnimated new > max, reset to [" + maxScale * resources.displayMetrics.density + "]")
            // With density 2 and maxScale 10, a request of 25 gives 12.5, which is above 10, so it
            // is cut to 20.
            newScale = maxScale * resources.displayMetrics.density
        }
        log(
            "scaleToAnimated scale current[" + this.scale + "] new[" + newScale + "] min[" + minScale
                    + "] max[" + maxScale + "] calc[" + (newScale / resources.displayMetrics.density)
                    + "]"
        )

        //Center point of the view
        var x = (fromX * newScale - width / 2)
        // The scroll offset is the point in content pixels minus half the view; fromX 500 at scale
        // 2 in a 1080 px wide view gives 1000 - 540 = 460.
        var y = (fromY * newScale - height / 2)

        //Make sure the view will be in the map
        if (x < 0) {
            x = 0f
        }

        if (y < 0) {
            y = 0f
        }

        // The right edge limit is the scaled map width minus the view width; a map 800 units wide
        // at scale 2 gives 1600 - 1080 = 520, so 460 stays.
        if (x > (this.mapWidth * newScale) - width) {
            log("scaleToAnimated cut x[" + x + "] to[" + ((this.mapWidth * newScale) - width) + "]")
            x = (this.mapWidth * newScale) - width
        }

        if (y > (this.mapHeight * newScale) - height) {
            log("scaleToAnimated cut y[" + y + "] to[" + ((this.mapHeight * newScale) - height) + "]")
            y = (this.mapHeight * newScale) - height
        }

        log("scaleToAnimated scale[" + newScale + "] xScrollTo[" + x + "] yScrollTo[" + y + "]")

        log(
            "scaleToAnimated current scale[" + this.getScale() + "] X[" + this.getScrollX() + "] Y["
                    + this.getScrollY() + "]"
        )

        // Each scroll animator runs from the current scroll position to the clamped target,
        // truncated to Int, through the view's scrollX and scrollY setters.
        val xAnimator = ObjectAnimator.ofInt(
            this@MelvovioMapView, "scrollX",
            *intArrayOf(this@MelvovioMapView.getScrollX(), x.toInt())
        )

        val yAnimator = ObjectAnimator.ofInt(
            this@MelvovioMapView, "scrollY",
            *intArrayOf(this@MelvovioMapView.getScrollY(), y.toInt())
        )

        // The property name "scaleOfView" is resolved to setScaleOfView below, which turns each
        // animated absolute scale into a relative zoom.
        val scaleAnimator =
            ObjectAnimator.ofFloat(
                this@MelvovioMapView,
                "scaleOfView",
                *floatArrayOf(this@MelvovioMapView.getScale(), newScale)
            )

        xAnimator.duration = duration.toLong()
        yAnimator.duration = duration.toLong()
        scaleAnimator.duration = duration.toLong()

        // All three animators share one duration and start together, so scroll and zoom progress
        // in step.
        scaleAnimator.start()
        xAnimator.start()
        yAnimator.start()
    }

    /**
     * Replaces the single from marker. Text is measured first because drawMarker reads the label
     * bounds with !!.
     */
    fun addFromMarker(marker: Marker?) {
        measureMarkerText(marker)
        this.fromMarker = marker
        invalidate()
    }

    /**
     * Appends to the list without a duplicate check; clearInterchangeMarkers is the only place
     * here that empties it.
     */
    fun addInterchangeMarker(marker: Marker?) {
        measureMarkerText(marker)
        interchangeMarkers.add(marker)
        invalidate()
    }

    fun addToMarker(marker: Marker?) {
        measureMarkerText(marker)
        this.toMarker = marker
        invalidate()
    }

    /**
     * Finds the map point under the centre of the view and asks the page for the nearest station
     * to it.
     */
    fun getNearestStation() {
        log("getNearestStation viewW[" + width + "] viewH[" + height + "]")
        val xStart = this.scrollX.toFloat()
        val yStart = this.scrollY.toFloat()
        log("getNearestStation xStart[" + xStart + "] yStart[" + yStart + "]")
        val xCentre = (xStart) + width / 2
        val yECentre = (yStart + height / 2)
        log("getNearestStation xCentre[" + xCentre + "] yECentre[" + yECentre + "]")
        val currentScale = this.cachedScale
        // Example: scrollX 300 and width 1080 give a centre at 840 content px, and at cachedScale
        // 2 that is map x 420.
        val xPos = xCentre / currentScale
        val yPos = yECentre / currentScale
        log("onScrollChange mapW[" + this.mapWidth + "] mapH[" + this.mapHeight + "]")
        log("getNearestStation xPos[" + xPos + "] yPos[" + yPos + "]")
        this.getNearestStation(xPos.toInt(), yPos.toInt())
    }


    @JvmField var fromMarker: Marker? = null
    @JvmField val interchangeMarkers = ArrayList<Marker?>()

    @JvmField var toMarker: Marker? = null

    /**
     * Coordinates are passed as integers, so any fractional part from the overload above is
     * truncated.
     */
    fun getNearestStation(x: Int, y: Int) {
        val call = "Melvovio.Map.getNearestStation($x,$y)"
        this.evaluateJavascript(call, null)
    }

    /**
     * Fills in labelBounds and subLabelBounds, in pixels for the title and subtitle paints, only
     * for markers whose type has flag 1; other markers are left untouched.
     */
    fun measureMarkerText(marker: Marker?) {
        marker?.let { mark ->
            // only labelled markers get text bounds
            if (MarkerUtils.hasFlag(mark.type, 1)) {
                val labelBounds = Rect()
                mark.label?.let {
                    mark.label?.length?.let { it1 ->
                        titlePaint.getTextBounds(
                            it,
                            0,
                            it1, labelBounds
                        )
                    }
                    mark.labelBounds = labelBounds
                    // A subLabel equal to the label is not measured, which matches drawMarker
                    // choosing the single-line layout in that case.
                    if (null != mark.subLabel && mark.subLabel != mark.label) {
                        val subLabelBounds = Rect()
                        mark.subLabel?.let { sub ->
                            subtitlePaint.getTextBounds(
                                sub,
                                0,
                                sub.length, subLabelBounds
                            )
                        }
                        mark.subLabelBounds = subLabelBounds
                    }
                }
            }
        }
    }

    /**
     * The station id is put inside backticks in the script, and the result goes to a
     * JsResultCallback; addToMarkerToCluster does the same with "to".
     */
    fun addFromMarkerToCluster(stationId: String?) {
        val call = "javascript:Melvovio.Map.addMarker(`$stationId`,`from`)"
        evaluateJavascript(
            call,
            JsResultCallback(0)
        )
    }

    fun addToMarkerToCluster(stationId: String?) {
        val call = "javascript:Melvovio.Map.addMarker(`$stationId`,`to`)"
        evaluateJavascript(
            call,
            JsResultCallback(2)
        )
    }

    /**
     * Draws one marker in content pixels. If type flag 1 is unset, only the icon is drawn.
     * Otherwise a shadow and a white rounded box are drawn under it: icon only when there is no
     * label, a two-line box for a distinct non-empty subLabel, else a one-line box. The box sits
     * to the right unless position is set to something other than "right". Each labelled branch
     * also stores the tappable area in touchRect.
     */
    fun drawMarker(canvas: Canvas, marker: Marker) {
        val x = marker.x
        val y = marker.y
        // Map coordinates times the current WebView scale give the marker centre in content
        // pixels.
        val sx = (x * scale).toFloat()
        val sy = (y * scale).toFloat()
        log("drawMarker name[" + marker.label + "] trans[" + marker.subLabel + "]")
        log("drawMarker Draw pos[$x][$y]")
        log("drawMarker Draw getScale[" + this.scale + "]")
        // The icon rectangle is MARKER_WIDTH by MARKER_HEIGHT, centred on that point.
        val left = sx - MARKER_WIDTH / 2
        val right = left + MARKER_WIDTH
        val top = sy - MARKER_HEIGHT / 2
        val bottom = top + MARKER_HEIGHT
        log("drawMarker Draw left[$left] right [$right] top[$top] bottom[$bottom]")
        val destRect = RectF(left, top, right, bottom)
        if (MarkerUtils.hasFlag(marker.type, 1)) {
            // No label: the box hugs the icon, and the shadow extends SMALL_GAP beyond it on every
            // side.
            if (marker.label == null) {
                //Draw shadow
                val padding = SMALL_GAP
                canvas.drawRoundRect(
                    destRect.left - padding, destRect.top - padding, destRect.right + padding,
                    destRect.bottom + padding, CORNER_RADIUS, CORNER_RADIUS, shadowPaint
                )

                //draw outer box
                canvas.drawRoundRect(
                    destRect.left, destRect.top, destRect.right, destRect.bottom,
                    CORNER_RADIUS, CORNER_RADIUS, bitmapPaint
                )
                // The touch area is the icon rectangle grown by PADDING on all sides.
                marker.touchRect = RectF(
                    destRect.left - PADDING,
                    destRect.top - PADDING,
                    destRect.right + PADDING,
                    destRect.bottom + PADDING
                )
            } else if (marker.subLabel != null && marker.subLabel != marker.label && marker.subLabel!!
                    .isNotEmpty()
            ) {
                // Two-line layout; both labelBounds and subLabelBounds must already be set by
                // measureMarkerText.
                val labelWidth = marker.labelBounds!!.width()
                // labelBounds.centerY() is negative for text above the baseline, so this baseline
                // puts the middle of the title on the marker's centre line.
                val ty =
                    sy - marker.labelBounds!!.centerY()
                val t2Width = marker.subLabelBounds!!.width()
                if (marker.position == null || marker.position == "right") {
                    // Example: sx 200, icon width 60 and LABEL_GAP 8 put text at 238; a 120 px
                    // label ends at 358, and 0.8 of a 40 px corner radius makes the box edge 390.
                    val textLeftStart = (sx + destRect.width() / 2 + LABEL_GAP)
                    val backWidth = ((sx + destRect.width() / 2 + LABEL_GAP + labelWidth).toDouble()
                            + CORNER_RADIUS * 0.8).toFloat()
                    val back2Width =
                        ((sx + destRect.width() / 2 + LABEL_GAP + t2Width).toDouble()
                                + CORNER_RADIUS * 0.8).toFloat()
                    // the box is as wide as the longer of the two texts
                    val underlineRight = when {
                        back2Width > backWidth -> back2Width
                        else -> backWidth
                    }

                    //Draw shadow
                    val padding = SMALL_GAP
                    // The two-line box is PADDING taller above and below the icon to fit both
                    // lines, and the shadow adds SMALL_GAP around that.
                    canvas.drawRoundRect(
                        (destRect.left - padding), (destRect.top - PADDING - padding),
                        underlineRight + padding, (destRect.bottom
                                + padding + PADDING), CORNER_RADIUS + padding,
                        CORNER_RADIUS + padding, shadowPaint
                    )

                    //draw outer box
                    canvas.drawRoundRect(
                        destRect.left, destRect.top - PADDING, underlineRight,
                        destRect.bottom + PADDING, CORNER_RADIUS, CORNER_RADIUS, bitmapPaint
                    )
                    // The title baseline sits TEXT_OFFSET plus half the title height above ty, and
                    // the subtitle baseline sits the same distance below it.
                    canvas.drawText(
                        marker.label!!, textLeftStart,
                        (ty - (TEXT_OFFSET + marker.labelBounds!!.height() / 2)), titlePaint
                    )
                    canvas.drawText(
                        marker.subLabel!!, textLeftStart,
                        (TEXT_OFFSET + marker.labelBounds!!.height() / 2 + ty), subtitlePaint
                    )
                    marker.touchRect = RectF(destRect.left - PADDING, destRect.top - PADDING,
                        underlineRight + PADDING, destRect.bottom + PADDING)
                }

                //Label goes to the left of the marker
                else {
                    // Left layout: each line's start is measured back from the icon's left side,
                    // and both lines start at whichever start is further left, so the longer text
                    // ends next to the icon.
                    val labelStart = (sx - destRect.width() / 2 - LABEL_GAP - labelWidth)
                    val back2Start = (sx - destRect.width() / 2 - LABEL_GAP - t2Width)
                    // text starts where the longer of the two texts starts
                    val textLeftStart = when {
                        back2Start < labelStart -> back2Start
                        else -> labelStart
                    }
                    // The box extends 0.8 of the corner radius past the text so the rounded corner
                    // does not clip it.
                    val underlineLeft = (textLeftStart.toDouble() - CORNER_RADIUS * 0.8).toFloat()
                    //Draw shadow
                    val padding = SMALL_GAP
                    canvas.drawRoundRect(
                        (underlineLeft - padding), (destRect.top - PADDING - padding),
                        (destRect.right + padding), (destRect.bottom + padding + PADDING),
                        CORNER_RADIUS + padding, CORNER_RADIUS + padding, shadowPaint
                    )

                    //draw outer box
                    canvas.drawRoundRect(
                        underlineLeft, destRect.top - PADDING, destRect.right,
                        destRect.bottom
                                + PADDING, CORNER_RADIUS, CORNER_RADIUS, bitmapPaint
                    )
                    canvas.drawText(
                        marker.label!!, textLeftStart,
                        (ty - (TEXT_OFFSET + marker.labelBounds!!.height() / 2)), titlePaint
                    )
                    canvas.drawText(
                        marker.subLabel!!, textLeftStart,
                        (TEXT_OFFSET + marker.labelBounds!!.height() / 2 + ty), subtitlePaint
                    )
                    // The left edge of this touch area is the box edge itself, without extra
                    // PADDING.
                    marker.touchRect = RectF(underlineLeft, destRect.top - PADDING,
                        destRect.right + PADDING, destRect.bottom + PADDING)
                }
            } else {
                //Only show first label
                val textLeft: Float
                val backWidth: Float
                // One-line layout, also used when the subLabel is empty or equals the label.
                val labelWidth = marker.labelBounds!!.width()
                val ty =
                    sy - marker.labelBounds!!.centerY()
                if (marker.position == null || marker.position == "right") {
                    // Right side: text starts LABEL_GAP past the icon's right edge, and the box
                    // ends 0.8 of the corner radius after the text.
                    textLeft = sx + destRect.width() / 2 + LABEL_GAP
                    backWidth =
                        (CORNER_RADIUS * 0.8 + (sx + destRect.width() / 2 + LABEL_GAP + labelWidth)
                            .toDouble()).toFloat()

                    //Draw shadow
                    val padding = SMALL_GAP
                    canvas.drawRoundRect(
                        destRect.left - padding, destRect.top - padding,
                        backWidth + padding, destRect.bottom + padding, CORNER_RADIUS +
                                padding, CORNER_RADIUS + padding, shadowPaint
                    )

                    //draw outer box
                    canvas.drawRoundRect(
                        destRect.left, destRect.top, backWidth, destRect.bottom,
                        CORNER_RADIUS, CORNER_RADIUS, bitmapPaint
                    )
                    canvas.drawText(marker.label!!, textLeft, ty, titlePaint)
                    marker.touchRect = RectF(destRect.left - PADDING, destRect.top - PADDING,
                        backWidth + PADDING, destRect.bottom + PADDING)
                } else {
                    // Left side: backWidth here holds the box's left edge, which is the text start
                    // minus 0.8 of the corner radius.
                    textLeft = sx - destRect.width() / 2 - LABEL_GAP - labelWidth
                    backWidth =
                        ((sx - destRect.width() / 2 - LABEL_GAP - labelWidth).toDouble()
                                - CORNER_RADIUS * 0.8).toFloat()

                    //Draw shadow
                    canvas.drawRoundRect(
                        backWidth - SMALL_GAP, destRect.top - SMALL_GAP,
                        destRect.right + SMALL_GAP, destRect.bottom + SMALL_GAP, CORNER_RADIUS +
                                SMALL_GAP, CORNER_RADIUS + SMALL_GAP, shadowPaint
                    )

                    //draw outer box
                    canvas.drawRoundRect(
                        backWidth, destRect.top, destRect.right, destRect.bottom,
                        CORNER_RADIUS, CORNER_RADIUS, bitmapPaint
                    )
                    canvas.drawText(marker.label!!, textLeft, ty, titlePaint)
                    marker.touchRect = RectF(
                        backWidth, destRect.top - PADDING,
                        destRect.right + PADDING, destRect.bottom + PADDING
                    )
                }
            }
        }

        //Draw marker
        canvas.drawBitmap(marker.icon!!, null, destRect, bitmapPaint)
        log("drawMarker touch points [" + marker.touchRect + "]")
    }

    /**
     * Configures the WebView and builds the detectors and paints. It returns at once in edit mode,
     * which leaves the detectors null and the paints at their defaults.
     */
    fun setupWebView() {
        if (isInEditMode) {
            return
        }

        if (DebugFlags.debugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Script is enabled because every map command is sent with evaluateJavascript. Zoom is
        // supported with built-in pinch handling but no on-screen controls.
        val settings = getSettings()
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false

        setScrollbarFadingEnabled(true)
        setVerticalScrollBarEnabled(false)
        setHorizontalScrollBarEnabled(false)
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY

        // The bridge holds a reference to this view and is exposed to page script as "MapView".
        val bridge = JsBridge()
        bridge.mapView = this
        addJavascriptInterface(bridge, "MapView")

        setWebViewClient(webClient)

        log("UA: " + getSettings().getUserAgentString())

        // Stores the WebView package description for DensityUtils before any content is loaded.
        DensityUtils.webViewInfo = currentWebViewPackageInfo

        // onTouchEvent feeds events to both detectors before default WebView handling.
        gestureDetector = GestureDetector(context, GestureListener(this))
        scaleDetector =
            ScaleGestureDetector(context, ScaleListener(this))

        setOnScrollChangeListener(ScrollListener())

        val greenLine = "#33d396"
        greenPaint.color = Color.parseColor(greenLine)
        greenPaint.alpha = 255
        greenPaint.isAntiAlias = true

        val redLine = "#DE2408"
        redPaint.color = Color.parseColor(redLine)
        redPaint.alpha = 255
        redPaint.isAntiAlias = true

        // Paints are replaced with fresh objects, so the text sizes set below are the ones
        // measureMarkerText and drawMarker use.
        shadowPaint = Paint()
        shadowPaint.alpha = 160
        shadowPaint.color = Color.LTGRAY
        shadowPaint.setShadowLayer(dpToPixel(2.0f), dpToPixel(2.0f), dpToPixel(2.0f), Color.GRAY)
        shadowPaint.isAntiAlias = true

        accentPaint = Paint()
        accentPaint.alpha = 255
        accentPaint.color = Color.RED
        accentPaint.isAntiAlias = true

        // Title text is bold at 14 dp and subtitle text normal at 13 dp, both converted with
        // dpToPixel.
        titlePaint = Paint()
        titlePaint.alpha = 255
        titlePaint.color = Color.BLACK
        titlePaint.isAntiAlias = true
        titlePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        titlePaint.textSize = dpToPixel(14.0f)

        subtitlePaint = Paint()
        subtitlePaint.alpha = 255
        subtitlePaint.color = Color.BLACK
        subtitlePaint.isAntiAlias = true
        subtitlePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        subtitlePaint.textSize = dpToPixel(13.0f)

        bitmapPaint = Paint()
        bitmapPaint.alpha = 255
        bitmapPaint.isFilterBitmap = true
        bitmapPaint.isDither = true
        bitmapPaint.color = Color.WHITE
    }

    /**
     * Uses integer halves of the map size, so an odd width drops the half unit.
     */
    fun centreMap() {
        log("centreMap")
        moveToPoint((this.mapWidth / 2).toFloat(), (this.mapHeight / 2).toFloat())
    }

    /**
     * Sends a clear command to the page; the native markers drawn in onDraw are not touched.
     */
    fun clearAllOverlays() {
        this.evaluateJavascript("javascript:Melvovio.Map.clear()", null)
    }

    fun clearInterchangeMarkers() {
        this.interchangeMarkers.clear()
        invalidate()
    }

    /**
     * Zooms and centres so the box (left, top, right, bottom), in map units, fills the view.
     */
    fun scaleToBoundingBox(left: Int, top: Int, right: Int, bottom: Int) {
        val widthOfBox = (right - left).toFloat()
        val heightOfBox = (bottom - top).toFloat()
        val widthRatio = this.mapWidth / widthOfBox
        val heightRatio = this.mapHeight / heightOfBox
        // The smaller ratio is used so the whole box fits; a 1000 by 800 map with a 250 by 400 box
        // gives 4 and 2, so 2 is used.
        val newScale = min(widthRatio, heightRatio)

        //Make certain scale is not too small
        var scale = newScale
        // The lower limit is tested on the width ratio alone, and the fallback is the raw scale
        // that equals zoom 1 at this density.
        if ((widthRatio / resources.displayMetrics.density) < minScale) {
            scale = resources.displayMetrics.density
            log("scaleToBoundingBox new < min, reset to [$scale]")
        }

        log("scaleToBoundingBox widthOfBox[$widthOfBox] heightOfBox[$heightOfBox]")
        log("scaleToBoundingBox mapWidth[" + this.mapWidth + "] mapHeight[" + this.mapHeight + "]")
        log("scaleToBoundingBox needed widthRatio[$widthRatio] heightRatio[$heightRatio]")

        //Center point of the view
        val xCenterOfBox = (right - widthOfBox / 2).toInt()
        val yCenterOfBox = (bottom - heightOfBox / 2).toInt()
        log(
            "scaleToBoundingBox midX[" + xCenterOfBox + "] midY[" + yCenterOfBox + "]"
        )
        log("scaleToBoundingBox right[$right] bottom[$bottom]")
        scaleToAnimated(scale, xCenterOfBox, yCenterOfBox)
    }

    fun enableDarkmode(darkmode: Boolean) {
        this.darkmodeEnabled = darkmode
        isDarkmodeEnabled()
    }

    fun enableShowBackground(showBackground: Boolean) {
        this.backgroundEnabled = showBackground
        isShowBackgroundEnabled()
    }

    /**
     * Every script call in this class passes through here, so each one is logged before the
     * WebView runs it.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        log("evalulateJavascript $script")
        super.evaluateJavascript(script, resultCallback)
    }

    fun getActionListener(): ActionListener? {
        return this.actionListener
    }

    /**
     * The horizontal scroll range is the content width in pixels at the current scale.
     */
    override fun getContentWidth(): Int {
        return this.computeHorizontalScrollRange()
    }


    /**
     * Package name and version of the active WebView, or the user agent string when no package is
     * reported.
     */
    val currentWebViewPackageInfo: String
        get() {
            val webViewPackage = WebView.getCurrentWebViewPackage()
            return if (null != webViewPackage) {
                webViewPackage.packageName + "[" + webViewPackage.versionName + "]"
            } else "Unknown[" + getSettings().userAgentString + "]"
        }

    /**
     * Converts the raw scale to the zoom units minScale and maxScale use; raw scale 4 at density 2
     * gives 2.
     */
    fun getMapZoomAtDeviceDensity(): Float {
        return (scale / resources.displayMetrics.density)
    }

    fun getMapZoomLevel(): Float {
        return getScale()
    }

    fun getRouteInfo(): JSONArray? {
        return this.routeInfo
    }

    fun highlightLegOnRoute(legMetrix: Int) {
        val call = "javascript:Melvovio.Map.showLeg('$legMetrix')"
        this.evaluateJavascript(call, null)
    }

    fun isDarkmodeEnabled(): Boolean {
        return this.darkmodeEnabled
    }

    fun isShowBackgroundEnabled(): Boolean {
        return this.backgroundEnabled
    }

    /**
     * Stores the listener, creates the shared SingletonHolder on first use, and runs a LoadTask on
     * a new single-thread executor so loading stays off the calling thread.
     */
    fun loadMap(mapLoadCallback: MapLoadListener?) {
        this.mapLoadCallback = mapLoadCallback
        if (SingletonHolder.instance == null) {
            SingletonHolder.instance = SingletonHolder(22)
        }
        val executor = Executors.newSingleThreadExecutor()
        Handler(Looper.getMainLooper())
        executor.execute(LoadTask(5, context, this))
    }

    /**
     * The station id is wrapped in single quotes inside the script.
     */
    fun locateStation(stationId: String?) {
        val call = "javascript:Melvovio.Map.locateStation('$stationId')"
        this.evaluateJavascript(call, null)
    }

    /**
     * Posting puts the move on the view's message queue, so it can be called from any thread and
     * runs after pending layout work.
     */
    fun moveToPoint(x: Float, y: Float) {
        this.post(MoveRunnable(this, x, y))
    }

    /**
     * Markers are painted after the page content: interchange markers first, then the from marker,
     * then the to marker, so the to marker ends up on top.
     */
    final override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isInEditMode) {
            return
        }
        if (interchangeMarkers.size > 0) {
            for (marker in interchangeMarkers) {
                drawMarker(canvas, marker!!)
            }
        }
        if (null != fromMarker) {
            drawMarker(canvas, fromMarker!!)
        }
        if (null != toMarker) {
            drawMarker(canvas, toMarker!!)
        }
    }

    /**
     * Does nothing for null output. Otherwise it stores the SVG text, inserts the fader group and
     * starts a MapLoader.
     */
    override fun onMapLoadedFromFile(output: String?) {
        if (output != null) {
            log("onMapLoadedFromFile")

            this.svgContent = output
            // The fader group, a 24000 by 24000 white rectangle at 0.8 opacity with class
            // fader-hidden, goes just before the first closing svg tag; without that tag, the SVG
            // is kept unchanged.
            val pos0988 = output.indexOf("</svg>")
            if (pos0988 != -1) {
                this.svgContent = this.svgContent!!.substring(
                    0,
                    pos0988
                ) + "<g id=\"FADER\" class=\"fader-hidden\"><rect width=\"24000\" " +
                        "height=\"24000\" style=\"fill:rgba(255,255,255,0.8);\"></rect></g>" +
                        svgContent!!.substring(pos0988)
            }

            // With debug script set, the loader is given that script; otherwise it gets a cache
            // suffix.
            if (null != this.debugCommonJs) {
                val adapter =
                    MapLoader(this, this.debugCommonJs)
                adapter.load(context)
            } else {
                val adapter =
                    MapLoader(this)
                // The suffix is built from maxScale, so maxScale 10 gives ".010"; setMaxScale has
                // to be called before loading for it to count.
                adapter.cacheSuffix = ".0$maxScale"
                adapter.load(context)
            }
        }
    }

    /**
     * Feeds the scale detector first, then the gesture detector. A gesture result of true consumes
     * the event; otherwise the event goes to default WebView handling, so native scrolling and
     * zooming still happen.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        try {
            if (!this.skipNextTouch) {
                if (null != this.scaleDetector) {
                    this.scaleDetector!!.onTouchEvent(e)
                }
                if (null != this.gestureDetector) {
                    val result = this.gestureDetector!!.onTouchEvent(e)
                    log("gestured event = $result")
                    log("event action[" + e.action + "] " + e.toString())
                    if (result) {
                        return true
                    }
                }
            } else {
                this.skipNextTouch = false
            }
        } catch (e1: Exception) {
        }
        log("super onTouchEvent")
        return super.onTouchEvent(e)
    }

    /**
     * Collects, in cluster order, every routeInfo entry whose "code" matches a cluster's "code"
     * ignoring case, then pans along them. An entry matching several clusters is added once per
     * match, and nothing happens while routeInfo is null.
     */
    fun panAlongClusters(clusters: ArrayList<JSONObject>, speed: Float) {
        val filteredRoute = ArrayList<JSONObject>()
        if (null != this.routeInfo) {
            for (cluster in clusters) {
                val clusterId = cluster.optString("code")
                for (j in 0..<this.routeInfo!!.length()) {
                    val route = this.routeInfo!!.optJSONObject(j)
                    if (route.optString("code").equals(clusterId, ignoreCase = true)) {
                        log("panAlongClusters matched cluster [$clusterId]")
                        filteredRoute.add(route)
                    }
                }
            }
            this.panAlongPath(filteredRoute, speed)
        }
    }

    /**
     * Null paths are ignored; the path is posted as one PanPathRunnable with the given time per
     * segment.
     */
    fun panAlongPath(path: ArrayList<JSONObject>?, segmentDurationMs: Float) {
        if (path != null) {
            this.post(PanPathRunnable(this, path, segmentDurationMs))
        }
    }

    @Deprecated("")
    fun panBetweenClustersOnRoute(fromId: String?, toId: String?) {
        log("panBetweenClustersOnRoute from[$fromId] to[$toId]")
        val filteredRoute = JSONArray()
        if (null != this.routeInfo && null != fromId && null != toId) {
            var move = false
            for (j in 0..<this.routeInfo!!.length()) {
                if (fromId.equals(this.routeInfo!!.optJSONObject(j).optString("id"))) {
                    move = true
                }
                if (move) {
                    filteredRoute.put(this.routeInfo!!.optJSONObject(j))
                }
                if (toId.equals(this.routeInfo!!.optJSONObject(j).optString("id"))) {
                    move = false
                }
            }
        }
    }

    /**
     * Same centre as centreMap, but uses panToPoint's PanRunnable instead of MoveRunnable.
     */
    fun panToCentre() {
        this.panToPoint(this.mapWidth / 2, this.mapHeight / 2)
    }

    fun panToPoint(x: Int, y: Int) {
        this.post(PanRunnable(this, x, y))
    }

    fun returnToRoute() {
        this.evaluateJavascript("javascript:Melvovio.Map.returnToRoute()", null)
    }

    fun setActionListener(actionListener: ActionListener?) {
        this.actionListener = actionListener
    }

    /**
     * Only tells the page; darkmodeEnabled is changed by enableDarkmode, not here.
     */
    fun setDarkmode(darkmode: Boolean) {
        this.evaluateJavascript(
            "javascript:Melvovio.Map.setDarkmode(" + darkmode + ")",
            null
        )
    }

    /**
     * Checked in onMapLoadedFromFile, so it has to be set before the map finishes loading to take
     * effect.
     */
    fun setDebugCommongJs(debugCommongJs: String?) {
        log("debug common js set")
        this.debugCommonJs = debugCommongJs
    }

    fun setInteractionListener(interactionListener: InteractionListener?) {
        this.interactionListener = interactionListener
    }

    /**
     * Changes the upper limit in scaleToAnimated and the cache suffix used by later loads.
     */
    fun setMaxScale(maxScale: Int) {
        this.maxScale = maxScale
    }

    /**
     * Read by panAlongClusters and panBetweenClustersOnRoute; entries are matched by "code" or
     * "id".
     */
    fun setRouteInfo(routeInfo: JSONArray?) {
        this.routeInfo = routeInfo
    }

    //Used by Object Animator to scale the map
    @Keep
    fun setScaleOfView(scale: Float) {
        // Converts the absolute target to a relative factor; going from 2 to 3 calls zoomBy(1.5).
        val currentScale = this.scale
        this.zoomBy(scale / currentScale)
    }

    fun showBackground(bShow: Boolean) {
        this.evaluateJavascript(
            "javascript:Melvovio.Map.showBackground($bShow)", null
        )
    }

    /**
     * JSONObject.quote escapes the route text into a string literal; a null route becomes the text
     * "null".
     */
    fun showRoute(routeJS: String?) {
        log("showRoute start [$routeJS]")
        this.evaluateJavascript(
            "javascript:Melvovio.Map.showRoute(" + JSONObject.quote("$routeJS") + ")",
            JsResultCallback(1)
        )
    }

    /**
     * Only increments animationCount.
     */
    fun stopAnyAnimations() {
        animationCount++
    }

    fun toggleDebug(debug: Boolean) {
        this.evaluateJavascript("javascript:Melvovio.Map.debugMode($debug)", null)
    }

    companion object {
        /**
         * Computed once when the class loads, in pixels for the system display density.
         */
        @JvmField val MARKER_WIDTH = dpToPixel(30.0f)
        @JvmField val MARKER_HEIGHT = dpToPixel(30.0f)
        @JvmField val LABEL_GAP = dpToPixel(4.0f)
        @JvmField val TEXT_OFFSET = dpToPixel(2.0f)
        @JvmField val PADDING = dpToPixel(4.0f)
        @JvmField val SMALL_GAP = dpToPixel(1.0f)
        @JvmField val CORNER_RADIUS = dpToPixel(20.0f)

        /**
         * Scales dp by densityDpi over 160; 30 dp at 320 dpi gives 60 px. It uses system
         * resources, so it needs no Context.
         */
        @JvmStatic
        fun dpToPixel(dp: Float): Float {
            val displayMetrics = Resources.getSystem().displayMetrics
            val dpi = displayMetrics.densityDpi.toFloat()
            val defaultDpi = DisplayMetrics.DENSITY_DEFAULT.toFloat()
            return (dp * (dpi / defaultDpi))
        }
    }

}
