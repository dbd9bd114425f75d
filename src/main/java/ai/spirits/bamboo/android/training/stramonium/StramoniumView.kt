/*
 * Loads a random SVG picture for a level, draws its shapes and lets the user paint them by touch.
 * decodeSVG parses the asset, turns its path, rect, ellipse, polygon and circle elements into
 * PathData entries, and fits them to the view width through scaleDiem. generateColor then gives
 * each distinct SVG fill its own random color from eight resource colors. onDraw shows those
 * generated colors until startFillColor switches it to each shape's iPaintColor, which touches set
 * through checkTouched to the color given by setDrawColor. pathArray, colorMap, scaleDiem and
 * bFillColorMode are shared state that decodeSVG resets on each call.
 */
package ai.spirits.bamboo.android.training.stramonium

import ai.spirits.bamboo.android.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.PathParser
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.max
import org.w3c.dom.Element

/**
 * Class: StramoniumView<p>
 * Description: 曼陀罗视图
 */
class StramoniumView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    //边框画笔
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Outline drawn over every shape inside the scaled canvas, so its visible width grows with
        // scaleDiem.
        style = Paint.Style.STROKE
        color = Color.BLACK
        strokeWidth = 1F
    }

    //图形画笔
    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // One fill paint is shared by all shapes; onDraw sets its color before each fill.
        style = Paint.Style.FILL
    }

    // 缩放系数
    var scaleDiem = 0F

    // 填充
    private var bFillColorMode = false

    // 画笔颜色
    private var iDrawColor = 0

    // 图案
    val pathArray = arrayListOf<PathData>()

    // 填充色 -> 显示颜色
    val colorMap = HashMap<String, Int>()

    /**
     * Switches onDraw from the generated colors to the painted ones; postInvalidate requests a
     * redraw and may be called off the UI thread.
     */
    fun startFillColor() {
        bFillColorMode = true
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Shapes are drawn in pathArray order, so later shapes cover earlier ones; checkTouched
        // scans in reverse to hit the one on top.
        pathArray.forEach {
            // save and restore around each shape keep the scale from compounding; without restore
            // each shape would be scaled once more than the one before.
            canvas.save()
            // A scaleDiem of 0 means no fit was computed, so shapes are drawn in raw SVG units.
            if (scaleDiem != 0F) { // 放大涂色区域
                canvas.scale(scaleDiem, scaleDiem)
            }

            // 设置颜色
            if (bFillColorMode) {
                // In fill mode, shapes not yet touched show the light gray default of iPaintColor.
                pathPaint.color = it.iPaintColor
            } else {
                pathPaint.color = it.iColor
            }
            // 绘制图案
            canvas.drawPath(it.path, pathPaint)
            canvas.drawPath(it.path, borderPaint)

            canvas.restore()
        }
    }

    /**
     * SVG解码
     */
    fun decodeSVG(iLevel: Int) {
        // Clears all shared state first so a new picture never mixes with the previous one.
        bFillColorMode = false
        scaleDiem = 0F
        pathArray.clear()
        colorMap.clear()
        // For example, iLevel 2 opens one of level2_1.svg to level2_5.svg from the assets.
        val svgName = "level" + iLevel + "_" + (1..5).random() + ".svg"
        val inputStream = resources.assets.open(svgName)
        // 解析XML获取属性
        val docFactory = DocumentBuilderFactory.newInstance()
        val docBuilder = docFactory.newDocumentBuilder()
        // use closes the asset stream once parsing ends, even if parsing throws.
        val doc = inputStream.use { docBuilder.parse(it) }
        val svgNode = doc.documentElement
        var nSvgWidth: String = svgNode.getAttribute("width")
        var nSvgHeight: String = svgNode.getAttribute("height")
        // Fits the larger SVG side into the view width minus 20: a 1080 wide view and a 500 by 400
        // SVG give 1060 / 500 = 2.12. width is the view's current width, which is 0 before layout.
        // Non-numeric sizes throw here and the exception is swallowed, leaving scaleDiem at 0.
        try {
            val nWidth = nSvgWidth.toFloat()
            val nHeight = nSvgHeight.toFloat()
            val nMax = max(nWidth, nHeight)
            var iScaleDiem = width
            iScaleDiem -= 20
            scaleDiem = iScaleDiem.toFloat() / nMax
        } catch (e: Exception) { }
        // The order of these calls sets the drawing order: every path element is drawn below every
        // rect, and so on, with circles on top.
        addPath(svgNode, "path")
        addPath(svgNode, "rect")
        addPath(svgNode, "ellipse")
        addPath(svgNode, "polygon")
        addPath(svgNode, "circle")
        // Must follow all addPath calls, because it colors the fill keys they collect.
        generateColor()

        postInvalidate()
    }

    private fun addPath(rootElement: Element, nodeType: String) {

        // getElementsByTagName matches elements at any depth below the root. Each shape is added
        // with light gray as a placeholder display color, and its fill string is registered in
        // colorMap; shapes with the same fill share one key and later get the same color.
        val nodeList = rootElement.getElementsByTagName(nodeType)
        val iLineColor = Color.LTGRAY
        when (nodeType) {
            "rect" -> {
                val nLength = nodeList.length
                if (nLength > 0) {
                    for (i in 0 until nLength) {
                        val rectNode = nodeList.item(i) as Element
                        val nFillColor = rectNode.getAttribute("fill")
                        // The local width here shadows the View's width inside this loop.
                        val x = rectNode.getAttribute("x").toFloat()
                        val y = rectNode.getAttribute("y").toFloat()
                        val width = rectNode.getAttribute("width").toFloat()
                        val height = rectNode.getAttribute("height").toFloat()

                        val path = Path()
                        // Turns SVG x, y, width and height into corners: x 10 and width 30 give
                        // left 10 and right 40.
                        path.addRect(x, y, x + width, y + height, Path.Direction.CW)
                        pathArray.add(PathData(path, iLineColor, nFillColor))
                        colorMap[nFillColor] = iLineColor
                    }
                }
            }
            "path" -> {
                val nLength = nodeList.length
                if (nLength > 0) {
                    for(i in 0 until  nLength) {
                        val pathNode = nodeList.item(i) as Element
                        val fillColor = pathNode.getAttribute("fill")
                        val nPathString = pathNode.getAttribute("d") as String
                        // The d attribute is parsed as SVG path data into an Android Path.
                        val path: Path = PathParser.createPathFromPathData(nPathString)
                        val rect = RectF()
                        path.computeBounds(rect, true)
                        pathArray.add(PathData(path, iLineColor, fillColor))
                        colorMap[fillColor] = iLineColor
                    }
                }
            }
            "polygon" -> {     //多边形
                val nLength = nodeList.length
                if(nLength > 0) {
                    for(i in 0 until  nLength) {
                        val pathNode = nodeList.item(i) as Element
                        val path = Path()
                        val nPoint = pathNode.getAttribute("points") as String
                        val nFillColor = pathNode.getAttribute("fill")
                        // Expects pairs separated by single spaces and joined by commas: "0,0 10,0
                        // 10,10" gives moveTo(0,0), lineTo(10,0), lineTo(10,10), then close back
                        // to (0,0).
                        val nPoints = nPoint.split(" ")
                        val iLen = nPoints.size - 1
                        for(j in 0..iLen) {
                            val x = nPoints[j].split(",")[0].toFloat()
                            val y = nPoints[j].split(",")[1].toFloat()
                            if (j == 0) {
                                Log.i("Stramonium多边形", "移动至：x:$x" + "y:$y")
                                path.moveTo(x, y)
                            } else {
                                Log.i("Stramonium多边形", "划线至：x:$x" + "y:$y")
                                path.lineTo(x, y)
                            }
                        }
                        Log.i("Stramonium多边形", "封闭图形")
                        path.close()
                        pathArray.add(PathData(path, iLineColor, nFillColor))
                        colorMap[nFillColor] = iLineColor
                    }
                }
            }
            "circle" -> {
                val nLength = nodeList.length
                if(nLength > 0) {
                    for(i in 0 until  nLength) {
                        val pathNode = nodeList.item(i) as Element
                        val path = Path()
                        val nFillColor = pathNode.getAttribute("fill")
                        val cx = pathNode.getAttribute("cx").toFloat()
                        val cy = pathNode.getAttribute("cy").toFloat()
                        val r = pathNode.getAttribute("r").toFloat()

                        path.addCircle(cx, cy, r, Path.Direction.CW)
                        pathArray.add(PathData(path, iLineColor, nFillColor))
                        colorMap[nFillColor] = iLineColor
                    }
                }
            }
            "ellipse" -> {
                val nLength = nodeList.length
                if(nLength > 0) {
                    for(i in 0 until  nLength) {
                        val pathNode = nodeList.item(i) as Element
                        val path = Path()
                        val nFillColor = pathNode.getAttribute("fill")
                        val cx = pathNode.getAttribute("cx").toFloat()
                        val cy = pathNode.getAttribute("cy").toFloat()
                        val rx = pathNode.getAttribute("rx").toFloat()
                        val ry = pathNode.getAttribute("ry").toFloat()

                        // The SVG radii become the oval's bounding box: cx 50 and rx 20 give left
                        // 30 and right 70.
                        path.addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW)
                        pathArray.add(PathData(path, iLineColor, nFillColor))
                        colorMap[nFillColor] = iLineColor
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch event that reaches this view, not only the first press, paints whatever
        // shape lies under it.
        checkTouched(event.x, event.y)

        postInvalidate()
        return super.onTouchEvent(event)
    }

    /**
     * 判断点在哪个区域
     */
    fun checkTouched(x: Float, y: Float): Int {
        var iIndex = -1
        // Touch points are in view pixels; dividing by scaleDiem maps them back to SVG units, so
        // with 2.12 the point (212, 106) becomes (100, 50).
        val realX: Float = if (scaleDiem != 0F) x / scaleDiem else x
        val realY: Float = if (scaleDiem != 0F) y / scaleDiem else y

        if (pathArray.size > 0) {
            for (i in pathArray.indices.reversed()) {
                val rectF = RectF()
                pathArray[i].path.computeBounds(rectF, true)
                val region = Region()
                // Region works in whole units, so the shape is clipped to its bounds truncated to
                // Int, and the point is truncated the same way below.
                region.setPath(pathArray[i].path, Region(rectF.left.toInt(),
                        rectF.top.toInt(),
                        rectF.right.toInt(),
                        rectF.bottom.toInt()))
                if (region.contains(realX.toInt(), realY.toInt())) {
                    // The paint color is stored even before fill mode but only appears after
                    // startFillColor; the return value is the index of the hit shape, or -1 if
                    // none.
                    pathArray[i].iPaintColor = iDrawColor
                    iIndex = i
                    break
                }
            }
        }
        return iIndex
    }

    /**
     * iColor is the display color set by generateColor, strFillColor is the SVG fill string keying
     * colorMap, and iPaintColor is the color the user painted.
     */
    data class PathData(val  path: Path, var iColor: Int, val strFillColor: String, var iPaintColor: Int = Color.LTGRAY)

    fun setDrawColor(iColor: Int) {
        /**
         * Until this is called iDrawColor is 0, which as an ARGB int is fully transparent.
         */
        iDrawColor = iColor
    }

    /**
     * 随机生成颜色
     */
    fun generateColor() {
        val colorList = arrayListOf(ContextCompat.getColor(context,R.color.RememberColorOne), ContextCompat.getColor(context,R.color.RememberColorTwo), ContextCompat.getColor(context,R.color.RememberColorThree),
                ContextCompat.getColor(context,R.color.RememberColorFour), ContextCompat.getColor(context,R.color.RememberColorFive), ContextCompat.getColor(context,R.color.RememberColorSix),
                ContextCompat.getColor(context,R.color.RememberColorSeven), ContextCompat.getColor(context,R.color.RememberColorEight))
        // Each distinct fill key takes a random color that is then removed from the list, so no
        // two keys share a color; keys are visited in HashMap order.
        colorMap.keys.forEach{
            val drawColor = colorList.random()
            colorMap[it] = drawColor
            colorList.remove(drawColor)
        }

        // Copies each shape's display color from its fill key; gray is used only for a fill that
        // colorMap lacks.
        pathArray.forEach {data ->
            if (colorMap.containsKey(data.strFillColor)) {
                data.iColor = colorMap[data.strFillColor]!!
            } else {
                data.iColor = Color.GRAY
            }
        }
        println(pathArray)
    }

    /**
     * Only defers to View; decodeSVG relies on the width this standard layout pass sets.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }


    /**
     * Only defers to View's default measuring.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
