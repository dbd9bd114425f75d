/*
 * Wraps the app's server endpoints in one shared BambooAction object, obtained through
 * get(context). Each request method calls postInit, fills parameters with setParameter, sends the
 * request with getResult, getResultByGet or postFiles, and turns the JSON reply into a BaseBean
 * through ConvertToBaseBean. Parameter values come from the arguments, from the user id and secret
 * in LocalStoreUtils, and from the child and device selection held on BambooApplication. Some
 * methods catch every exception, start WXEntryActivity on a TokenException and return null; the
 * rest let exceptions reach the caller. MyDeviceList and RequestHomeData also write replies into
 * BambooApplication.mAllDataWithDevice and post a BambooMsgBean on EventBus.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.bean.HomeData
import ai.spirits.bamboo.android.bean.HomeDataWithCodeOne
import ai.spirits.bamboo.android.bean.SelectAreaBean
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean
import com.cyralor.core.widget.Md5Utils
import ai.spirits.bamboo.android.wxapi.WXEntryActivity

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException
import com.cyralor.core.network.Constants
import com.cyralor.core.requests.BaseRequest
import com.cyralor.core.utils.LocalStoreUtils

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

/**
 * Every request method calls postInit before it sets or removes any parameter, and returns only
 * once the reply string is in hand. The Context used throughout is whichever one was passed to the
 * latest get call.
 */
class BambooAction : BaseRequest() {
    /**
     * Sends the code as the only parameter set here and returns the raw reply text unconverted. No
     * exception is caught, so a TokenException reaches the caller.
     */
    fun signIn(requestCode: String?) : String{
        postInit(mContext)
        setParameter("code", requestCode)
        return getResult(Constants.SIGNIN)
    }
    /**
     * The signature is md5 of account, the stored secret and t joined in that order. For account
     * "a" and t "123", it hashes "a" + secret + "123". t is sent as its own parameter, so the same
     * value feeds both the sign and the request.
     */
    fun GetToken(account: String) : String{
        postInit(mContext)
        val t = System.currentTimeMillis().toString()
        setParameter("key", account)
        setParameter("t", t)
        setParameter("sign", Md5Utils.md5(account + LocalStoreUtils.getInstance(
            mContext).secret + t))
        return getResult(Constants.GET_TOKEN)
    }
    /**
     * Returns the raw reply text, or null after any exception. Only a TokenException also starts
     * WXEntryActivity.
     */
    fun GetGuidePage() : String?{
        try {
            postInit(mContext)
            return getResultByGet(Constants.GUIDE_PAGE)
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * The user id comes from LocalStoreUtils, and deviceName is always sent as an empty string.
     * Any exception gives null.
     */
    fun BindDevice(devId: String, mac: String, strDevVer: String) : BaseBean?{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("deviceNo", devId)
        setParameter("mac", mac)
        setParameter("version", strDevVer)
        setParameter("deviceName", "")
        try {
            return ConvertToBaseBean(getResult(Constants.BIND_DEVICE, true))
        }catch (e: Exception){
            if(e is TokenException) {
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * Uploads the image through postFiles along with the child fields. deviceNo defaults to an
     * empty string, and an explicit null is passed on to setParameter unchanged.
     */
    fun BindChild(childName: String, iSex: Int, birthday: String, imgPath: Uri, deviceNo: String? = "") : BaseBean?{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("bobyName", childName)
        setParameter("sex", iSex.toString())
        setParameter("birthday", birthday)
        setParameter("deviceNo", deviceNo)
        val parameters: MutableMap<String, File> = HashMap()
        // The upload key is the current time in milliseconds followed by ".jpg", for example
        // "123.jpg". This line is outside the try, so a null mContext or a null result from
        // uriToFile throws a NullPointerException to the caller.
        parameters[System.currentTimeMillis().toString() + "" + ".jpg"] = mContext?.let { uriToFile(imgPath, it) }!!
        try {
            return ConvertToBaseBean(postFiles(Constants.BIND_CHILD, parameters))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * The child id is appended directly to the UNBIND_CHILD path, with no separator added.
     */
    fun UnBindChild(childId: String) : BaseBean?{
        postInit(mContext)
        try {
            return ConvertToBaseBean(getResultByGet(Constants.UNBIND_CHILD+childId))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * The family id and new name go in the parameters. Any exception gives null.
     */
    fun ModifyFamilyName(fId: String, fName: String) : BaseBean?{
        postInit(mContext)
        setParameter("id", fId)
        setParameter("familyName", fName)
        try {
            return ConvertToBaseBean(getResult(Constants.MODIFY_FAMILY_NAME, true))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * Returns the parsed reply as soon as the request ends. The device list in the reply is also
     * merged into BambooApplication.mAllDataWithDevice on the main thread.
     */
    fun MyDeviceList() : BaseBean?{
        postInit(mContext)
        try {
            val bean = ConvertToBaseBean(getResultByGet(Constants.MY_DEVICE_LIST+LocalStoreUtils.getInstance(
                mContext).userId))
            // bean.data is expected to be a JSON array of DeviceInFamilyBean. If parsing yields
            // null, the merge below skips to the isAppear step.
            val data: List<DeviceInFamilyBean>? = JSONObject.parseArray(bean.data, DeviceInFamilyBean::class.java)
            // Launched on Dispatchers.Main because the merge changes shared view-model state and
            // posts UI events. It runs after this method has already returned bean.
            CoroutineScope(Dispatchers.Main).launch {
                // Starts as a copy of every known device number. Each number still in the reply is
                // removed from it, so what remains are devices the server no longer lists.
                val oldDevList = BambooApplication.mAllDataWithDevice.deviceVMs.keys.toMutableSet()
                data?.let {
                    // Entries are handed to checkDevInVMList from the last list item to the first.
                    for(i in it.asReversed()){
                        oldDevList.remove(i.deviceNo)
                        BambooApplication.checkDevInVMList(i)
                    }
                    // Each stale device is dropped from deviceVMs, and its view model, if present,
                    // is unregistered from EventBus. Example: map {A, B, C} and reply [B, D] leave
                    // {A, C} here, so A and C are removed.
                    for(i in oldDevList) {
                        BambooApplication.mAllDataWithDevice.deviceVMs.remove(i)?.let { EventBus.getDefault().unregister(it) }
                    }
                    // Keeps the selection in range of the new list. With two devices returned, a
                    // stored index of 2 becomes 0, while an index of 1 stays.
                    if(BambooApplication.mAllDataWithDevice.selectedDeviceIndex >= it.size){
                        BambooApplication.mAllDataWithDevice.selectedDeviceIndex = 0
                    }
                }
                // Exactly one view model, the one at selectedDeviceIndex in the map's iteration
                // order, gets isAppear true. If the index is past the map's end, none does.
                for((index, i) in BambooApplication.mAllDataWithDevice.deviceVMs.values.withIndex()){
                    i.isAppear = index == BambooApplication.mAllDataWithDevice.selectedDeviceIndex
                }
                // Posted after the map and flags are updated, so subscribers see the merged state.
                val msg = BambooMsgBean()
                msg.code = "ShowWitDevice"
                EventBus.getDefault().post(msg)
            }
            // bean is the converted reply whatever its code; the coroutine above may not have run
            // yet.
            return bean
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * The device id is appended to the UNBIND_DEVICE path. Exceptions give null, and a
     * TokenException also starts WXEntryActivity.
     */
    fun UnBindDevice(devId: String) : BaseBean?{
        postInit(mContext)
        try {
            return ConvertToBaseBean(getResultByGet(Constants.UNBIND_DEVICE+devId))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * A GET request with no parameters beyond what postInit sets.
     */
    fun CheckDeviceVersion() : BaseBean?{
        postInit(mContext)
        try {
            return ConvertToBaseBean(getResultByGet(Constants.CHECK_DEVICE_VERSION))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    /**
     * The stored user id forms the end of the request path.
     */
    fun GetChildrenList() : BaseBean?{
        postInit(mContext)
        try {
            return ConvertToBaseBean(getResultByGet(Constants.CHILDREN_LIST+LocalStoreUtils.getInstance(
                mContext).userId))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    /**
     * Path is IS_DEVICE_EXISTS + userId + "/" + devId. For user "7" and device "d1", it ends in
     * "7/d1".
     */
    fun IsDeviceExists(devId: String) : BaseBean?{
        postInit(mContext)
        try {
            return ConvertToBaseBean(getResultByGet(Constants.IS_DEVICE_EXISTS+LocalStoreUtils.getInstance(
                mContext).userId + "/"+ devId))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    /**
     * Same handling as UnBindDevice, but sent to UNBIND_DEVICE_CHILDREN.
     */
    fun UnbindDeviceNChildren(devId: String) : BaseBean?{
        postInit(mContext)
        try {
            return ConvertToBaseBean(getResultByGet(Constants.UNBIND_DEVICE_CHILDREN+ devId))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * Sends the stored user id plus the device id under the key id.
     */
    fun LetDeviceActive(deviceId: String): BaseBean?{
        postInit(mContext)
        setParameter("userId",  LocalStoreUtils.getInstance(
            mContext).userId)
        setParameter("id", deviceId)
        try {
            return ConvertToBaseBean(getResult(Constants.ACTIVE_DEVICE, true))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    /**
     * The head image is uploaded the same way as in BindChild. The !! on the file throws outside
     * the try.
     */
    fun ModifyChildHead(bobyId: String, imgPath: Uri) : BaseBean?{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        val parameters: MutableMap<String, File> = HashMap()
        parameters[System.currentTimeMillis().toString() + "" + ".jpg"] = mContext?.let { uriToFile(imgPath, it) }!!
        try {
            return ConvertToBaseBean(postFiles(Constants.UPDATE_CHILD_HEADIMG, parameters))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    /**
     * Copies name, sex, birthday and bobyId from the bean into the request. bobyId is sent under
     * the key id.
     */
    fun UpdateChildInfo(mChildBean: ChildrenInDevData) : BaseBean?{
        postInit(mContext)
        setParameter("bobyName", mChildBean.bobyName)
        setParameter("sex", mChildBean.sex)
        setParameter("birthday", mChildBean.birthday)
        setParameter("id", mChildBean.bobyId)
        try {
            return ConvertToBaseBean(getResult(Constants.UPDATE_CHILD_INFO, true))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    fun ReDownloadChildrenFace() : BaseBean?{
        postInit(mContext)
        // The request runs inside the try, so a TokenException from the network call opens
        // sign-in.
        try {
            val result = getResultByGet(Constants.RE_DOWNLOAD_CHILDREN_FACE+LocalStoreUtils.getInstance(
                mContext).userId)
            return ConvertToBaseBean(result)
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    fun TakePhoto(devNo: String) : BaseBean{
        postInit(mContext)
        setParameter("userId",  LocalStoreUtils.getInstance(
            mContext).userId)
        setParameter("deviceNo", devNo)
        // The response is logged and handed back, and any exception reaches the caller.
        val result = getResult(Constants.TAKE_PHOTO, true)
        Log.i("TakePhoto", result)
        return ConvertToBaseBean(result)
    }
    /**
     * Built like TakePhoto: the same two parameters, the reply logged under its own tag, and no
     * exception caught.
     */
    fun DeviceUpgrade(devNo: String) : BaseBean{
        postInit(mContext)
        setParameter("userId",  LocalStoreUtils.getInstance(
            mContext).userId)
        setParameter("deviceNo", devNo)
        val result = getResult(Constants.DEVICE_UPGRADE, true)
        Log.i("DeviceUpgrade", result)
        return ConvertToBaseBean(result)
    }
    /**
     * The two integers are sent as decimal strings, and yyyyMM is passed through unchanged as
     * month. Any exception gives null.
     */
    fun QueryLearning(bobyId: String, yyyyMM: String, iOffset: Int, iPlanStatus: Int) : BaseBean?{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("offSet", iOffset.toString())
        setParameter("month", yyyyMM)
        setParameter("planStatus", iPlanStatus.toString())
        try {
            return ConvertToBaseBean(getResult(Constants.QUERY_LEARNING, true))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }

    /**
     * The stored user id is appended to HOME_DATA_INIT.
     */
    fun InitHomeData() : BaseBean?{
        postInit(mContext)
        try {
            return ConvertToBaseBean(getResultByGet(Constants.HOME_DATA_INIT +LocalStoreUtils.getInstance(
                mContext).userId))
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * childId is set on the returned bean so the caller can tell which child the reply belongs to.
     * It is only set when the request and parsing succeed.
     */
    fun HomeTodayMessage(bobyId: String) : BaseBean?{
        postInit(mContext)
        try {
            val bean = ConvertToBaseBean(getResultByGet(Constants.TODAY_MESSAGE +bobyId))
            bean.childId = bobyId
            return bean
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * Same pattern as HomeTodayMessage, using the TODAY_CHART endpoint.
     */
    fun HomeTodayChart(bobyId: String) : BaseBean?{
        postInit(mContext)
        try {
            val bean = ConvertToBaseBean(getResultByGet(Constants.TODAY_CHART +bobyId))
            bean.childId = bobyId
            return bean
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * isToday picks TODAY_REPORT or DATA_REPORT. The id is appended the same way in both cases.
     */
    fun DataReport(id: String, isToday: Boolean) : BaseBean?{
        postInit(mContext)
        try {
            return if(isToday) {
                ConvertToBaseBean(getResultByGet(Constants.TODAY_REPORT +id))
            }else{
                ConvertToBaseBean(getResultByGet(Constants.DATA_REPORT +id))
            }
        }catch (e: Exception){
            if(e is TokenException){
                mContext!!.startActivity(Intent(mContext, WXEntryActivity::class.java))
            }
        }
        return null
    }
    /**
     * No try here, so every exception, including TokenException, reaches the caller.
     */
    fun SetStudyPlan(bobyId: String, deviceNo: String, time: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("userId",  LocalStoreUtils.getInstance(
            mContext).userId)
        setParameter("deviceNo", deviceNo)
        setParameter("time", time)
        return ConvertToBaseBean(getResult(Constants.SET_STUDY_PLAN, true))
    }
    /**
     * Sends every task except the last two in data, with the selected child and device taken from
     * BambooApplication. Empty titles are filled in place, so the caller's list objects change
     * too.
     */
    fun AddTask_Plane(data: ArrayList<StudyTaskResponseBean>, startTime: String) :  BaseBean{
        val taskList = ArrayList<StudyTaskResponseBean>()

        // The upper bound drops the final two items. With data.size of 2 or less, the range is
        // empty and an empty list is sent.
        for(i in 0 until (data.size-2)){
            if(data[i].title == ""){
                // Numbers untitled items in pairs: (i/2)+1 gives 1 for i = 0 and 1, and 2 for i =
                // 2 and 3.
                data[i].title = "挑战${(i/2)+1}"
            }
            taskList.add(data[i])
        }
        postInit(mContext)
        // The key is removed first, so the request carries beginTime only when startTime is
        // non-empty.
        removeParameter("beginTime")
        if(startTime != ""){
            setParameter("beginTime", startTime)
        }

        setParameter("bobyId", BambooApplication.strSelectedChildId)
        setParameter("userId",  LocalStoreUtils.getInstance(
            mContext).userId)
        setParameter("deviceNo", BambooApplication.strDeviceNo)
        // The trimmed list is sent as one JSON string under data.
        setParameter("data", JSON.toJSONString(taskList))
        return ConvertToBaseBean(getResult(Constants.ADD_TASK_PLANE, true))
    }
    /**
     * date is sent as month for the selected child, and the raw reply is logged before conversion.
     */
    fun GetTaskPlaneData(date: String) :  BaseBean{
        postInit(mContext)
        setParameter("bobyId", BambooApplication.strSelectedChildId)
        setParameter("month", date)
        val strRes = getResult(Constants.TODO_LIST_REPORT, true)
        Log.i("QUERY_LEARNING_RESULT", strRes)
        return ConvertToBaseBean(strRes)
    }
    /**
     * For flag "add", the last two items of data are left out, as in AddTask_Plane. Any other flag
     * sends the whole list.
     */
    fun ModifyTaskPlane(flag: String, taskId: String, data: ArrayList<StudyTaskResponseBean>) : BaseBean{
        postInit(mContext)
        val taskList = ArrayList<StudyTaskResponseBean>()
        if(flag == "add"){
            for(i in 0 until (data.size-2)){
                taskList.add(data[i])
            }
        }else{
            taskList.addAll(data)
        }

        setParameter("flag", flag)
        setParameter("taskId", taskId)
        setParameter("data", JSON.toJSONString(taskList))
        return ConvertToBaseBean(getResult(Constants.MODIFY_TASK_PLANE, true))
    }
    /**
     * Uses the MODIFY_TASK_PLANE endpoint with flag "del" and the full list, without the trimming
     * ModifyTaskPlane does.
     */
    fun DeleteTaskPlane(taskId: String, data: ArrayList<StudyTaskResponseBean>) : BaseBean{
        postInit(mContext)

        setParameter("flag", "del")
        setParameter("taskId", taskId)
        setParameter("data", JSON.toJSONString(data))
        return ConvertToBaseBean(getResult(Constants.MODIFY_TASK_PLANE, true))
    }

    /**
     * The selected child id is used both in the request path and as the returned bean's childId.
     */
    fun GetTaskPlane() : BaseBean{
        postInit(mContext)
        val strGetTaskPlaneJSON = getResultByGet(Constants.GET_TASK_PLANE+BambooApplication.strSelectedChildId)
        Log.i("GetTaskPlaneJSON", strGetTaskPlaneJSON)
        val bean = ConvertToBaseBean(strGetTaskPlaneJSON)
        bean.childId = BambooApplication.strSelectedChildId
        return bean
    }

    /**
     * The stored user id is sent under the key id, not userId.
     */
    fun UNREGIST() : BaseBean{
        postInit(mContext)
        setParameter("id", LocalStoreUtils.getInstance(mContext).userId)
        return ConvertToBaseBean(getResult(Constants.UNREGIST, true))
    }

    /**
     * Also sends BambooApplication.cid. It uses the single-argument getResult, like signIn and
     * RequestPhoneCode.
     */
    fun SignInWithPhone(mobile: String, code: String) : BaseBean{
        postInit(mContext)
        setParameter("mobile", mobile)
        setParameter("code", code)
        setParameter("cid", BambooApplication.cid)
        return ConvertToBaseBean(getResult(Constants.SIGNIN_PHONE))
    }

    /**
     * Sends only the mobile number.
     */
    fun RequestPhoneCode(mobile: String) : BaseBean{
        postInit(mContext)
        setParameter("mobile", mobile)
        return ConvertToBaseBean(getResult(Constants.PHONE_CODE))
    }

    /**
     * Sends the stored user id and returns the converted reply.
     */
    fun GetDeviceUpgradeUrl() : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        return ConvertToBaseBean(getResult(Constants.DEVICE_UPGRADE_URL, true))
    }

    fun GetNewestVersion() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.APP_VERSION))
    }
    /**
     * type is always "android".
     */
    fun GetAppInfo() : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("type", "android")
        return ConvertToBaseBean(getResult(Constants.APP_RUN_DATA, true))
    }
    fun GetFreeVip() : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        return ConvertToBaseBean(getResult(Constants.FREE_PAY, true))
    }
    fun GetUserInfo() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.USER_LEVEL + LocalStoreUtils.getInstance(mContext).userId))
    }

    fun NewNotice() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.NEW_NOTICE))
    }

    fun MyQuestList() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.QUEST_LIST+LocalStoreUtils.getInstance(mContext).userId))
    }

    fun MyApproveList() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.APPROVE_LIST+LocalStoreUtils.getInstance(mContext).userId))
    }

    /**
     * ids are serialized as a JSON array under data. bConform chooses between APPROVE_QUEST and
     * REFUSE_QUEST.
     */
    fun approveQuest(idArray: ArrayList<String>, bConform: Boolean) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("data", JSON.toJSONString(idArray))
        if(bConform){
            return ConvertToBaseBean(getResult(Constants.APPROVE_QUEST, true))
        }else{
            return ConvertToBaseBean(getResult(Constants.REFUSE_QUEST, true))
        }
    }

    fun ReDoRequestBindDev(id: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.RE_APPROVE_QUEST+id))
    }

    fun CheckHasRequest() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.CHECK_APPROVE+LocalStoreUtils.getInstance(mContext).userId))
    }

    fun DelApprove(otherUserId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.DELETE_BIND_USER + otherUserId))
    }

    /**
     * Path is My_FAMILY_LOGIN + userId + "/" + deviceId.
     */
    fun MyFamilyLogin(deviceId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.My_FAMILY_LOGIN + LocalStoreUtils.getInstance(mContext).userId
                                                + "/" + deviceId))
    }

    fun StopTask(id: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.STOP_TODO_LIST_ITEM + id))
    }

    fun CheckPass(bobyId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.CHECK_PASS + bobyId))
    }

    fun PlayPass(bobyId: String) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("bobyId", bobyId)
        return ConvertToBaseBean(getResult(Constants.PLAY_PASS, true))
    }

    fun GetBobyInfo(bobyId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.GET_CHILD_INFO + bobyId))
    }

    fun GetMyMedal(bobyId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.FIND_MEDAL+bobyId))
    }

    /**
     * The child id comes from BambooApplication.selectedChild, not from an argument.
     */
    fun FindMyGame() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.FIND_GAME+BambooApplication.selectedChild?.bobyId))
    }
    fun FindMyVideo() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.FIND_VIDEO+BambooApplication.selectedChild?.bobyId))
    }
    /**
     * Path is FIND_GAME_SCORE + type + "/" + child id. For "math" and child "5", it ends in
     * "math/5".
     */
    fun GetAllTrainingScore(strTrainingType : String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.FIND_GAME_SCORE + "$strTrainingType/" + BambooApplication.selectedChild?.bobyId))
    }
    fun GetCountImageData(times: String, level: String) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("times", times)
        setParameter("level", level)
        return ConvertToBaseBean(getResult(Constants.COUNT_IMAGE, true))
    }

    /**
     * The score goes out under times and the training type under code. The child comes from
     * selectedChild.
     */
    fun TrainingScoreConmmit(strTrainingType: String, strLevel: String, strScore: String) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)

        setParameter("bobyId", BambooApplication.selectedChild?.bobyId)
        setParameter("times", strScore)
        setParameter("level", strLevel)
        setParameter("code", strTrainingType)
        return ConvertToBaseBean(getResult(Constants.TRAINING_SCORE_CONMMIT, true))
    }

    fun NoviceGift() : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("deviceNo", BambooApplication.strDeviceNo)
        return ConvertToBaseBean(getResult(Constants.GET_GIFT_PACKAGE_WIDH_DEVNO, true))
    }

    /**
     * Both ids are converted with toString, so a missing selected child is sent as the text
     * "null".
     */
    fun CheckFeeCount(trainingCode: String) : BaseBean{
        postInit(mContext)
        setParameter("code", trainingCode)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId.toString())
        setParameter("bobyId", BambooApplication.selectedChild?.bobyId.toString())
        return ConvertToBaseBean(getResult(Constants.CHECK_TRAINING_COUNT, true))
    }

    /**
     * The offset is sent as a decimal string under the key offset, which differs from offSet in
     * QueryLearning.
     */
    fun StudyCoinBill(iOffset: Int, bobyId: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("offset", iOffset.toString())
        return ConvertToBaseBean(getResult(Constants.STUDY_COIN_BILL, true))
    }

    /**
     * Sends text to the device along with msgId and the stored user id.
     */
    fun SendTxtMsg(deviceNo: String, msg: String, msgId: String) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("deviceNo", deviceNo)
        setParameter("msg", msg)
        setParameter("msgId", msgId)
        return ConvertToBaseBean(getResult(Constants.SEND_TXT_MSG_TO_DEVICE, true))
    }

    fun SearchFirend(frName: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.FIND_FRIEND + frName))
    }

    /**
     * Each flag is sent as "1" for true and "0" for false.
     */
    fun ApplyAfriend(bobyId: String, followerId: String, bShare: Boolean, bAccompany: Boolean
                     , bPk: Boolean, bRanking: Boolean, bOnline: Boolean) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("followerId", followerId)
        setParameter("online", if(bOnline) "1" else "0")
        setParameter("share", if(bShare) "1" else "0")
        setParameter("accompany", if(bAccompany) "1" else "0")
        setParameter("pk", if(bPk) "1" else "0")
        setParameter("ranking", if(bRanking) "1" else "0")
        return ConvertToBaseBean(getResult(Constants.APPLY_A_FIREND, true))
    }
    fun RequestApprovalFriend(bobyId: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        return ConvertToBaseBean(getResult(Constants.REQUEST_APPROVAL_FRIEND, true))
    }
    fun ApprovalFriend(id: String) : BaseBean{
        postInit(mContext)
        setParameter("id", id)
        return ConvertToBaseBean(getResult(Constants.APPROVAL_FRIEND, true))
    }

    fun DeleteFriend(bobyId: String, id: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("followerId", id)
        return ConvertToBaseBean(getResult(Constants.DELETE_FRIEND, true))
    }
    fun ChildFriends(bobyId: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        return ConvertToBaseBean(getResult(Constants.CHILD_FRIENDS, true))
    }
    fun RankBoard(bobyId: String, code: String, level: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("code", code)
        setParameter("level", level)
        return ConvertToBaseBean(getResult(Constants.RANK_BOARD, true))
    }

    /**
     * type defaults to 1. An explicit null is sent as the text "null", because toString on a
     * nullable Int gives that.
     */
    fun SaveCommand(content: String, type: Int?=1) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("content", content)
        setParameter("type", type.toString())
        return ConvertToBaseBean(getResult(Constants.SAVE_COMMAND, true))
    }

    fun GetCommand(id: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.GET_COMMAND + id))
    }

    /**
     * selectAreaInfo must hold at least three entries, in the order province, city, area. With
     * fewer, indexing throws to the caller.
     */
    fun AddNewAddress(name: String, phone: String, address: String, selectAreaInfo: List<SelectAreaBean>) : BaseBean{
        postInit(mContext)
        // id is removed so this request carries no id, while ModifyAddress sets one.
        removeParameter("id")
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("name", name)
        setParameter("phone", phone)
        setParameter("address", address)
        setParameter("province", selectAreaInfo[0].code)
        setParameter("provinceName", selectAreaInfo[0].name)
        setParameter("city", selectAreaInfo[1].code)
        setParameter("cityName", selectAreaInfo[1].name)
        setParameter("area", selectAreaInfo[2].code)
        setParameter("areaName", selectAreaInfo[2].name)
        return ConvertToBaseBean(getResult(Constants.SAVE_ADDRESS, true))
    }

    fun DeleteAddress(addressId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.DELETE_ADDRESS + addressId))
    }

    fun GetAllMyAddresses() : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        return ConvertToBaseBean(getResult(Constants.FIND_ALL_MY_ADDRESS, true))
    }

    /**
     * Same fields as AddNewAddress plus the address id, with the same three-entry requirement on
     * selectAreaInfo.
     */
    fun ModifyAddress(id: String, name: String, phone: String, address: String, selectAreaInfo: List<SelectAreaBean>) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("name", name)
        setParameter("id", id)
        setParameter("phone", phone)
        setParameter("address", address)
        setParameter("province", selectAreaInfo[0].code)
        setParameter("provinceName", selectAreaInfo[0].name)
        setParameter("city", selectAreaInfo[1].code)
        setParameter("cityName", selectAreaInfo[1].name)
        setParameter("area", selectAreaInfo[2].code)
        setParameter("areaName", selectAreaInfo[2].name)
        return ConvertToBaseBean(getResult(Constants.MODIFY_ADDRESS, true))
    }

    /**
     * Sends the stored user id and the chosen address id.
     */
    fun SetDefaultAddress(id: String) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("id", id)
        return ConvertToBaseBean(getResult(Constants.SET_DEFAULT_ADDRESS, true))
    }

    fun CheckGiftList(bobyId: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        return ConvertToBaseBean(getResult(Constants.FIND_GOODS_NEW, true))
    }

    /**
     * Sends the child, goods, address and stored user id.
     */
    fun ExchangeGift(bobyId : String, goodsId: String, addrId: String) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("goodsId", goodsId)
        setParameter("addrId", addrId)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        return ConvertToBaseBean(getResult(Constants.EXCHANGE_ITEM, true))
    }

    fun OrderList(bobyId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.FIND_ORDER_LIST + bobyId))
    }

    fun FindNeedPayGoods() : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResult(Constants.FIND_PAY_GOODS, true))
    }

    fun CheckGiftDetail(giftId: String) : BaseBean{
        postInit(mContext)
        return ConvertToBaseBean(getResultByGet(Constants.GIFT_DETAIL + giftId))
    }

    /**
     * integral is sent as a decimal string along with the stored user id.
     */
    fun PayBill(bobyId: String, goodsId: String, addrId: String, integral: Int) : BaseBean{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        setParameter("goodsId", goodsId)
        setParameter("addrId", addrId)
        setParameter("integral", integral.toString())
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        return ConvertToBaseBean(getResult(Constants.PAY_BILL, true))
    }

    fun ExchangePaiedGift(orderNo: String) : BaseBean{
        postInit(mContext)
        setParameter("orderNo", orderNo)
        return ConvertToBaseBean(getResult(Constants.EXCHANGE_PAIED_GIFT, true))
    }

    /**
     * Unlike PayBill, integral arrives as a string and is sent unchanged.
     */
    fun ModifyOrder(orderNo: String, integral: String) : BaseBean{
        postInit(mContext)
        setParameter("integral", integral)
        setParameter("orderNo", orderNo)
        return ConvertToBaseBean(getResult(Constants.MODIFY_PAY_INTEGRAL, true))
    }

    /**
     * The child id comes from BambooApplication.strSelectedChildId.
     */
    fun QueryLearningNew(month: String) : BaseBean{
        postInit(mContext)
        setParameter("month", month)
        setParameter("bobyId", BambooApplication.strSelectedChildId)
        return ConvertToBaseBean(getResult(Constants.QUERY_LEARNING_NEW, true))
    }
    /**
     * childId on the result is the child that was selected when the request was built.
     */
    fun FindSameDayList(month: String) : BaseBean{
        postInit(mContext)
        setParameter("month", month)
        setParameter("bobyId", BambooApplication.strSelectedChildId)
        val bean = ConvertToBaseBean(getResult(Constants.FIND_SAME_DAY_LIST, true))
        bean.childId = BambooApplication.strSelectedChildId
        return bean
    }

    /**
     * Returns "success" when the reply code is 0, otherwise the server message. The reply is
     * stored into childrenMap rather than returned.
     */
    fun RequestHomeData(bobyId: String) : String{
        postInit(mContext)
        setParameter("bobyId", bobyId)
        val bean = ConvertToBaseBean(getResult(Constants.MAIN_PAGE_DATA, true))
        // Code 0 carries a full HomeData. Any other code is parsed as HomeDataWithCodeOne, which
        // is only used for totalTime.
        if(bean.code == 0) {
            val data = JSONObject.parseObject(bean.data, HomeData::class.java)

            // The entry is looked up by the bobyId inside the reply. If the map has no such child,
            // these assignments are skipped.
            BambooApplication.mAllDataWithDevice.childrenMap[data.bobyId]?.chartDatas = data.chatList as MutableList
            // An empty messageList gives an empty last message.
            BambooApplication.mAllDataWithDevice.childrenMap[data.bobyId]?.strLaseMessage = data.messageList.lastOrNull()?.msg?.toString() ?: ""
            BambooApplication.mAllDataWithDevice.childrenMap[data.bobyId]?.studyState = data.planStatus.toString()
            BambooApplication.mAllDataWithDevice.childrenMap[data.bobyId]?.planTimes = data.planTimes
            BambooApplication.mAllDataWithDevice.childrenMap[data.bobyId]?.totalStudyLength = data.totalTime
            val msg = BambooMsgBean()
            // The event code is "StudyLen" plus the requested child id, for example "StudyLen42".
            msg.code = "StudyLen$bobyId"
            EventBus.getDefault().post(msg)
            return "success"
        }else{
            // Here the map key is the bobyId argument, not a field of the reply.
            val data = JSONObject.parseObject(bean.data, HomeDataWithCodeOne::class.java)
            BambooApplication.mAllDataWithDevice.childrenMap[bobyId]?.totalStudyLength = data.totalTime
            return bean.msg
        }
    }

    /**
     * The history key is removed first, so it is present only for a non-empty history. The history
     * is then sent as a parsed JSON array rather than a string.
     */
    fun ChatWithChatGPT(prompt: String, history: List<List<String>>?, bobyId: String) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("bobyId", bobyId)
        setParameter("prompt", prompt)
        removeParameter("history")
        if(history != null && history.isNotEmpty()){
            setParameter("history", JSON.parseArray(JSONObject.toJSON(history).toString()))
        }
        return ConvertToBaseBean(getResult(Constants.SMART_CHATER_AUTH, true))
    }

    /**
     * history is cleared as in ChatWithChatGPT, then the stored user id and child id are sent.
     */
    fun MinusGoldLef(childId: String) : BaseBean{
        postInit(mContext)
        setParameter("userId", LocalStoreUtils.getInstance(mContext).userId)
        setParameter("bobyId", childId)
        removeParameter("history")
        return ConvertToBaseBean(getResult(Constants.MINUS_GOLD_LEAF, true))
    }

    /**
     * Holds the one shared instance together with the Context that all its methods read.
     */
    companion object {
        private var instances: BambooAction? = null
        /**
         * Creates the instance on first access and returns the same object afterwards.
         */
        private val instance: BambooAction
            private get() {
                if (instances == null) {
                    instances = BambooAction()
                }
                return instances!!
            }

        /**
         * Overwritten on every get call. It stays null until get has been called once.
         */
        private var mContext: Context? = null
        /**
         * Always returns the same instance. The given context replaces the stored one for every
         * later call.
         */
        fun get(context: Context): BambooAction {
            mContext = context
            return instance
        }
    }

    /**
     * Any parse failure is swallowed and a default BaseBean() is returned, so callers check the
     * bean's fields rather than catch an exception.
     */
    private fun ConvertToBaseBean(str: String) : BaseBean{
        try {
            return JSONObject.parseObject(str, BaseBean::class.java)
        }catch (ex: Exception){
        }
        return BaseBean()
    }

    /**
     * Turns a file or content URI into a File. Any other scheme returns null.
     */
    fun uriToFile(uri: Uri, context: Context): File? {
        var file: File? = null
        val scheme = uri.scheme
        var path: String? = null
        // For file URIs, the decoded path is looked up in the MediaStore image table.
        if (ContentResolver.SCHEME_FILE == scheme) {
            path = uri.encodedPath
            if (path != null) {
                path = Uri.decode(path)
                val cr = context.contentResolver
                // The path is bound as a selection argument
                val buff = StringBuffer()
                buff.append("(")
                    .append(MediaStore.Images.ImageColumns.DATA).append("=")
                    .append("?")
                    .append(")")
                val cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA),
                    buff.toString(), arrayOf(path), null
                )
                // index keeps the _ID of the last matching row. It stays 0 when nothing matches.
                var index = 0
                var dataIdx = 0
                cursor!!.moveToFirst()
                // Every row overwrites index and path, so the last match wins. With no match, path
                // keeps the decoded URI path.
                while (!cursor.isAfterLast) {
                    index = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                    dataIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                    path = cursor.getString(dataIdx)
                    cursor.moveToNext()
                }
                cursor.close()
                // The content URI built here is only printed; the returned File uses path.
                if (index != 0) {
                    val u = Uri.parse("content://media/external/images/media/$index")
                    println("temp uri is :$u")
                }
            }
            if (path != null) {
                file = File(path)
            }
        } else if (ContentResolver.SCHEME_CONTENT == scheme) {
            // For content URIs, the DATA column of the first row gives the path.
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            val cursor =
                context.contentResolver.query(uri, proj, null, null, null)
            if (cursor!!.moveToFirst()) {
                val columnIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                path = cursor.getString(columnIndex)
            }
            cursor.close()
            file = File(path)
        }
        // Returns the File, or null for unhandled schemes.
        return file
    }
}
