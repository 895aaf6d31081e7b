/*
 * Caches one AudioRecorder per AudioSource in a single shared registry, creating each one the
 * first time it is requested.
 */
package ch.talnofen.ppam.androidautomagic.util;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.AudioRecorder;
import ch.talnofen.ppam.androidautomagiclib.util.AudioSource;

import java.util.EnumMap;

public class ManagerRegistry {

    public static final ManagerRegistry INSTANCE = new ManagerRegistry();

    private EnumMap<AudioSource, AudioRecorder> handlers;

    private ManagerRegistry() {
        handlers = new EnumMap<AudioSource, AudioRecorder>(AudioSource.class);
    }

    /**
     * The ActionManagerService is used only when the recorder for audioSource is first created;
     * later calls return the cached recorder whatever service they pass.
     */
    public AudioRecorder getHandler(ActionManagerService actionManagerService, AudioSource audioSource) {
        AudioRecorder handler = handlers.get(audioSource);
        if (handler == null) {
            //noinspection ObjectAllocationInLoop
            handler = new AudioRecorder(actionManagerService, audioSource);
            handlers.put(audioSource, handler);
        }
        return handler;
    }
}
