/*
 * Wraps one Eclipse Paho MQTT client, shared through the companion's single instance, for the
 * app's messaging. creatConnect builds the client with file persistence and a callback, then tries
 * to connect. If that fails, or the connection later drops, a coroutine retries every two seconds
 * until bConnectLost turns false. Incoming payloads are parsed as JSON and dispatched on their
 * "code" field: most codes become BambooMsgBean events posted on EventBus, and some also update
 * device view models and timestamps held in BambooApplication. publish, subscribe and unSubscribe
 * depend on creatConnect having assigned the client and on that client being connected; otherwise
 * they return without doing anything.
 */
package ai.spirits.bamboo.android.mqtt

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.bean.BambooMsgBean
import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.LocalStoreUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttClient
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import org.greenrobot.eventbus.EventBus

class MqttManager {
    companion object {
        /**
         * Eagerly created single instance; the rest of this class assumes callers go through it.
         */
        val instance = MqttManager()
    }

    //客户端
    private var client: MqttClient? = null
    //连接参数
    private var conOpt: MqttConnectOptions? = null
    //消息订阅注册表
    private val registedTopicList = mutableListOf<String>()

    /**
     * Starts true and only becomes false after a successful connect. It is also the loop condition
     * for the reconnect coroutine started in connectionLost or after a failed first connect.
     */
    var bConnectLost = true

    /**
     * Checks the connection through the companion instance but disconnects through this object's
     * client, which is the same object when the singleton is used; a MqttException from disConnect
     * is logged rather than rethrown.
     */
    fun release() {
        try {
            if (instance.isConnected()) {
                disConnect()
            }
        } catch (e: Exception) {
            Log.e("MqttManager", "release : $e")
        }
    }

    /**
     * 建立连接
     * @param brokerUrl Mqtt服务器地址
     * @param userName Mqtt用户名
     * @param password Mqtt密码
     * @param clientId Mqtt客户ID
     */
    fun creatConnect(brokerUrl: String, userName: String, password: String, clientId: String) {
        try {
            val dataFile = System.getProperty("java.io.tmpdir")
            // 消息持久化方式，使用MqttDefaultFilePersistence保存到临时目录
            val dataStore = MqttDefaultFilePersistence(dataFile)
            // 初始化MQTT连接设置
            val options = MqttConnectOptions()
            // 设置最大消息处理量
            options.maxInflight = 50
            // In Paho, version 4 means MQTT 3.1.1.
            options.mqttVersion = 4
            // With a persistent session the broker keeps this client id's subscriptions and queued
            // QoS 1/2 messages across disconnects, and the file persistence above holds in-flight
            // messages on the client side.
            options.isCleanSession = false
            // 设置心跳时间
            options.keepAliveInterval = 10
            // 设置当前的用户名、密码
            options.userName = userName
            options.password = (password).toCharArray()
            // Paho's own reconnect is off; reconnection comes only from the retry loops started in
            // connectionLost and after a failed first connect.
            options.isAutomaticReconnect = false
            // Kept in a field so that every later connectToMQtt call reuses the same options.
            conOpt = options
            // 初始化连接
            val recClient = MqttClient(brokerUrl, clientId, dataStore)

            // 设置回调
            recClient.setCallback(object : MqttCallback {
                // Marks every device view model "offwait" and starts a retry loop that stops once
                // connectToMQtt succeeds and clears bConnectLost, which also turns "offwait" into
                // "offnone"; each call starts a new loop.
                override fun connectionLost(cause: Throwable?) {
                    bConnectLost = true
                    Log.i("MqttManager", "connection lost")
                    for (deviceVM in BambooApplication.mAllDataWithDevice.deviceVMs.values) {
                        deviceVM.state = "offwait"
                    }
                    // The loop waits on the Main dispatcher and moves the blocking connect onto
                    // IO, so the main thread is never blocked by the network call.
                    CoroutineScope(Dispatchers.Main).launch {
                        while (bConnectLost) {
                            delay(2000)
                            withContext(Dispatchers.IO) {
                                Log.i("MqttManager", "connection lost reconnect")
                                connectToMQtt(recClient)
                            }
                        }
                    }
                }

                @Throws(Exception::class)
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // subscribe后得到的消息会执行到这里面
                    Log.i("MqttManager", "在$topic 收到消息：$message")
                    val rawPayload = message!!.payload
                    // Newlines and tabs are removed before parsing; if parsing throws or yields
                    // null, the method returns, so no event is posted and the NewMessage flag
                    // below is not set.
                    val mqttMessage = try {
                        JSONObject.parseObject(
                            String(rawPayload)
                                .replace("\n", "")
                                .replace("\t", "")
                        )
                    } catch (e: Exception) {
                        Log.e("MqttManager", "messageArrived : $e")
                        null
                    } ?: return
                    // A missing "code" skips the dispatch, but the message can still set the
                    // NewMessage flag further down.
                    val code = mqttMessage.getString("code")
                    if (code != null) {
                        when (code) {
                            "C1004" -> {
                                // The whole cleaned payload is mapped onto BambooMsgBean and
                                // posted unchanged.
                                val aimMessage = JSONObject.parseObject(
                                    String(message.payload)
                                        .replace("\n", "")
                                        .replace("\t", ""), BambooMsgBean::class.java
                                )

                                EventBus.getDefault().post(aimMessage)
                            }
                            "C1006" -> {
                                // replace removes every occurrence of "ai-app-", not just a
                                // leading one; for example, topic "ai-app-X1" gives "X1". An event
                                // is posted only when that matches the current device number.
                                val deviceNo = topic!!.replace("ai-app-", "")
                                if (deviceNo == BambooApplication.strDeviceNo) {
                                    val bambooMsgBean = BambooMsgBean()
                                    bambooMsgBean.code = "C1006"
                                    bambooMsgBean.data = mqttMessage.getString("data")
                                    EventBus.getDefault().post(bambooMsgBean)
                                }
                            }
                            // 上线下线
                            "C1007" -> {
                                val deviceOnLine = JSONObject.parseObject(
                                    String(message.payload)
                                        .replace("\n", "")
                                        .replace("\t", ""), BambooMsgBean::class.java
                                )
                                val devNo = topic!!.replace("ai-app-", "")
                                // Records when this device last sent a C1007, keyed by the device
                                // number taken from the topic.
                                BambooApplication.c1007Map[devNo] = System.currentTimeMillis()
                                Log.i(
                                    "MqttManager1",
                                    "${devNo}收到了C1007，时间戳是：${BambooApplication.c1007Map[devNo]}"
                                )
                                // Only the exact values "online" and "offline" change isOnLine,
                                // and only if the device and its bean exist; the event is posted
                                // in every case.
                                if (deviceOnLine.data == "online") {
                                    BambooApplication.mAllDataWithDevice.deviceVMs.get(devNo)
                                        ?.let {
                                            it._deviceInFamilyBean?.isOnLine = true
                                        }
                                } else if (deviceOnLine.data == "offline") {
                                    BambooApplication.mAllDataWithDevice.deviceVMs.get(devNo)
                                        ?.let {
                                            it._deviceInFamilyBean?.isOnLine = false
                                        }
                                }
                                // Before posting, message is overwritten with the full topic.
                                deviceOnLine.message = topic
                                EventBus.getDefault().post(deviceOnLine)
                            }
                            "C1008" -> {
                                val bambooMsgBean = JSONObject.parseObject(
                                    String(message.payload)
                                        .replace("\n", "")
                                        .replace("\t", ""), BambooMsgBean::class.java
                                )
                                // Here message carries the device number, not the full topic as in
                                // C1007.
                                bambooMsgBean.message = topic!!.replace("ai-app-", "")
                                EventBus.getDefault().post(bambooMsgBean)
                            }

                            "C1012" -> {
                                val bambooMsgBean = BambooMsgBean()
                                bambooMsgBean.code = "C1012"
                                bambooMsgBean.data = mqttMessage.getString("data")
                                EventBus.getDefault().post(bambooMsgBean)
                            }

                            "C1002" -> {
                                // Paho sets isDuplicate on a QoS 1/2 redelivery; a duplicate is
                                // logged and the method returns, which also skips the NewMessage
                                // flag.
                                if (!message.isDuplicate) {
                                    val bambooMsgBean = BambooMsgBean()
                                    bambooMsgBean.code = "C1002"
                                    // Only keys present in the JSON are copied, so absent keys
                                    // leave the bean's defaults in place.
                                    if (mqttMessage.containsKey("bobyId"))
                                        bambooMsgBean.bobyId =
                                            mqttMessage.getString("bobyId")
                                    if (mqttMessage.containsKey("data"))
                                        bambooMsgBean.data =
                                            mqttMessage.getString("data")
                                    if (mqttMessage.containsKey("message"))
                                        bambooMsgBean.message =
                                            mqttMessage.getString("message")
                                    if (mqttMessage.containsKey("planStatus"))
                                        bambooMsgBean.planStatus =
                                            mqttMessage.getString("planStatus")
                                    EventBus.getDefault().post(bambooMsgBean)
                                } else {
                                    Log.i(
                                        "MqttManager",
                                        "在$topic 收到重复消息： ${String(message.payload)}"
                                    )
                                    return
                                }
                            }
                            "C1003" -> {
                                val data = mqttMessage.getString("data")
                                val bambooMsgBean = BambooMsgBean()
                                bambooMsgBean.code = "C1003"
                                bambooMsgBean.data = data
                                EventBus.getDefault().post(bambooMsgBean)
                            }
                            // 设备版本号
                            "C1005" -> {
                                // The version string is posted first, then stored on the matching
                                // device view model, and the arrival time is saved in c1005Map.
                                val data = mqttMessage.getString("data")
                                val bambooMsgBean = BambooMsgBean()
                                bambooMsgBean.code = "C1005"
                                bambooMsgBean.data = data
                                EventBus.getDefault().post(bambooMsgBean)
                                val devNo = topic!!.replace("ai-app-", "")
                                BambooApplication.mAllDataWithDevice.deviceVMs.get(devNo)
                                    ?.let {
                                        it.devVersion = data
                                    }
                                BambooApplication.c1005Map[devNo] = System.currentTimeMillis()
                            }
                            "C2002" -> {
                                Log.i("MQTT_NEW", mqttMessage.toString())
                                // Same handling as C1004, with the parsed JSON also logged under
                                // its own tag; C2003 below repeats it.
                                val bambooMsgBean = JSONObject.parseObject(
                                    String(message.payload)
                                        .replace("\n", "")
                                        .replace("\t", ""), BambooMsgBean::class.java
                                )
                                EventBus.getDefault().post(bambooMsgBean)
                            }

                            "C2003" -> {
                                Log.i("MQTT_NEW", mqttMessage.toString())
                                val bambooMsgBean = JSONObject.parseObject(
                                    String(message.payload)
                                        .replace("\n", "")
                                        .replace("\t", ""), BambooMsgBean::class.java
                                )
                                EventBus.getDefault().post(bambooMsgBean)
                            }

                            else -> {}
                        }
                    }
                    // Any message on responseTopicAll, whatever its code, sets "NewMessage" to "1"
                    // in local storage, unless one of the early returns above was taken.
                    if (topic == BambooApplication.responseTopicAll) {
                        LocalStoreUtils.getInstance(BambooApplication.mAppContext)
                            .setString("NewMessage", "1")
                    }

                }

                // Delivery acknowledgements are only logged; publish does not wait on them.
                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    Log.i("MqttManager", "delivery complete")
                }
            })
            // 开始连接MQTT服务器
            try {
                // On success the flag is cleared and waiting devices move from "offwait" to
                // "offnone", the same steps connectToMQtt performs.
                recClient.connect(conOpt)
                bConnectLost = false
                for (deviceVM in BambooApplication.mAllDataWithDevice.deviceVMs.values) {
                    if (deviceVM.state == "offwait") {
                        deviceVM.state = "offnone"
                    }
                }
            } catch (e: Exception) {
                Log.e("MqttManager", "doConnect : $e")
            }
            connectToMQtt(recClient)
            // If neither attempt connected, a retry loop like the one in connectionLost is
            // started.
            if (bConnectLost) {
                CoroutineScope(Dispatchers.Main).launch {
                    while (bConnectLost) {
                        delay(2000)
                        withContext(Dispatchers.IO) {
                            connectToMQtt(recClient)
                        }
                    }
                }
            }
            // The field is assigned only here, so until creatConnect finishes, and in any run
            // where a MqttException aborts the method, publish, subscribe and isConnected see no
            // client.
            client = recClient
        } catch (e: MqttException) {
            Log.e("MqttManager", "creatConnect : $e")
        }
    }

    /**
     * Shared by the first connect and both retry loops. Success clears bConnectLost, which ends
     * any running loop; a failure is only logged, so the loop tries again two seconds later.
     */
    fun connectToMQtt(client: IMqttClient) {
        try {
            client.connect(conOpt)
            bConnectLost = false
            for (deviceVM in BambooApplication.mAllDataWithDevice.deviceVMs.values) {
                if (deviceVM.state == "offwait") {
                    deviceVM.state = "offnone"
                }
            }
        } catch (e: Exception) {
            Log.e("MqttManager", "doConnect : $e")
        }
    }

    /**
     * 发布消息到主题
     * @param topicName 主题
     * @param qos 消息服务质量
     * @param payload 需要发布的消息
     */
    fun publish(topicName: String?, qos: Int, payload: ByteArray?) {
        // Without a client or a live connection the message is dropped without any log.
        if (client == null || !client!!.isConnected()) return
        val message = MqttMessage(payload)
        message.payload = payload
        // Paho accepts only 0, 1 or 2 here; any other value raises IllegalArgumentException, which
        // the MqttException handler below does not catch.
        message.qos = qos
        try {
            client!!.publish(topicName, message)
            Log.i("MqttManager", "在${topicName}上发布消息：$payload")
        } catch (e: MqttException) {
            Log.e("MqttManager", "publish : $e")
        }
    }

    /**
     * 发布消息到主题
     * @param topicName 主题
     * @param qos 消息服务质量
     * @param payload 需要发布的消息
     */
    fun publish(topicName: String?, qos: Int, payload: String) {
        // Unlike the byte-array overload, this one logs when it drops a message.
        if (client == null || !client!!.isConnected()) {
            Log.i("MqttManager", "client未连接")
            return
        }
        // Kotlin's toByteArray encodes the string as UTF-8.
        val message = MqttMessage(payload.toByteArray())
        message.payload = payload.toByteArray()
        message.qos = 1
        try {
            client!!.publish(topicName, message)
            Log.i("MqttManager", "在${topicName}上发布消息：$payload")
        } catch (e: MqttException) {
            Log.e("MqttManager", "publish : $e")
        }
    }

    /**
     * 订阅某个主题
     * @param topicName 主题
     * @param qos 消息服务质量
     */
    fun subscribe(topicName: String, qos: Int, listener: MQArriveMessageListener) {
        // registedTopicList stops a second subscribe to the same topic. A topic is added only
        // after the broker call succeeds, so a failed or disconnected attempt can be made again
        // later.
        if (registedTopicList.contains(topicName)) return
        if (client == null) return
        if (client!!.isConnected()) {
            try {
                client!!.subscribe(topicName, qos)
                registedTopicList.add(topicName)
            } catch (e: MqttException) {
                Log.e("MqttManager", "subscribe : $e")
            }
        }
    }

    /**
     * Sends all topics in one request at QoS 2 and blocks for the broker's response; for example,
     * ["a", "b"] becomes topics [a, b] with QoS [2, 2]. This overload neither checks nor updates
     * registedTopicList.
     */
    fun subscribe(topicNames: List<String>) {
        if (client == null) return
        if (client!!.isConnected()) {
            try {
                val qosArray = IntArray(topicNames.size)
                for (index in qosArray.indices) {
                    qosArray[index] = 2
                }
                val topicArray = Array<String?>(topicNames.size) { null }
                for (index in topicArray.indices) {
                    topicArray[index] = topicNames[index]
                }
                client!!.subscribeWithResponse(topicArray, qosArray)
            } catch (e: MqttException) {
                Log.e("MqttManager", "subscribe : $e")
            }
        }
    }

    /**
     * 订阅某个主题
     * @param topicName 主题
     */
    fun subscribe(topicName: String) {
        if (registedTopicList.contains(topicName)) return
        if (client == null) return
        if (client!!.isConnected()) {
            try {
                // Always QoS 2, whatever QoS the sender used.
                client!!.subscribe(topicName,2)
                registedTopicList.add(topicName)
            } catch (e: MqttException) {
                Log.e("MqttManager", "subscribe : $e")
            }
        }
    }

    /**
     * 退出订阅某个主题
     * @param topicName 主题
     */
    @Throws(MqttException::class)
    fun unSubscribe(topicName: String) {
        // Does nothing when disconnected. A MqttException from unsubscribe reaches the caller, and
        // the topic then stays in registedTopicList.
        if (client != null && client!!.isConnected()) {
            client?.unsubscribe(topicName)
            registedTopicList.remove(topicName)
        }
    }

    /**
     * 断开连接
     */
    @Throws(MqttException::class)
    fun disConnect() {
        // Disconnects only a live client and keeps the reference, so isConnected returns false
        // afterwards; bConnectLost is not changed here.
        if (client != null) {
            if (client!!.isConnected) {
                client!!.disconnect()
            }
        }
    }

    /**
     * False both before creatConnect has assigned a client and while the client is disconnected.
     */
    fun isConnected(): Boolean {
        if (client != null) {
            if (client!!.isConnected) {
                return true
            }
        }
        return false
    }

}
