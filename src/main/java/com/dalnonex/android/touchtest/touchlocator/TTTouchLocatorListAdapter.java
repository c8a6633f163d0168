/*
 * Feeds a list view with locator strings, one row per string, each row a single-line TextView with
 * black text on white, cut in the middle when too long.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TTTouchLocatorListAdapter extends BaseAdapter
{
  /**
   * Locators.
   */
  private List<String> locators;

  /**
   * Size of the text to display.
   */
  private int textSize;

  /**
   * Constructs an instance of {@link TTTouchLocatorListAdapter}.
   *
   * @param locators The locators.
   * @param textSize The size of the text to display.
   */
  public TTTouchLocatorListAdapter(List<String> locators, final int textSize)
  {
    // The list is kept by reference rather than copied, and setLocators later refills this same
    // list.
    this.locators = locators;
    this.textSize = textSize;
  }

  @Override
  public int getItemViewType(final int position)
  {
    return super.getItemViewType(position);
  }

  @Override
  public int getCount()
  {
    // A null list counts as empty; getItem, getItemId and getView still index the list directly.
    return this.locators == null ? 0 : this.locators.size();
  }

  @Override
  public Object getItem(final int i)
  {
    return this.locators.get(i);
  }

  @Override
  public long getItemId(final int i)
  {
    // The id is the string's hash code, so two equal locators get the same id.
    return this.locators.get(i).hashCode();
  }

  @Override
  public View getView(final int i, final View view, final ViewGroup viewGroup)
  {
    TextView res;

    // A recycled TextView is reused as is, since every row is styled the same and only its text
    // changes.
    if (view != null && view instanceof TextView)
    {
      res = (TextView) view;
    }
    else
    {
      res = new TextView(TTTouchLocator.getTouchLocatorActions().getCurrentActivity().getActivity());
      // Rows are created with the current activity from the touch locator actions as their
      // context.
      res.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.MATCH_PARENT));
      res.setTextColor(Color.BLACK);
      res.setBackgroundColor(Color.WHITE);
      res.setTextSize(this.textSize);
      // Padding is the popover's content padding on the left and bottom and half of it on the top
      // and right.
      res.setPadding(TTTouchLocatorPopover.contentPadding, TTTouchLocatorPopover.contentPadding / 2,
        TTTouchLocatorPopover.contentPadding / 2, TTTouchLocatorPopover.contentPadding);
      res.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      res.setSingleLine(true);
    }

    res.setText(this.locators.get(i));
    return res;
  }

  public void setLocators(List<String> locators)
  {
    // Replaces the contents in place and tells the list its data is invalid, so every row is
    // rebuilt from the new strings.
    this.locators.clear();
    this.locators.addAll(locators);
    this.notifyDataSetInvalidated();
  }
}
