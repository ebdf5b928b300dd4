/*
 * Applies add, edit and delete to the template set that a TemplatesAction supplies, and after each
 * change that succeeds, asks the action to save the whole set to file. The set is fetched from the
 * action again on every call, so the action decides whether changes persist in memory between
 * calls.
 */
package com.jalradex.export.template;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplatesHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplatesHelper.class.getSimpleName());

    private TemplatesAction mAction;

    public TemplatesHelper(TemplatesAction templatesAction)
    {
        mAction = templatesAction;
    }

    public boolean addTemplate(Template template)
    {
        TemplatesSet templatesSet = mAction.getTemplatesSet();

        // Saves only when the set accepted the template; if the name is already present, add
        // returns false and nothing is written.
        if (templatesSet.add(template))
        {
            mAction.saveTemplatesToFile(templatesSet);
            return true;
        }

        return false;
    }

    public boolean editTemplate(@Nonnull String oldName, @Nonnull Template newTemplate)
    {
        TemplatesSet templatesSet = mAction.getTemplatesSet();

        if (templatesSet.editTemplate(oldName, newTemplate))
        {
            mAction.saveTemplatesToFile(templatesSet);
            return true;
        }

        return false;
    }

    public void deleteTemplate(String name)
    {
        TemplatesSet templatesSet = mAction.getTemplatesSet();

        if (templatesSet.removeByName(name))
        {
            mAction.saveTemplatesToFile(templatesSet);
        }
    }

    public TemplatesSet getTemplatesSet()
    {
        return mAction.getTemplatesSet();
    }

    public interface TemplatesAction
    {
        TemplatesSet getTemplatesSet();

        void saveTemplatesToFile(TemplatesSet templatesSet);
    }
}
