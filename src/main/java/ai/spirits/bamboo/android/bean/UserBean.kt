package ai.spirits.bamboo.android.bean

/**
 * The signed-in user, as the sign-in replies give it and the preferences keep it.
 */
class UserBean {
    var id: String = ""
    var userAccount: String = ""
    var secret: String = ""
    var photo: String = ""
    var userName: String = ""
}
