/*
 * A plain holder filled by CutoutUtils.getCutoutInfo; a new instance has every field 0.
 */
package com.solbenor.plugins.cutout;

/**
 * 刘海区域。status 为 1 表示有刘海，left/top/right/bottom 为其在屏幕上的像素范围；无刘海时全为 0。
 */
public class CutoutInfo {
    public int status;
    public int left;
    public int top;
    public int right;
    public int bottom;
}
