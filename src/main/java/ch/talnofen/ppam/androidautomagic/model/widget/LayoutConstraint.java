/*
 * Property keys for EmptyElement's fill: on or off, colour, rounded corners with two radii, and
 * four margins, each tied to a value type. Keys are lowercase constant names, e.g. MARGINLEFT
 * gives "marginleft".
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum LayoutConstraint implements Property
{
  NAME(PropertyType.STRING, true),
  FILL(PropertyType.BOOLEAN),
  FILLCOLOR(PropertyType.COLOR),
  ROUNDEDCORNERS(PropertyType.BOOLEAN),
  CORNERRADIUSX(PropertyType.DOUBLE),
  CORNERRADIUSY(PropertyType.DOUBLE),

  MARGINLEFT(PropertyType.DOUBLE),
  MARGINRIGHT(PropertyType.DOUBLE),
  MARGINTOP(PropertyType.DOUBLE),
  MARGINBOTTOM(PropertyType.DOUBLE);

  private String key;
  private PropertyType type;
  private boolean required;
  private LabeledEnumValue[] allowedValues;

  LayoutConstraint(PropertyType type)
  {
    this(type, false);
  }

  LayoutConstraint(PropertyType type, boolean required)
  {
    key = name().toLowerCase();
    this.type = type;
    this.required = required;
  }

  public String getKey()
  {
    return key;
  }

  public boolean isHidden()
  {
    // Only NAME sets the flag, so it alone reports hidden.
    return required;
  }

  public PropertyType getType()
  {
    return type;
  }

  public LabeledEnumValue[] getOptions()
  {
    return allowedValues;
  }

  public String[] getOptionNames()
  {
    // Returns null when there are no options; otherwise the option labels in array order.
    if (allowedValues == null)
    {
      return null;
    }

    String[] result = new String[allowedValues.length];

    for (int i = 0; i < allowedValues.length; i++)
    {
      result[i] = allowedValues[i].getValue();
    }

    return result;
  }
}
