/*
 * Hook an incentivized ad adapter implements to react when the application resumes.
 */
package com.drarotra;

public interface GenericIncentivizedAdapter {
    void incentivized_on_application_resume();
}
