/*
 * Holds one request parameter, a key and a value, optionally with an input stream that marks a
 * file part. It is ordered by key and then value so that OAuth signing can sort parameters.
 */
package ch.talnofen.ppam.androidautomagic.util.httperror;

import java.io.InputStream;

public class TwitterHttpParameter implements Comparable {
   private String key;
   private String value;
   private InputStream inputStream;

   @Override
   public int compareTo(Object paramObject) {
      // Any argument that is not a TwitterHttpParameter throws ClassCastException.
      TwitterHttpParameter paramHttpParameter = (TwitterHttpParameter) paramObject;
      return compareParameters(paramHttpParameter);
   }

   public TwitterHttpParameter(String key, String value) {
      this.key = key;
      this.value = value;
   }

   public TwitterHttpParameter(String key, String value, InputStream inputStream) {
      this.key = key;
      this.value = value;
      this.inputStream = inputStream;
   }

   public String getKey() {
      return this.key;
   }

   public String getValue() {
      return this.value;
   }

   public InputStream getInputStream() {
      return inputStream;
   }

   /**
    * Compares keys first and values only when keys are equal, using String order on the raw text.
    * A null key or value throws NullPointerException.
    */
   public int compareParameters(TwitterHttpParameter paramHttpParameter) {
      int i = this.key.compareTo(paramHttpParameter.getKey());
      if (i == 0) {
         return this.value.compareTo(paramHttpParameter.getValue());
      }
      return i;
   }

   @Override
   public String toString() {
      return "TwitterHttpParameter{" +
            "key='" + key + '\'' +
            ", value='" + value + '\'' +
            ", inputStream=" + inputStream +
            '}';
   }
}
