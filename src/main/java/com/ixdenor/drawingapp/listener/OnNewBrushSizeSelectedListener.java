/*
 * Callback interface that hands a newly chosen brush size over as a float.
 */
package com.ixdenor.drawingapp.listener;

public interface OnNewBrushSizeSelectedListener {
    public void OnNewBrushSizeSelected(float newBrushSize);
}
