/*
 * Top-level helpers with no shared state: a seconds formatter, a hex-to-Base64 share-code encoder,
 * and a regex extractor that pulls a token from the start of a text.
 */
package ai.spirits.bamboo.android.expand

import android.util.Base64

/*
*  函数扩展
* */


fun Int.convertToHMS(): String {
    // Picks units by size; e.g. 3725 gives 3725/3600=1 hour, 3725%3600/60=2 minutes, 3725%60=5
    // seconds. Negative input also takes this first branch.
    if (this < 60) {
        return "${this}秒"
    } else if (this < 3600) {
        return "${this / 60}分${this % 60}秒"
    } else {
        return "${this / 3600}小时${this % 3600 / 60}分${this % 60}秒"
    }
}

/*
    把 32 位十六进制字符串转为 16 字节后做 Base64.DEFAULT 编码
    编码结果末尾带有填充和换行，裁剪掉末尾 3 个字符后再反转
*/
fun showShareCode(uuid: String): String {
    val u = uuid.toByteArray()
    val output = ByteArray(16)
    // Byte i takes hex chars 2i (high nibble) and 2i+1 (low nibble); e.g. "a3" gives (10 shl 4) or
    // 3 = 163, stored as byte -93. Any non-hex char returns an empty string.
    for ((ix, index) in (0..15).withIndex()) {
        output[ix] = ((when (val char = u[index shl 1]) {
            in '0'.code.toByte()..'9'.code.toByte() -> (char - '0'.code.toByte()) shl 4
            in 'A'.code.toByte()..'F'.code.toByte() -> (char - 'A'.code.toByte() + 10) shl 4
            in 'a'.code.toByte()..'f'.code.toByte() -> (char - 'a'.code.toByte() + 10) shl 4
            else -> return ""
        }) or when (val char = u[(index shl 1) or 1]) {
            in '0'.code.toByte()..'9'.code.toByte() -> (char - '0'.code.toByte())
            in 'A'.code.toByte()..'F'.code.toByte() -> (char - 'A'.code.toByte() + 10)
            in 'a'.code.toByte()..'f'.code.toByte() -> (char - 'a'.code.toByte() + 10)
            else -> return ""
        }).toByte()
    }
    val ret = Base64.encode(output, Base64.DEFAULT)
    println("============${ret.size}")
    return String(ret.copyOf(ret.size - 3)).reversed()
}

// 从文本开头提取口令内容，不匹配时返回空字符串
fun decodeCmdmsg(text:String):String{

    val reg_cmdmsg = "【小叶口令】❀([0-9a-zA-Z\\+\\/]+)❀✿[\\s\\S].*?".toRegex()
    val result = reg_cmdmsg.matchAt(text, 0)

    return if (result != null) result.groupValues[1] else ""
}
