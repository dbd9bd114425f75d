/*
 * An enum that declares no constants, so it has no values.
 */
package ai.spirits.bamboo.android

enum class DeviceOperateType
