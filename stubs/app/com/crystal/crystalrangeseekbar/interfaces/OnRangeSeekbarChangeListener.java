// Stand-in for CrystalRangeSeekbar's OnRangeSeekbarChangeListener: called while a thumb moves.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
