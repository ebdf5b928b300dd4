/*
 * Lists the outcomes an action level evaluation can take, with Inactive meaning no result.
 */
package com.jalradex.export.actionlevel;

public enum Evaluation
{
    Inactive,
    InvalidConfig,
    Pass,
    Fail,
    Inconclusive
}
