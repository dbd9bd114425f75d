/*
 * Names each kind of dialog the app can be asked to show.
 */
package ai.spirits.bamboo.android.widget

enum class DialogType {
    Volume,
    //音量调节
    ChooseChild,
    JiHua,
    RenWu,
    KeFu,
    //联系客服
    DeviceNeedUpgrade
    //设备升级
}
