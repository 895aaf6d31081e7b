/*
 * A yes-or-no check polled through isMet, with NEVER as a shared constant that always answers
 * false.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public interface Condition {

    Condition NEVER = new Condition() {
        @Override
        public boolean isMet() {
            return false;
        }
    };

    boolean isMet();

}
