/*
 * A sequence whose values come from calling a generator again for each next value, until it
 * returns null; Kotlin's generateSequence does the work.
 */
package collections

import function.VoidCallback

/**
 * kind is the caller's constant for the kind of sequence; nothing reads it.
 */
class GeneratorSequence<T : Any>(
    private val nextFunction: VoidCallback<T?>,
    val kind: Int
) : Sequence<T> {
    override fun iterator(): Iterator<T> = generateSequence(nextFunction).iterator()
}
