package ch.talnofen.ppam.androidautomagic.model.flow;

import java.util.HashMap;

/**
 * Counts the executions of each flow and sums their running times, keyed by flow name, since the
 * service started or the last reset.
 */
public class FlowStatistics {

    private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

    private final HashMap<String, Long> durations = new HashMap<String, Long>();

    public void recordExecution(Flow flow) {
        Integer count = counts.get(flow.getName());
        // Keyed by name, so flows with the same name share one count, and a renamed flow starts a
        // new entry.
        counts.put(flow.getName(), count == null ? 1 : count + 1);
    }

    public void recordExecutionTime(Flow flow, long elapsedTime) {
        Long duration = durations.get(flow.getName());
        // For example, runs of 120 and 80 ms sum to 200.
        durations.put(flow.getName(), duration == null ? elapsedTime : duration + elapsedTime);
    }

    public HashMap<String, Integer> getCounts() {
        // The live map is returned, so reset also empties what a caller holds.
        return counts;
    }

    /**
     * Total running time of each flow in milliseconds.
     */
    public HashMap<String, Long> getDurations() {
        return durations;
    }

    public void reset() {
        counts.clear();
        durations.clear();
    }
}
