/*
 * Enumerates the hint kinds, each tied to the string resource ID of its display text.
 */
package ch.talnofen.ppam.androidautomagic.util.annotation;

import ch.talnofen.ppam.androidautomagic.R;

public enum SupportHintType
{
   UNOFFICIAL (R.string.support_hint_unofficial),
   ROOT (R.string.support_hint_root),
   ROOT_OR_ADB_PERMISSION (R.string.support_hint_root_or_adb_permission);

   private int textID;

   SupportHintType(int textID)
   {
      this.textID = textID;
   }

   /**
    * Returns the resource ID, not the resolved text.
    */
   public int getTextID()
   {
      return textID;
   }
}
