/*
 * Callbacks that select a child by index or act on a given ChildrenInDevData.
 */
package ai.spirits.bamboo.android.inerface

import ai.spirits.bamboo.android.bean.ChildrenInDevData

interface ChildOperateInDevOperatorInterface {
    fun SelectChild(childIndex:Int)

    fun GoMyInfo(child: ChildrenInDevData)
    fun GoMyHor(child: ChildrenInDevData)
}
