/*
 * Pairs one Android view with its view model so they are passed together.
 */
package ai.spirits.bamboo.android.vm

class VMHolder<View : android.view.View, VM>(
    val view: View,
    val vm: VM
)
