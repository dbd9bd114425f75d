/*
 * Wraps the WeChat open SDK for payment, text and image sharing, login and customer-service chat.
 * Each public method creates a fresh IWXAPI from the context and WXAppId, stores it in the shared
 * iwxapi field and then sends one request; most also call registerApp first. Image sharing decodes
 * the picture from a content URI, attaches a 100x100 PNG thumbnail and tags the request with a
 * transaction id made of a type prefix and the current millis.
 */
package ai.spirits.bamboo.android.utils

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.bean.WeixinPayBean
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import com.cyralor.core.network.Constants.WXAppId
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.IOException

object WXUtils {
    /**
     * Assigned at the start of every public method, so each call replaces the instance left by the
     * previous one.
     */
    private lateinit var iwxapi: IWXAPI

    /**
     * Fills a PayReq from the bean with the fixed package value Sign=WXPay and sends it on a new
     * thread, so this method returns before the request goes out.
     */
    fun weixinPay(context: Context, bean: WeixinPayBean) {
        iwxapi = WXAPIFactory.createWXAPI(context, WXAppId, true)
        iwxapi.registerApp(WXAppId)
        Thread {
            val req = PayReq().apply {
                appId = WXAppId
                partnerId = bean.partnerid
                prepayId = bean.prepayid
                packageValue = "Sign=WXPay"
                nonceStr = bean.noncestr
                timeStamp = bean.timestamp
                sign = bean.sign
            }
            iwxapi.sendReq(req)
        }.start()
    }

    /**
     * Sends the text to a chat session, using it as both the content and the description.
     */
    fun weixinShareTxt(context: Context, txt: String) {
        val textObj: WXTextObject = WXTextObject()
        textObj.text = txt
        iwxapi = WXAPIFactory.createWXAPI(context, WXAppId)
        iwxapi.registerApp(WXAppId)
        val msg: WXMediaMessage = WXMediaMessage()
        msg.mediaObject = textObj
        msg.description = txt
        val req: SendMessageToWX.Req = SendMessageToWX.Req()
        req.transaction = buildTransaction("text")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        iwxapi.sendReq(req)// 调用api接口，发送数据到微信

    }

    /**
     * getBitmap throws IOException when the URI cannot be opened or decoded, and that propagates
     * to the caller.
     */
    @Throws(IOException::class)
    fun weixinShare(context: Context, uri: String) {
        val bitmap =
            MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.parse(uri))
        iwxapi = WXAPIFactory.createWXAPI(context, WXAppId)
        iwxapi.registerApp(WXAppId)
        val imageObj: WXImageObject = WXImageObject(bitmap)   //微信分享的实体类
        val msg: WXMediaMessage = WXMediaMessage() //微信消息对象类
        msg.mediaObject = imageObj
        //设置预览缩略图：缩小图片
        val bmp = Bitmap.createScaledBitmap(
            bitmap,
            100,
            100,
            true
        )
        // Recycled only after the thumbnail has been scaled from it, since scaling reads its
        // pixels.
        bitmap.recycle()
        // needRecycle true also frees the 100x100 thumbnail once it has been encoded to bytes.
        msg.thumbData = bmpToByteArray(bmp, true)  // 设置消息的缩略图
        val req: SendMessageToWX.Req = SendMessageToWX.Req()   //创建一个请求对象
        req.transaction = buildTransaction("img") //transaction字段用于唯一标识一个请求
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession//同步到聊天界面,朋友圈传WXSceneTimeline
        // 调用api接口，发送数据到微信
        iwxapi.sendReq(req)
    }

    /**
     * Same steps as the overload above, except that isDialog chooses the target: true sends to a
     * chat session, false to the timeline.
     */
    fun weixinShare(context: Context, uri: String, isDialog: Boolean) {
        val bitmap =
            MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.parse(uri))
        iwxapi = WXAPIFactory.createWXAPI(context, WXAppId)
        iwxapi.registerApp(WXAppId)
        val imageObj: WXImageObject = WXImageObject(bitmap)   //微信分享的实体类
        val msg: WXMediaMessage = WXMediaMessage() //微信消息对象类
        msg.mediaObject = imageObj
        //设置预览缩略图：缩小图片
        val bmp = Bitmap.createScaledBitmap(
            bitmap,
            100,
            100,
            true
        )
        bitmap.recycle()
        msg.thumbData = bmpToByteArray(bmp, true)  // 设置消息的缩略图
        val req: SendMessageToWX.Req = SendMessageToWX.Req()   //创建一个请求对象
        req.transaction = buildTransaction("img") //transaction字段用于唯一标识一个请求
        req.message = msg
        req.scene =
            if (isDialog) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline //同步到聊天界面,朋友圈传WXSceneTimeline
        // 调用api接口，发送数据到微信
        iwxapi.sendReq(req)
    }

    /**
     * Checks for the installed app before registering; when it is missing, a message is shown
     * through the application's message helper and no request is sent. Otherwise it asks for the
     * snsapi_userinfo scope with a fixed state string.
     */
    fun weixinLogin(context: Context) {
        iwxapi = WXAPIFactory.createWXAPI(context, WXAppId, true)
        if (!iwxapi.isWXAppInstalled) {
            BambooApplication.mMessageUtils.showMessage(
                context,
                "系统未检测到您的微信，请您先登录微信",
                "我知道了",
                object : Handler() {})
            return
        }
        iwxapi.registerApp(WXAppId)
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_bamboo"
        iwxapi.sendReq(req)
    }

    /**
     * Opens customer-service chat with the corpId and url set below; unlike the other methods it
     * does not call registerApp.
     */
    fun weixinChat(context: Context) {
        iwxapi = WXAPIFactory.createWXAPI(context, WXAppId, true)
        val req = WXOpenCustomerServiceChat.Req()
        req.corpId = "xxxx" // 企业ID
        req.url = "https://work.weixin.qq.com/kfid/kfcxxxxx" //开发者从客户中心获取到的URL链接
        iwxapi.sendReq(req)
    }

    /**
     * Appends the current millis to the type, e.g. img and 1234 give img1234; a null type yields
     * only the digits.
     */
    private fun buildTransaction(type: String?): String {
        return if (type == null) System.currentTimeMillis()
            .toString() else type + System.currentTimeMillis()
    }

    /**
     * Encodes to PNG in memory, where the quality value 100 is ignored because PNG is lossless;
     * with needRecycle true the bitmap is recycled afterwards, so callers must not touch it again.
     */
    private fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray? {
        val output: ByteArrayOutputStream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }
        val result: ByteArray = output.toByteArray()
        try {
            // The bytes were copied out before this, and closing a ByteArrayOutputStream does not
            // clear them.
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
