// Stand-in for the hot-patch runtime (com.meituan.robust), which no served package has in the form
// the callers use: a patch is a ChangeQuickRedirect that may take over a method by its id.
package com.meituan.robust

interface ChangeQuickRedirect {
    fun isSupport(methodId: String, args: Array<out Any?>): Boolean
    fun accessDispatch(methodId: String, args: Array<out Any?>): Any?
}

class PatchProxyResult(val isSupported: Boolean, val result: Any?)

object PatchProxy {
    /** Runs the patch for methodId when one is installed and supports it; else isSupported is false. */
    @JvmStatic
    fun proxy(
        args: Array<out Any?>,
        owner: Any?,
        redirect: ChangeQuickRedirect?,
        isStatic: Boolean,
        methodId: String
    ): PatchProxyResult {
        // This stub ignores owner and isStatic; Robust also passes the owner to the patch when the
        // method is not static.
        if (redirect == null || !redirect.isSupport(methodId, args)) return PatchProxyResult(false, null)
        return PatchProxyResult(true, redirect.accessDispatch(methodId, args))
    }
}
