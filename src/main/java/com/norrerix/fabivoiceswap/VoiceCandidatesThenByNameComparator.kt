/*
 * Wraps another comparator and breaks its ties by name in descending order, so with equal times
 * "b.opus" sorts before "a.opus".
 */
package com.norrerix.fabivoiceswap

import java.io.File

class VoiceCandidatesThenByNameComparator(private val comparator: Comparator<File>) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(b.name, a.name)
    }
}
