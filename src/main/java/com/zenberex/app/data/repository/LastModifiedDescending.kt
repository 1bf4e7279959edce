/*
 * Sorts files newest first by last-modified time.
 */
package com.zenberex.app.data.repository

import java.io.File

internal class LastModifiedDescending : Comparator<File> {
    /**
     * Swapping the operands gives descending order.
     */
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
