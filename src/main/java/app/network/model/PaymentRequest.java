/*
 * Holds a request's protocol, mode, label, reference and enabled flag, together with an ordered
 * list of CredItem steps that addStep appends to.
 */
package app.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaymentRequest implements Serializable {
    public boolean enabled;
    public String reference;
    public String label;
    public String protocol;
    public String mode;
    public List<CredItem> steps;
    /**
     * protocol and mode start as empty strings and the step list starts empty. label and reference
     * stay null until set.
     */
    public PaymentRequest(){
        enabled = false;
        protocol = "";
        mode = "";
        steps = new ArrayList<CredItem>();
    }

    public void addStep(CredItem step){
        steps.add(step);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Scans the steps in insertion order and returns the first whose type is ARPC and whose mode
     * is SYNC, ignoring case in both tests; a step with a null type or mode is skipped. For steps
     * ARPC/ASYNC, arpc/sync and ARPC/SYNC it returns the second. It returns null when nothing
     * matches or when steps was set to null through the public field. Each element must be
     * non-null, since getType is called on it.
     */
    public CredItem findSyncArpcStep(){
        if(steps != null){
            for(CredItem step: steps){
                if(step.getType() != null){
                    if(step.getType().equalsIgnoreCase("ARPC")){
                        if(step.getMode() != null){
                            if(step.getMode().equalsIgnoreCase("SYNC")){
                                return step;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
