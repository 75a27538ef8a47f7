/*
 * Holds the workflow settings an import writes over the imported workflow row, plus optional form
 * details. The public constructor fills the workflow fields, and setFormInfo, if called at all,
 * fills the form fields afterwards.
 */
package com.module.workflow.base.bean;

public class WfInfoBean {

    /**
     * This stays 0 unless setFormInfo runs, and the importer treats only 1 as importing the form.
     */
    private Integer importForm = 0;

    private String workflowName = null;
    private String typeId = null;
    private String subcompanyId = null;
    private String desc = null;
    private String dsporder = null;


    private String formName = null;
    /**
     * Until setFormInfo runs, formId stays -1 and isBill stays 1, and these are the values written
     * when the form is not imported.
     */
    private Integer formId = -1;
    private Integer isBill = 1;

    private WfInfoBean (){}

    public WfInfoBean (String workflowName, String typeId, String subcompanyId, String desc, String dsporder){
        this.workflowName = workflowName;
        this.typeId = typeId;
        this.subcompanyId = subcompanyId;
        this.desc = desc;
        this.dsporder = dsporder;
    }
    public void setFormInfo(String formName, int importForm, int formId, int isBill){
        this.importForm = importForm;
        this.formName = formName;
        this.formId = formId;
        this.isBill = isBill;
    }

    public Integer getImportForm() {
        return importForm;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getSubcompanyId() {
        return subcompanyId;
    }

    public String getDesc() {
        return desc;
    }

    public String getDsporder() {
        return dsporder;
    }

    public String getFormName() {
        return formName;
    }

    public Integer getFormId() {
        return formId;
    }

    public Integer getIsBill() {
        return isBill;
    }
}
