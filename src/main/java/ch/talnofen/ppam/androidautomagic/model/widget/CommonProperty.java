/*
 * Property keys shared by shapes: name, visibility, position, size, and rotation angle with its
 * pivot offsets, each tied to a value type. A key is its constant's lowercase name, e.g. ROTATIONX
 * gives "rotationx".
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum CommonProperty implements Property
{
  NAME(PropertyType.STRING, true),
  VISIBLE(PropertyType.BOOLEAN),
  X(PropertyType.DOUBLE),
  Y(PropertyType.DOUBLE),
  WIDTH(PropertyType.DOUBLE),
  HEIGHT(PropertyType.DOUBLE),
  ROTATION(PropertyType.DOUBLE),
  ROTATIONX(PropertyType.DOUBLE),
  ROTATIONY(PropertyType.DOUBLE);

  private String key;
  private PropertyType type;
  private boolean required;
  private LabeledEnumValue[] allowedValues;

  CommonProperty(PropertyType type)
  {
    this(type, false);
  }

  CommonProperty(PropertyType type, boolean required)
  {
    this.required = required;
    key = name().toLowerCase();
    this.type = type;
  }

  public String getKey()
  {
    return key;
  }

  public boolean isHidden()
  {
    // Only NAME is built with the flag set, so it alone reports hidden.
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
    // Null when there are no options; otherwise the option labels in array order.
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
