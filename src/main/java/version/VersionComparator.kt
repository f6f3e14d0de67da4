/*
 * Compares dotted version strings. It returns a negative value, zero or a positive value, or null
 * when a differing segment contains no digits. The shorter version is padded with "0" segments,
 * for example "1.2" against "1.2.1" becomes "1.2.0" and gives -1. Segments are compared by their
 * numeric part and then by their letter suffix.
 */
package version

import java.util.Locale

internal class VersionComparator {

    companion object {

        fun compare(first: String, second: String): Int? {
            if (first == second) {
                return 0
            }

            val list1 = first.split('.').toMutableList()
            val list2 = second.split('.').toMutableList()

            val count = list1.size - list2.size
            if (count == 0) {
                return compareSegments(list1, list2)
            }

            val zeros = mutableListOf<String>()
            for (p in 0 until Math.abs(count)) {
                zeros.add("0")
            }
            if (count > 0) {
                list2.addAll(zeros)
            } else {
                list1.addAll(zeros)
            }

            return compareSegments(list1, list2)
        }

        /**
         * Only differing segments are parsed. Numbers are compared as integers, so "10" beats "9",
         * and a numeric part beyond the Int range throws a NumberFormatException.
         */
        fun compareSegments(list1: List<String>, list2: List<String>): Int? {
            list1.zip(list2).forEach { (segment1, segment2) ->
                if (segment1 != segment2) {
                    val versionSegment1 = splitSegment(segment1) ?: return null
                    val versionSegment2 = splitSegment(segment2) ?: return null
                    if (versionSegment1.first != versionSegment2.first) {
                        return versionSegment1.first.toInt().compareTo(versionSegment2.first.toInt())
                    } else if (versionSegment1.second != versionSegment2.second)
                        // A missing suffix ranks lower, so "1.2" is less than "1.2b".
                        if (versionSegment1.second.isEmpty())
                            return -1
                        else if (versionSegment2.second.isEmpty())
                            return 1
                        else {
                            var secondSegment1 = versionSegment1.second.lowercase(Locale.ROOT)
                            var secondSegment2 = versionSegment2.second.lowercase(Locale.ROOT)
                            val count = secondSegment1.length - secondSegment2.length
                            if (count != 0) {
                                // pad the shorter suffix so both have the same length
                                var zeros = ""
                                for (i in 0 until Math.abs(count)) {
                                    zeros += "0"
                                }
                                if (count > 0) {
                                    secondSegment2 += zeros
                                } else {
                                    secondSegment1 += zeros
                                }
                            }
                            // The padding '0' sorts before letters, so suffix "a" (padded to "a0")
                            // is less than "ab".
                            secondSegment1.zip(secondSegment2).forEach {
                                if (it.first != it.second) {
                                    return it.first.compareTo(it.second)
                                }
                            }
                        }
                }
            }
            return 0
        }

        /**
         * Gathers every digit and every other character regardless of position, so "1a2" becomes
         * ("12", "a") and "beta" becomes null.
         */
        fun splitSegment(s: String): Pair<String, String>? {
            var digits = ""
            var text = ""
            s.forEach {
                if (it.isDigit()) {
                    digits += it
                } else {
                    text += it
                }
            }
            if (digits.isEmpty()) {
                return null
            }
            return Pair(digits, text)
        }
    }
}
