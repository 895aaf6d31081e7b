/*
 * Pairs a list of action references with the Variables object they came from. The list is kept as
 * passed, so a change made through either holder is seen by both.
 */
package ch.talnofen.ppam.androidautomagic;

import ch.talnofen.ppam.androidautomagic.model.Variables;

import java.util.ArrayList;

public class ActionReferenceBundle {

    private ArrayList<ActionReference> references;
    private Variables source;

    public ActionReferenceBundle(ArrayList<ActionReference> pReferences, Variables pSource) {
        references = pReferences;
        source = pSource;
    }

    public ArrayList<ActionReference> getReferences() {
        return references;
    }

    public Variables getSource() {
        return source;
    }
}
