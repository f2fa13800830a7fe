package com.cylevan.core.syncml.datatypes;

/**
 * <code>MimeMessage</code>
 * <p> is a class, which serves to
 * represent a e-mail.
 *
 */
public interface MimeMessage
{
  
  /**
   * Sets the id of this message
   * 
   * @param id the id as string
   */
  public void setID(String id);
  
  /**
   * Gets the ID of this message
   * 
   * @return the ID as string
   */
  public String getID();
  
  /**
   * Sets the date of the message
   * 
   * @param date date of the message
   */
  public void setDate(long date);
  
  /**
   * Gets the date of the message
   * 
   * @return the date as long
   */
  public long getDate();
  
  /**
   * Adds the following header to the mail
   * 
   * @param key header name
   * @param value already encoded header value
   */
  public void setHeader(String key, String value);
  
  /**
   * Gets the value of a mail header
   * 
   * @param key header name
   * @return header value (already encoded)
   */
  public String getHeader(String key);
  
  /**
   * Set the "From" header of the mail
   * 
   * @param from the "From" header value (already encoded)
   */
  public void setFrom(String from);
  
  /**
   * Gets the "From" value
   * 
   * @return the "From" header as already encoded string
   */
  public String getFrom();
  
  /**
   * Sets the "Sender" header
   * 
   * @param sender the "Sender" header value (already encoded)
   */
  public void setSender(String sender);
  
  /**
   * Gets the "Sender" value
   * 
   * @return the "Sender" header as already encoded string
   */
  public String getSender();
  
  /**
   * Set the "To" header of the mail
   * 
   * @param to the "To" header value (already encoded)
   */
  public void setTo(String to);
  
  /**
   * Gets the "To" value
   * 
   * @return the "To" header as already encoded string
   */
  public String getTo();
  
  /**
   * Set the "Subject" header of the mail
   * 
   * @param subject the "Subject" header value (already encoded)
   */
  public void setSubject(String subject);
  
  /**
   * Gets the "Subject" value
   * 
   * @return the "Subject" header as already encoded string
   */
  public String getSubject();
  
  /**
   * Sets the read flag
   * 
   * @param read false if not read, true if mail was already read
   */
  public void setReadFlag(boolean read);
  
  /**
   * Gets the read flag
   * 
   * @return false if not read, true if mail was already read
   */
  public boolean getReadFlag();
  
  /**
   * Sets the content of the mail
   * 
   * @param content already encoded content
   */
  public void setContent(byte[] content);
  
  /**
   * Gets the content of the mail
   * 
   * @return already encoded content
   */
  public byte[] getContent();
}
