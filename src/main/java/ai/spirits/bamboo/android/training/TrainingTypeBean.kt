/*
 * Serializable holder for one training entry, whose defaults describe a locked entry: code "G00",
 * integral -1, status "lock", no remaining tries and empty image and text fields.
 */
package ai.spirits.bamboo.android.training

import java.io.Serializable

class TrainingTypeBean: Serializable {
    /**
     * 剩余次数
     */
    var remaining:Int = 0
    /**
     * 训练的类型的标识
     */
    var code:String = "G00"
    /**
     * 该训练至少要拿到的积分
     */
    var integral:Int = -1

    var title:String = "该训练尚未解锁"
    /**
     * （lock:"train_lock"|| ready:"train_ready"|| finished:"train_finish"）
     */
    var status:String = "lock"
    /**
     * 训练开始时的图片
     */
    var url:String = ""
    /**
     * 训练开始时的描述图片
     */
    var imgUrl:String = ""

    /**
     * 接口返回字段说明
     */
    var content:String = ""

    /**
     * 解锁训练的提示语
     */
    var msg:String = ""
}
