/*
 * Pairs a Flow with a Nameable model given at construction; only the flow can be read back, and
 * the shown code never reassigns either field.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;

public class FlowElementHolder {
    private Flow flowElement;
    private Nameable model;

    public FlowElementHolder(Flow flowElement, Nameable model) {
        this.flowElement = flowElement;
        this.model = model;
    }

    public Flow getFlowElement() {
        return flowElement;
    }
}
