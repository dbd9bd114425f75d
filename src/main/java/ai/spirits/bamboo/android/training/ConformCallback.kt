/*
 * Both callbacks have empty default bodies, so implementers override only what they need.
 */
package ai.spirits.bamboo.android.training

interface ConformCallback {
    fun shareToPYQ(imgUri : String) {}
    fun viewClosed() {}
}
