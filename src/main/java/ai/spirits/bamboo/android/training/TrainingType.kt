package ai.spirits.bamboo.android.training

/**
 * Codes of the training types.
 */
object TrainingType {
    // 数字排列
    val shuErTe = "G03"
    // 入侵者
    val intruder = "G04"
    // 数图形
    val countImg = "G05"
    // 颜色记忆
    val colorRemember = "G06"
    // 主题词
    val stramonium = "G07"
    //魔方墙
    val cubeWall = "G08"
    // 数独
    val sudoKu = "G09"

    /**
     * Code G10, next after the sudoku code; every code in this object is distinct.
     */
    val anotherSudoKu = "G10"
}
