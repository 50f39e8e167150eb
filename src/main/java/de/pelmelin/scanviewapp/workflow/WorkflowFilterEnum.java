/*
 * Names three workflow mail filter choices as enum constants.
 */
package de.pelmelin.scanviewapp.workflow;

public enum WorkflowFilterEnum {
    WORKFLOW_FILTER_ALL, WORKFLOW_FILTER_WORKFLOW, WORKFLOW_FILTER_WORKFLOW_NOT_DONE
}
