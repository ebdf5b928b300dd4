/*
 * Describes one exported column: its display name, position index, whether it is selected, and its
 * type and content kinds. Name, index and selection can change after construction, but type and
 * content cannot. Equality and hashing rest on content alone.
 */
package com.jalradex.export.template;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class ColumnItem implements Serializable
{
    private String mName;
    private int mIndex;
    private boolean mIsSelected;
    private Constants.ColumnType mType;
    private Constants.ColumnContent mContent;

    ColumnItem(@Nonnull String name, int index, boolean isSelected, Constants.ColumnType type, Constants.ColumnContent content)
    {
        mIsSelected = isSelected;
        mName = name;
        mIndex = index;
        mType = type;
        mContent = content;
    }

    public String getName()
    {
        return mName;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public boolean isSelected()
    {
        return mIsSelected;
    }

    public Constants.ColumnType getType()
    {
        return mType;
    }

    public Constants.ColumnContent getContent()
    {
        return mContent;
    }

    public void setName(final String name)
    {
        mName = name;
    }

    public void setIndex(final int index)
    {
        mIndex = index;
    }

    public void setSelected(final boolean isSelected)
    {
        mIsSelected = isSelected;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof ColumnItem))
        {
            return false;
        }

        ColumnItem that = (ColumnItem) o;

        // Items with the same content are equal even when their name, index or selection differ,
        // so a hash-based set keeps at most one column per content kind.
        return mContent == that.mContent;
    }

    @Override
    public int hashCode()
    {
        return mContent.hashCode();
    }
}
