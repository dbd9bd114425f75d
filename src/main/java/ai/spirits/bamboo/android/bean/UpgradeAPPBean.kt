/*
 * Holds upgrade content and version as non-null strings, compared by value.
 */
package ai.spirits.bamboo.android.bean

data class UpgradeAPPBean(val content: String, val version: String)
