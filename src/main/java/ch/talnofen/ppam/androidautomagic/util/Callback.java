/*
 * Defines a no-argument action; EMPTY is a shared instance whose invoke does nothing.
 */
package ch.talnofen.ppam.androidautomagic.util;

public interface Callback {

    Callback EMPTY = new Callback() {
        @Override
        public void invoke() {
            
        }
    };
    
    void invoke();
}
