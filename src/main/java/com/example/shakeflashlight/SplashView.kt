/*
 * Draws a full-screen animated splash with a gradient background, drifting glowing particles, a
 * tagline revealed one character at a time, and a progress bar with percentage text. onSizeChanged
 * computes every layout value and creates the particles, and onDraw then reads them.
 * startAnimation drives a single progress value from 0 to 1 over three seconds, and each drawing
 * step derives its frame state from that value alone. The completion listener fires only when a
 * run reaches its end, and detaching the view cancels the run.
 */
package com.example.shakeflashlight

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.PathInterpolator
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class SplashView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val ANIMATION_DURATION = 3000L
        /**
         * Share of the run in which all characters finish appearing; after it, only the particles,
         * bar and percentage keep changing.
         */
        private const val TEXT_REVEAL_END_RATIO = 0.65f
        private const val PARTICLE_COUNT = 45
        private const val PROGRESS_BAR_WIDTH_RATIO = 0.62f
        private const val PROGRESS_BAR_HEIGHT_DP = 4f
    }

    /**
     * Fields hold each particle's state at progress 0; drawParticles computes the moved position
     * every frame without changing these fields.
     */
    private data class Particle(
        var x: Float, var y: Float,
        var radius: Float, var speed: Float,
        var alpha: Int, var color: Int, var phase: Float
    )

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textAlign = Paint.Align.LEFT
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textAlign = Paint.Align.LEFT
    }
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33FFFFFF")
    }
    private val progressFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val loadingTextPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }

    private val tagline = context.getString(R.string.splash_tagline)
    private val loadingFormat = context.getString(R.string.splash_loading)
    private val random = Random(System.currentTimeMillis())
    private val particles = ArrayList<Particle>(PARTICLE_COUNT)
    /**
     * Filled by setupLayout so that drawText can step across the characters without measuring them
     * on every frame.
     */
    private val charWidths = FloatArray(tagline.length)

    private var animationProgress = 0f
    private var animator: ValueAnimator? = null
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var textSize = 0f
    private var textBaseY = 0f
    private var totalTextWidth = 0f
    private var progressBarLeft = 0f
    private var progressBarTop = 0f
    private var progressBarWidth = 0f
    private var progressBarHeight = 0f
    private var loadingTextY = 0f
    private var onCompleteListener: (() -> Unit)? = null

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        initPaints()
    }

    private fun initPaints() {
        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)

        glowPaint.color = Color.parseColor("#FFFFE0")
        glowPaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)

        loadingTextPaint.color = Color.parseColor("#B3FFFFFF")
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    fun setOnAnimationCompleteListener(listener: () -> Unit) {
        onCompleteListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        setupLayout()
        initParticles()
    }

    private fun setupLayout() {
        val minDim = min(viewWidth, viewHeight)
        // Text size is 10% of the shorter side, so a 1080x1920 view gets 108 px tagline text and
        // 25.92 px loading text.
        textSize = minDim * 0.10f
        textPaint.textSize = textSize
        glowPaint.textSize = textSize
        loadingTextPaint.textSize = textSize * 0.24f

        val fm = textPaint.fontMetrics
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs are centred: with ascent -80 and descent 20 on a 1000 px view, the baseline
        // is 500 + 30 = 530.
        textBaseY = viewHeight / 2 - (fm.descent + fm.ascent) / 2

        totalTextWidth = 0f
        for (i in tagline.indices) {
            // Measures each character alone because drawText places characters one by one with
            // these widths; the sum can differ from measuring the whole string at once.
            charWidths[i] = textPaint.measureText(tagline, i, i + 1)
            totalTextWidth += charWidths[i]
        }

        val density = resources.displayMetrics.density
        progressBarHeight = PROGRESS_BAR_HEIGHT_DP * density
        progressBarWidth = viewWidth * PROGRESS_BAR_WIDTH_RATIO
        progressBarLeft = (viewWidth - progressBarWidth) / 2
        progressBarTop = viewHeight * 0.72f
        // The loading text baseline sits two loading-text sizes below the bottom of the bar.
        loadingTextY = progressBarTop + progressBarHeight + loadingTextPaint.textSize * 2f

        bgPaint.shader = LinearGradient(
            0f, 0f, 0f, viewHeight,
            intArrayOf(
                Color.parseColor("#0D1B2A"),
                Color.parseColor("#1B263B"),
                Color.parseColor("#3D2B1F")
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )

        // The gradient spans the full bar in absolute coordinates, so a partly filled bar shows
        // only the orange start, and the white end appears only as the fill nears 100%.
        progressFillPaint.shader = LinearGradient(
            progressBarLeft, 0f,
            progressBarLeft + progressBarWidth, 0f,
            intArrayOf(
                Color.parseColor("#FFB74D"),
                Color.parseColor("#FFCC80"),
                Color.parseColor("#FFFFFF")
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    private fun initParticles() {
        particles.clear()
        repeat(PARTICLE_COUNT) { particles.add(createParticle()) }
    }

    /**
     * Starting y lies between 60% and 110% of the height, so some particles begin below the bottom
     * edge and rise into view.
     */
    private fun createParticle(): Particle = Particle(
        x = viewWidth * random.nextFloat(),
        y = viewHeight * 0.6f + random.nextFloat() * viewHeight * 0.5f,
        radius = 1.5f + random.nextFloat() * 4f,
        speed = 0.45f + random.nextFloat() * 0.55f,
        alpha = 40 + random.nextInt(140),
        color = when (random.nextInt(4)) {
            0 -> Color.parseColor("#FFD54F")
            1 -> Color.parseColor("#FFECB3")
            2 -> Color.parseColor("#FFAB91")
            else -> Color.WHITE
        },
        phase = random.nextFloat() * 2f * PI.toFloat()
    )

    /**
     * Drawing order sets the layering: each step paints over the ones before it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        drawParticles(canvas)
        drawText(canvas)
        drawProgress(canvas)
    }

    private fun drawBackground(canvas: Canvas) {
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, bgPaint)
    }

    private fun drawParticles(canvas: Canvas) {
        for (p in particles) {
            // One full sine cycle over the run, giving a horizontal sway of up to 12 px either
            // way.
            val wobble = sin(animationProgress * PI.toFloat() * 2f + p.phase) * 12f
            val drawX = p.x + wobble
            // At full progress a particle has risen speed times the height, which is 45% to 100%
            // of the view height.
            val currentY = p.y - animationProgress * p.speed * viewHeight

            // This gives a factor between 0.2 and 1, so a particle with base alpha 100 flickers
            // between 20 and 100.
            val alphaMod = (0.6f + 0.4f * sin(animationProgress * 8f + p.phase))
                .coerceIn(0f, 1f)
            particlePaint.color = p.color
            particlePaint.alpha = (p.alpha * alphaMod).toInt().coerceIn(0, 255)

            // Particles that rose past the top edge are drawn again from the bottom
            val drawY = if (currentY < -20f) viewHeight + currentY + 40f else currentY
            // For example, with currentY at -100 on a 1000 px view, the particle is drawn at 940.
            canvas.drawCircle(drawX, drawY, p.radius, particlePaint)
        }
    }

    private fun drawText(canvas: Canvas) {
        val startX = (viewWidth - totalTextWidth) / 2f
        var currentX = startX

        for (i in tagline.indices) {
            val char = tagline[i].toString()
            // Each character gets an equal slice of the first 65% of the run; with a 13-character
            // tagline, character 2 animates from 0.1 to 0.15.
            val charStart = i * (TEXT_REVEAL_END_RATIO / tagline.length)
            val charEnd = (i + 1) * (TEXT_REVEAL_END_RATIO / tagline.length)
            val rawProgress = clamp((animationProgress - charStart) / (charEnd - charStart), 0f, 1f)
            // easeOutBack briefly exceeds 1, so a character overshoots to more than full scale and
            // slightly above the baseline before it settles; alpha is clamped to 255.
            val smooth = easeOutBack(rawProgress)

            if (rawProgress > 0f) {
                val alpha = (255 * smooth).toInt().coerceIn(0, 255)
                val scale = 0.5f + 0.5f * smooth
                val yOffset = (1f - smooth) * textSize * 0.6f

                canvas.save()
                canvas.translate(currentX, textBaseY + yOffset)
                // Scaling about the translated origin makes each character grow from its left
                // baseline point.
                canvas.scale(scale, scale, 0f, 0f)

                // The glow radius swings between 4 and 20 px, and the phase is offset per
                // character so that the glow ripples along the text.
                val glowRadius = (sin(animationProgress * PI.toFloat() * 2f + i * 0.5f) * 8f + 12f)
                    .coerceAtLeast(0f)
                glowPaint.setShadowLayer(glowRadius, 0f, 0f, Color.parseColor("#FFCC80"))
                glowPaint.alpha = alpha
                // The glow copy is drawn first so that the white glyph sits on top of its halo.
                canvas.drawText(char, 0f, 0f, glowPaint)

                textPaint.alpha = alpha
                canvas.drawText(char, 0f, 0f, textPaint)

                canvas.restore()
            }
            // The position advances even for characters not yet shown, so revealed characters
            // already sit at their final places.
            currentX += charWidths[i]
        }
    }

    private fun drawProgress(canvas: Canvas) {
        val cornerRadius = progressBarHeight / 2f
        canvas.drawRoundRect(
            progressBarLeft,
            progressBarTop,
            progressBarLeft + progressBarWidth,
            progressBarTop + progressBarHeight,
            cornerRadius, cornerRadius,
            progressBgPaint
        )

        // At progress 0 the fill rectangle has zero width.
        val fillWidth = progressBarWidth * animationProgress
        canvas.drawRoundRect(
            progressBarLeft,
            progressBarTop,
            progressBarLeft + fillWidth,
            progressBarTop + progressBarHeight,
            cornerRadius, cornerRadius,
            progressFillPaint
        )

        val percentage = (animationProgress * 100).toInt()
        // Alpha pulses between 101 and 255, with two full cycles over the run.
        loadingTextPaint.alpha = (178 + 77 * sin(animationProgress * PI * 4)).toInt().coerceIn(0, 255)
        // loadingFormat receives a single integer from 0 to 100.
        canvas.drawText(String.format(loadingFormat, percentage), viewWidth / 2f, loadingTextY, loadingTextPaint)
    }

    fun startAnimation() {
        // Cancelling a running animator also delivers onAnimationEnd; a cancelled run does not
        // count as complete, so the completion listener runs only when a run plays to its end.
        animator?.cancel()
        // Resetting and redrawing immediately makes a restarted run show its starting frame before
        // the first animator update arrives.
        animationProgress = 0f
        invalidate()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ANIMATION_DURATION
            // This curve eases in and out, so progress moves fastest in mid-run; the bar and
            // percentage follow this eased value, not elapsed time.
            interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
            addListener(object : Animator.AnimatorListener {
                // Each run creates a new listener, so this flag starts false for every run.
                private var cancelled = false

                override fun onAnimationEnd(animation: Animator) {
                    if (!cancelled) onCompleteListener?.invoke()
                }

                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            addUpdateListener { animator ->
                animationProgress = animator.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun clamp(value: Float, min: Float, max: Float): Float =
        if (value < min) min else if (value > max) max else value

    /**
     * Maps 0 to 0 and 1 to 1 with an overshoot near the end: at t=0.8, inner is -0.2, giving 1 -
     * 0.0216 + 0.0681 ≈ 1.0465.
     */
    private fun easeOutBack(t: Float): Float {
        val c1 = 1.70158f
        val c3 = c1 + 1f
        val inner = t - 1f
        return 1f + c3 * inner * inner * inner + c1 * inner * inner
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling sets the listener's cancelled flag, so a detach stops updates without
        // invoking the completion listener.
        animator?.cancel()
    }
}
