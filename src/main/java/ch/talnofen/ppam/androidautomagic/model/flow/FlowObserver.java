package ch.talnofen.ppam.androidautomagic.model.flow;

/**
 * Callback for changes to a flow as a whole or to a single item within it.
 */
public interface FlowObserver {

  void onFlowChanged(Flow flow);

  void onTargetChanged(FlowItem flowItem);

}
