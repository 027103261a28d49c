package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.LocalItem

/** Orders downloaded items by their position. */
private class PositionComparator : Comparator<LocalItem> {
    /**
     * Sorts ascending by position; equal positions compare as zero, leaving their relative order
     * to the sort.
     */
    override fun compare(a: LocalItem, b: LocalItem) = compareValues(a.position, b.position)
}
