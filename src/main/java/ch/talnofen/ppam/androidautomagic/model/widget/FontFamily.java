/*
 * Built-in font family choices whose lowercase labels, such as "sansserif", TypefaceCache maps to
 * the platform's standard typefaces.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum FontFamily implements LabeledEnumValue
{
  SANSSERIF, SERIF, MONOSPACE;

  private String label;

  FontFamily()
  {
    label = name().toLowerCase();
  }

  @Override
  public String getValue()
  {
    return label;
  }

  @Override
  public String getName()
  {
    return "TypefaceValue";
  }
}
