/*
 * Hands out increasing int ids, starting at 1, from one shared synchronized instance.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class IdGenerator {

    public final static IdGenerator instance = new IdGenerator();

    private int nextValue = 1;

    private IdGenerator() {
    }

    public synchronized int next() {
        return nextValue++;
    }
}
