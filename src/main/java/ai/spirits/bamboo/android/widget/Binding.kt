/*
 * Delegates a property to another mutable property, reading and writing through it. When that
 * target is itself backed by a Storage, the binding subscribes weakly, so writes to the Storage
 * trigger this binding's onChanged callback.
 */
package ai.spirits.bamboo.android.widget

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.isAccessible

class Binding<T>(
    val storageProperty: KMutableProperty0<T>,
    val onChanged: (observedChange: ObservedChange<T>) -> Unit = {}
) : ReadWriteProperty<Any?, T> {

    init {
        // Needed so that getDelegate can reach the delegate of a private property.
        storageProperty.isAccessible = true
        // Register with the backing Storage so it notifies this binding on changes
        val storage = storageProperty.getDelegate() as? Storage<T>
        storage?.bindingArray?.add(WeakReference(this))
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return storageProperty.get()
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        storageProperty.set(value)
    }

    // Returning true keeps this binding in the Storage's list.
    fun valueChange(observed: ObservedChange<T>): Boolean {
        onChanged(observed)
        return true
    }

}
