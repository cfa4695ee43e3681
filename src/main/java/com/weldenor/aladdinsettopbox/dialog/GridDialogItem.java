/*
 * Holds one menu cell. The cell is either an icon with an action code and a label given as a
 * resource id or a string, a color-theme entry whose icon and colors come from ColorTheme, or a
 * placeholder built with the boolean constructor. GlobalMenuDialog writes the selected flag and
 * reads enabled to skip placeholders.
 */
package com.weldenor.aladdinsettopbox.dialog;

import com.weldenor.aladdinsettopbox.settings.ColorTheme;

public class GridDialogItem {

  /**
   * -1 means no label resource; GlobalMenuDialog then hides the label unless a string label is
   * set.
   */
  private int labelId = -1;
  private int iconId = -1;
  private int actionCode;
  private boolean withIconAndLabel = false;
  private boolean selected;
  private boolean enabled = true;
  private ColorTheme colorTheme;
  private String label;

  public GridDialogItem(int iconId, int actionCode, int labelId) {
    this.iconId = iconId;
    this.actionCode = actionCode;
    this.labelId = labelId;
  }

  public GridDialogItem(int iconId, int actionCode, String label) {
    this.iconId = iconId;
    this.actionCode = actionCode;
    this.label = label;
  }

  public GridDialogItem(ColorTheme colorTheme) {
    this.colorTheme = colorTheme;
  }

  public GridDialogItem(ColorTheme colorTheme, boolean iconAndLabel) {
    this.colorTheme = colorTheme;
    this.withIconAndLabel = iconAndLabel;
  }

  public GridDialogItem(boolean isEnabled) {
    this.enabled = isEnabled;
  }

  private int getForegroundColorTheme() {
    return colorTheme.getForegroundColorTheme();
  }

  public int getIconId() {
    // With a color theme, the icon comes from ColorTheme.THEME_DRAWABLES, keyed by the theme's
    // foreground color theme, and iconId is ignored.
    return this.colorTheme == null ? iconId : ColorTheme.THEME_DRAWABLES.get(getForegroundColorTheme());
  }

  public int getActionCode() {
    return actionCode;
  }

  /**
   * Reads colorTheme, which only the two ColorTheme constructors set.
   */
  public int getBackgroundColorId() {
    return colorTheme.getBackgroundColorId();
  }

  public int getLabelId() {
    return labelId;
  }

  public String getLabel() {
    return label;
  }

  public int getForegroundColorId() {
    return ColorTheme.THEME_FOREGROUND_COLORS.get(getForegroundColorTheme());
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isWithIconAndLabel() {
    return withIconAndLabel;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
