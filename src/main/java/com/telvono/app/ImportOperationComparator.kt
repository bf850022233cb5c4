/*
 * Orders map entries by their Long key, smallest first, and ignores the values.
 */
package com.telvono.app

import kotlin.comparisons.compareValues

private class ImportOperationComparator<T> : Comparator<Map.Entry<Long, T>> {
    override fun compare(o1: Map.Entry<Long, T>, o2: Map.Entry<Long, T>): Int = compareValues(o1.key, o2.key)
}
