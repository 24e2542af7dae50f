/*
 * Draws an animated splash screen: a themed background, a soft pink radial glow, five gradient
 * rounded bars whose heights pulse in a staggered wave, and a vector wordmark beneath them. The
 * wordmark path is parsed once, at construction, from an embedded SVG path string. onSizeChanged
 * then builds the size-dependent shaders and maps that path into view coordinates, and onDraw
 * repaints everything each frame. A repeating ValueAnimator writes a phase into animPhase and
 * invalidates, and onDraw turns that phase into bar heights. Attach, detach and visibility changes
 * start and stop the animator.
 */
package com.zalnoria.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin

/**
 * isDarkTheme picks the background and wordmark colours through applyThemeColors, and the aura's
 * alpha when onSizeChanged runs.
 */
internal class ZalnoriaSplashView(
    context: Context,
    private var isDarkTheme: Boolean = true
) : View(context) {
    /**
     * bgPaint and wordmarkPaint get solid colours from applyThemeColors, while auraPaint and
     * barPaint only receive shaders in onSizeChanged, once the view has a non-zero size.
     */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val auraPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val wordmarkPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Parses the SVG path data of the wordmark into a Path
    private val wordmarkRawPath: Path = run {
        val path = Path()
        // Holds one entry per command letter with its parsed floats, in the order they appear in
        // the string.
        val nodes = ArrayList<PathDataNode>()
        var start = 0
        var end = 1
        while (end < WORDMARK_PATH_DATA.length) {
            // Advance to the next command letter; 'e'/'E' belong to exponents
            while (end < WORDMARK_PATH_DATA.length) {
                val c = WORDMARK_PATH_DATA[end]
                // Each product is zero or negative only when c lies between the two letters
                // inclusive, so the scan stops on any ASCII letter except the exponent marks.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') break
                end++
            }
            val segment = WORDMARK_PATH_DATA.substring(start, end).trim()
            if (segment.isNotEmpty()) {
                val params = if (segment[0] == 'z' || segment[0] == 'Z') {
                    FloatArray(0)
                } else {
                    try {
                        // Each number takes at least one character, so the segment length is an
                        // upper bound on the count; copyOf(count) trims the unused tail.
                        val results = FloatArray(segment.length)
                        var count = 0
                        // Index 0 is the command letter, so number scanning begins after it.
                        var startPosition = 1
                        while (startPosition < segment.length) {
                            var isPrevExponential = false
                            var foundDot = false
                            var foundSeparator = false
                            var endWithNegOrDot = false
                            var position = startPosition
                            while (position < segment.length) {
                                var isExponential = false
                                when (segment[position]) {
                                    ' ', ',' -> foundSeparator = true
                                    '-' -> if (position != startPosition && !isPrevExponential) {
                                        foundSeparator = true
                                        endWithNegOrDot = true
                                    }
                                    '.' -> if (!foundDot) {
                                        foundDot = true
                                    } else {
                                        foundSeparator = true
                                        endWithNegOrDot = true
                                    }
                                    'E', 'e' -> isExponential = true
                                }
                                isPrevExponential = isExponential
                                if (foundSeparator) break
                                position++
                            }
                            // Back-to-back separators give an empty span, which is skipped rather
                            // than parsed.
                            if (startPosition < position) {
                                results[count] = segment.substring(startPosition, position).toFloat()
                                count++
                            }
                            // When the split came from '-' or '.', the next token starts on that
                            // character so it is kept; a space or comma is stepped over.
                            startPosition = if (endWithNegOrDot) position else position + 1
                        }
                        results.copyOf(count)
                    } catch (e: NumberFormatException) {
                        throw RuntimeException("error in parsing \"$segment\"", e)
                    }
                }
                nodes.add(PathDataNode(segment[0], params))
            }
            start = end
            end++
        }
        // The outer loop exits before handling a one-character final segment. A string ending in
        // "Z" leaves start on that Z with end one past it, so the letter is added here with no
        // parameters.
        if (end - start == 1 && start < WORDMARK_PATH_DATA.length) {
            nodes.add(PathDataNode(WORDMARK_PATH_DATA[start], FloatArray(0)))
        }
        try {
            // Any RuntimeException from this call is rethrown with the whole path string attached.
            PathDataNode.nodesToPath(nodes.toTypedArray(), path)
        } catch (e: RuntimeException) {
            throw RuntimeException("Error in parsing $WORDMARK_PATH_DATA", e)
        }
        path
    }
    /**
     * These objects are reused across size changes and frames, so no allocation happens in onDraw.
     */
    private val wordmarkDrawPath = Path()
    private val wordmarkMatrix = Matrix()
    private val barRect = RectF()

    private var animPhase = 0f

    /**
     * The phase runs linearly from 0 to 2π every 1450 ms and repeats. Because sin(0) equals
     * sin(2π), a restart causes no jump in bar height.
     */
    private val pulseAnimator = ValueAnimator.ofFloat(0f, (Math.PI * 2).toFloat()).apply {
        duration = 1450L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            animPhase = it.animatedValue as Float
            invalidate()
        }
    }

    init {
        applyThemeColors()
    }

    private fun applyThemeColors() {
        bgPaint.color = Color.parseColor(if (isDarkTheme) "#0A0A0C" else "#F7F7FA")
        wordmarkPaint.color = Color.parseColor(if (isDarkTheme) "#F5F5F7" else "#18181B")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    /**
     * For example, at density 2 on a 1000 px tall view: markHeight is 152, logoHeight 232 and gap
     * 32. contentHeight is about 245.9, so top is about 377.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size would give degenerate gradients, so the shaders are left unchanged.
        if (w <= 0 || h <= 0) return

        val density = resources.displayMetrics.density
        val markHeight = 76f * density
        val logoHeight = 116f * density
        val gap = 16f * density
        val contentHeight = markHeight + gap + logoHeight * 0.2668919f
        val top = (h - contentHeight) * 0.5f
        val centerX = w * 0.5f
        val auraCenterY = top + markHeight * 0.54f
        // The glow's radius equals logoHeight. It fades from a stronger pink at the centre, to a
        // weaker one at 48 %, to transparent at the edge.
        auraPaint.shader = RadialGradient(
            centerX,
            auraCenterY,
            logoHeight,
            intArrayOf(
                Color.argb(if (isDarkTheme) 0x36 else 0x24, 0xE8, 0x31, 0x6F),
                Color.argb(if (isDarkTheme) 0x10 else 0x0A, 0xE8, 0x31, 0x6F),
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.48f, 1f),
            Shader.TileMode.CLAMP
        )

        val markLeft = centerX - markHeight * 0.5f
        // The gradient runs diagonally across the mark's square, from 10 % to 90 % of its side, so
        // every bar shares one colour sweep.
        barPaint.shader = LinearGradient(
            markLeft + markHeight * 0.10f,
            top + markHeight * 0.15f,
            markLeft + markHeight * 0.90f,
            top + markHeight * 0.85f,
            Color.parseColor("#FF627D"),
            Color.parseColor("#E8316F"),
            Shader.TileMode.CLAMP
        )

        // The raw path's units are scaled so that 592 of them span logoHeight. The path is shifted
        // so its origin sits logoHeight/2 left of centre, below the mark and gap, plus 115 scaled
        // units.
        val scale = logoHeight / 592f
        wordmarkMatrix.reset()
        wordmarkMatrix.setScale(scale, scale)
        wordmarkMatrix.postTranslate(centerX - logoHeight * 0.5f, top + markHeight + gap + 115f * scale)
        // Writing into wordmarkDrawPath leaves the raw path untouched, so repeated size changes
        // never compound the transform.
        wordmarkRawPath.transform(wordmarkMatrix, wordmarkDrawPath)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // This layout must match the arithmetic in onSizeChanged, or the bars drift away from
        // their gradient, glow and wordmark.
        val density = resources.displayMetrics.density
        val centerX = w * 0.5f
        val markHeight = 76f * density
        val logoHeight = 116f * density
        val contentHeight = markHeight + 16f * density + logoHeight * 0.2668919f
        val top = (h - contentHeight) * 0.5f
        val markLeft = centerX - markHeight * 0.5f
        // Bar coordinates are in a 256-unit square scaled to markHeight; at density 2 the scale is
        // 152/256 = 0.59375.
        val scale = markHeight / 256f

        canvas.drawCircle(centerX, top + markHeight * 0.54f, logoHeight, auraPaint)

        // Each row holds the left, top, right and bottom in those units, then a phase offset that
        // staggers the bars by 0.85 radians each.
        val barGeometry = arrayOf(
            floatArrayOf(20f, 58.27f, 54.11f, 111.33f, 0.0f),
            floatArrayOf(65.47f, 101.47f, 99.58f, 154.53f, 0.85f),
            floatArrayOf(110.95f, 144.67f, 145.05f, 197.73f, 1.70f),
            floatArrayOf(156.42f, 101.47f, 190.53f, 154.53f, 2.55f),
            floatArrayOf(201.89f, 58.27f, 236.00f, 111.33f, 3.40f)
        )
        // 17.05 units serve both as the corner radius and as the amount each bar extends above and
        // below its listed top and bottom.
        val corner = 17.05f * scale
        for (bar in barGeometry) {
            val left = markLeft + bar[0] * scale
            val barTop = top + (bar[1] - 17.05f) * scale
            val right = markLeft + bar[2] * scale
            val barBottom = top + (bar[3] + 17.05f) * scale
            val center = (barTop + barBottom) * 0.5f
            val half = (barBottom - barTop) * 0.5f
            // The pulse ranges from 0.76 to 1.24 and scales the half-height about the bar's fixed
            // centre, so bars grow and shrink symmetrically.
            val pulse = 1f + 0.24f * sin(animPhase + bar[4])
            barRect.set(left, center - half * pulse, right, center + half * pulse)
            canvas.drawRoundRect(barRect, corner, corner, barPaint)
        }

        // Drawn last, so it sits above the glow.
        canvas.drawPath(wordmarkDrawPath, wordmarkPaint)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // startAnimation still checks this view's own visibility, so a change reported for another
        // view only starts the animator if this one is VISIBLE.
        if (visibility == VISIBLE) startAnimation() else stopAnimation()
    }

    fun setDarkTheme(isDarkTheme: Boolean) {
        // An unchanged theme skips the recolour and redraw.
        if (this.isDarkTheme == isDarkTheme) return
        this.isDarkTheme = isDarkTheme
        applyThemeColors()
        invalidate()
    }

    fun startAnimation() {
        // The isStarted check keeps a running animator from being restarted at phase 0.
        if (visibility == VISIBLE && !pulseAnimator.isStarted) pulseAnimator.start()
    }

    fun stopAnimation() {
        // Cancelling stops the update listener, so no further invalidations occur after detach or
        // hiding.
        if (pulseAnimator.isRunning || pulseAnimator.isStarted) pulseAnimator.cancel()
    }

    companion object {
        /**
         * SVG path commands parsed by the wordmarkRawPath initializer, in units that onSizeChanged
         * scales by logoHeight/592.
         */
        private const val WORDMARK_PATH_DATA = "M53.1,-84V-66.3H48.75Q38.7,-66.3 33.52,-61.2Q28.35,-56.1 28.35,-43.5V0H11.25V-82.65H28.35V-70.65Q32.1,-76.95 38.33,-80.47Q44.55,-84 53.1,-84ZM144.45,-48.75V0H127.5V-46.2Q127.5,-57.3 121.95,-63.22Q116.4,-69.15 106.8,-69.15Q97.2,-69.15 91.57,-63.22Q85.95,-57.3 85.95,-46.2V0H68.85V-111H85.95V-73.05Q90.3,-78.3 96.97,-81.15Q103.65,-84 111.6,-84Q121.05,-84 128.47,-79.95Q135.9,-75.9 140.17,-67.95Q144.45,-60 144.45,-48.75ZM240.6,-82.65L189.9,38.85H172.2L189,-1.35L156.45,-82.65H175.5L198.75,-19.65L222.9,-82.65ZM285.45,-15.3L308.85,-82.65H327L295.5,0H275.1L243.75,-82.65H262.05ZM415.05,-34.95H351.9Q352.65,-25.05 359.25,-19.05Q365.85,-13.05 375.45,-13.05Q389.25,-13.05 394.95,-24.6H413.4Q409.65,-13.2 399.82,-5.92Q390,1.35 375.45,1.35Q363.6,1.35 354.22,-3.97Q344.85,-9.3 339.52,-18.97Q334.2,-28.65 334.2,-41.4Q334.2,-54.15 339.38,-63.83Q344.55,-73.5 353.92,-78.75Q363.3,-84 375.45,-84Q387.15,-84 396.3,-78.9Q405.45,-73.8 410.55,-64.58Q415.65,-55.35 415.65,-43.35Q415.65,-38.7 415.05,-34.95ZM397.8,-48.75Q397.65,-58.2 391.05,-63.9Q384.45,-69.6 374.7,-69.6Q365.85,-69.6 359.55,-63.97Q353.25,-58.35 352.05,-48.75ZM467.85,-41.85L494.55,0H475.2L457.35,-28.05L440.55,0H422.7L449.4,-40.65L422.7,-82.65H442.05L459.9,-54.6L476.7,-82.65H494.55ZM540.6,-84Q550.35,-84 557.62,-80.17Q564.9,-76.35 569.25,-70.65V-82.65H586.5V0H569.25V-12.3Q564.9,-6.45 557.4,-2.55Q549.9,1.35 540.3,1.35Q529.65,1.35 520.8,-4.12Q511.95,-9.6 506.77,-19.43Q501.6,-29.25 501.6,-41.7Q501.6,-54.15 506.77,-63.75Q511.95,-73.35 520.88,-78.67Q529.8,-84 540.6,-84ZM544.2,-69.15Q537.6,-69.15 531.9,-65.92Q526.2,-62.7 522.67,-56.47Q519.15,-50.25 519.15,-41.7Q519.15,-33.15 522.67,-26.7Q526.2,-20.25 531.97,-16.88Q537.75,-13.5 544.2,-13.5Q550.8,-13.5 556.5,-16.8Q562.2,-20.1 565.72,-26.48Q569.25,-32.85 569.25,-41.4Q569.25,-49.95 565.72,-56.25Q562.2,-62.55 556.5,-65.85Q550.8,-69.15 544.2,-69.15Z"
    }
}
