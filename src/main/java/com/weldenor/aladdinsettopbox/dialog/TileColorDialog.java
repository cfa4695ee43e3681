/*
 * Shows a full-screen grid of colour tiles and hands the tapped tile's background and foreground
 * colour resource ids to a listener held through a weak reference. Callers set the items, saved
 * colour, optional title and listener before the dialog is created, because onCreateDialog reads
 * them to build the adapter and the title. Which tile is selected lives in each GridDialogItem's
 * selected flag. The adapter marks tiles matching the saved colour until the first item-selected
 * event, and after that the selection callbacks rewrite the flags and refresh the grid.
 */
package com.weldenor.aladdinsettopbox.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

import java.lang.ref.WeakReference;
import java.util.List;

public class TileColorDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {
  private String dialogTitleStr = null;
  private boolean showDialogTitle = false;  
  /**
   * Held weakly, so the dialog does not keep the listener alive; once it has been collected,
   * clicks are dropped without notice.
   */
  private WeakReference<GridDialogListener> listener;
  /**
   * The same list instance is shared with the adapter, so flag changes made here show up in the
   * adapter after notifyDataSetChanged.
   */
  private List<GridDialogItem> gridModel;
  private BaseAdapter adapter;
  private GridView dialogGrid;
  /**
   * Display width captured in onCreateDialog and applied to the window in onStart.
   */
  private int width;
  /**
   * A resolved colour value, compared against getColor results, not a resource id.
   */
  private int savedColor;

  /**
   * The list is kept by reference, not copied, and must be set before onCreateDialog, since the
   * adapter and the click handler index into it.
   */
  public void setDialogItems(List<GridDialogItem> items) {
    gridModel = items;
  }
  @SuppressLint("NewApi")
  private void copySystemUiVisibility() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getActivity().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView()
          .getSystemUiVisibility());
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // itemHeight is a quarter of the display height; for example, a 1080-pixel-high display gives
    // 270, which is passed to the adapter.
    final Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    width = size.x;
    int itemHeight = size.y / 4;

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.full_screen_dialog);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View rootView = inflater.inflate(R.layout.grid_color_menu, null);
    // The adapter receives savedColor as it is now and stores it as final, so a later
    // setSavedColor call does not reach an already built adapter.
    adapter = new GridDialogAdapter(gridModel, inflater, savedColor, itemHeight);
    // The title appears only if setTitle ran before the dialog was created.
    if (showDialogTitle) {
      TextView dialogTitle = ((TextView)rootView.findViewById(R.id.dialog_title));
      dialogTitle.setText(dialogTitleStr);
      dialogTitle.setVisibility(View.VISIBLE);
    }
    dialogGrid = (GridView)rootView.findViewById(R.id.dialog_grid);
    dialogGrid.setAdapter(adapter);
    dialogGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes gridModel directly, which works because the adapter's ids and rows
        // match list positions.
        GridDialogItem item = gridModel.get(position);
        if (listener != null) {
          GridDialogListener gridDialogListener = listener.get();
          if (gridDialogListener != null) {
            // Passes colour resource ids, not resolved colours.
            gridDialogListener.onDialogActionClicked(TileColorDialog.this,
                item.getBackgroundColorId(), item.getForegroundColorId());
          }
        }
      }
    });
    dialogGrid.setOnItemSelectedListener(this);
    ViewTreeObserver viewTreeObserver = dialogGrid.getViewTreeObserver();
    // Runs once after the first layout to move the checked state and focus to the flagged item; it
    // unregisters itself first so that later layouts do not repeat it.
    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        dialogGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int selectedPosition = -1;
        // The loop stops at the first flagged item; if no item is flagged, selectedPosition stays
        // -1.
        for (int i = 0; selectedPosition < 0 && i < gridModel.size(); i++) {
          if (gridModel.get(i).isSelected()) {
            selectedPosition = i;
          }
        }
        if (dialogGrid.getChildCount() > selectedPosition) {
          dialogGrid.setItemChecked(selectedPosition, true);
          dialogGrid.requestFocusFromTouch();
          dialogGrid.setSelection(selectedPosition);
        }
      }
    });
    builder.setView(rootView);
    Dialog dialog = builder.create();
    // The window is marked not focusable, so it does not take key focus from the window behind it.
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    return dialog;
  }

  /**
   * Redraws the tiles after item flags change from outside; it does nothing before onCreateDialog
   * has built the adapter.
   */
  public void refreshItems() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  public void setListener(WeakReference<GridDialogListener> listener) {
    this.listener = listener;
  }

  public void setTitle(String title) {
    dialogTitleStr = title;
    showDialogTitle = true;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The layout is set here because the dialog window exists only after creation; it uses the
    // width from onCreateDialog and the full height.
    getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    // Leaves exactly one item flagged. Clearing needsInitialSelection stops the adapter from
    // re-marking tiles that match the saved colour, so these flags become the only source of the
    // selection.
    for (int i = 0; i < gridModel.size(); i++) {
      // set the position selected
      gridModel.get(i).setSelected(i == position);
    }
    ((GridDialogAdapter)adapter).setNeedsInitialSelection(false);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
    // Clears every flag but leaves needsInitialSelection unchanged.
    for (int i = 0; i < gridModel.size(); i++) {
      gridModel.get(i).setSelected(false);
    }
    adapter.notifyDataSetChanged();
  }

  public void setSavedColor(int savedColor) {
    this.savedColor = savedColor;
  }

  /**
   * Binds GridDialogItems to tile views and reuses recycled views through a ViewHolder kept in the
   * view tag.
   */
  private static class GridDialogAdapter extends BaseAdapter {
    private final List<GridDialogItem> gridModel;
    private final LayoutInflater inflater;
    private final int savedColor;
    private int itemHeight;

    private GridDialogAdapter(List<GridDialogItem> gridModel, LayoutInflater inflater, int savedColor, int itemHeight) {
      this.gridModel = gridModel;
      this.inflater = inflater;
      this.savedColor = savedColor;
    }
    /**
     * Stays true until the fragment reports a selection through setNeedsInitialSelection.
     */
    private boolean needsInitialSelection = true;

    @Override
    public int getCount() {
      return gridModel.size();
    }

    @Override
    public Object getItem(int position) {
      return gridModel.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View view = null;
      // Positions outside the list return a null view.
      if (position >= 0 && position < gridModel.size()) {
        final GridDialogItem item;
        if (convertView == null) {
          view = prepareView();
        } else {
          view = convertView;
        }
        // Only views built by prepareView carry this holder tag.
        ViewHolder holder = (ViewHolder) view.getTag();
        Context context = parent.getContext();
        item = gridModel.get(position);
        if (item.isWithIconAndLabel()) {
          holder.label.setTextColor(context.getResources().getColor(item.getForegroundColorId()));
          holder.image.setImageResource(item.getIconId());
        } else {
          holder.label.setVisibility(View.INVISIBLE);
          holder.image.setVisibility(View.INVISIBLE);
        }
        // Compares the tile's resolved background colour with savedColor. Every tile that matches
        // is flagged and checked in the grid, as long as no selection has been reported yet.
        if (needsInitialSelection && context.getResources().getColor(item.getBackgroundColorId()) == savedColor) {
          item.setSelected(true);
          ((GridView) parent).setItemChecked(position, true);
        }
        // The background reflects the selected flag on every bind.
        setItemHighlighted(view, item, item.isSelected());
        // Hover enter highlights the tile; hover exit removes the highlight only from unselected
        // tiles, so the selected tile stays highlighted. Returning false leaves the event
        // unconsumed.
        view.setOnHoverListener(new View.OnHoverListener() {
          @Override
          public boolean onHover(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
              setItemHighlighted(view, item, true);
              break;
            case MotionEvent.ACTION_HOVER_EXIT:
              if (!item.isSelected()) {
                setItemHighlighted(view, item, false);
              }
              break;
            }
            return false;
          }
        });
      }
      return view;
    }
    private void setItemHighlighted(View view, GridDialogItem item, boolean focused) {
      // The highlight is the TileDrawable corner in tile_color5. A transparent corner resolves to
      // Color.TRANSPARENT, so an unhighlighted tile draws no triangle.
      view.setBackground(new TileDrawable(view.getContext(), item.getBackgroundColorId(),
          focused ? R.color.tile_color5 : android.R.color.transparent));
    }
    private View prepareView() {
      View view = inflater.inflate(R.layout.view_tile_color_grid_item, null);
      // store the holder with the view.
      ViewHolder viewHolder = new ViewHolder(view);
      view.setTag(viewHolder);
      return view;
    }

    private class ViewHolder {
      protected final ImageView image;
      protected final TextView label;

      public ViewHolder(View view) {
        this.image = (ImageView) view.findViewById(R.id.dialog_icon);
        this.label = (TextView) view.findViewById(R.id.dialog_label);
      }
    }

    public void setNeedsInitialSelection(boolean needsInitialSelection) {
      this.needsInitialSelection = needsInitialSelection;
    }
  }

  /**
   * Receives the dialog together with the background and foreground colour resource ids of the
   * tapped tile.
   */
  public interface GridDialogListener {
    void onDialogActionClicked(DialogFragment dialog, int backgroundColor, int foregroundColor);
  }
}
