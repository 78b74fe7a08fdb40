/*
 * Sorts files newest first by swapping the arguments passed to compareValues on last-modified
 * time.
 */
package com.norrerix.fabivoiceswap

import java.io.File

class VoiceCandidatesDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
