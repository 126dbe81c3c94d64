/*
 * Holds one scheduled local notification and converts it to and from JSON. The constructor first
 * reads channel, identifier, icon and target class, using defaults where they are missing. It then
 * reads the required fire date, ticker, title and body, and copies any custom data object into a
 * Hashtable. to_json writes the same keys back, plus the pressed flag. The scheduler uses hashCode
 * both as the alarm request code and as the key passed in the alarm intent, while id() hashes only
 * the identifier.
 */
package com.drarotra;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class LocalNotification 
{
  /**
   * SimpleDateFormat is not thread-safe, and this shared instance is used by every parse and
   * format.
   */
  public  static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * These key names are shared by the constructor and to_json; renaming one means the constructor
   * no longer finds the field that to_json wrote.
   */
  private static final String           JSON_KEY_CHANNEL_ID = "channel_id";
  private static final String           JSON_KEY_CHANNEL_TITLE = "channel_title";
  private static final String           JSON_KEY_IDENTIFIER = "identifier_name";
  private static final String           JSON_KEY_ICON_NAME = "icon_name";
  private static final String           JSON_KEY_FIRE_DATE = "fire_date";
  private static final String           JSON_KEY_TICKER_TEXT = "ticker_text";
  private static final String           JSON_KEY_ALERT_TITLE = "alert_title";
  private static final String           JSON_KEY_ALERT_BODY = "alert_body";
  private static final String           JSON_KEY_CUSTOM_DATA = "custom_data";
  private static final String           JSON_KEY_WAS_PRESSED = "was_pressed";
  public  static final String           JSON_KEY_CONTEXT_CLASS_NAME = "context_class_name";
  public  static final String           JSON_KEY_HASH_CODE = "hash_code";
  
  /**
   * Defaults used when the optional keys are absent; DEFAULT_ALERT_TYPE fills in the identifier.
   */
  public  static final String           DEFAULT_CHANNEL_TITLE = "Game Notifications";
  public  static final String           DEFAULT_CHANNEL_ID = "game_circus";
  public  static final String           DEFAULT_ALERT_TYPE = "default";
  public  static final String           DEFAULT_ICON_NAME = "default_notification_icon";
  
  public  Date                          m_fire_date;
  /**
   * The fire date as epoch milliseconds, taken from m_fire_date and used for alarm scheduling and
   * hashing.
   */
  public  long                          m_fire_time_ms_since_epoch;
  public  String                        m_channel_id;
  public  String                        m_channel_title;
  public  String                        m_identifier;
  public  String                        m_icon_name;
  public  String                        m_ticker_text;
  public  String                        m_alert_title;
  public  String                        m_alert_body;
  public  Hashtable<String, Object>     m_custom_data;
  public  boolean                       m_was_pressed;
  public  String                        m_target_class;
  
  /**
   * Throws if the string is not valid JSON. Problems with individual fields are only logged by the
   * JSONObject constructor.
   */
  public LocalNotification(String json) throws Exception
  {
    this(new JSONObject(json));
  }
  
  public LocalNotification(JSONObject json)
  {
    try
    {
      m_channel_id = json.has(LocalNotification.JSON_KEY_CHANNEL_ID) ? json.getString(LocalNotification.JSON_KEY_CHANNEL_ID) : LocalNotification.DEFAULT_CHANNEL_ID;
      m_channel_title = json.has(LocalNotification.JSON_KEY_CHANNEL_TITLE) ? json.getString(LocalNotification.JSON_KEY_CHANNEL_TITLE) : LocalNotification.DEFAULT_CHANNEL_TITLE;
      m_identifier = json.has(LocalNotification.JSON_KEY_IDENTIFIER) ? json.getString(LocalNotification.JSON_KEY_IDENTIFIER) : LocalNotification.DEFAULT_ALERT_TYPE;
      m_icon_name = json.has(LocalNotification.JSON_KEY_ICON_NAME) ? json.getString(LocalNotification.JSON_KEY_ICON_NAME) : LocalNotification.DEFAULT_ICON_NAME;
      if(json.has(LocalNotification.JSON_KEY_CONTEXT_CLASS_NAME))
        m_target_class = json.getString(LocalNotification.JSON_KEY_CONTEXT_CLASS_NAME);
      else
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.WARNING, "LocalNotification: constructor: local notification does not have a valid entry for context class name.");
        m_target_class = "";
      }
      // The required fields are read after the optional ones. A missing fire date, ticker, title
      // or body, or a date that does not match the pattern, is logged. It leaves that field and
      // every later field null and the fire time 0, while the values already set above remain. The
      // date is parsed in the device's default time zone.
      m_fire_date = DATE_FORMAT.parse(json.getString(LocalNotification.JSON_KEY_FIRE_DATE));
      m_fire_time_ms_since_epoch = m_fire_date.getTime();
      m_ticker_text = json.getString(LocalNotification.JSON_KEY_TICKER_TEXT);
      m_alert_title = json.getString(LocalNotification.JSON_KEY_ALERT_TITLE);
      m_alert_body = json.getString(LocalNotification.JSON_KEY_ALERT_BODY);
      
      // optJSONObject gives null when custom_data is absent or is not an object, which leaves
      // m_custom_data null. Values are copied as stored, including nested JSON objects.
      JSONObject json_custom_data = json.optJSONObject(LocalNotification.JSON_KEY_CUSTOM_DATA);
      if (null != json_custom_data)
      {
        m_custom_data = new Hashtable<String, Object>();
        Iterator<String> json_keys = json_custom_data.keys();
        while (json_keys.hasNext())
        {
          String k = json_keys.next();
          Object v = json_custom_data.get(k);
          m_custom_data.put(k, v);
        }
      }
    }
    catch(Exception e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotification: constructor: error creating LocalNotification: " + e.getMessage());
    }
  }
  
  @Override 
  public boolean equals(final Object obj) 
  {
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    if (obj.getClass() != getClass())
      return false;
    
    LocalNotification rhs = (LocalNotification) obj;
    // Compares the date and the text fields only; custom data, target class and pressed state are
    // ignored.
    return m_fire_date.equals(rhs.m_fire_date) &&
      m_channel_id.equals(rhs.m_channel_id) &&
      m_channel_title.equals(rhs.m_channel_title) &&
      m_identifier.equals(rhs.m_identifier) &&
      m_ticker_text.equals(rhs.m_ticker_text) &&
      m_alert_title.equals(rhs.m_alert_title) &&
      m_alert_body.equals(rhs.m_alert_body) &&
      m_icon_name.equals(rhs.m_icon_name);
  }
  
  @Override
  public int hashCode()
  {
    // Sums the hashes of some of the fields that equals compares. The int cast keeps only the low
    // 32 bits of the fire time, so 4294967297 ms and 1 ms both contribute 1.
    return (int)m_fire_time_ms_since_epoch + m_ticker_text.hashCode() + m_alert_title.hashCode() + m_alert_body.hashCode() + m_channel_title.hashCode();
  }
  
  public int id()
  {
    // Depends only on the identifier, so notifications that share an identifier also share an id.
    return m_identifier.hashCode();
  }
  
  public String to_json()
  {
    JSONObject return_obj = new JSONObject();
    try
    {
      return_obj.put(LocalNotification.JSON_KEY_CHANNEL_ID, m_channel_id);
      return_obj.put(LocalNotification.JSON_KEY_CHANNEL_TITLE, m_channel_title);
      
      return_obj.put(LocalNotification.JSON_KEY_IDENTIFIER, m_identifier);
      return_obj.put(LocalNotification.JSON_KEY_FIRE_DATE, LocalNotification.DATE_FORMAT.format(m_fire_date));
      return_obj.put(LocalNotification.JSON_KEY_TICKER_TEXT, m_ticker_text);
      return_obj.put(LocalNotification.JSON_KEY_ALERT_TITLE, m_alert_title);
      return_obj.put(LocalNotification.JSON_KEY_ALERT_BODY, m_alert_body);
      return_obj.put(LocalNotification.JSON_KEY_ICON_NAME, m_icon_name);
      // The pressed flag is written as the string "true" or "false". The constructor never reads
      // it, so parsing this output always gives m_was_pressed as false.
      return_obj.put(LocalNotification.JSON_KEY_WAS_PRESSED, (m_was_pressed ? "true" : "false"));
      
      return_obj.put(LocalNotification.JSON_KEY_CONTEXT_CLASS_NAME, m_target_class);
      
      // Custom data is written only when the constructor found a custom_data object.
      if (null != m_custom_data)
      {
        JSONObject custom_data_json = new JSONObject();
        
        Enumeration<String> enumerator = m_custom_data.keys();
        while (enumerator.hasMoreElements())
        {
          String k     = enumerator.nextElement();
          Object v     = m_custom_data.get(k);
          
          custom_data_json.put(k, v);
        }
        
        return_obj.put(LocalNotification.JSON_KEY_CUSTOM_DATA, custom_data_json);
      }
    }
    catch(Exception e)
    {
      // On error, the partly filled object is still returned as a string.
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotification: to_json: error converting LocalNotification to JSON: " + e.getMessage());
    }
    return return_obj.toString();
  }
}
