/*
 * Keeps a value as a property delegate. Each write records the new and old value, stores the new
 * one, runs onChanged, then notifies every registered Binding that is still alive.
 */
package ai.spirits.bamboo.android.widget

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Storage<T>(
    var value: T,
    val onChanged: (observedChange: ObservedChange<T>) -> Unit = {}
) : ReadWriteProperty<Any?, T> {

    var bindingArray: MutableList<WeakReference<Binding<T>>> = mutableListOf()

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value
    }

    // Fires on every write, even when the new value equals the old one.
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val observedChange = ObservedChange(value, this.value)
        this.value = value
        onChanged(observedChange)
        // Notify live bindings and drop the ones that have been collected
        bindingArray = bindingArray.filter {
            val b = it.get()
            b?.valueChange(observedChange) ?: false
        }.toMutableList()
    }

}
