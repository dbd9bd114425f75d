package ai.spirits.bamboo.android.utils

import android.content.Context
import android.content.res.Configuration

/**
 * Android字体调整辅助类: gives a context whose text keeps its designed size (font scale 1),
 * whatever the system's font size setting.
 */
object MyContextWrapper {
    @JvmStatic
    fun wrap(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.fontScale = 1f
        return context.createConfigurationContext(configuration)
    }
}
