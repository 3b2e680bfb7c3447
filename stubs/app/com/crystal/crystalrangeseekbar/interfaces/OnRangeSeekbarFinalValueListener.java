// Stand-in for CrystalRangeSeekbar's OnRangeSeekbarFinalValueListener: called when a thumb is let go.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
