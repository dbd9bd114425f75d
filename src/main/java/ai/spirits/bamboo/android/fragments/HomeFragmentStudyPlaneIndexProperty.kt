/*
 * Mutable property reference bound to a HomeFragment receiver that reads and writes its
 * iStudyPlaneSelectedIndex; set expects a Number and stores it truncated to Int, so 2.7 becomes 2.
 */
package ai.spirits.bamboo.android.fragments

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class HomeFragmentStudyPlaneIndexProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver, HomeFragment::class.java, "iStudyPlaneSelectedIndex", "getIStudyPlaneSelectedIndex()I", 0) {

        override fun get(): Any? {
            return (this.receiver as HomeFragment).iStudyPlaneSelectedIndex
        }

        override fun set(value: Any?) {
            (this.receiver as HomeFragment).iStudyPlaneSelectedIndex= (value as Number).toInt()
        }
    }
