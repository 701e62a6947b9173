package com.pellavel.chess

import com.journeyapps.barcodescanner.ScanOptions

/**
 * Scans only QR codes in the portrait activity, silently and with orientation locked.
 */
private fun teamScanOptions(prompt: String): ScanOptions {
    return ScanOptions().apply {
        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        setCaptureActivity(PortraitCaptureActivity::class.java)
        setPrompt(prompt)
        setBeepEnabled(false)
        setOrientationLocked(true)
    }
}
