/*
 * Decodes a barcode from a Bitmap with ZXing. scanQRCode makes sure the pixels can be read, and
 * decodeQRCode copies them into an int array. The private luminance source turns those pixels into
 * gray bytes, HybridBinarizer reduces them to black and white, and MultiFormatReader searches the
 * result. A decode failure becomes defValue.
 */
package com.mirono

import android.graphics.Bitmap
import android.os.Build
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

class QRCodeScanner {

    /**
     * 解析二维码图片
     * @param bitmap 要解析的图片
     * @param defValue 解析不到时返回的值， 默认为null
     * @return 二维码字符或解析不到的话defValue，解析不到的话没有defValue则返回null
     */
    @JvmOverloads
    fun scanQRCode(bitmap: Bitmap, defValue: String? = null): String? {
        // 如果是硬件位图，转换为软件位图

        var result : String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Pixels of a hardware bitmap cannot be read with getPixels, so it is first copied to
            // a software ARGB_8888 bitmap.
            if (bitmap.config === Bitmap.Config.HARDWARE) {
                val softwareBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
                result = decodeQRCode(softwareBitmap)
            } else {
                result = decodeQRCode(bitmap)
            }
        } else {
            result = decodeQRCode(bitmap)
        }
        if(result == null){
            result = defValue
        }
        return result
    }

    private fun decodeQRCode(bitmap: Bitmap): String? {
        // 获取图像像素
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The stride equals the width, so pixel (x, y) sits at y * width + x, the layout getRow
        // and getMatrix index by.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        // 创建图像源
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

        return try {
            // 创建二维码阅读器
            val reader = MultiFormatReader()
            // Without hints the reader tries every format it supports, not only QR codes; only
            // ReaderException is mapped to null, and other exceptions propagate.
            val result = reader.decode(binaryBitmap)
            result.text
        } catch (e: ReaderException) {
            null
        }
    }

    // 定义图像源，简化像素操作
    private class RGBLuminanceSource(width: Int, height: Int, private val pixels: IntArray) :
        LuminanceSource(width, height) {
        override fun getRow(y: Int, row: ByteArray): ByteArray {
            // 确保行参数有效
            val width = getWidth()
            if (y < 0 || y >= getHeight()) {
                throw IllegalArgumentException("Requested row is outside the image: $y")
            }
            if (row.size < width) {
                throw IllegalArgumentException("Provided byte array is too small to receive luminance values")
            }

            // 计算灰度值
            val offset = y * width
            for (x in 0 until width) {
                val pixel = pixels[offset + x]
                // 计算灰度值（简单加权平均）
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                // Example: pure red (255, 0, 0) gives 76.245, truncated to 76.
                val gray = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
                // Values above 127 wrap to negative bytes, so 200 becomes -56; ZXing reads
                // luminance as unsigned, so the level is kept.
                row[x] = gray.toByte()
            }
            return row
        }

        override fun getMatrix(): ByteArray {
            val length = getWidth() * getHeight()
            val result = ByteArray(length)

            // Applies the same weighting over the whole image in row order, giving width * height
            // bytes.
            for (i in 0 until length) {
                val pixel = pixels[i]
                // 计算灰度值
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                val gray = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
                result[i] = gray.toByte()
            }
            return result
        }
    }
}
