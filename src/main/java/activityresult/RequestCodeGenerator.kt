/*
 * Supplies random request codes that stay clear of the lower 16-bit range.
 */
package activityresult

import kotlin.random.Random

/**
 * Produces a random request code in the range [0x10000, Int.MAX_VALUE].
 */
object RequestCodeGenerator : () -> Int {
    override fun invoke(): Int {
        // The bound is Int.MAX_VALUE - 65535, so nextInt gives 0 up to that value minus 1, and
        // adding 0x10000 gives 0x10000 to Int.MAX_VALUE with no overflow.
        return Random.nextInt(Int.MAX_VALUE - 0x10000 + 1) + 0x10000
    }
}
