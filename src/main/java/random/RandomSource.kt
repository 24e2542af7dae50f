/*
 * The shared source of random numbers: Kotlin's default Random.
 */
package random

import kotlin.random.Random

class RandomSource private constructor() {
    fun random(): Random = Random.Default

    companion object {
        @JvmField
        val instance = RandomSource()
    }
}
