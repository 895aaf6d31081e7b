/*
 * Records which BackgroundTask2 workers belong to which FlowContext, holding both only through
 * weak references so that registration does not keep them alive. register drops entries whose
 * worker or flow has been collected, then appends the new pair. getWorkers returns the live
 * workers for one flow and prunes the same way. Each access to the list happens under the list's
 * own lock.
 */
package ch.talnofen.ppam.androidautomagic.util;

import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WorkerRegistry {

    private static final Logger LOGGER = Logger.getLogger(WorkerRegistry.class.getName());

    private static final WorkerRegistry INSTANCE = new WorkerRegistry();

    private final ArrayList<WorkerInfo> workerInfos = new ArrayList<WorkerInfo>();

    public static WorkerRegistry getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    public void register(FlowContext flowContext, BackgroundTask2<?> worker) {
        synchronized (workerInfos) {
            synchronized (workerInfos) {
                // Pruning on each registration keeps dead entries from piling up. Duplicates are
                // not checked, so registering the same pair twice stores two entries and
                // getWorkers returns that worker twice.
                for (Iterator<WorkerInfo> iterator = workerInfos.iterator(); iterator.hasNext(); ) {
                    WorkerInfo workerInfo = iterator.next();

                    BackgroundTask2<?> currentInfoWorker = workerInfo.workerRef.get();
                    FlowContext currentInfoFlowContext = workerInfo.flowRef.get();
                    if (currentInfoWorker == null || currentInfoFlowContext == null) {
                        iterator.remove();
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "Removed worker");
                        }
                    }
                }
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Queue contains " + workerInfos.size() + " workerInfos");
                }
            }

            workerInfos.add(new WorkerInfo(flowContext, worker));
        }
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    public ArrayList<BackgroundTask2> getWorkers(FlowContext flowContext) {
        synchronized (workerInfos) {
            //noinspection ObjectAllocationInLoop
            ArrayList<BackgroundTask2> workers = new ArrayList<BackgroundTask2>();

            for (Iterator<WorkerInfo> iterator = workerInfos.iterator(); iterator.hasNext(); ) {
                WorkerInfo workerInfo = iterator.next();

                BackgroundTask2<?> currentInfoWorker = workerInfo.workerRef.get();
                FlowContext currentInfoFlowContext = workerInfo.flowRef.get();

                // Flows are compared by identity. Passing null selects workers whose flow has been
                // collected; they are returned once and then pruned by the check below.
                if (currentInfoWorker != null && currentInfoFlowContext == flowContext) {
                    workers.add(currentInfoWorker);
                }

                if (currentInfoWorker == null || currentInfoFlowContext == null) {
                    iterator.remove();
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Removed worker");
                    }
                }
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Queue contains " + workerInfos.size() + " workerInfos");
            }

            // A new list on each call, so callers may change it without touching the registry.
            return workers;
        }
    }

    /**
     * Pairs one flow with one worker. Either reference can clear on its own, and the entry counts
     * as dead as soon as one has.
     */
    private static class WorkerInfo {

        private WeakReference<FlowContext> flowRef;
        private WeakReference<BackgroundTask2> workerRef;

        private WorkerInfo(FlowContext flowContext, BackgroundTask2<?> worker) {
            this.flowRef = new WeakReference<FlowContext>(flowContext);
            this.workerRef = new WeakReference<BackgroundTask2>(worker);
        }
    }
}
