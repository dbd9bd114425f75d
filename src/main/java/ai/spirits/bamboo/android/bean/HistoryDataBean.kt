/*
 * Holds one page of Content items with page counters and first, last and empty flags.
 */
package ai.spirits.bamboo.android.bean

class HistoryDataBean {
    var content: List<Content>? = null
    var last: Boolean = false
    var totalElements: Int = 0
    var totalPages: Int = 0
    var number: Int = 0
    var size: Int = 0
    var numberOfElements: Int = 0
    var first: Boolean = false

    var empty: Boolean = false

}
