/*
 * Shows a menu of icon cells in a six-column grid and centres short item lists by padding them
 * with disabled placeholder items. The static show methods build the fragment, lay the items out
 * through setDialogItems, attach a weakly held listener and display it. onCreateDialog then binds
 * gridModel to GridDialogAdapter. Selection is kept in two places that stay in step:
 * selectedPosition and the selected flag of each GridDialogItem, which onItemSelected rewrites and
 * the adapter turns into highlighting. D-pad keys, touches and clicks all pass through
 * onItemSelected, and clicks report the item's action code to the listener.
 */
package com.weldenor.aladdinsettopbox.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GlobalMenuDialog extends DialogFragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
    View.OnTouchListener {

  /**
   * Columns per grid row. setDialogItems also caps the menu at two rows, so it accepts at most 12
   * items.
   */
  private static final int MAX_COLUMN_COUNT = 6;
  private BaseAdapter adapter;

  private List<GridDialogItem> gridModel;
  private WeakReference<GridDialogListener> listener;
  private GridView dialogGrid;
  private int width;

  private String dialogTitleStr = null;

  private boolean showDialogTitle = false;

  /**
   * Grid index of the highlighted cell, placeholders included, so it can differ from the caller's
   * item index.
   */
  private int selectedPosition;

  public GlobalMenuDialog() {
    // Keeps this instance, and with it gridModel and the listener, which live only in fields, when
    // the activity is recreated.
    setRetainInstance(true);
  }

  public void setDialogItems(List<GridDialogItem> dialogItems) {
    setDialogItems(dialogItems, 0);
  }

  /**
   * Fills gridModel from dialogItems. Sizes 0 or above 12 leave the model empty. position indexes
   * dialogItems and is shifted by the placeholders before that item.
   */
  private void setDialogItems(List<GridDialogItem> dialogItems, int position) {
    int size = dialogItems.size();
    gridModel = new ArrayList<>();
    if (size == 0 || size > MAX_COLUMN_COUNT * 2) {
      Log.w("GlobalMenuDialog", String.format("Incompatible menu items size (%d)!", size));
      return;
    }
    selectedPosition = position;

    // start is the first item the final loop copies; the two-row branch moves it past the items it
    // has already placed in row one.
    int start = 0;
    // For 1 to 4 items, (6 - size) / 2 leading placeholders centre the row: 3 items get one
    // placeholder, so item 0 sits at cell 1 and selectedPosition becomes position + 1. Sizes 5, 6,
    // 11 and 12 take neither branch and are copied without padding.
    if (size < (MAX_COLUMN_COUNT - 1)) {
      // Place one row horizontally
      selectedPosition += addEmptyMenuItems((MAX_COLUMN_COUNT - size) / 2);
    } else if (size > MAX_COLUMN_COUNT && size < (2 * MAX_COLUMN_COUNT - 1)) {
      // Split items over two rows, padded with empty items
      int count = (2 * MAX_COLUMN_COUNT - size) / 4;
      // Worked case, 8 items: count is 4 / 4 = 1, so row one is placeholder, items 0-3,
      // placeholder, and row two is placeholder, items 4-7, which puts item 5 at cell 8. With 9 or
      // 10 items count is 0, and row one holds items 0-5.
      selectedPosition += addEmptyMenuItems(count);
      for (int i = 0; i < MAX_COLUMN_COUNT - (count * 2); ++i) {
        gridModel.add(dialogItems.get(i));
      }
      start = MAX_COLUMN_COUNT - (count * 2);
      int midRow = addEmptyMenuItems(count);
      // A count of 0 means row one is full; it is recomputed as (12 - size) / 2, which is 1 for 9
      // or 10 items, to indent row two by one cell.
      if (count == 0) {
        count = (MAX_COLUMN_COUNT * 2 - size) / 2;
      }
      midRow += addEmptyMenuItems(count);
      // An item of row two also follows the placeholders between the rows.
      if (position >= start) {
        selectedPosition += midRow;
      }
    }

    for (int i = start; i < size; ++i) {
      gridModel.add(dialogItems.get(i));
    }

    // Sets only the model's selected flags; adapter is still null here, so nothing is redrawn
    // until onCreateDialog binds the grid.
    onItemSelected(null, null, selectedPosition, 0);
  }

  /**
   * Adds empty menu item to dialog model.
   *
   * @param emptyItemsNumber A number of empty menu items which must be added to model
   * @return A number of added items.
   */
  private int addEmptyMenuItems(int emptyItemsNumber) {
    int i;
    for (i = 0; i < emptyItemsNumber; ++i) {
      gridModel.add(new GridDialogItem(false));
    }
    // Equals emptyItemsNumber, or 0 when it is negative, so callers can add the result straight to
    // selectedPosition.
    return i;
  }

  @SuppressLint("NewApi")
  private void copySystemUiVisibility() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getActivity().getWindow().getDecorView().setSystemUiVisibility(
          getActivity().getWindow().getDecorView().getSystemUiVisibility());
    }
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    width = size.x;

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.full_screen_dialog);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View root = inflater.inflate(R.layout.grid_dialog_menu, null);
    // The adapter reads the same list object, so selection flags written later appear after
    // notifyDataSetChanged.
    adapter = new GridDialogAdapter(gridModel, inflater, getActivity());
    // The title view keeps its layout state unless setTitle ran before the dialog was created.
    if (showDialogTitle) {
      TextView dialogTitle = (TextView) root.findViewById(R.id.dialog_title);
      dialogTitle.setText(dialogTitleStr);
      dialogTitle.setVisibility(View.VISIBLE);
    }
    dialogGrid = (GridView) root.findViewById(R.id.dialog_grid);
    dialogGrid.setNumColumns(MAX_COLUMN_COUNT);
    dialogGrid.setAdapter(adapter);
    // Full display width, matching the window width that onStart sets.
    dialogGrid.getLayoutParams().width = width;
    dialogGrid.setOnItemClickListener(this);
    dialogGrid.setOnItemSelectedListener(this);
    dialogGrid.setOnTouchListener(this);
    dialogGrid.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);

    dialogGrid.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override public void onGlobalLayout() {
            // One-shot: it unregisters itself on the first layout pass. Then, if the cell at
            // selectedPosition has been laid out, it checks, focuses and selects that cell and
            // performs a click on the grid.
            dialogGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (dialogGrid.getChildCount() > selectedPosition) {
              dialogGrid.setItemChecked(selectedPosition, true);
              dialogGrid.requestFocusFromTouch();
              dialogGrid.setSelection(selectedPosition);
              dialogGrid.performClick();
            }
          }
        });

    dialogGrid.setOnKeyListener(new View.OnKeyListener() {

      // True while a key-down has reached this listener and its key-up is pending. A key-up with
      // no preceding down here is handled as a press, and a key-up after a handled down only
      // resets the flag, so each press is handled once.
      private boolean lastKeyDown;

      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          lastKeyDown = true;
          consumed = onKeyDown(v, keyCode);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
          if (!lastKeyDown) {
            consumed = onKeyDown(v, keyCode);
          } else {
            lastKeyDown = false;
          }
        }
        return consumed;
      }
    });

    builder.setView(root);

    Dialog dialog = builder.create();
    // Created non-focusable; show clears the flag after copying the activity's system UI
    // visibility onto the dialog window.
    dialog.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    return dialog;
  }

  /**
   * Decides whether to block the grid's own navigation. It returns true when the target cell is a
   * placeholder, and false when the target is a real item or lies outside the list, so GridView
   * moves normally. With no grid selection yet, it starts from selectedPosition and sets the
   * selection itself. Example: with three items in cells 1-3, LEFT from cell 1 targets placeholder
   * cell 0 and is consumed, so focus stays put.
   */
  private boolean onKeyDown(View v, int keyCode) {
    int currentItemPosition = ((GridView) v).getSelectedItemPosition();
    boolean isInitial = false;
    if (currentItemPosition < 0) {
      currentItemPosition = this.selectedPosition;
      isInitial = true;
    }
    int newItemPosition = -1;
    int size = gridModel.size();
    // UP leaves newItemPosition at -1, which returns false and leaves the key to GridView; DOWN
    // adds one row of six cells.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        // do nothing
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        newItemPosition = currentItemPosition - 1;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        newItemPosition = currentItemPosition + 1;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        newItemPosition = currentItemPosition + MAX_COLUMN_COUNT;
        break;
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER:
        newItemPosition = currentItemPosition;
        break;
    }
    if (newItemPosition > -1 && newItemPosition < size) {
      if (isInitial) {
        ((GridView) v).setItemChecked(newItemPosition, true);
        v.requestFocusFromTouch();
        ((GridView) v).setSelection(newItemPosition);
      }
    } else {
      return false;
    }
    return !gridModel.get(newItemPosition).isEnabled();
  }

  private void setListener(WeakReference<GridDialogListener> listener) {
    this.listener = listener;
  }

  /**
   * Call before the dialog is created; onCreateDialog reads the title only once.
   */
  public void setTitle(String title) {
    this.dialogTitleStr = title;
    this.showDialogTitle = true;
  }

  @Override public void onStart() {
    super.onStart();
    getDialog().getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Recorded before highlighting, so onNothingSelected later restores this cell.
    selectedPosition = position;
    onItemSelected(parent, view, position, id);
    GridDialogListener listener = this.listener.get();
    if (listener != null) {
      listener.onDialogActionClicked(this, gridModel.get(position).getActionCode());
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Exactly one model item, the one at position, ends up selected; an out-of-range position
    // clears them all.
    for (int i = 0; i < gridModel.size(); ++i) {
      gridModel.get(i).setSelected(i == position);
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override public void onNothingSelected(AdapterView<?> parent) {
    for (int i = 0; i < gridModel.size(); ++i) {
      gridModel.get(i).setSelected(false);
    }
    // Instead of leaving nothing highlighted, falls back to the last remembered cell, so the
    // highlight stays there when the grid drops its selection.
    if (selectedPosition > -1) {
      onItemSelected(null, null, selectedPosition, 0);
    } else if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    int action = motionEvent.getActionMasked();
    float currentXPosition = motionEvent.getX();
    float currentYPosition = motionEvent.getY();
    // pointToPosition gives -1 outside any cell; the checks below also ignore placeholders.
    int position = dialogGrid.pointToPosition((int) currentXPosition, (int) currentYPosition);
    if (position > -1 && position < gridModel.size() && gridModel.get(position).isEnabled()) {
      View hoverView = dialogGrid.getChildAt(position);
      // A press remembers and highlights the cell under the finger; a cancel goes through
      // onNothingSelected, which restores selectedPosition. Returning false lets the grid go on to
      // handle the touch, clicks included.
      if (action == MotionEvent.ACTION_DOWN) {
        selectedPosition = position;
        onItemSelected(dialogGrid, hoverView, position, 0);
      } else if (action == MotionEvent.ACTION_CANCEL) {
        onNothingSelected(dialogGrid);
      }
    }
    return false;
  }

  /**
   * Show menu dialog.
   *
   * @param gridModel A list of menu model items which must be shown
   * @param listener A menu click listener
   * @param activity A current activity
   * @param dialogTag A unique dialog tag
   */
  public static void show(List<GridDialogItem> gridModel, WeakReference<GridDialogListener> listener, Activity activity,
      String dialogTag) {
    show(gridModel, 0, listener, activity, dialogTag);
  }

  /**
   * Show menu dialog.
   *
   * @param gridModel A list of menu model items which must be shown
   * @param position Initially selected item position
   * @param listener A menu click listener
   * @param activity A current activity
   * @param dialogTag A unique dialog tag
   */
  public static void show(List<GridDialogItem> gridModel, int position, WeakReference<GridDialogListener> listener, Activity activity,
      String dialogTag) {
    GlobalMenuDialog df = new GlobalMenuDialog();
    df.setDialogItems(gridModel, position);
    df.setListener(listener);
    df.show(activity.getFragmentManager(), dialogTag);
    // Runs the show transaction now, so getDialog() on the next line already returns the created
    // dialog.
    activity.getFragmentManager().executePendingTransactions();
    df.getDialog().getWindow().getDecorView()
        .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
    // The flag is cleared only after the system UI visibility has been copied, so the dialog can
    // take key focus with the activity's system bar state already applied.
    df.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  private static class GridDialogAdapter extends BaseAdapter {

    private final List<GridDialogItem> gridModel;
    private final LayoutInflater inflater;
    private final Context context;

    private GridDialogAdapter(List<GridDialogItem> gridModel,
        LayoutInflater inflater, Context context) {
      this.gridModel = gridModel;
      this.inflater = inflater;
      this.context = context;
    }

    /**
     * Together with isEnabled, tells the grid that placeholder cells are disabled, so it does not
     * treat them as clickable items.
     */
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      return gridModel.get(position).isEnabled();
    }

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
    public View getView(int position, View convertView, ViewGroup parent) {
      if (position < 0 || position >= gridModel.size()) {
        return null;
      }
      View rawView;
      // Recycled cells already carry a ViewHolder tag from prepareView, so findViewById runs only
      // once per cell view.
      if (convertView == null) {
        rawView = prepareView();
      } else {
        rawView = convertView;
      }
      final ViewHolder holder = (ViewHolder) rawView.getTag();
      final GridDialogItem item = gridModel.get(position);

      // Placeholders become INVISIBLE rather than GONE, so they still take up their cell's space.
      if (!item.isEnabled()) {
        holder.label.setVisibility(View.INVISIBLE);
        holder.image.setVisibility(View.INVISIBLE);
        return rawView;
      }
      // A recycled cell may have been a placeholder or an item without a label.
      holder.label.setVisibility(View.VISIBLE);
      holder.image.setVisibility(View.VISIBLE);
      // A string label wins over labelId; a labelId of -1 means no label, and the label view is
      // then removed from the layout with GONE.
      if (item.getLabel() != null) {
        holder.label.setText(item.getLabel());
      } else {
        if (item.getLabelId() == -1) {
          holder.label.setVisibility(View.GONE);
        } else {
          holder.label.setText(item.getLabelId());
        }
      }

      // The selected cell also requests focus each time it is bound.
      if (item.isSelected()) {
        setItemHighlighted(true, holder, item);
        rawView.requestFocus();
      } else {
        setItemHighlighted(false, holder, item);
      }
      // Each bind replaces the hover listener left by the cell's previous item; hover-exit keeps
      // the highlight on the selected item.
      rawView.setOnHoverListener(new View.OnHoverListener() {

        @Override
        public boolean onHover(View view, MotionEvent event) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
              setItemHighlighted(true, holder, item);
              break;
            case MotionEvent.ACTION_HOVER_EXIT:
              if (!item.isSelected()) {
                setItemHighlighted(false, holder, item);
              }
              break;
          }
          return false;
        }
      });

      return rawView;
    }

    private void setItemHighlighted(boolean highlight, ViewHolder holder, GridDialogItem item) {
      // Detaches the outgoing drawable's callback before replacing it, so that drawable no longer
      // refers to this view.
      if (holder.image.getDrawable() != null) {
        holder.image.getDrawable().setCallback(null);
      }
      if (highlight) {
        // Highlighted cells show the drawable that Utils.getColoredDrawable returns for the icon
        // and global_menu_item_selected, with a selected, bold label.
        holder.image.setImageDrawable(Utils.getColoredDrawable(context,
            item.getIconId(),
            context.getResources().getColor(R.color.global_menu_item_selected)));
        holder.label.setSelected(true);
        holder.label.setTypeface(null, Typeface.BOLD);
      } else {
        holder.image.setImageResource(item.getIconId());
        holder.label.setSelected(false);
        holder.label.setTypeface(null);
      }
    }

    private View prepareView() {
      View view = inflater.inflate(R.layout.grid_dialog_item, null);
      ViewHolder viewHolder = new ViewHolder(view);
      view.setTag(viewHolder);
      return view;
    }

    private class ViewHolder {

      protected final ImageView image;
      protected final TextView label;

      public ViewHolder(View view) {
        image = (ImageView) view.findViewById(R.id.dialog_icon);
        label = (TextView) view.findViewById(R.id.dialog_label);
      }
    }
  }

  public interface GridDialogListener {

    /**
     * Callback for menu item actions
     *
     * @param dialog Current dialog
     * @param actionCode Clicked item action code
     */
    void onDialogActionClicked(DialogFragment dialog, int actionCode);
  }
}
