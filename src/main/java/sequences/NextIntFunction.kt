/*
 * The generator a GeneratorSequence draws from, picked by kind: kind 1 draws the activity result
 * registry's next random request code.
 */
package sequences

import activityresult.RequestCodeGenerator
import function.VoidCallback

class NextIntFunction(val kind: Int) : VoidCallback<Int?> {
    override fun invoke(): Int? = when (kind) {
        1 -> RequestCodeGenerator.invoke()
        else -> throw IllegalArgumentException("Unknown generator kind $kind")
    }
}
