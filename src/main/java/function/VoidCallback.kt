/*
 * A function that takes nothing and returns a value: Kotlin's own () -> T, whose invoke() it is.
 */
package function

typealias VoidCallback<T> = () -> T
