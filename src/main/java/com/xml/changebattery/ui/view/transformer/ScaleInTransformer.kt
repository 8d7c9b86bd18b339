package com.xml.changebattery.ui.view.transformer

import android.support.v4.view.ViewPager
import android.view.View

/**
 * Keeps the page in view at full size and scales the pages beside it down to MIN_SCALE, growing
 * them smoothly as they slide to the centre.
 */
class ScaleInTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val offset = Math.min(Math.abs(position), 1f)
        val scale = 1f - (1f - MIN_SCALE) * offset
        page.pivotY = page.height / 2f
        // Side pages shrink towards the centre page, so the gap between them stays small.
        page.pivotX = when {
            position < 0 -> page.width.toFloat()
            position > 0 -> 0f
            else -> page.width / 2f
        }
        page.scaleX = scale
        page.scaleY = scale
    }

    companion object {
        private const val MIN_SCALE = 0.85f
    }
}
