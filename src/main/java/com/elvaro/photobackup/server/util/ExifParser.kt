/*
 * Pulls capture time, GPS position, camera model and orientation out of an image file's EXIF
 * metadata through the metadata-extractor library, and guesses a capture time from a file name
 * when metadata is missing. parse reads the file once into an ExifMetadata and passes any
 * coordinates to reverseGeocode, which matches them against a fixed table of boxes. getOrientation
 * rereads only the orientation tag for callers that need nothing else. extractDateFromFilename
 * works on the name string alone, and the object keeps no mutable state, so calls can come in any
 * order.
 */
package com.elvaro.photobackup.server.util

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.exif.GpsDirectory
import org.slf4j.LoggerFactory
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ExifParser {
    private val logger = LoggerFactory.getLogger(ExifParser::class.java)
    private val isoFormatter = DateTimeFormatter.ISO_INSTANT.withZone(ZoneId.of("UTC"))

    fun parse(file: File): ExifMetadata {
        var captureDate: String? = null
        var lat: Double? = null
        var lon: Double? = null
        var locationName: String? = null
        var cameraModel: String? = null
        // Defaults describe a file without EXIF: null for every text and coordinate field, and
        // orientation 1, the untransformed case.
        var orientation = 1

        // One try covers every step, so a failure partway, say in the GPS block, keeps the date
        // and model already read, and a result is still returned after the warning is logged.
        try {
            val metadata = ImageMetadataReader.readMetadata(file)

            // Extract Date Taken
            val subIfd = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
            val date = subIfd?.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)
            if (date != null) {
                captureDate = isoFormatter.format(date.toInstant())
            }

            // Extract Camera Model
            val ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
            cameraModel = ifd0?.getString(ExifIFD0Directory.TAG_MODEL)?.trim()

            // Extract Orientation
            if (ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                // A tag that is present but can't be read as an int falls back to 1 here, without
                // stopping the GPS extraction that follows.
                orientation = try {
                    ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION)
                } catch (e: Exception) {
                    1
                }
            }

            // Extract Location
            val gpsDir = metadata.getFirstDirectoryOfType(GpsDirectory::class.java)
            if (gpsDir != null && gpsDir.geoLocation != null) {
                val geo = gpsDir.geoLocation
                lat = geo.latitude
                lon = geo.longitude
                // The lookup runs only when coordinates exist; outside every known box the name
                // stays null while latitude and longitude are still kept.
                locationName = reverseGeocode(lat, lon)
            }
        } catch (e: Exception) {
            logger.warn("EXIF parsing failed for {}: {}", file.name, e.message)
        }

        return ExifMetadata(
            captureTime = captureDate,
            latitude = lat,
            longitude = lon,
            locationName = locationName,
            cameraModel = cameraModel,
            orientation = orientation
        )
    }

    /**
     * Reads the EXIF Orientation tag (TAG_ORIENTATION = 274) from the given file.
     * Returns the numeric Orientation tag code, normally from 1 (standard top-left) to 8 (rotated 270 CW).
     * Returns 1 as the safe default if metadata is absent or cannot be read.
     */
    fun getOrientation(file: File): Int {
        return try {
            // Reads the whole metadata again instead of sharing parse's result;
            // ImageUtils.generateThumbnail calls this on its own before rotating.
            val metadata = ImageMetadataReader.readMetadata(file)
            val ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
            if (ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION)
            } else {
                1
            }
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Offline geographic coordinate mapping for a few world cities
     */
    fun reverseGeocode(lat: Double, lon: Double): String? {
        // A bounding-box test in declaration order: the first box that holds both coordinates
        // wins, and both ends of each range are inclusive. For example, lat 35.68 and lon 139.76
        // give the Tokyo label.
        return when {
            lat in 48.81..48.91 && lon in 2.22..2.47 -> "Paris, France"
            lat in 51.28..51.69 && lon in -0.51..0.33 -> "London, UK"
            lat in 40.49..40.92 && lon in -74.26..-73.70 -> "New York City, USA"
            lat in 37.70..37.83 && lon in -122.52..-122.35 -> "San Francisco, USA"
            lat in 35.50..35.85 && lon in 139.50..139.90 -> "Tokyo, Japan"
            lat in 12.85..13.10 && lon in 77.45..77.75 -> "Bengaluru, India"
            else -> null
        }
    }

    /**
     * Attempts to extract creation timestamp from filename keywords
     */
    fun extractDateFromFilename(filename: String): String? {
        val nameWithoutExt = filename.substringBeforeLast(".")
        
        // Pattern 1: Separated date patterns with optional time (e.g. 2024-05-18, 2024.05.18_12.30.45)
        val separatedPattern = Regex("(?:^|[^0-9])(19[7-9]\\d|20[0-3]\\d)[-_./](0[1-9]|1[0-2])[-_./](0[1-9]|[12]\\d|3[01])(?:[^0-9]|$)")
        // The year is limited to 1970–2039, the month to 01–12 and the day to 01–31, not checked
        // against month length. The date must not touch other digits, so it is never read out of a
        // longer number.
        val sepMatch = separatedPattern.find(nameWithoutExt)
        if (sepMatch != null) {
            val year = sepMatch.groupValues[1]
            val month = sepMatch.groupValues[2]
            val day = sepMatch.groupValues[3]
            
            // range.last is the index of the trailing non-digit that the match consumed, so the
            // remainder begins with the separator that the time pattern needs first. For
            // 2024.05.18_12.30.45 the remainder is _12.30.45, which gives T12:30:45. With no time
            // after the date, noon is used.
            val remainder = nameWithoutExt.substring(sepMatch.range.last)
            val timePattern = Regex("[-_.T ](0\\d|1\\d|2[0-3])[-_.:]?(0\\d|[1-5]\\d)(?:[-_.:]?(0\\d|[1-5]\\d))?")
            val timeMatch = timePattern.find(remainder)
            val timeStr = if (timeMatch != null) {
                val hh = timeMatch.groupValues[1]
                val mm = timeMatch.groupValues[2]
                // An optional seconds group that didn't match yields an empty string, not null, so
                // the blank check is what supplies 00 for a name ending _1230.
                val ss = timeMatch.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() } ?: "00"
                "T$hh:$mm:$ss"
            } else {
                "T12:00:00"
            }
            return "$year-$month-$day${timeStr}Z"
        }

        // Pattern 2: Compact date patterns strictly limited to 8 digits to avoid matching arbitrary epoch timestamps
        val compactPattern = Regex("(?:^|[^0-9])(19[7-9]\\d|20[0-3]\\d)(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])(?:[^0-9]|$)")
        val compactMatch = compactPattern.find(nameWithoutExt)
        if (compactMatch != null) {
            val year = compactMatch.groupValues[1]
            val month = compactMatch.groupValues[2]
            val day = compactMatch.groupValues[3]
            
            // Works the same way as the remainder step above, but this time pattern accepts no
            // dots: IMG_20240518_123045 becomes 2024-05-18T12:30:45Z.
            val remainder = nameWithoutExt.substring(compactMatch.range.last)
            val timePattern = Regex("[-_T ](0\\d|1\\d|2[0-3])[-_:]?(0\\d|[1-5]\\d)(?:[-_:]?(0\\d|[1-5]\\d))?")
            val timeMatch = timePattern.find(remainder)
            val timeStr = if (timeMatch != null) {
                val hh = timeMatch.groupValues[1]
                val mm = timeMatch.groupValues[2]
                val ss = timeMatch.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() } ?: "00"
                "T$hh:$mm:$ss"
            } else {
                "T12:00:00"
            }
            return "$year-$month-$day${timeStr}Z"
        }

        // Pattern 3: Epoch milliseconds (12-13 digits, e.g. 1748305215000)
        val epochMsPattern = Regex("(?:^|[^0-9])([6-9]\\d{11}|[12]\\d{12})(?:[^0-9]|$)")
        // Matches twelve digits starting with 6–9 or thirteen starting with 1 or 2, with
        // non-digits on both sides; the range check below narrows this further.
        val epochMsMatch = epochMsPattern.find(nameWithoutExt)
        if (epochMsMatch != null) {
            val msStr = epochMsMatch.groupValues[1]
            val ms = msStr.toLongOrNull()
            // A number of the right shape that falls outside the range doesn't end the search;
            // control drops through to the seconds pattern.
            if (ms != null && ms in 631152000000L..2208988800000L) { // 1990 to 2040
                return try {
                    val instant = Instant.ofEpochMilli(ms)
                    DateTimeFormatter.ISO_INSTANT.format(instant)
                } catch (e: Exception) {
                    null
                }
            }
        }

        // Pattern 4: Epoch seconds (9-10 digits, e.g. 1748305215)
        val epochSecPattern = Regex("(?:^|[^0-9])([6-9]\\d{8}|[12]\\d{9})(?:[^0-9]|$)")
        // Reached only when no date pattern matched and no usable millisecond value was found;
        // 1748305215 fits the ten-digit shape and is formatted through ISO_INSTANT.
        val epochSecMatch = epochSecPattern.find(nameWithoutExt)
        if (epochSecMatch != null) {
            val secStr = epochSecMatch.groupValues[1]
            val sec = secStr.toLongOrNull()
            if (sec != null && sec in 631152000L..2208988800L) { // 1990 to 2040
                return try {
                    val instant = Instant.ofEpochSecond(sec)
                    DateTimeFormatter.ISO_INSTANT.format(instant)
                } catch (e: Exception) {
                    null
                }
            }
        }

        return null
    }
}
