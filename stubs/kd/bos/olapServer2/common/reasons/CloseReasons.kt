// Stand-in for the engine library: why a cube is being closed.
package kd.bos.olapServer2.common.reasons

import kd.bos.olapServer2.common.OlapContext

enum class CloseReasons {
    DeleteClosing;

    companion object {
        /** The reason pushed onto OlapContext by whoever closes the cube, or null. */
        fun getCurrentClosingReasons(): CloseReasons? = OlapContext.tryGetContext(CloseReasons::class.java)
    }
}
