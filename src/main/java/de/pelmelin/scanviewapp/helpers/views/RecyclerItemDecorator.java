/*
 * Gives every RecyclerView item the same inset on all four sides, so neighbouring items end up
 * twice the spacing apart.
 */
package de.pelmelin.scanviewapp.helpers.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemDecorator extends RecyclerView.ItemDecoration {

    /**
     * Offset in pixels applied to each side.
     */
    private final int spacing;

    public RecyclerItemDecorator(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
