package ai.spirits.bamboo.android.widget

/**
 * Each comment below a constant describes that constant.
 */
enum class ErrorType {
    NoMaster,
    //找不到设备主人
    FaceImgErr,
    //面部图像没有五官
    NoStudyData
    //今日没有学习数据
}
