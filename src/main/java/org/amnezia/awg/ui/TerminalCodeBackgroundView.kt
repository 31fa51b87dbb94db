/*
 * Draws a background that types out lines of source code and shell commands one character at a
 * time, with a blinking block cursor, colored to match the light or dark theme. setupTheme reads
 * the window background and text colors. It picks the light or dark set of lines and palette, and
 * sizes the text. A Runnable posted while attached adds one character every 40 ms and a newline
 * between lines, wrapping around the list. onDraw splits the accumulated text into rows, centers
 * the block vertically, and draws each row as space-separated words. tokenize gives each word a
 * color index. Two ValueAnimators run alongside: one blinks the cursor, and one repeats a 0→1
 * cycle with a pause between runs.
 */
package org.amnezia.awg.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class TerminalCodeBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // --- Строки кода и цветовые палитры ---
    private val codeLinesLight = listOf(
        "val user = \"admin\"",
        "fun connect() {",
        "    println(\"Connecting...\")",
        "    // TODO: handle error",
        "}",
        "if (user == \"admin\") {",
        "    grantAccess()",
        "} else {",
        "    denyAccess()",
        "}",
        "// STR BYPASS — свободный интернет!",
        "println(\"STR BYPASS активирован\")",
        "// привет!",
        "// спасибо что пользуетесь нашей программой",
        "// вы под защитой",
        "// свободный интернет для всех",
        "val status = \"connected\"",
        "for (i in 1..5) {",
        "    println(\"Проверка соединения...\")",
        "}",
        "// STR BYPASS: защита активна",
        "// enjoy!",
        "// STR BYPASS — ваш интернет под защитой",
        "// приветствуем нового пользователя",
        "// спасибо за выбор STR BYPASS",
        "// свободный интернет включён",
        "// STR BYPASS: всё работает",
        "// вы под защитой",
        "// STR BYPASS — спасибо!",
        "// STR BYPASS: свободный интернет",
        "// STR BYPASS: привет!",
        "// STR BYPASS: спасибо что пользуетесь нашей программой",
        "// STR BYPASS: вы под защитой",
        "// STR BYPASS: свободный интернет для всех",
        "// STR BYPASS: enjoy!",
        "// STR BYPASS: ваш интернет под защитой",
        "// STR BYPASS: приветствуем нового пользователя",
        "// STR BYPASS: спасибо за выбор STR BYPASS",
        "// STR BYPASS: свободный интернет включён",
        "// STR BYPASS: всё работает",
        "// STR BYPASS: вы под защитой",
        "// STR BYPASS: спасибо!"
    )
    /**
     * Used instead of codeLinesLight when the resolved background is dark.
     */
    private val codeLinesDark = listOf(
        "$ sudo apt install str-bypass",
        "Installing...",
        "Done!",
        "echo \"Welcome!\"",
        "cd /opt/str-bypass",
        "./run.sh",
        "# Enjoy!",
        "# STR BYPASS — свободный интернет!",
        "echo \"STR BYPASS активирован\"",
        "# привет!",
        "# спасибо что пользуетесь нашей программой",
        "# вы под защитой",
        "# свободный интернет для всех",
        "export STATUS=connected",
        "for i in {1..5}; do",
        "    echo \"Проверка соединения...\"",
        "done",
        "# STR BYPASS: защита активна",
        "# enjoy!",
        "# STR BYPASS — ваш интернет под защитой",
        "# приветствуем нового пользователя",
        "# спасибо за выбор STR BYPASS",
        "# свободный интернет включён",
        "# STR BYPASS: всё работает",
        "# вы под защитой",
        "# STR BYPASS — спасибо!",
        "# STR BYPASS: свободный интернет",
        "# STR BYPASS: привет!",
        "# STR BYPASS: спасибо что пользуетесь нашей программой",
        "# STR BYPASS: вы под защитой",
        "# STR BYPASS: свободный интернет для всех",
        "# STR BYPASS: enjoy!",
        "# STR BYPASS: ваш интернет под защитой",
        "# STR BYPASS: приветствуем нового пользователя",
        "# STR BYPASS: спасибо за выбор STR BYPASS",
        "# STR BYPASS: свободный интернет включён",
        "# STR BYPASS: всё работает",
        "# STR BYPASS: вы под защитой",
        "# STR BYPASS: спасибо!",
        "# STR BYPASS: свободный интернет",
        "# STR BYPASS: привет!",
        "# STR BYPASS: спасибо что пользуетесь нашей программой",
        "# STR BYPASS: вы под защитой",
        "# STR BYPASS: свободный интернет для всех",
        "# STR BYPASS: enjoy!",
        "# STR BYPASS: ваш интернет под защитой",
        "# STR BYPASS: приветствуем нового пользователя",
        "# STR BYPASS: спасибо за выбор STR BYPASS",
        "# STR BYPASS: свободный интернет включён",
        "# STR BYPASS: всё работает",
        "# STR BYPASS: вы под защитой",
        "# STR BYPASS: спасибо!"
    )
    /**
     * The list the typing loop reads, swapped by setupTheme.
     */
    private var codeLines = codeLinesLight
    /**
     * Index order is the meaning tokenize assigns: 0 keyword, 1 plain, 2 string literal, 3
     * comment, 4 error.
     */
    private val codeColorsLight = listOf(
        Color.parseColor("#1565C0"), // blue
        Color.parseColor("#43A047"), // green
        Color.parseColor("#F9A825"), // yellow
        Color.parseColor("#616161"), // gray
        Color.parseColor("#D84315")  // orange/red
    )
    private val codeColorsDark = listOf(
        Color.parseColor("#80CBC4"), // cyan
        Color.parseColor("#C3E88D"), // green
        Color.parseColor("#FFCB6B"), // yellow
        Color.parseColor("#B0BEC5"), // gray
        Color.parseColor("#FF5370")  // red
    )
    private var codeColors = codeColorsLight

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bgColor: Int = Color.WHITE
    private var textColor: Int = Color.BLACK
    private var lineHeight: Float = 0f
    private var textSizePx: Float = 0f
    /**
     * Advanced in step by the line animator's end handler and wrapped modulo codeLines.size.
     */
    private var currentLine = 0
    private var nextLine = 1
    private var animLineOffset: Float = 0f
    private val animDuration = 1200L
    private var lastAnimTime: Long = 0L
    private var animating = false
    private var cursorVisible = true
    private var cursorAlpha = 255
    private val cursorBlinkDuration = 500L

    /**
     * Runs 0→1 over 1200 ms and stores the fraction in animLineOffset on each update, redrawing
     * each time.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = animDuration
        addUpdateListener { anim ->
            animLineOffset = anim.animatedValue as Float
            invalidate()
        }
        // On completion it moves both line indices on by one and clears animating so
        // startLineAnimation may run again. It then schedules the next run 1200 ms later, which
        // gives a 2400 ms cycle.
        doOnEnd {
            currentLine = nextLine
            nextLine = (nextLine + 1) % codeLines.size
            animating = false
            postDelayed({ startLineAnimation() }, 1200) // small delay between lines
        }
    }
    /**
     * Fades the cursor alpha 255→0→255 every 1000 ms without end. onDraw reads the value, and
     * onDetachedFromWindow cancels it.
     */
    private val cursorAnimator = ValueAnimator.ofInt(255, 0).apply {
        duration = cursorBlinkDuration
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { anim ->
            cursorAlpha = anim.animatedValue as Int
            invalidate()
        }
    }

    /**
     * All text typed so far, with "\n" between lines. onDraw renders it in full.
     */
    private var typingText = ""
    private var typingLine = 0
    private var typingChar = 0
    private var typingDelay = 40L
    private var typingRunnable: Runnable? = null

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        setupTheme()
        // Schedules the first run of the line animator 1200 ms after construction.
        postDelayed({ startLineAnimation() }, 1200)
        cursorAnimator.start()
    }

    private fun setupTheme() {
        val typedValue = TypedValue()
        val theme = context.theme
        // The same TypedValue is reused for both lookups, so each value is copied out before the
        // next resolve overwrites it.
        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)
        bgColor = typedValue.data
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        textColor = typedValue.data
        val isDark = isDarkTheme(bgColor)
        codeLines = if (isDark) codeLinesDark else codeLinesLight
        codeColors = if (isDark) codeColorsDark else codeColorsLight
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics
        )
        textSizePx = paint.textSize
        // Rows are 1.4 text heights apart; at 18 sp and density 3 that is 54 × 1.4 = 75.6 px.
        lineHeight = textSizePx * 1.4f
        paint.style = Paint.Style.FILL
        paint.alpha = 128
        cursorPaint.style = Paint.Style.FILL
        cursorPaint.color = textColor
    }

    private fun isDarkTheme(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // For example, a white background gives 255, so it is light; #121212 gives 18, so it is
        // dark and selects the dark lines and palette.
        val luminance = 0.299 * r + 0.587 * g + 0.114 * b
        return luminance < 128
    }

    private var viewWidth = 0
    private var viewHeight = 0

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(bgColor)
        // Анимация печатной машинки (многострочная)
        val lines = typingText.split("\n")
        // Centers the block vertically: with a height of 1000, 3 rows and 75.6 px rows, the first
        // baseline is 500 − 1.5 × 75.6 = 386.6. The block moves up as rows are added.
        val startY = viewHeight / 2f - lines.size / 2f * lineHeight
        lines.forEachIndexed { idx, lineText ->
            val y = startY + idx * lineHeight
            drawCodeLine(canvas, lineText, y, idx)
        }
        // Курсор только в конце текста
        if (cursorVisible) {
            // After a newline, split yields a trailing empty row, so the cursor drops to the new
            // line at x = 0 + 24.
            val x = (paint.measureText(lines.lastOrNull() ?: "") + 24f)
            val y = startY + (lines.size - 1) * lineHeight
            cursorPaint.alpha = cursorAlpha
            // The block spans from one text height above the baseline to 8 px below it, and is 18
            // px wide.
            canvas.drawRect(x, y - textSizePx, x + 18f, y + 8f, cursorPaint)
        }
    }

    private fun drawCodeLine(canvas: Canvas, line: String, y: Float, lineNum: Int) {
        val tokens = tokenize(line)
        // Same 24 px left margin the cursor adds to the measured width.
        var x = 24f
        tokens.forEach { (token, colorIdx) ->
            paint.color = codeColors[colorIdx % codeColors.size]
            canvas.drawText(token, x, y, paint)
            // Each token carries its trailing space, so the advance also covers the gap to the
            // next word.
            x += paint.measureText(token)
        }
    }

    // Примитивный подсветчик: выделяет ключевые слова, строки, комментарии, ошибки
    private fun tokenize(line: String): List<Pair<String, Int>> {
        // 0: ключевое, 1: обычный, 2: строка, 3: комментарий, 4: ошибка
        val keywords = listOf("val", "fun", "if", "else", "for", "while", "return", "sudo", "cd", "echo", "Installing...", "Done!", "#")
        val result = mutableListOf<Pair<String, Int>>()
        // Splitting on single spaces keeps indentation: "    grantAccess()" becomes four empty
        // parts, each drawn as one space, then the call.
        val parts = line.split(" ")
        parts.forEach { part ->
            val colorIdx = when {
                part.startsWith("\"") && part.endsWith("\"") -> 2 // строка
                part.startsWith("//") || part.startsWith("#") -> 3 // комментарий
                keywords.any { part.startsWith(it) } -> 0 // ключевое слово
                part.endsWith("()") || part.endsWith("{") || part.endsWith("}") -> 1 // вызов или скобка
                part.contains("error", ignoreCase = true) -> 4 // ошибка
                else -> 1
            }
            result.add(Pair(part + " ", colorIdx))
        }
        return result
    }

    private fun startLineAnimation() {
        // The flag stops a second start while a run is already under way.
        if (!animating) {
            animating = true
            animator.start()
        }
    }

    private fun startTypingAnimation() {
        typingLine = 0
        typingChar = 0
        typingText = ""
        // Removes any earlier loop so that attaching again does not run two typing loops at once.
        typingRunnable?.let { removeCallbacks(it) }
        typingRunnable = object : Runnable {
            override fun run() {
                // typingLine always stays within 0 until codeLines.size because it wraps with a
                // modulo.
                val line = codeLines[typingLine]
                if (typingChar < line.length) {
                    typingText += line[typingChar]
                    typingChar++
                    invalidate()
                    postDelayed(this, typingDelay)
                } else {
                    // newline
                    typingText += "\n"
                    typingLine = (typingLine + 1) % codeLines.size
                    typingChar = 0
                    postDelayed(this, 600) // пауза между строками
                }
            }
        }
        // The first character is typed on the next message-queue pass, with no delay.
        post(typingRunnable!!)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts typing from an empty text each time the view is attached.
        startTypingAnimation()
        cursorAnimator.start()
    }

    override fun onDetachedFromWindow() {
        // Stops the typing loop and the cursor blink while detached. startTypingAnimation restarts
        // typing on the next attach.
        typingRunnable?.let { removeCallbacks(it) }
        cursorAnimator.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Re-reads the theme so later draws use the new colors and lines. Text already typed is kept.
     */
    fun onThemeChanged() {
        setupTheme()
        invalidate()
    }
}

/**
 * Adds only an end callback to the animator. On Android, cancel is also followed by
 * onAnimationEnd, so the action runs in that case too.
 */
internal fun ValueAnimator.doOnEnd(action: () -> Unit) {
    addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit
        override fun onAnimationEnd(animation: Animator) = action()
        override fun onAnimationCancel(animation: Animator) = Unit
        override fun onAnimationRepeat(animation: Animator) = Unit
    })
}
