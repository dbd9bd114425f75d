/*
 * Plain data record pairing a non-null bobyName with an id.
 */
package ai.spirits.bamboo.android.firends.bean

data class SearchResultBean(val bobyName: String, val id: String) {

}
