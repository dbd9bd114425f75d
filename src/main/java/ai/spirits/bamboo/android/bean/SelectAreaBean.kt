/*
 * Recursive area tree: each node's children list holds further areas, or null.
 */
package ai.spirits.bamboo.android.bean

data class SelectAreaBean(
        val code: String? = "",
        val name: String? = "",
        val children: MutableList<SelectAreaBean>? = null
)
