/*
 * Sorts files oldest first by last-modified time, so the newest ends up last.
 */
package com.norrerix.fabivoiceswap

import java.io.File

class LatestDownloadOpusComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(a.lastModified(), b.lastModified())
    }
}
