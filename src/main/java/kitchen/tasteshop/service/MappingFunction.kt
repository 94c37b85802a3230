/*
 * Adapts a Kotlin lambda into an RxJava Function that maps each non-null item.
 */
package kitchen.tasteshop.service

import io.reactivex.functions.Function

internal class MappingFunction<T, R>
constructor(private val source: (T) -> R) : Function<T, R> {
    override fun apply(o: T & Any): R {
        return source(o)
    }
}
