/*
 * Holds templates in a hash set, where Template equality makes the name the key. It offers
 * package-private add, remove-by-name and edit operations that TemplatesHelper calls.
 */
package com.jalradex.export.template;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class TemplatesSet
{
    private Set<Template> mTemplates;

    public TemplatesSet()
    {
        mTemplates = new HashSet<>();
    }

    public TemplatesSet(@Nonnull HashSet<Template> templates)
    {
        mTemplates = templates;
    }

    public Set<Template> getTemplates()
    {
        return mTemplates;
    }

    void setTemplates(@Nonnull Set<Template> templates)
    {
        mTemplates = templates;
    }

    boolean add(@Nonnull Template template)
    {
        return mTemplates.add(template);
    }

    boolean removeByName(String name)
    {
        for (Template template : mTemplates)
        {
            if (template.getName().equals(name))
            {
                // Returns right after the removal, so the iterator is never advanced after the set
                // has changed.
                mTemplates.remove(template);
                return true;
            }
        }

        return false;
    }

    boolean editTemplate(@Nonnull String oldName, @Nonnull Template newTemplate)
    {
        // Only a rename needs the duplicate check, and the edit is refused if another template
        // already has the new name. When the name is unchanged, the old entry is removed first so
        // that add succeeds.
        if (!oldName.equals(newTemplate.getName()))
        {
            if (mTemplates.contains(newTemplate))
            {
                return false;
            }
        }

        this.removeByName(oldName);
        return this.add(newTemplate);
    }

    public boolean isEmpty()
    {
        return mTemplates.isEmpty();
    }

    public int getSize()
    {
        return mTemplates.size();
    }
}
