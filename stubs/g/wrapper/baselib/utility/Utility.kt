// Stand-in for the base library's utilities (g.wrapper.baselib.utility), which are not served:
// z.a tests a string for null or empty, bd calls a method by reflection.
package g.wrapper.baselib.utility

object z {
    @JvmStatic
    fun a(s: String?): Boolean = s.isNullOrEmpty()
}

class bd private constructor(private val target: Any) {
    /** Calls the public method [name] with the given parameter types on the wrapped object. */
    fun a(name: String, types: Array<Class<*>>, args: Array<out Any?>): Any? =
        target.javaClass.getMethod(name, *types).invoke(target, *args)

    companion object {
        @JvmStatic
        fun a(target: Any): bd = bd(target)
    }
}
