// Stand-in for the uni-app runtime (io.dcloud.uts), which loads this plug-in and which no registry
// serves: only what the module calls.
package io.dcloud.uts

// Marks an option that a page must give.
@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

// An options object as a JS page hands it over.
open class UTSJSONObject : UTSObject()

// A JS function handed to the module; the host gives the body that runs it.
open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
    // The Kotlin function that the module made for this callback, kept for the next call.
    var fnJS: Any? = null

    fun invoke(vararg args: Any?): Any? = body(args)
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
