package com.cylevan.core.syncml.datatypes;

public class FieldDescription
{
  /**
   * vCard2.1 or vCalendar1.0 field description
   */
  public String		fieldName;
  
  /**
   * internal field number
   */
  public int		field;
  
  /**
   * data type
   */
  public int		dataType;
  
  /**
   * maximal field length
   */
  public  int		supportedArrayLength;
  
  /**
   * supported internal field numbers
   */
  public  int[]		supportedArrayFields = null;
  
  /**
   * true: don't use this field
   */
  public  boolean	skipField = false;
  
  public  int[]		supportedAttributs;
  
  /**
   * Gets the list of supported attributes
   * 
   * @return a copy of the supported attributes
   */
  public int[] getSupportedAttributes()
  {
    // Returns a copy, so callers cannot change supportedAttributs. The field must be set first, or
    // a NullPointerException is thrown.
    int[] attribs = new int[supportedAttributs.length];
    System.arraycopy(supportedAttributs, 0, attribs, 0, supportedAttributs.length);
    return attribs;
  }
}
