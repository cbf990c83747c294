package com.example.shakeflashlight

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class MainCardTransformer : ViewPager2.PageTransformer {
    private var cameraDistanceScale = 8000f

    override fun transformPage(page: View, position: Float) {
        // This is scaled by density so the 3D perspective looks the same on every screen.
        page.cameraDistance = cameraDistanceScale * page.resources.displayMetrics.density
        // 轮盘效果：旋转轴在卡片靠近屏幕中央的一侧边缘
        page.pivotX = if (position < 0) page.width.toFloat() else 0f
        page.pivotY = page.height / 2f
        // 绕 Y 轴旋转
        page.rotationY = -45f * position
        // 缩放随位置渐变
        val absPos = abs(position)
        // At position ±1 the page rotates ∓45° and scales to 0.85 with alpha 0.65.
        page.scaleX = 1f - absPos * 0.15f
        page.scaleY = 1f - absPos * 0.15f
        // 透明度随位置渐变
        page.alpha = 1f - absPos * 0.35f
    }
}
