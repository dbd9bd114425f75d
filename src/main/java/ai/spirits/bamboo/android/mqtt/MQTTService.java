/*
 * Runs an Android service that keeps one MQTT client connected to a broker. It subscribes to
 * per-device and response topics and turns incoming JSON payloads into BambooMsgBean events posted
 * on EventBus. Control runs from onStartCommand through init, which replaces any earlier client,
 * to doClientConnection. The connect listener then subscribes and raises the static bLaunchReady
 * flag, which publishMsgToTopic requires before it sends anything. The client, QoS and ready flag
 * are static so other classes can publish through the static methods, while rs keeps the last
 * subscribed topics for re-registration.
 */
package ai.spirits.bamboo.android.mqtt;

import ai.spirits.bamboo.android.BambooApplication;
import ai.spirits.bamboo.android.bean.BambooMsgBean;
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cyralor.core.utils.LocalStoreUtils;

import java.util.Arrays;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MQTTService extends Service {
    public final String TAG = "MY_MQTT_SERVICE";

    public String HOST = "tcp://mqtt.broker.example:1883";//服务器地址（协议+地址+端口号）
    public String USERNAME = "mqtt-admin";//用户名
    public String PASSWORD = "YOUR_MQTT_PASSWORD";//密码
    /**
     * Connection settings read by init; CLIENTID is only a prefix, since init appends the current
     * time in milliseconds to it.
     */
    public String CLIENTID = "adr_test";//用户端id

    /**
     * Static so the static publish methods can reach it; init replaces it and releaseClient sets
     * it to null.
     */
    private static MqttAndroidClient mqttAndroidClient;
    private MqttConnectOptions mMqttConnectOptions;
    /**
     * QoS 2 (exactly once) is used for every subscription and for publishMsgToTopic.
     */
    static Integer qos = 2;

    /**
     * Set to true only after a subscribe request has been issued; until then publishMsgToTopic and
     * subcribeNewTopic do nothing.
     */
    static boolean bLaunchReady = false;
    /**
     * Topics of the last subscribe call, kept so subcribeNewTopic can unsubscribe them before
     * subscribing to the new list.
     */
    String[] rs;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command rebuilds the client, so a repeated startService tears down the
        // current connection and connects again.
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The target device is the last entry in mDeviceListBean with activate equal to 1, because the
     * loop keeps overwriting No; with devices A and B both activated the topic is "ai-device-B",
     * and with none activated it is just "ai-device-".
     */
    public static void publish(String ss) {
        if (mqttAndroidClient != null) {
            if (ss != null) {
                if (!ss.equals("")) {
                    String No = "";
                    for (DeviceInFamilyBean b : BambooApplication.mDeviceListBean) {
                        if (b.getActivate() == 1) {
                            No = b.getDeviceNo();
                        }
                    }
                    String subTopic = "ai-device-" + No;
                    publishMsgToTopic(ss, subTopic);
                }
            }
        }
    }

    /**
     * Null or empty messages, a missing client, or a service not yet ready all make the call
     * return silently, so early messages are dropped rather than queued.
     */
    public static void publishMsgToTopic(String message, String topic) {
        //发布消息
        if (mqttAndroidClient != null) {
            if (message != null) {
                if (!message.equals("")) {
                    if (!bLaunchReady) {
                        return;
                    }
                    // Not retained, so the broker does not hand this message to clients that
                    // subscribe later.
                    Boolean retained = false;
                    try {

                        if (mqttAndroidClient != null) {
                            mqttAndroidClient.publish(topic, message.getBytes(), qos, retained);
                        }

                    } catch (MqttException e) {
                        // On failure the method returns before the success log, and nothing is
                        // retried.
                        e.printStackTrace();
                        Log.i("MQ_err", "由于某些原因导致的错误，重新初始化一下");
                        return;
                    }
                    Log.i("MY_MQTT_SERVICE", "在:[" + topic + "]发布了:{" + message + "}消息");
                }
            }
        }
    }

    /**
     * Sends the reply on a fixed topic with QoS 2, not retained; the client is used without a null
     * check, so it must exist when this is called.
     */
    public void response(String resp) {
        Boolean retained = false;
        try {
            mqttAndroidClient.publish("aaaaa", resp.getBytes(), 2, retained);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接
     */
    private void init() {
        // The guard is needed because init runs on every start command, and EventBus rejects
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        String serverURI = HOST; //服务器地址（协议+地址+端口号）
        // The old client is shut down first so that only one client per service is connected at a
        // time.
        releaseClient();
        // The millisecond suffix gives each init a distinct client id, so a new connection does
        // not collide with one the broker still holds under the same id.
        mqttAndroidClient = new MqttAndroidClient(this, serverURI, CLIENTID + System.currentTimeMillis());
        mqttAndroidClient.setCallback(mqttCallback); //设置监听订阅消息的回调
        mMqttConnectOptions = new MqttConnectOptions();
        // With a clean session the broker drops subscriptions on disconnect, which is why
        // onSuccess subscribes again after every connect.
        mMqttConnectOptions.setCleanSession(true); //设置是否清除缓存
        mMqttConnectOptions.setConnectionTimeout(10); //设置超时时间，单位：秒
        mMqttConnectOptions.setKeepAliveInterval(20); //设置心跳包发送间隔，单位：秒
        mMqttConnectOptions.setUserName(USERNAME); //设置用户名
        mMqttConnectOptions.setPassword(PASSWORD.toCharArray()); //设置密码

        // Connecting is asynchronous; the outcome arrives on iMqttActionListener.
        doClientConnection();//连接
    }

    /**
     * The callback is cleared first so the old client no longer feeds mqttCallback. Disconnect and
     * close sit in separate try blocks, so a failing disconnect still lets close and
     * unregisterResources run.
     */
    private void releaseClient() {
        if (mqttAndroidClient == null) {
            return;
        }
        try {
            mqttAndroidClient.setCallback(null);
            mqttAndroidClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mqttAndroidClient.close();
            mqttAndroidClient.unregisterResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mqttAndroidClient = null;
    }
    //连接结果的监听
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            try {
                if (mqttAndroidClient == null) {
                    return;
                }
                // A null device list ends the callback without subscribing or marking the service
                // ready.
                if (BambooApplication.mDeviceListBean == null) {
                    return;
                }

                // This local array shadows the static qos field, which is why the field is written
                // as MQTTService.qos below.
                int[] qos = new int[(BambooApplication.mDeviceListBean.size() + 2)];
                rs = new String[BambooApplication.mDeviceListBean.size() + 2];
                if (BambooApplication.mDeviceListBean != null && BambooApplication.mDeviceListBean.size() > 0) {
                    for (int i = 0; i < BambooApplication.mDeviceListBean.size(); i++) {
                        rs[i] = "ai-app-" + BambooApplication.mDeviceListBean.get(i).getDeviceNo();
                        qos[i] = MQTTService.qos;
                    }

                    rs[rs.length - 2] = BambooApplication.responseTopic;
                    qos[qos.length - 2] = MQTTService.qos;
                    rs[rs.length - 1] = BambooApplication.responseTopicAll;
                    qos[qos.length - 1] = MQTTService.qos;
                    mqttAndroidClient.subscribe(rs, qos);

                    Log.i(TAG, "第三步(有设备)：连接成功,当前PublishTopic为：" + BambooApplication.publishTopic + "\n 当前的ResponseTopic是：" + Arrays.asList(rs));
                    // Subscribe is asynchronous, so ready here means the subscription was
                    // requested, not acknowledged.
                    bLaunchReady = true;
                    setMqReady();
                } else {
                    // With zero devices both arrays have length 2, so indices 0 and 1 are the same
                    // slots the device branch fills as length-2 and length-1.
                    rs[0] = BambooApplication.responseTopic;
                    qos[0] = MQTTService.qos;
                    rs[1] = BambooApplication.responseTopicAll;
                    qos[1] = MQTTService.qos;
                    mqttAndroidClient.subscribe(rs, qos);
                    Log.i(TAG, "第三步(无设备)：连接成功,当前PublishTopic为：" + BambooApplication.publishTopic + "\n 当前的ResponseTopic是：" + Arrays.asList(rs));
                    bLaunchReady = true;
                    setMqReady();
                }


            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // Retries at once through doClientConnection, which still checks the network first.
            Log.i(TAG, "连接失败 ");
            doClientConnection();//连接失败，重连
        }
    };
    // 收到消息与连接断开的回调
    private MqttCallback mqttCallback = new MqttCallback() {

        @Override
        public void messageArrived(String topicName, MqttMessage message) throws Exception {
            //subscribe后得到的消息会执行到这里面
            Log.i(TAG, "在" + topicName + " 收到消息： " + new String(message.getPayload()));
            // Newlines and tabs are stripped before parsing.
            String msgGet = new String(message.getPayload()).replace("\n", "").replace("\t", "");
            JSONObject jObject;
            try {
                // Payloads that fail to parse, or that have no "code" field, are dropped without
                // any event.
                jObject = JSONObject.parseObject(msgGet);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (jObject == null || jObject.getString("code") == null) {
                return;
            }
            switch (jObject.getString("code")) {

                // Only the keys present in the payload are copied, so absent keys keep the bean's
                // defaults.
                case "C1002":
                    BambooMsgBean b = new BambooMsgBean();
                    b.setCode("C1002");
                    if (jObject.containsKey("bobyId")) {
                        b.setBobyId(jObject.getString("bobyId"));
                    }
                    if (jObject.containsKey("data")) {
                        b.setData(jObject.getString("data"));
                    }
                    if (jObject.containsKey("message")) {
                        b.setMessage(jObject.getString("message"));
                    }
                    if (jObject.containsKey("planStatus")) {
                        b.setPlanStatus(jObject.getString("planStatus"));
                    }
                    EventBus.getDefault().post(b);
                    break;
                case "C1003":
                    // For C1003, C1005 and C1006 only the code and the "data" string are
                    // forwarded.
                    String uuu = jObject.getString("data");
                    BambooMsgBean b3 = new BambooMsgBean();
                    b3.setCode("C1003");
                    b3.setData(jObject.getString("data"));
                    EventBus.getDefault().post(b3);

                    Log.i("ASD", uuu);
                    break;
                case "C1005":
                    String uu = jObject.getString("data");
                    BambooMsgBean b2 = new BambooMsgBean();
                    b2.setCode("C1005");
                    b2.setData(uu);
                    EventBus.getDefault().post(b2);
                    break;
                case "C1006":
                    BambooMsgBean b1 = new BambooMsgBean();
                    b1.setCode("C1006");
                    b1.setData(jObject.getString("data"));
                    EventBus.getDefault().post(b1);
                    break;
                case "C1007":
                    // The whole payload is mapped onto the bean. The device number is the topic
                    // without "ai-app-", so "ai-app-123" marks device "123" online or offline; any
                    // other data value leaves the flags unchanged.
                    BambooMsgBean b5= JSONObject.parseObject(msgGet, BambooMsgBean.class);
                    if("online".equals(b5.getData())){
                        for(DeviceInFamilyBean bb:BambooApplication.mDeviceListBean){
                            if (topicName.replace("ai-app-","").equals(bb.getDeviceNo())) {
                                bb.setIsOnLine(true);
                            }
                        }
                    }
                    else if("offline".equals(b5.getData()))
                    {
                        for(DeviceInFamilyBean bb:BambooApplication.mDeviceListBean){
                            if (topicName.replace("ai-app-","").equals(bb.getDeviceNo())) {
                                bb.setIsOnLine(false);
                            }
                        }
                    }
                    // The message field is overwritten with the topic name so subscribers can tell
                    // which device sent the status.
                    b5.setMessage(topicName);
                    EventBus.getDefault().post(b5);
                    break;
                case "C1008":
                    // Codes not listed in the switch post no event.
                    BambooMsgBean b6= JSONObject.parseObject(msgGet, BambooMsgBean.class);
                    EventBus.getDefault().post(b6);

            }
            // Any parsed message with a code that arrives on the all-response topic sets the
            // stored "NewMessage" flag to "1", whatever the code.
            if(topicName.equals(BambooApplication.responseTopicAll)){
                LocalStoreUtils.getInstance(BambooApplication.mAppContext).setString("NewMessage", "1");
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken arg0) {
            //publish后会执行到这里
        }

        // Reconnects with the same client and options.
        @Override
        public void connectionLost(Throwable arg0) {
            // 失去连接，重连
            Log.i(TAG, "连接断开 ");
            doClientConnection();
        }
    };
    /**
     * Connects only when a client exists, it is not yet connected, and a network is available. An
     * MqttException from connect is only logged, while any other exception rebuilds the client
     * through init, which calls back into this method.
     */
    private void doClientConnection() {
        try {
            if (mqttAndroidClient != null) {
                if (!mqttAndroidClient.isConnected() && isConnectIsNomarl()) {
                    try {

                            mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
                            Log.i(TAG, "第二步：正在连接MQTT服务器");

                    } catch (MqttException e) {
                        e.printStackTrace();

                    }
                }
            }
        } catch (Exception eq) {
            Log.i("MQ_err", "由于某些原因导致的错误(可能是连不上MQ地址)，重新初始化一下");
            init();
        }
    }
    //判断网络是否连接
    @SuppressLint("MissingPermission")
    private boolean isConnectIsNomarl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "第一步：当前网络：" + name);
            return true;
        } else {
            Log.i(TAG, "没有可用网络");
            /*没有可用网络的时候，延迟3秒再尝试重连*/
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doClientConnection();
                }
            }, 3000);
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops further re-registration events from arriving while the client
        // is released.
        EventBus.getDefault().unregister(this);
        releaseClient();
        super.onDestroy();

    }

    /**
     * Runs off the main thread. It only acts on events whose code is RegistNewTopic and only after
     * the first subscription made the service ready.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void subcribeNewTopic(BambooMsgBean bb) {
        if (bb.getCode() != "RegistNewTopic") {
            return;
        }
        if (!bLaunchReady) {
            return;
        }
        try {
            if (mqttAndroidClient == null) {
                return;
            }
            if (BambooApplication.mDeviceListBean == null) {
                return;
            }
            // The device list is empty here, so the old topics are dropped and both arrays get
            // length 2, holding only the two response topics.
            if (BambooApplication.mDeviceListBean.size() == 0) {
                if (rs != null) {
                    mqttAndroidClient.unsubscribe(rs);

                }
                int[] qos;
                if (BambooApplication.mDeviceListBean.isEmpty()) {
                    qos = new int[2];
                } else {
                    qos = new int[BambooApplication.mDeviceListBean.size() + 2];
                }
                rs = new String[BambooApplication.mDeviceListBean.size() + 2];
                rs[rs.length - 2] = BambooApplication.responseTopic;
                qos[qos.length - 2] = MQTTService.qos;
                rs[rs.length - 1] = BambooApplication.responseTopicAll;
                qos[qos.length - 1] = MQTTService.qos;
                mqttAndroidClient.subscribe(rs, qos);
                Log.i(TAG, "第四步，重新注册(无设备)：连接成功,当前PublishTopic为：" + BambooApplication.publishTopic + "\n 当前的ResponseTopic是：" + Arrays.asList(rs));
                bLaunchReady = true;
                setMqReady();
                return;
            }
            // For a non-empty list, the previous topics are unsubscribed before the array is
            // rebuilt in the same layout as onSuccess.
            if (rs != null) {
                mqttAndroidClient.unsubscribe(rs);

            } else {
                rs = new String[2];
            }
            int[] qos;
            if (BambooApplication.mDeviceListBean.isEmpty()) {
                qos = new int[2];
            } else {
                qos = new int[BambooApplication.mDeviceListBean.size() + 2];
            }
            rs = new String[BambooApplication.mDeviceListBean.size() + 2];
            if (BambooApplication.mDeviceListBean != null && BambooApplication.mDeviceListBean.size() > 0) {
                for (int i = 0; i < BambooApplication.mDeviceListBean.size(); i++) {
                    rs[i] = "ai-app-" + BambooApplication.mDeviceListBean.get(i).getDeviceNo();
                    qos[i] = MQTTService.qos;
                }

                rs[rs.length - 2] = BambooApplication.responseTopic;
                qos[qos.length - 2] = MQTTService.qos;
                rs[rs.length - 1] = BambooApplication.responseTopicAll;
                qos[qos.length - 1] = MQTTService.qos;
                mqttAndroidClient.subscribe(rs, qos);

                Log.i(TAG, "第四步，重新注册(有设备)：连接成功,当前PublishTopic为：" + BambooApplication.publishTopic + "\n 当前的ResponseTopic是：" + Arrays.asList(rs));
                bLaunchReady = true;
                setMqReady();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a MqttReady bean so other components learn that the topics were (re)subscribed; it is
     * sent after each successful subscribe request.
     */
    private void setMqReady() {
        BambooMsgBean b = new BambooMsgBean();
        b.setCode("MqttReady");
        EventBus.getDefault().post(b);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
