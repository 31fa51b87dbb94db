/*
 * Draws a faint falling-letter rain effect behind other content, one vertical stream per
 * character-wide column. Device metrics pick the glyph size and stream length, the theme
 * background picks the colors, and onSizeChanged then splits the width into columns and gives each
 * column a random negative start offset. The view registers itself as a Choreographer frame
 * callback while attached. Each frame moves every stream down by elapsed time, starts or retires
 * streams at random, and calls invalidate. onDraw then paints each visible stream from the shared
 * head-position and character arrays, fading the glyphs toward the tail.
 */
package org.amnezia.awg.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Choreographer
import android.view.View
import kotlin.random.Random

class MatrixRainView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Choreographer.FrameCallback {

    /**
     * Starting values only: setupAdaptiveParams overwrites all four during construction, before
     * setupPaints reads charSizeSp.
     */
    private var charSizeSp: Float = 14f
    private var streamLength: Int = 20
    private var targetFps: Int = 30
    private var maxFps: Int = 144

    /**
     * Reloads colors, rebuilds the paints from the current theme, and restarts the frame loop so
     * lastFrameTimeMs is reset before the next delta is measured.
     */
    fun onThemeChanged() {
        loadThemeColorsAndApply()
        setupPaints()
        stopAnimation()
        startAnimation()
        invalidate()
    }

    private var viewWidthPx: Int = 0
    private var viewHeightPx: Int = 0
    private var columns: Int = 0
    private var actualCharSizePx: Float = 0f

    /**
     * Baseline y in pixels of each column's head glyph. While a column has no stream, a negative
     * value is a countdown that speed shrinks each frame until the column may start one.
     */
    @Volatile private var streamHeadY: FloatArray = FloatArray(0)
    /**
     * Glyphs of each column's stream, with index 0 as the head. Null marks an idle column that
     * onDraw skips.
     */
    @Volatile private var streamCharSequences: Array<CharArray?> = arrayOf()

    private val matrixChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray()
    private var fallSpeedCharsPerSec: Float = 2.0f
    /**
     * Chance per frame that an idle column whose countdown has run out starts a stream.
     */
    private var streamStartChance: Float = 0.08f

    private lateinit var textPaint: Paint
    private var blurPaint: Paint? = null
    private var blurRadiusPx: Float = 0f

    private var charPaintColor: Int = Color.GREEN
    private var viewBgColor: Int = Color.BLACK

    private var animator: ValueAnimator? = null
    private var isAnimating: Boolean = false
    private var lastFrameTimeMs: Long = 0L

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        setupAdaptiveParams()
        setupPaints()
    }

    /**
     * On a 1920 px wide screen at density 1.0, widthDp is 1920, so the device is treated as
     * TV-like and charSizeSp = 1920 / 80 = 24, clamped to 18.
     */
    private fun setupAdaptiveParams() {
        val metrics = resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        val densityDpi = metrics.densityDpi

        // Wide, low-density or TV-like devices get smaller, shorter streams
        val isTV = widthDp > 1000f ||
            densityDpi < 320 ||
            Build.MODEL.contains("TV", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Amlogic", ignoreCase = true)

        if (isTV) {
            charSizeSp = (widthDp / 80f).coerceIn(7f, 18f)
            streamLength = 10
            targetFps = 60
        } else {
            charSizeSp = 14f
            streamLength = 20
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) context.display else null
            // Display refresh rate clamped to 30..144. Before API 30 there is no display lookup
            // here, so 60 is assumed.
            maxFps = (display?.refreshRate ?: 60f).toInt().coerceIn(30, 144)
            targetFps = maxFps
        }
    }

    private fun setupPaints() {
        // Converting through sp means the user's font-scale setting also changes the column width
        // and step size.
        actualCharSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, charSizeSp, resources.displayMetrics
        )

        textPaint = Paint().apply {
            style = Paint.Style.FILL
            textSize = actualCharSizePx
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            // loadThemeColorsAndApply later assigns a full ARGB color, which replaces this alpha
            // with 32.
            alpha = 8
        }

        blurRadiusPx = actualCharSizePx * 0.7f
        // Copies the text paint (size, alignment, anti-alias) and adds a blur mask of 0.7 × glyph
        // size, about 29 px for a 42 px glyph, to draw a soft halo.
        blurPaint = Paint(textPaint).apply {
            maskFilter = BlurMaskFilter(
                blurRadiusPx, BlurMaskFilter.Blur.NORMAL
            )
        }

        loadThemeColorsAndApply()
    }

    private fun loadThemeColorsAndApply() {
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.colorBackground, outValue, true)
        viewBgColor = outValue.data

        val isDark = isDarkTheme(viewBgColor)
        val baseColor = if (isDark) Color.WHITE else Color.BLACK

        // White on dark backgrounds and black on light ones, at alpha 32 of 255, so the rain stays
        // a faint background.
        charPaintColor = Color.argb(32, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
        textPaint.color = charPaintColor
        blurPaint?.color = charPaintColor
    }

    private fun isDarkTheme(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // Weighted brightness. For a #121212 background it is 18, so the theme counts as dark; for
        // #FAFAFA it is 250, so it counts as light.
        val brightness = (r * 0.299 + g * 0.587 + b * 0.114)
        return brightness < 128
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidthPx = w
        viewHeightPx = h

        // Before paints exist or while the width is zero there is nothing to lay out, and columns
        // keeps its previous value.
        if (w == 0 || actualCharSizePx == 0f) return

        // For a 1080 px width and 42 px glyphs this gives 25 columns, each one glyph wide. At
        // least one column is always kept.
        columns = (w / actualCharSizePx).toInt().coerceAtLeast(1)
        streamHeadY = FloatArray(columns) {
            // The delay is one to three full stream heights, for example 42 × 20 × 2 = 1680 px, so
            // the columns start out of step. The lower bound keeps Random.nextInt from getting a
            // zero bound, which it rejects.
            val maxStartDelay = (actualCharSizePx.toInt() * streamLength * Random.nextInt(1, 4))
                .coerceAtLeast(actualCharSizePx.toInt().coerceAtLeast(1))
            -Random.nextInt(maxStartDelay).toFloat()
        }
        streamCharSequences = arrayOfNulls(columns)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(viewBgColor)

        val baseAlpha = Color.alpha(charPaintColor)
        for (col in 0 until columns) {
            // getOrNull tolerates arrays shorter than columns, and idle columns are skipped.
            val seq = streamCharSequences.getOrNull(col) ?: continue
            val headY = streamHeadY.getOrNull(col) ?: continue

            for (i in 0 until streamLength) {
                val y = headY - (i * actualCharSizePx)
                // Skips glyphs more than one glyph height above or below the view.
                if (y < -actualCharSizePx || y > viewHeightPx + actualCharSizePx) continue

                val c = seq.getOrNull(i) ?: continue
                val text = c.toString()
                val isHead = i == 0
                val isTail = i == streamLength - 1

                val fadeFactor = when {
                    isHead -> 1.0f
                    isTail -> 0.2f
                    else -> (streamLength - i).toFloat() / streamLength * 0.7f
                }
                val finalAlpha = (baseAlpha * fadeFactor).toInt().coerceIn(0, 255)
                if (finalAlpha <= 5) continue

                // Every glyph except the head also gets a blurred copy at 70 % of its alpha, drawn
                // first so the sharp glyph sits on top.
                if (i > 0 && blurPaint != null) {
                    blurPaint!!.alpha = (finalAlpha * 0.7f).toInt().coerceIn(0, 255)
                    // With Align.CENTER, x is the center of the column.
                    canvas.drawText(text, col * actualCharSizePx + actualCharSizePx / 2, y, blurPaint!!)
                }

                textPaint.alpha = finalAlpha
                canvas.drawText(text, col * actualCharSizePx + actualCharSizePx / 2, y, textPaint)
            }
        }
        // Restores the alpha that was changed for each glyph, so the paint is left at the theme
        // value.
        textPaint.alpha = baseAlpha
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    private fun startAnimation() {
        if (isAnimating) return
        isAnimating = true
        lastFrameTimeMs = System.currentTimeMillis()
        // Registers this view for the next vsync. doFrame re-registers itself for as long as
        // isAnimating stays true.
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun stopAnimation() {
        isAnimating = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!isAnimating) return

        val now = System.currentTimeMillis()
        // Milliseconds since the last frame, capped at 100 so a pause or stall moves streams at
        // most 0.1 s worth, for example 42 × 2 × 0.1 = 8.4 px.
        val delta = (now - lastFrameTimeMs).coerceAtMost(100L)
        lastFrameTimeMs = now

        updateStreams(delta)
        invalidate()
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun updateStreams(delta: Long) {
        if (columns == 0 || actualCharSizePx == 0f) return
        // Pixels to move this frame. At 42 px glyphs and a 16 ms frame that is 42 × 2 × 0.016 ≈
        // 1.34 px.
        val speed = actualCharSizePx * fallSpeedCharsPerSec * (delta / 1000f)

        for (col in 0 until columns) {
            if (streamCharSequences[col] == null) {
                streamHeadY[col] += speed
                if (streamHeadY[col] < 0f) continue
                // A failed roll pins the head at 0, so the column rolls again on every later
                // frame. At 60 fps and 8 %, a start comes after about 12.5 frames on average.
                if (Random.nextFloat() >= streamStartChance) {
                    streamHeadY[col] = 0f
                    continue
                }
                // A newly started stream also advances in this frame
                streamHeadY[col] = actualCharSizePx
                streamCharSequences[col] = CharArray(streamLength) {
                    matrixChars[Random.nextInt(matrixChars.size)]
                }
            }

            streamHeadY[col] += speed
            // Retires the stream once its whole length, head minus streamLength glyph heights, is
            // below the bottom edge. It then waits a fresh random delay of one to three stream
            // heights.
            if (streamHeadY[col] - streamLength * actualCharSizePx > viewHeightPx) {
                streamCharSequences[col] = null
                val maxDelay = (actualCharSizePx.toInt() * streamLength * Random.nextInt(1, 4))
                    .coerceAtLeast(actualCharSizePx.toInt().coerceAtLeast(1))
                streamHeadY[col] = -maxDelay.toFloat()
            } else {
                val seq = streamCharSequences[col] ?: continue
                for (i in 0 until streamLength) {
                    // Each glyph of a live stream has a 3.75 % chance per frame to be replaced,
                    // about 2.25 changes per glyph per second at 60 fps.
                    if (Random.nextFloat() < 0.0375f) {
                        seq[i] = matrixChars[Random.nextInt(matrixChars.size)]
                    }
                }
            }
        }
    }
}
