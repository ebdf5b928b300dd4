/*
 * Holds one option of a selector test info field: its name and whether it is currently selected.
 * Gson writes these under the keys "name" and "isSelected".
 */
package com.jalradex.ngdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SelectorOptionValue implements Serializable {
  @SerializedName("name")
  @Expose
  private String mOptionName;

  @SerializedName("isSelected")
  @Expose
  private boolean mIsSelected;

  public SelectorOptionValue(final String name, final boolean isSelected) {
    mOptionName = name;
    mIsSelected = isSelected;
  }

  public void setName(String name) {
    mOptionName = name;
  }

  /**
   * The owning selector field uses this to keep at most one option selected when its value is set.
   */
  public void setIsSelected(final boolean isSelected) {
    mIsSelected = isSelected;
  }

  public String getName() {
    return mOptionName;
  }

  public boolean isSelected() {
    return mIsSelected;
  }
}
