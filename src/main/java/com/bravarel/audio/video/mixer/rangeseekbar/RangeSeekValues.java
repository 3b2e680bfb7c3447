/*
 * Immutable holder: the constructor keeps only left and right, and the getters return them
 * unchanged; left is an int while right is a double.
 */
package com.bravarel.audio.video.mixer.rangeseekbar;

/**
 * The start and end of a range, as SegmentActivity sets its default window: left 0 and right the
 * clip's duration in ms. The name and the two bounds are not kept.
 */
public class RangeSeekValues {

    private int left;
    private double right;

    public RangeSeekValues(String name, int min, int max, int left, double right) {
        this.left = left;
        this.right = right;
    }

    public int getLeft() {
        return left;
    }

    public double getRight() {
        return right;
    }
}
