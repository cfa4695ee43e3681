package com.weldenor.gridlayouttiles.tileengine;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays tiles out row by row, in list order, in a GridLayout inside a ScrollView. A cell is
 * (display width - 2 * side margin) / columns wide and width * aspect ratio high; a tile covers
 * its TileSize in cells and gets the tile margin as padding.
 */
public class TileManager {

    private static final int SWAP_ANIMATION_DURATION = 200;

    private final GridLayout grid;
    private final ScrollView scroll;
    private final boolean animateSwaps;
    private final boolean dragAndDrop;

    private List<Tile> tiles = new ArrayList<>();
    /**
     * The view each shown tile was placed with (getRootView may redo a tile's looks).
     */
    private final Map<Tile, View> views = new IdentityHashMap<>();
    private int columns = 1;
    private float aspectRatio = 1f;
    private int displayWidth;
    private int tileMargin;
    private int sideMargin;

    /**
     * @param animateSwaps tiles swapped by animateTwoWayTileSwap slide to their new places
     * @param dragAndDrop  a draggable tile dropped on another tile swaps places with it
     */
    public TileManager(GridLayout grid, ScrollView scroll, boolean animateSwaps, boolean dragAndDrop) {
        this.grid = grid;
        this.scroll = scroll;
        this.animateSwaps = animateSwaps;
        this.dragAndDrop = dragAndDrop;
    }

    /**
     * Cell height divided by cell width.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setColumnNumber(int columns) {
        this.columns = columns;
        grid.setColumnCount(columns);
    }

    public int getColumnCount() {
        return columns;
    }

    /**
     * @param tileMargin padding given to every tile
     * @param sideMargin padding around the whole grid
     */
    public void setTileMargins(WindowManager windowManager, int tileMargin, int sideMargin) {
        Point displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);
        this.displayWidth = displaySize.x;
        this.tileMargin = tileMargin;
        this.sideMargin = sideMargin;
        grid.setPadding(sideMargin, sideMargin, sideMargin, sideMargin);
    }

    /**
     * The manager's own list: changes to it show after {@link #redrawViews()}.
     */
    public List<Tile> getTiles() {
        return tiles;
    }

    /**
     * @param redraw show the tile now; otherwise it shows at the next {@link #redrawViews()}
     */
    public void addTile(Tile tile, boolean redraw) {
        tiles.add(tile);
        if (redraw) {
            attach(tile);
        }
    }

    /**
     * Adds and shows the given tiles; the list itself is not kept.
     */
    public void addTiles(List<Tile> newTiles) {
        for (Tile tile : newTiles) {
            addTile(tile, true);
        }
    }

    /**
     * @param redraw remove the tile's view now; otherwise it goes at the next redrawViews()
     */
    public void removeTile(Tile tile, boolean redraw) {
        tiles.remove(tile);
        View view = views.get(tile);
        if (redraw && view != null) {
            grid.removeView(view);
            views.remove(tile);
            placeTiles();
        }
    }

    /**
     * Takes every tile view out of the grid and starts a new, empty list. A list obtained from
     * getTiles() before keeps its tiles, so they can be added again.
     */
    public void removeAllTiles() {
        grid.removeAllViews();
        views.clear();
        tiles = new ArrayList<>();
    }

    /**
     * Rebuilds the grid from the current list, keeping the focused tile focused.
     */
    public void redrawViews() {
        View focused = grid.getFocusedChild();
        grid.removeAllViews();
        views.clear();
        for (Tile tile : tiles) {
            attach(tile);
        }
        if (focused != null && focused.getParent() == grid) {
            focused.requestFocus();
        }
    }

    /**
     * Swaps the two tiles in the list and in the grid, sliding them to their new places when
     * swaps are animated, and scrolls so that the first tile stays visible.
     */
    public void animateTwoWayTileSwap(Tile first, Tile second) {
        int firstIndex = tiles.indexOf(first);
        int secondIndex = tiles.indexOf(second);
        if (firstIndex < 0 || secondIndex < 0 || firstIndex == secondIndex) {
            return;
        }
        Collections.swap(tiles, firstIndex, secondIndex);

        View firstView = views.get(first);
        View secondView = views.get(second);
        if (firstView == null || secondView == null) {
            return;
        }
        int firstChild = grid.indexOfChild(firstView);
        int secondChild = grid.indexOfChild(secondView);
        Rect firstRect = new Rect(firstView.getLeft(), firstView.getTop(), firstView.getRight(), firstView.getBottom());
        Rect secondRect = new Rect(secondView.getLeft(), secondView.getTop(), secondView.getRight(), secondView.getBottom());
        View focused = grid.getFocusedChild();

        int lower = Math.min(firstChild, secondChild);
        int upper = Math.max(firstChild, secondChild);
        View lowerView = grid.getChildAt(lower);
        View upperView = grid.getChildAt(upper);
        grid.removeViewAt(upper);
        grid.removeViewAt(lower);
        grid.addView(upperView, lower);
        grid.addView(lowerView, upper);
        placeTiles();
        if (focused != null) {
            focused.requestFocus();
        }

        if (animateSwaps) {
            slide(firstView, firstRect.left - secondRect.left, firstRect.top - secondRect.top);
            slide(secondView, secondRect.left - firstRect.left, secondRect.top - firstRect.top);
        }
        // The first tile now takes the second one's old place.
        scrollToShow(secondRect);
    }

    private void slide(View view, int fromX, int fromY) {
        view.setTranslationX(fromX);
        view.setTranslationY(fromY);
        view.animate().translationX(0).translationY(0).setDuration(SWAP_ANIMATION_DURATION).start();
    }

    /**
     * @param rect an area in grid coordinates
     */
    private void scrollToShow(Rect rect) {
        scroll.offsetDescendantRectToMyCoords(grid, rect);
        int top = scroll.getScrollY();
        int height = scroll.getHeight();
        if (rect.top < top) {
            scroll.smoothScrollTo(0, rect.top);
        } else if (rect.bottom > top + height) {
            scroll.smoothScrollTo(0, rect.bottom - height);
        }
    }

    private void attach(Tile tile) {
        View view = tile.getRootView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        tile.setPadding(tileMargin);

        int cellWidth = (displayWidth - 2 * sideMargin) / columns;
        int cellHeight = Math.round(cellWidth * aspectRatio);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = cellWidth * tile.size.columns;
        params.height = cellHeight * tile.size.rows;
        view.setLayoutParams(params);
        view.setOnDragListener(dragAndDrop ? new DropListener(tile) : null);
        grid.addView(view);
        views.put(tile, view);
        placeTiles();
    }

    /**
     * Gives every shown tile its cell, row by row in list order, each in the first free place it
     * fits. The cells are explicit, so a change in the order of the grid's children (a focused
     * tile is brought to the front to be drawn over its neighbours) moves no tile.
     */
    private void placeTiles() {
        List<Integer> taken = new ArrayList<>();
        for (Tile tile : tiles) {
            View view = views.get(tile);
            if (view == null || view.getParent() != grid) {
                continue;
            }
            int columnSpan = Math.min(tile.size.columns, columns);
            int cell = 0;
            while (!fits(taken, cell, tile.size.rows, columnSpan)) {
                cell++;
            }
            for (int row = 0; row < tile.size.rows; row++) {
                for (int column = 0; column < columnSpan; column++) {
                    taken.add(cell + row * columns + column);
                }
            }
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
            params.rowSpec = GridLayout.spec(cell / columns, tile.size.rows);
            params.columnSpec = GridLayout.spec(cell % columns, columnSpan);
            view.setLayoutParams(params);
        }
    }

    private boolean fits(List<Integer> taken, int cell, int rows, int columnSpan) {
        if (cell % columns + columnSpan > columns) {
            return false;
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columnSpan; column++) {
                if (taken.contains(cell + row * columns + column)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Swaps a dragged tile of this manager with the tile it is dropped on.
     */
    private class DropListener implements View.OnDragListener {

        private final Tile target;

        DropListener(Tile target) {
            this.target = target;
        }

        @Override
        public boolean onDrag(View view, DragEvent event) {
            Object dragged = event.getLocalState();
            if (!(dragged instanceof Tile) || !tiles.contains(dragged)) {
                return false;
            }
            if (event.getAction() == DragEvent.ACTION_DROP && dragged != target) {
                animateTwoWayTileSwap((Tile) dragged, target);
            }
            return true;
        }
    }
}
