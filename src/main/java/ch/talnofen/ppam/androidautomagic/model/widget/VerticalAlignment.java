/*
 * Vertical alignment choices; each label is the lowercase constant name, e.g. MIDDLE gives
 * "middle", and getName returns one shared type name.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum VerticalAlignment implements LabeledEnumValue
{
  TOP, MIDDLE, BOTTOM;

  private String label;

  private VerticalAlignment()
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
    return "VerticalTextAlignValue";
  }
}
