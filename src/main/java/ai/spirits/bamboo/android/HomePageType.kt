/*
 * Holds a single constant, so it names only one home-page request.
 */
package ai.spirits.bamboo.android

enum class HomePageType {
    //刷新主页数据
    RequestHomeData;
}
