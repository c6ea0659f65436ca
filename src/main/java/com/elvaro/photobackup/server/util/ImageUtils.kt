/*
 * Image helpers for stored files: a streaming SHA-256 fingerprint, a JPEG thumbnail bounded to a
 * square box with EXIF orientation applied, and a fixed 300x300 placeholder for videos. The
 * thumbnail path reads pixels with ImageIO, asks ExifParser.getOrientation for the tag, computes
 * the oriented and scaled sizes, then draws through one combined affine transform. Both image
 * writers catch every exception, log it and return without writing a file, so callers get no
 * failure signal. The checksum, by contrast, lets I/O errors propagate.
 */
package com.elvaro.photobackup.server.util

import org.slf4j.LoggerFactory
import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO

object ImageUtils {
    private val logger = LoggerFactory.getLogger(ImageUtils::class.java)

    /**
     * Calculates SHA-256 checksum of the given file
     */
    fun calculateSha256(file: File): String {
        // The file is fed through in 64 KiB chunks, so it is never held in memory whole; the
        // result is 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(65536)
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Generates a JPEG thumbnail that fits within [maxBoundary] (default 300x300),
     * applying the source's EXIF orientation.
     */
    fun generateThumbnail(sourceFile: File, destFile: File, maxBoundary: Int = 300) {
        try {
            // A null from ImageIO means no reader handles this format, so the method returns
            // quietly without writing.
            val originalImage = ImageIO.read(sourceFile) ?: return
            val origW = originalImage.width
            val origH = originalImage.height
            
            // 1. Get EXIF orientation and transpose width/height if rotated 90 or 270 degrees
            val orientation = ExifParser.getOrientation(sourceFile)
            // Orientations 5 to 8 include a quarter turn, so the displayed width is the stored
            // height.
            val isSwapped = orientation in 5..8
            
            val orientedW = if (isSwapped) origH else origW
            val orientedH = if (isSwapped) origW else origH
            
            // 2. Scale oriented dimensions directly
            var scaledWidth = orientedW
            var scaledHeight = orientedH
            
            // This only ever shrinks. The longer oriented side becomes maxBoundary and the other
            // side is scaled by integer division: a stored 4000x3000 image with orientation 6 is
            // oriented as 3000x4000, giving 225x300.
            if (scaledWidth > maxBoundary || scaledHeight > maxBoundary) {
                if (scaledWidth > scaledHeight) {
                    scaledWidth = maxBoundary
                    scaledHeight = (orientedH * maxBoundary) / orientedW
                } else {
                    scaledHeight = maxBoundary
                    scaledWidth = (orientedW * maxBoundary) / orientedH
                }
            }
            // Guards against extreme aspect ratios: 10000x20 would scale to 300x0, which
            // BufferedImage rejects.
            scaledWidth = maxOf(1, scaledWidth)
            scaledHeight = maxOf(1, scaledHeight)

            // 3. Create resized image
            val outputImage = BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB)
            val g2d = outputImage.createGraphics()
            try {
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                
                // Create scaling transform matching the final dimensions
                val scaleTransform = AffineTransform.getScaleInstance(
                    scaledWidth.toDouble() / orientedW.toDouble(),
                    scaledHeight.toDouble() / orientedH.toDouble()
                )
                
                // Create rotation/flip transform matching EXIF orientation (1-8)
                val transform = when (orientation) {
                    1 -> AffineTransform() // Identity
                    2 -> AffineTransform(-1.0, 0.0, 0.0, 1.0, origW.toDouble(), 0.0) // Horizontal flip
                    3 -> AffineTransform(-1.0, 0.0, 0.0, -1.0, origW.toDouble(), origH.toDouble()) // 180 rotation
                    4 -> AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, origH.toDouble()) // Vertical flip
                    5 -> AffineTransform(0.0, 1.0, 1.0, 0.0, 0.0, 0.0) // Transpose
                    // Arguments follow AffineTransform's m00, m10, m01, m11, m02, m12 order, so
                    // here x' = origH − y and y' = x, and source corner (0,0) lands at (origH,0).
                    // Each case's translation keeps the mapped image within 0..orientedW by
                    // 0..orientedH.
                    6 -> AffineTransform(0.0, 1.0, -1.0, 0.0, origH.toDouble(), 0.0) // 90 CW
                    7 -> AffineTransform(0.0, -1.0, -1.0, 0.0, origH.toDouble(), origW.toDouble()) // Transverse
                    8 -> AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, origW.toDouble()) // 270 CW
                    else -> AffineTransform()
                }
                
                // Concatenate scale and rotation transforms
                val finalTransform = AffineTransform(scaleTransform)
                // concatenate makes points pass through the orientation first and the scale
                // second, which is why the scale factors divide by the oriented sizes, not the
                // stored ones.
                finalTransform.concatenate(transform)
                
                // TYPE_INT_RGB has no alpha, so transparent source pixels come out over the
                // buffer's initial black.
                g2d.drawImage(originalImage, finalTransform, null)
            } finally {
                g2d.dispose()
            }

            destFile.parentFile?.mkdirs()
            ImageIO.write(outputImage, "jpg", destFile)
        } catch (e: Exception) {
            logger.warn("Thumbnail generation failed for {}: {}", sourceFile.name, e.message)
        }
    }

    /**
     * Generates a gradient thumbnail with an overlaid play triangle
     * and file format text.
     */
    fun generateVideoThumbnailPlaceholder(destFile: File, format: String) {
        try {
            val width = 300
            val height = 300
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g2d = image.createGraphics()
            try {
                // 1. Linear gradient background (dark slate to near black)
                val gradient = GradientPaint(0f, 0f, Color(40, 44, 52), 0f, height.toFloat(), Color(20, 22, 26))
                g2d.paint = gradient
                g2d.fillRect(0, 0, width, height)

                // 2. Draw Play Triangle in the center
                g2d.color = Color.WHITE
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val size = 45
                val cx = width / 2
                val cy = height / 2
                // With size 45 and centre 150, the x points are 135, 135 and 180 and the y points
                // are 128, 172 and 150, so the triangle's centroid sits at the image centre.
                val xPoints = intArrayOf(
                    cx - size / 3,
                    cx - size / 3,
                    cx + ((size * 2) / 3)
                )
                val yPoints = intArrayOf(
                    cy - size / 2,
                    cy + size / 2,
                    cy
                )
                g2d.fillPolygon(xPoints, yPoints, 3)

                // 3. Draw file type text at the bottom
                g2d.color = Color(160, 160, 160)
                g2d.font = java.awt.Font("Arial", java.awt.Font.BOLD, 14)
                val text = format.uppercase()
                val metrics = g2d.fontMetrics
                // Centres the uppercased label by its measured width, with the baseline 40 px
                // above the bottom edge.
                val x = (width - metrics.stringWidth(text)) / 2
                val y = height - 40
                g2d.drawString(text, x, y)
            } finally {
                g2d.dispose()
            }

            destFile.parentFile?.mkdirs()
            ImageIO.write(image, "jpg", destFile)
        } catch (e: Exception) {
            logger.warn("Video thumbnail placeholder failed: {}", e.message)
        }
    }
}
