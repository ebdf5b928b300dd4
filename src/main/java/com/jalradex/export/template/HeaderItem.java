package com.jalradex.export.template;

import javax.annotation.Nonnull;

/**
 * A report header field: a ColumnItem of type Header.
 */
public class HeaderItem extends ColumnItem
{
    HeaderItem(@Nonnull String name, int index, boolean isSelected, Constants.ColumnContent content)
    {
        super(name, index, isSelected, Constants.ColumnType.Header, content);
    }
}
