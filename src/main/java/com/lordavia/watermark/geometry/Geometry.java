package com.lordavia.watermark.geometry;

import android.graphics.PointF;

/**
 * 在二维平面内计算各种几何距离
 */

public class Geometry {

    /**
     * 两点之间距离
     */
    public static final double distance(PointF ps, PointF pe){
        // Euclidean distance, e.g. (0,0) to (3,4) gives 5.
        return Math.sqrt(Math.pow(pe.x-ps.x, 2) + Math.pow(pe.y-ps.y, 2));
    }

    /**
     * 点到线距离
     * 已知直线两点，求点到直线的距离
     */
    public static final double distanceToLine(PointF ps, PointF pe, PointF c) {
        //求出c到ps,pe两点所在直线的距离
        // l is the length of segment ps-pe. If ps equals pe, l is 0 and the division gives NaN or
        // infinity.
        double l = Math.sqrt((pe.x - ps.x) * (pe.x - ps.x) + (pe.y - ps.y) * (pe.y - ps.y));
        // The cross product magnitude over the base length is the perpendicular distance, e.g.
        // ps(0,0), pe(4,0), c(1,3) gives |1*0-3*4|/4 = 3.
        return Math.abs((c.x - ps.x) * (pe.y - ps.y) - (c.y - ps.y) * (pe.x - ps.x))/l;
    }
}
