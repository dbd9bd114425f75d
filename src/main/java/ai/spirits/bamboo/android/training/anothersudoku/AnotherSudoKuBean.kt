/*
 * Immutable record of an id, content, level and optional rule string.
 */
package ai.spirits.bamboo.android.training.anothersudoku

data class AnotherSudoKuBean(
    val id: String,
    val content: String,
    val level: String,
    val rule: String? = null
)
