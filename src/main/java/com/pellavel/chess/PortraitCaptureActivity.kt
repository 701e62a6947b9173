/*
 * Builds the scanner screen in code: a full-screen DecoratedBarcodeView with a rounded,
 * semi-transparent close button laid over its top-start corner. Returning the barcode view lets
 * CaptureActivity run the scan on it.
 */
package com.pellavel.chess

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class PortraitCaptureActivity : CaptureActivity() {
    /**
     * CaptureActivity calls this to build its content. It has to call setContentView itself and
     * return the view that the scanning will be bound to.
     */
    override fun initializeContent(): DecoratedBarcodeView {
        val root = FrameLayout(this)
        val barcodeView = DecoratedBarcodeView(this)
        root.addView(barcodeView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val closeButton = TextView(this).apply {
            text = "关闭"
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            contentDescription = "关闭扫码"
            isClickable = true
            isFocusable = true
            background = GradientDrawable().apply {
                setColor(Color.argb(190, 0, 0, 0))
                cornerRadius = dp(24).toFloat()
            }
            setOnClickListener {
                // Cancelling gives MainActivity's scan callback a null contents, so no team join
                // is attempted.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
        root.addView(
            closeButton,
            FrameLayout.LayoutParams(dp(72), dp(48), Gravity.TOP or Gravity.START).apply {
                topMargin = dp(20)
                marginStart = dp(16)
            }
        )
        setContentView(root)
        return barcodeView
    }

    /**
     * Converts dp to pixels and truncates the result; at density 2.75, dp(24) gives 66.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
