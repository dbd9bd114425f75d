/*
 * Extension helpers for screen metrics, unit conversion, full-screen overlay popups, bitmap
 * capture of layouts, soft keyboard control and device state checks. showGuideView copies the
 * target view's drawing into a bitmap and lays it over a translucent PopupWindow at the target's
 * on-screen position. It places a message beside the copy and reports through a Handler whether
 * the confirm button closed it. showGuideViewSuspend turns that Handler message into a Boolean
 * result for a coroutine. INeedSomePermissions shows a similar overlay and stores it in
 * BaseActivity.popup while it is showing.
 */
package ai.spirits.bamboo.android.expand

import ai.spirits.bamboo.android.R
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyralor.core.BaseActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// 获取屏幕宽度
fun Context.getScreenWidth(): Int  = resources.displayMetrics.widthPixels

// 获取屏幕高度
fun Context.getScreenHeight(): Int  = resources.displayMetrics.heightPixels

// 获取状态栏高度
fun Context.getStatusBarHeight() : Int{
    var statusBarHeight = 0
    // getIdentifier returns 0 when no platform dimen has this name, and then the height stays 0.
    val resourcesId =  resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourcesId > 0) {
        statusBarHeight = resources.getDimensionPixelSize(resourcesId)
    }
    return statusBarHeight
}

// dp转像素
fun Context.dp2px(dp : Float) : Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)

// sp转像素
fun Context.sp2px(sp : Float) : Float = (sp *  this.resources.displayMetrics.scaledDensity + 0.5f).toInt().toFloat()

// 像素转dp
fun Context.px2dp(px : Float) : Float = (px / Resources.getSystem().displayMetrics.density + 0.5f).toInt().toFloat()



// 显示引导页
fun Activity.showGuideView(targetView : View, parentView : View, strGuideText : String, strConformText : String, mHandler : Handler? = null, bIsRect : Boolean = false){
    // The drawing cache is turned on only to take the snapshot and is turned off straight after.
    targetView.isDrawingCacheEnabled = true
    val bitmap = Bitmap.createBitmap(targetView.drawingCache)
    targetView.isDrawingCacheEnabled = false
    val popupWindow = PopupWindow()
    val viewContent = LayoutInflater.from(this).inflate(R.layout.popupwindow_translucence_layer_layout, null)
    viewContent.setBackgroundColor(Color.BLACK)
    val constraintLayout = viewContent.findViewById<ConstraintLayout>(R.id.clRoot)
    constraintLayout.setBackgroundColor(getColor(R.color.guide_background))

    val rect = Rect()
    // The rect holds the target's visible area in window coordinates, so the copy drawn at its
    // left and top looks like the real view showing through the dark layer.
    targetView.getGlobalVisibleRect(rect)
    // When a display cutout is reported (API 28 and up), the copy is moved up by the status bar
    // height; otherwise the raw rect top is used.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window.decorView.rootWindowInsets.displayCutout != null) {
        val imageView = ImageView(applicationContext)
        imageView.x = rect.left.toFloat()
        imageView.y = rect.top.toFloat() - getStatusBarHeight()
        if(bIsRect) imageView.setBackgroundColor(Color.WHITE)
        imageView.setImageBitmap(bitmap)
        constraintLayout.addView(imageView)
    } else{
        val imageView = ImageView(applicationContext)
        imageView.x = rect.left.toFloat()
        imageView.y = rect.top.toFloat()
        if(bIsRect) imageView.setBackgroundColor(Color.WHITE)
        imageView.setImageBitmap(bitmap)
        constraintLayout.addView(imageView)
    }
    val tvMessage = viewContent.findViewById<TextView>(R.id.tvMessage)
    tvMessage.text = strGuideText
    val btnHide = viewContent.findViewById<Button>(R.id.btnHide)
    btnHide.text = strConformText
    // Both listeners capture this flag; the button sets it before dismiss, so the dismiss listener
    // sees true.
    var bConfirmed = false
    btnHide.setOnClickListener {
        bConfirmed = true
        popupWindow.dismiss()
    }
    // Sending what=1 is how showGuideViewSuspend learns that the user confirmed; any other
    // dismissal sends what=0.
    popupWindow.setOnDismissListener {
        mHandler?.sendEmptyMessage(if (bConfirmed) 1 else 0)
    }
    popupWindow.contentView = viewContent
    // A focusable popup takes key events, so Back can close it, and that dismissal reports 0.
    popupWindow.isFocusable = true
    popupWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))

    val dm = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(dm)
    val width = dm.widthPixels
    val height = dm.heightPixels
    popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
    popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT

    popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)

    // Runs after layout so that measured sizes are known. Example: left 600, text width 500,
    // layout width 1080 gives 600+40+500 = 1140 > 1080, so the text is right-aligned with the
    // target. It sits 20 px below the target if it fits with a 40 px margin, otherwise 20 px above
    // it.
    tvMessage.post {
        if(rect.left + 40 + tvMessage.measuredWidth > constraintLayout.width) tvMessage.x = rect.right.toFloat() - tvMessage.measuredWidth else tvMessage.x = rect.left.toFloat()
        if(rect.bottom.toFloat() + 40 + tvMessage.measuredHeight < constraintLayout.height) tvMessage.y = rect.bottom.toFloat() + 20 else tvMessage.y = rect.top.toFloat() - 20 - tvMessage.measuredHeight
    }
}

// 挂起显示引导页
suspend fun Activity.showGuideViewSuspend(targetView : View,parentView : View, strGuideText : String, strConformText : String, bIsRect : Boolean = false): Boolean {
    // The coroutine resumes once, on the first message from the dismiss listener. The no-argument
    // Handler binds to the calling thread's Looper, so this must be called on a Looper thread such
    // as the main thread.
    return suspendCoroutine<Boolean> {  continuation ->
        showGuideView(targetView,  parentView,  strGuideText,  strConformText, object : Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if(msg.what == 1){
                    continuation.resume(true)
                }else{
                    continuation.resume(false)
                }
            }
        },bIsRect)
    }
}


// 权限的提前告知
fun Activity.INeedSomePermissions(context: Context, parentView: View, mHandler: Handler){
    val popupWindow = PopupWindow()
    val viewContent = LayoutInflater.from(context).inflate(R.layout.popupwindow_permission_beforerequest, null)
    viewContent.setBackgroundColor(Color.BLACK)
    val relativeLayout = viewContent.findViewById<RelativeLayout>(R.id.rl)
    relativeLayout.setBackgroundColor(getColor(R.color.guide_background))
    // Stored while showing so BaseActivity code can reach the popup; it is cleared again when the
    // user confirms.
    if(this is BaseActivity) this.popup = popupWindow
    val tvPermissionHint = viewContent.findViewById<TextView>(R.id.tvPermissionHint)
    val tvConformNow = viewContent.findViewById<TextView>(R.id.tvConformNow)
    tvConformNow.setOnClickListener {
        popupWindow.dismiss()
        if(this is BaseActivity) this.popup = null
        // Only the confirm button sends a message; there is no dismiss listener, so closing the
        // popup any other way sends nothing.
        mHandler.sendEmptyMessage(1)
    }

    popupWindow.contentView = viewContent
    // Not focusable, so key events such as Back keep going to the activity.
    popupWindow.isFocusable = false
    popupWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))

    val dm = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(dm)
    val width = dm.widthPixels
    val height = dm.heightPixels
    popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
    popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT

    popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
}

// scrollView 生成图片
fun Context.getBitmapByView(scrollView : ScrollView) : Bitmap
{
    // Child heights are summed to get the full content height, not just the visible part. Each
    // child's background is left set to white after the capture.
    var h = 0
    val bitmap : Bitmap
    for(i in 0 until scrollView.childCount)
    {
        h += scrollView.getChildAt(i).height
        scrollView.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"))
        Log.i("Height",h.toString())
    }
    bitmap = Bitmap.createBitmap(scrollView.width, h, Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)
    scrollView.draw(canvas)
    return bitmap
}

fun Context.getBitmapByLinearLayout(mLinearLayout: LinearLayout): Bitmap{
    var h = 0
    for(i in 0 until mLinearLayout.childCount)
    {
        h += mLinearLayout.getChildAt(i).height
        Log.i("Height",h.toString())
    }
    // The height is capped at 5000 px, e.g. 7200 becomes 5000, and anything below the cap is not
    // drawn.
    h = if(h > 5000){
        5000
    }else{
        h
    }
    val bitmap = Bitmap.createBitmap(mLinearLayout.width, h, Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)
    // RGB_565 has no alpha and a new bitmap starts black, so it is filled white before drawing,
    // which keeps transparent areas white.
    canvas.drawColor(Color.WHITE)
    mLinearLayout.draw(canvas)
    return bitmap
}

// 控制键盘显示隐藏
fun Context.showOrHideKeyboard(view: View, iShow: Boolean){
    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if(iShow){
        inputManager.showSoftInput(view,0)
        // If the view is still not the active input target after showSoftInput, toggleSoftInput is
        // used as a fallback.
        if( !inputManager.isActive(view)){
            inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }else{
        inputManager.hideSoftInputFromWindow(view.windowToken,0)
    }
}

// 判断键盘显示隐藏
fun Activity.isKeyboardShowing(): Boolean {
    val screenHeight = window.decorView.height
    val rect = Rect()
    window.decorView.getWindowVisibleDisplayFrame(rect)
    // The keyboard counts as showing when the visible frame ends above two thirds of the decor
    // height, e.g. height 2400 gives 1600, and a bottom of 1500 returns true.
    return screenHeight*2/3 > rect.bottom

}

// 转化多种视图测量单位
fun View.measureSize(measureSpec : Int ) : Int
{
    // UNSPECIFIED gives 8192, AT_MOST gives the smaller of the given size and 8192 (10000 becomes
    // 8192), and EXACTLY passes the size through.
    return when(View.MeasureSpec.getMode(measureSpec)){
        View.MeasureSpec.UNSPECIFIED -> 8192
        View.MeasureSpec.AT_MOST -> kotlin.math.min(View.MeasureSpec.getSize(measureSpec), 8192)
        else ->View.MeasureSpec.getSize(measureSpec)
    }
}

// 深色模式
fun Context.isDarkMode(): Boolean
{
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    // Only the explicit night setting counts; MODE_NIGHT_AUTO or MODE_NIGHT_NO returns false.
    return uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES
}

// 判断是否是平板
fun Activity.isPad(context: Context): Boolean {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // A device that reports no phone radio is treated as a tablet.
    return telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_NONE
}

// 判断Gps是否打开
fun Activity.isGpsEnable(context: Context): Boolean {
    // 如果是平板,直接返回true
    if (isPad(context)) return true
    // Either the GPS or the network location provider being enabled counts as enabled.
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    return gps || network
}

// 权限引导页（暂为空实现）
fun Activity.showDeviceOperateView(context: Context, parentView : View, mHandler: Handler){

}
