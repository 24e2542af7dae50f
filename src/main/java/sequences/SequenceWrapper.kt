/*
 * Wraps a sequence so that it can be iterated only once, as Kotlin's constrainOnce does.
 */
package sequences

class SequenceWrapper<T>(sequence: Sequence<T>) : Sequence<T> by sequence.constrainOnce()
