package ai.spirits.bamboo.android.bean

class DataReportBean {
    /**
     * validTime : 0
     * planTime : 0
     * beforeLeveName : 新手
     * beforeScore : 0.0
     * beforeTime : 0
     * beforeDate : null
     * bobyName :
     * beginHour : 10
     * levelName : 熟练
     * deviceNo :
     * score : 95
     * times : 1
     * messageList : [{"id":"1","message":"距离下次升级还需95积分","pic":"../../assets/img/test.jpg","beforeTime":2141}]
     * bobyId : 0
     * id : 1
     * time5 : 0
     * status : 1
     * chatList : [{"beforeLevelScore":"0","beforeTime":"0","beforeDate":"4:30","date":"04:30","times":60,"score":45},{"beforeLevelScore":"45","beforeTime":"3000","beforeDate":"7:00","date":"07:00","times":60,"score":90}]
     */

    var validTime = 0
    var planTime = 0

    // Setter only accepts non-null values, but the getter may return null while unset
    private var beforeLeveName: String? = null

    /**
     * This accessor pair replaces a property, so Java callers see setBeforeLeveName and
     * getBeforeLeveName. A null argument from Java fails Kotlin's parameter null check.
     */
    fun setBeforeLeveName(str: String) {
        beforeLeveName = str
    }

    fun getBeforeLeveName(): String? = beforeLeveName

    var beforeScore: String? = null
    var beforeTime5: String? = null
    var beforeTime: String? = null
    var beforeDate: String? = null
    var bobyName //设备名称
            : String? = null
    var beginHour = 0
    var levelName: String? = null
    var deviceNo: String? = null
    /**
     * Unlike the other fields, score has no default, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var score: String
    var times = 0
    /**
     * The lists stay null until assigned, so callers must handle null as well as empty.
     */
    var messageList: List<MessageList>? = null
    var bobyId: String? = null
    var beginTime //计划开始日期
            : Long = 0
    var endTime //计划结束日期
            : Long = 0
    var id: String? = null
    var time5 = 0
    var status = 0
    var chatList: List<ChartList>? = null

}
