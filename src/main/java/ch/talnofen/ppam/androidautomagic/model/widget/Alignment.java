/*
 * Horizontal alignment choices; each label is the lowercase constant name, e.g. CENTER gives
 * "center".
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum Alignment implements LabeledEnumValue
{
  LEFT, CENTER, RIGHT;

  private String label;

  private Alignment()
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
    return "AlignValue";
  }
}
