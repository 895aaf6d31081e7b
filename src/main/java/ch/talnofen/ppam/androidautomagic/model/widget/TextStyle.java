/*
 * Text style choices labelled by lowercase constant name, so BOLD_ITALIC gives "bold_italic";
 * getName returns one shared type name.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum TextStyle implements LabeledEnumValue
{
  NORMAL, BOLD, ITALIC, BOLD_ITALIC;

  private String label;

  TextStyle()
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
    return "TextstyleValue";
  }
}
