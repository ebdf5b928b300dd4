package com.jalradex.ngdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class SelectorTestInfoField extends TestInfoField {
  @SerializedName("options")
  @Expose
  private Vector<SelectorOptionValue> mOptions = new Vector<>();

  public SelectorTestInfoField(String name, final boolean persistIfModified, boolean isRequired) {
    super(name, false, persistIfModified, isRequired);
  }

  /**
   * A null argument is ignored, so the current list stays in place.
   */
  public void setOptions(Vector<SelectorOptionValue> options) {
    if (options != null) {
      mOptions = options;
    }
  }

  public Vector<SelectorOptionValue> getOptions() {
    return mOptions;
  }

  @Override
  String getDefinition() {
    return getGson().toJson(this);
  }

  @Override
  public String getTestInfoFieldValue() {
    //find the selected value and return it if it exists
    if (mOptions != null) {
      for (SelectorOptionValue value : mOptions) {
        if (value.isSelected()) {
          return value.getName();
        }
      }
    }

    // An empty string means no option is selected. It is the same result a cleared selection
    // produces.
    return "";
  }

  /**
   * Matching ignores case, and every option whose name matches gets selected. A value that matches
   * no option leaves the current selection unchanged.
   */
  @Override
  public void setTestInfoFieldValue(String value) {
    //if value is null or empty then we remove the selection
    if (StringUtils.isEmpty(value)) {
      //deselect all options
      if (mOptions != null) {
        for (SelectorOptionValue option : mOptions) {
          option.setIsSelected(false);
        }
      }
      return;
    }

    //else we want to make sure that the value exists and that only the specified value is selected
    if (mOptions != null) {

      boolean valueSet = false;
      // Only the last earlier selection seen is remembered. If several were selected, the others
      // stay selected.
      SelectorOptionValue previouslySelectedValue = null;

      //update the selected value and keep track of the previously selected value
      for (SelectorOptionValue option : mOptions) {
        if (value.equalsIgnoreCase(option.getName())) {
          option.setIsSelected(true);
          valueSet = true;
        }
        else if (option.isSelected()) {
          previouslySelectedValue = option;
        }
      }

      //if the specified value exists deselect the previously selected value
      if (valueSet && previouslySelectedValue != null) {
        previouslySelectedValue.setIsSelected(false);
      }
    }
  }

  @Override
  public boolean autoIncrement() {
    return false;
  }
}
