/*
 * Singleton function object returning a new HorizontalChildAdapter on every invocation, so no
 * instance is cached or shared.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.adapters.HorizontalChildAdapter

internal object HomeFragmentHorizontalChildAdapterFactory : () -> HorizontalChildAdapter {
    override fun invoke(): HorizontalChildAdapter {
        return HorizontalChildAdapter()
    }
}
