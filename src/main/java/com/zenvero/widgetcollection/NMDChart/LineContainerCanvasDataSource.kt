/*
 * Contract a chart host implements to supply lines, points, tick spacing and tick styles per zoom
 * level, and to receive scroll positions.
 */
package com.zenvero.widgetcollection.NMDChart

interface LineContainerCanvasDataSource{
    fun numbersOfLine() : Int                                           //线的数量
    fun datasOfLine(lineIndex:Int) : Int                                //单根线数据的数量
    fun pointOfData(lineIndex: Int, dataIndex: Int) : DrawLineData      //线上的点

    fun xAxisInterval(zoom: Float) : Int                                //坐标轴间隔
    /**
     * LineContainerCanvas calls this with index counting ticks from 0 and x equal to index times
     * the interval.
     */
    fun xAxisScale(zoom: Float, index: Int, x: Int) : ScaleStyle        //坐标轴刻度的样式

    fun onScrolledChanged(scrollX: Int,scrollY: Int)                    //传回监听滑动的坐标值
}
