package com.raltenex.fitbridge

// Orders windows by their first element (the start time).
class WindowStartComparator : Comparator<LongArray> {
    /**
     * Each window needs at least one element; an empty array throws.
     */
    override fun compare(a: LongArray, b: LongArray): Int =
        a[0].compareTo(b[0])
}
