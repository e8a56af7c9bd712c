/*
 * Draws a real QR code from QRCodeWriter's bit matrix into a white bitmap and checks that
 * scanQRCode decodes it. It then checks that a blank image gives the supplied fallback, or null
 * when none is given.
 */
package com.mirono

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 14: QRCodeScanner.scanQRCode. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRCodeScannerTest {
    @Test fun decodesDrawnCodeAndFallsBackOnBlank() {
        val m = QRCodeWriter().encode("twilight://qr?id=7", BarcodeFormat.QR_CODE, 160, 160)
        val code = bitmap(160, 160, Color.WHITE)
        // BitMatrix is indexed [x, y]; each set module becomes one black pixel on the white
        // 160x160 bitmap.
        for (x in 0 until 160) for (y in 0 until 160) if (m[x, y]) code.setPixel(x, y, Color.BLACK)
        val scanner = QRCodeScanner()
        assertEquals("twilight://qr?id=7", scanner.scanQRCode(code))

        val blank = bitmap(160, 160, Color.WHITE)
        assertEquals("none", scanner.scanQRCode(blank, "none"))
        assertNull(scanner.scanQRCode(blank))
    }
}
