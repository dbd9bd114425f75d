/*
 * Holds a string code and a string message, both empty by default.
 */
package ai.spirits.bamboo.android.mqtt

class MQResponse {
    var code = ""
    var msg = ""
}
