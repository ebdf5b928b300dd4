/*
 * Supplies the text a default template needs: the template name, the report title, and one display
 * name for each column content kind. TemplateUtils.getDefaultTemplate reads each method once to
 * build the default header, main and other fields.
 */
package com.jalradex.export.template;

public interface TemplateData
{
    String getDefaultTemplateName();

    String getReportTitle();

    String getHeaderDateColumnName();

    String getHeaderSerialColumnName();

    String getHeaderCustomerColumnName();

    String getHeaderProjectColumnName();

    String getHeaderInspectorColumnName();

    String getTestDateColumnName();

    String getTestIdColumnName();

    String getSampleIdColumnName();

    String getGradeMatchColumnName();

    String getPassFailColumnName();

    String getUnitTypeColumnName();

    String getModeColumnName();

    String getDisplaySigmaColumnName();

    String getLodSigmaColumnName();

    String getLatitudeColumnName();

    String getLongitudeColumnName();

    String getRealTimeColumnName();

    String getLiveTimeColumnName();

    String getIsAveragedColumnName();
}
