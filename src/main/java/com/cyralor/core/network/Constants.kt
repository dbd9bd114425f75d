/*
 * Holds the app's network addresses: a JSON media type, a few fixed page and socket URLs, and many
 * server endpoints formed by joining DOMAIN with a path. DOMAIN is read from the system property
 * bamboo.domain, falling back to a built-in host, and every endpoint from SIGNIN down is computed
 * from it. Kotlin initializes object properties top to bottom, so DOMAIN must stay declared above
 * every value that uses it, or those values would be built from null. Entries ending in a slash
 * are prefixes that need one more path segment; the rest are complete URLs.
 */
package com.cyralor.core.network

import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * As a Kotlin object, all values are computed once, when Constants is first accessed; changing
 * bamboo.domain after that does not alter any URL already built.
 */
object Constants {
    /**
     * toMediaTypeOrNull returns null only when the string fails to parse; this literal parses, but
     * the property's type is still MediaType?, so every use must accept a nullable value.
     */
    val MediaTypeJson = "application/json".toMediaTypeOrNull()
    val WXAppId = "YOUR_WX_APP_ID"
    val DOMAIN: String = System.getProperty("bamboo.domain", "https://cloud.service.example")
    /**
     * A fixed address that is not built from DOMAIN, so overriding bamboo.domain leaves the socket
     * endpoint unchanged; it uses the ws scheme, not http or https.
     */
    val SOCKET_URL: String = "ws://mqtt.broker.example/websocket"
    /**
     * FWTK and BHZC are fixed page addresses on their own host and likewise ignore the
     * bamboo.domain override.
     */
    val FWTK: String = "https://www.service.example/help/service.html" //服务条款
    val BHZC: String = "https://www.service.example/help/information.html" //隐私协议


    /**
     * Built with a string template here and with the plus operator further down; both forms
     * produce the same text, DOMAIN followed directly by the path.
     */
    val SIGNIN = "$DOMAIN/ai-nze-server/api/rest/v1/loginApp"    //登录接口
    val GET_TOKEN = "$DOMAIN/ai-nze-server/api/rest/v1/getAccessToken"
    val GUIDE_PAGE = "$DOMAIN/ai-nze-server/api/rest/v1/cms/get/guidePage"  //获取引导页配置

    //family interfaces
    val CHECK_FAMILY_INFO = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/existFamily/"            //获取家庭信息
    val CREATE_FAMILY = DOMAIN + "/ai-nze-server/api/rest/auth/user/addFamily"                       //创建一个家庭
    val My_FAMILY_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/myFamily/"                  //获取某人名下所有家庭列表
    val DELETE_FAMILY = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/delFamily/"                  //删除某个家庭

    //device interfaces
    val INIT_DEVICE_NO = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/initDevice/"                //获取设备初始编号
    /**
     * Entries without a trailing slash, such as BIND_DEVICE, are complete URLs; appending text to
     * one would lengthen its last path segment instead of adding a new one.
     */
    val BIND_DEVICE = DOMAIN + "/ai-nze-server/api/rest/auth/user/bindingDevice"                     //绑定设备
    val BIND_CHILD = DOMAIN + "/ai-nze-server/api/rest/auth/user/bindingBody"                        //绑定小朋友
    val UNBIND_CHILD = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/unbindingBody/"               //解绑小朋友
    val MODIFY_FAMILY_NAME = DOMAIN + "/ai-nze-server/api/rest/auth/user/modifyFamily"               //修改家庭名称
    val MY_DEVICE_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/myDevice/"                  //获取我的设备列表
    val UNBIND_DEVICE = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/unbindingDevice/"            //解绑某各设备

    /**
     * Every endpoint repeats the /ai-nze-server/api/rest base in full and no shared prefix
     * constant exists, so moving that base means editing each entry separately.
     */
    val GET_USER_INFO = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/userInfo/"                   // 获取登录用户信息
    val MY_INTEGRAL = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/myIntegral/"                   // 获取我的积分
    val CHECK_SIGN = DOMAIN + "/ai-nze-server/api/rest/auth/busi/get/signIn/"                        // 检测是否签到
    val CHECK_DEVICE_VERSION = DOMAIN + "/ai-nze-server/api/rest/v1/cms/get/deviceUpdate"            // 获取设备升级信息
    val UPDATE_USER_INFO = DOMAIN + "/ai-nze-server/api/rest/auth/user/modifyUser"            // 修改用户信息
    /**
     * Lives under the v1 cms group like GUIDE_PAGE, yet unlike GUIDE_PAGE and CHECK_DEVICE_VERSION
     * it ends in a slash and so needs a segment appended.
     */
    val GET_BANNER_LIST = DOMAIN + "/ai-nze-server/api/rest/v1/cms/get/bannerList/"                     // 获取banner列表
    val NOTICE_LIST = DOMAIN + "/ai-nze-server/api/rest/v1/cms/noticeList"                   // 常识和新闻消息

    //intelligent test
    val QUESTION_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/busi/questionList"                     // 获取智测题目列表
    val FINISH_FAMILY = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/finishFamilyMembers/"        // 完善家庭成员
    val CHILDREN_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/myBoby/"                     // 孩子列表
    val FAMILY_MEMBER_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/familyMembers/"         // 家庭成员列表
    val SHOW_FAMILY_QR_CODE = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/qrcodeFamily/"         // 展示家庭信息二维码
    val GET_CHILD_INFO = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/bobyInfo/"                  // 通过Body编号获取孩子详细信息
    val UPDATE_CHILD_INFO = DOMAIN + "/ai-nze-server/api/rest/auth/user/modifyBody"                  // 修改孩子基本信息
    val GET_QUESTION_INFO = DOMAIN + "/ai-nze-server/api/rest/auth/busi/get/questionInfo/"           // 题目详情
    val COLLECT_QUESTION = DOMAIN + "/ai-nze-server/api/rest/auth/busi/addCollect"                   // 新增题目收藏
    val UN_COLLECT_QUESTION = DOMAIN + "/ai-nze-server/api/rest/auth/busi/get/delCollect/"           // 取消收藏
    val MY_QUESTION_COLLECTION = DOMAIN + "/ai-nze-server/api/rest/auth/busi/myCollect"              // 我收藏的习题
    val PROBLEM_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/busi/problemList"                      //  问题反馈
    val PROBLEM_INFO = DOMAIN + "/ai-nze-server/api/rest/auth/busi/get/problemInfo/"                 //  问题详情
    val ZAN_OR_CAI = DOMAIN + "/ai-nze-server/api/rest/auth/busi/clickHandle"                        //  点赞
    val IS_DEVICE_EXISTS = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/existDevice/"             //  查询设备是否存在
    val UNBIND_DEVICE_CHILDREN = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/delDevice/"         //  解绑设备上的小朋友
    val ACTIVE_DEVICE = DOMAIN + "/ai-nze-server/api/rest/auth/user/activateDevice"                  //  激活某个设备给某人使用
    val MODIFY_DEVICE_NAME = DOMAIN + "/ai-nze-server/api/rest/auth/user/updateDevice"               //  修改设备名称
    val UPDATE_CHILD_HEADIMG = DOMAIN + "/ai-nze-server/api/rest/auth/user/modifyBobyPhoto"          //  小朋友修改头像
    val CHILD_STUDY_DATA_IN_HOME = DOMAIN + "/ai-nze-server/api/rest/auth/report/dataAnalysis"       //  首页学习情况概述
    /**
     * The get paths in this block all end in a slash and take one appended segment, while the
     * report and busi paths without /get/, such as CHILD_STUDY_DATA_IN_HOME, are complete.
     */
    val RE_DOWNLOAD_CHILDREN_FACE = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/restartPullBody/"//  重新拉取小朋友信息
    val FOCUS_DATA_CHART_DATA = DOMAIN + "/ai-nze-server/api/rest/auth/report/dataChart"             //  注意力训练数据首页
    val FOCUS_RANK_SELF = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/myTotalScoreRanking/"   //  注意力训练排名（自己）
    val FOCUS_RANK = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/findTotalScoreRanking/"       //  注意力训练排名（所有）
    val STUDY_TIME_SELF_RANK = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/myStudyTimeRanking/"//  学习时长排名（自己）
    val STUDY_TIME_RANK = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/findStudyTimeRanking/"   //  学习时长排名（所有）
    val CHILDZAN = DOMAIN + "/ai-nze-server/api/rest/auth/busi/rankingHandle"                        //  孩子点赞
    val DEVICE_UPGRADE = DOMAIN + "/ai-nze-server/api/rest/auth/user/renewDevice"                    //  设备升级代码
    val HOME_DATA_INIT = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/init/"                      //  主页数据初始化

    //plan
    val SET_STUDY_PLAN = DOMAIN + "/ai-nze-server/api/rest/auth/user/addStudyPlan"                   //  设置学习计划
    val TODAY_MESSAGE = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/todayMessage/"               //  查看今日消息
    val TODAY_CHART = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/todayChat/"               //  查看今日消息详情

    //report
    val QUERY_LEARNING = DOMAIN + "/ai-nze-server/api/rest/auth/report/queryLearning"                //   查看学习情况
    val DATA_REPORT = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/dataReport/"                 //   查看学习的详情日期的详情内容
    val TODAY_REPORT = DOMAIN + "/ai-nze-server/api/rest/auth/report/get/todayReport/"               //  获取今日报告

    //plan and device
    val CHECK_DEV_VERSION = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/deviceVersion/"          //  查询设备最新版本
    val ADD_TASK_PLANE = DOMAIN + "/ai-nze-server/api/rest/auth/user/addTodoList"                    //  添加任务
    val MODIFY_TASK_PLANE = DOMAIN + "/ai-nze-server/api/rest/auth/user/modifyTodoList"              //  修改任务
    val GET_TASK_PLANE = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/findTodoList/"              //  取任务列表
    val TODO_LIST_REPORT = DOMAIN + "/ai-nze-server/api/rest/auth/report/queryTodoList"              //  查询个人待办事项报告
    val UNREGIST = DOMAIN + "/ai-nze-server/api/rest/auth/user/revokeUser"                            //  注销操作

    //phone regist
    val SIGNIN_PHONE = DOMAIN + "/ai-nze-server/api/rest/v1/mobileApp"    //登录接口
    val PHONE_CODE = DOMAIN + "/ai-nze-server/api/rest/v1/sendSms"    //发送验证码
    val DEVICE_UPGRADE_URL = DOMAIN + "/ai-nze-server/api/rest/auth/mini/miniUpdate"    //设备升级
    /**
     * The final segment android is part of the constant itself, so this URL is complete and needs
     * nothing added.
     */
    val APP_VERSION = DOMAIN + "/ai-nze-server/api/rest/v1/cms/get/version/android"    //检测版本
    val FREE_PAY = DOMAIN + "/ai-nze-server/api/rest/auth/pay/freePay"    //使用手机少年币
    val TAKE_PHOTO = DOMAIN + "/ai-nze-server/api/rest/auth/oper/photograph"    //项目拍照
    val USER_LEVEL = DOMAIN + "/ai-nze-server/api/rest/auth/oper/get/userLevel/"    //查询用户等级状态
    val NEW_NOTICE = DOMAIN + "/ai-nze-server/api/rest/v1/cms/get/cmsList/trainNotice"    //查询告知书(板报)
    val QUEST_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/oper/get/myApply/"    //申请列表
    val APPROVE_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/oper/get/myApprove/"    //审批列表
    val APPROVE_QUEST = DOMAIN + "/ai-nze-server/api/rest/auth/oper/approve"    //审批请求接口
    val REFUSE_QUEST = DOMAIN + "/ai-nze-server/api/rest/auth/oper/refuse"    //审批拒绝接口
    val RE_APPROVE_QUEST = DOMAIN + "/ai-nze-server/api/rest/auth/oper/get/resApply/"    //申请后再次申请
    val CHECK_APPROVE = DOMAIN + "/ai-nze-server/api/rest/auth/oper/get/checkApprove/"    //检查是否已申请
    val DELETE_BIND_USER = DOMAIN + "/ai-nze-server/api/rest/auth/oper/get/delApprove/"    //删除绑定关系
    val My_FAMILY_LOGIN = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/myFamilyLogin/"                  //获取家庭号码已登录的手机号
    val STOP_TODO_LIST_ITEM = DOMAIN + "/ai-nze-server/api/rest/auth/user/get/stopTodoList/"    //停止个人待办事项
    val CHECK_PASS = DOMAIN + "/ai-nze-server/api/rest/auth/act/get/checkPass/"    //玩游戏的通行证
    val PLAY_PASS = DOMAIN + "/ai-nze-server/api/rest/auth/act/playPass"    //玩游戏的通行证
    val FIND_MEDAL = DOMAIN + "/ai-nze-server/api/rest/auth/act/get/findMedal/"    //查询所有奖牌
    val FIND_GAME = DOMAIN + "/ai-nze-server/api/rest/auth/act/get/findGame/"    //查询所有游戏接口
    val FIND_VIDEO = DOMAIN + "/ai-nze-server/api/rest/auth/act/get/findVideo/"    //查询所有视频接口
    val FIND_GAME_SCORE = DOMAIN + "/ai-nze-server/api/rest/auth/act/get/findGameTimes/"    //查询游戏得分
    val COUNT_IMAGE = DOMAIN + "/ai-nze-server/api/rest/auth/act/graph"    //计算数数认知关卡的界面图片
    val TRAINING_SCORE_CONMMIT = DOMAIN + "/ai-nze-server/api/rest/auth/act/train"    //提交训练成绩
    /**
     * Ends with a slash even though it is outside the /get/ group, as does CHECK_TRAINING_COUNT
     * below, so both need a segment appended.
     */
    val NOVICE_GIFT = DOMAIN + "/ai-nze-server/api/rest/auth/act/noviceGift/"    //新手礼包是否领取接口
    val CHECK_TRAINING_COUNT = DOMAIN + "/ai-nze-server/api/rest/auth/act/checkFeeCount/"    //查询训练收费次数
    val STUDY_COIN_BILL = DOMAIN + "/ai-nze-server/api/rest/auth/order/bill"    //查询少年币账单
    val SEND_TXT_MSG_TO_DEVICE = DOMAIN + "/ai-nze-server/api/rest/auth/oper/sendMessage"    //账户发送消息给设备
    val FIND_FRIEND = DOMAIN + "/ai-nze-server/api/rest/auth/friend/get/findFriend/"    //查找好友
    val APPLY_A_FIREND = DOMAIN + "/ai-nze-server/api/rest/auth/friend/applyFriend"    //申请好友
    val REQUEST_APPROVAL_FRIEND = DOMAIN + "/ai-nze-server/api/rest/auth/friend/findApprovalFriend"    //查找待验证好友
    val APPROVAL_FRIEND = DOMAIN + "/ai-nze-server/api/rest/auth/friend/approvalFriend"    //是否同意对方添加好友
    val DELETE_FRIEND = DOMAIN + "/ai-nze-server/api/rest/auth/friend/delFriend"    //删除好友
    val CHILD_FRIENDS = DOMAIN + "/ai-nze-server/api/rest/auth/friend/myFriend"    //孩子的所有好友
    val RANK_BOARD = DOMAIN + "/ai-nze-server/api/rest/auth/act/gameRanking"    //获取游戏排名
    val SAVE_COMMAND = DOMAIN + "/ai-nze-server/api/rest/auth/oper/instruct"    //保存指令
    val GET_COMMAND = DOMAIN + "/ai-nze-server/api/rest/auth/oper/get/instruct/"    //获取指令
    val SAVE_ADDRESS = DOMAIN + "/ai-nze-server/api/rest/auth/shop/saveAddr"    //保存地址
    val DELETE_ADDRESS = DOMAIN + "/ai-nze-server/api/rest/auth/shop/get/delAddr/"    //删除地址
    val FIND_ALL_MY_ADDRESS = DOMAIN + "/ai-nze-server/api/rest/auth/shop/findAddr"    //查询所有我的地址
    val SET_DEFAULT_ADDRESS = DOMAIN + "/ai-nze-server/api/rest/auth/shop/defaultAddr"    //设置默认地址
    val MODIFY_ADDRESS = DOMAIN + "/ai-nze-server/api/rest/auth/shop/updateAddr"    //修改地址
    val FIND_GOODS = DOMAIN + "/ai-nze-server/api/rest/auth/shop/findGoods"    //查询礼品
    val EXCHANGE_ITEM = DOMAIN + "/ai-nze-server/api/rest/auth/pay/exchange"    //兑换实物物品
    val FIND_ORDER_LIST = DOMAIN + "/ai-nze-server/api/rest/auth/pay/get/findOrderInfo/"    //获取订单列表
    /**
     * FIND_GOODS_NEW and FIND_GOODS are separate server paths; redirecting one constant leaves
     * callers of the other on the old path.
     */
    val FIND_GOODS_NEW = "$DOMAIN/ai-nze-server/api/rest/auth/shop/findGoodsNew"    //查询礼品接口
    val FIND_PAY_GOODS = "$DOMAIN/ai-nze-server/api/rest/auth/shop/findPayGoods"    //查询兑换物品接口
    val PAY_BILL = "$DOMAIN/ai-nze-server/api/rest/auth/pay/weixinPay"    //下单支付
    val GIFT_DETAIL = "$DOMAIN/ai-nze-server/api/rest/auth/shop/get/findGoodsInfo/"    //查询礼品详情
    val EXCHANGE_PAIED_GIFT = "$DOMAIN/ai-nze-server/api/rest/auth/pay/payIntegral"    //礼品下单
    val MODIFY_PAY_INTEGRAL = "$DOMAIN/ai-nze-server/api/rest/auth/shop/modifyPayIntegral"    //修改支付积分
    val QUERY_LEARNING_NEW = "$DOMAIN/ai-nze-server/api/rest/auth/report/queryLearningNew"    //查询新的学习
    val FIND_SAME_DAY_LIST = "$DOMAIN/ai-nze-server/api/rest/auth/report/findSameDayList"    //查询当天列表
    val GET_GIFT_PACKAGE_WIDH_DEVNO = "$DOMAIN/ai-nze-server/api/rest/auth/act/noviceGiftNew"    //查询礼包
    val MAIN_PAGE_DATA = "$DOMAIN/ai-nze-server/api/rest/auth/index/indexData"                   //刷新主界面数据
    val APP_RUN_DATA = "$DOMAIN/ai-nze-server/api/rest/auth/index/checkStatus"                   //检查运行状态
    /**
     * Joined straight to DOMAIN instead of to /ai-nze-server, so it follows the bamboo.domain
     * override but not that server base; SMART_CHATER_AUTH is the separate path under the base.
     */
    val SMART_CHATER = "$DOMAIN/chatgpt"
    val SMART_CHATER_AUTH = "$DOMAIN/ai-nze-server/api/rest/auth/oper/chartgpt"
    val MINUS_GOLD_LEAF = "$DOMAIN/ai-nze-server/api/rest/auth/oper/activity"
}
