/*
 * Per-parse state handed to every readXml call: the importing and overwrite flags that FlowDataXml
 * reads, a depth counter that importData checks before making a backup, and the ImportResult that
 * collects names.
 */
package ch.talnofen.ppam.androidautomagic.parse;

public class ImportState {

  private boolean importing = false;
  private boolean overwrite = false;
  private int depth;

  private ImportResult result = new ImportResult();

  public boolean isImporting() {
    return importing;
  }

  public void setImporting(boolean importing) {
    this.importing = importing;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  public ImportResult getResult() {
    return result;
  }

  public int getDepth() {
    return depth;
  }

  public void incrementDepth() {
    depth++;
  }

  public void decrementDepth() {
    depth--;
  }
}
