// Stand-in for the uni-app runtime (io.dcloud.uts), which loads this plug-in and which no registry
// serves: only what the module calls.
package io.dcloud.uts

// A JS array.
open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items.asList())
        return size
    }

    companion object {
        fun fromNative(bytes: ByteArray): UTSArray<Number> {
            val array = UTSArray<Number>()
            for (b in bytes) {
                array.push(b)
            }
            return array
        }
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.push(*items)
    return array
}

fun <T> resolveUTSValueIterator(array: UTSArray<T>): Iterable<T> = array

// JS's & works on 32-bit integers.
infix fun Number.and(other: Number): Number = this.toInt() and other.toInt()

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())
