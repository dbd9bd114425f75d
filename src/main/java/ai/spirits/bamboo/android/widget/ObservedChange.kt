package ai.spirits.bamboo.android.widget

/**
 * 监听的数据变更信息
 * @param newValue T 新设置的数据
 * @param oldValue T 原存储的数据
 */
data class ObservedChange<T>(val newValue: T, val oldValue: T)
