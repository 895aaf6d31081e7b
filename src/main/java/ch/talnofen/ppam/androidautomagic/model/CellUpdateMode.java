/*
 * Lists the two cell update modes: per cell area, or on every change.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum CellUpdateMode {

    CELL_AREA,
    ON_EVERY_CHANGE

}
