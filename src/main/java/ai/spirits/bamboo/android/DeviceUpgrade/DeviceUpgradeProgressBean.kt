/*
 * Holds one upgrade progress report as four strings, each empty by default; @JvmOverloads lets
 * Java callers pass only the leading arguments.
 */
package ai.spirits.bamboo.android.DeviceUpgrade

class DeviceUpgradeProgressBean {
    var code = ""
    var progress = ""
    var result = ""
    var version = ""

    @JvmOverloads constructor(code: String = "", progress: String = "", result: String = "", version: String = "") {
        this.code = code
        this.progress = progress
        this.result = result
        this.version = version
    }
}
