/*
 * A single callback that receives the chosen area as a SelectAreaBean.
 */
package ai.spirits.bamboo.android.inerface

import ai.spirits.bamboo.android.bean.SelectAreaBean

interface CitySelectListener {
    fun selectCity(mSelectAreaBean: SelectAreaBean)
}
