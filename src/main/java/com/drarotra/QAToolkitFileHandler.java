/*
 * Lets the game list, read, create, write and delete its files held by the QA toolkit app. Each
 * request is an explicit intent to the toolkit's file provider activity, tagged with the game id
 * and one shared request code. The host activity must forward replies to onActivityResult, which
 * dispatches on the reply's action. Granted content Uris are kept in a name-to-Uri map that reads
 * and writes go through. Creating is a two-step exchange: the bytes wait in a pending map until
 * the reply brings the new file's Uri, and are then written through that map.
 */
package com.drarotra;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class QAToolkitFileHandler
{
  // Supported intent actions
  private static final String INTENT_ACTION_GET_FILE = "com.drarotra.qatoolkit.ACTION_GET_FILE";
  private static final String INTENT_ACTION_GET_ALL_FILES = "com.drarotra.qatoolkit.ACTION_GET_ALL_FILES";
  private static final String INTENT_ACTION_CREATE_FILE = "com.drarotra.qatoolkit.ACTION_CREATE_FILE";
  private static final String INTENT_ACTION_DELETE_FILE = "com.drarotra.qatoolkit.ACTION_DELETE_FILE";

  // Supported intent data keys
  private static final String INTENT_DATA_KEY_FILE_NAME = "FILE_NAME";
  private static final String INTENT_DATA_KEY_INTERNAL_GAME_ID = "GAME_ID";

  /**
   * One code serves all four actions, so replies are told apart only by the action on the returned
   * intent.
   */
  private static final int INTENT_REQUEST_CODE = 3000;
  private static final String QA_TOOLKIT_FILE_PROVIDER_ACTIVITY = "com.drarotra.qatoolkit.activities.FileProviderActivity";

  private static String s_game_id;
  /**
   * Keys are reply paths with the "/QAToolkit/" prefix removed; entries are added by load and
   * create replies and removed by delete replies, never cleared in bulk.
   */
  private static HashMap<String, Uri> s_permitted_files = new HashMap<String, Uri>();
  /**
   * Keyed by the name passed to create_file and looked up by the last path segment of the reply
   * Uri, so the bytes are found only when those two match.
   */
  private static HashMap<String, byte[]> s_pending_create_files = new HashMap<String, byte[]>();
  private static QAToolkitAndroidCallback s_callback_object;

  private static String QATOOLKIT_PATH_PREFIX = "/QAToolkit/";
  /**
   * Must equal the length of the prefix above, 11 characters, or the stripped names will be cut
   * wrongly.
   */
  private static int QATOOLKIT_PATH_PREFIX_LENGTH = 11;

  /**
   * Must run before the other methods, since they send s_game_id and the load reply calls
   * s_callback_object. It also starts an immediate request for every file.
   */
  public static void initialize(String game_id, QAToolkitAndroidCallback callback_object)
  {
    NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "QAToolkitFileHandler: initialize");
    s_game_id = game_id;
    s_callback_object = callback_object;
    load_all_files();
  }

  private static void load_all_files()
  {
    Activity activity = QAToolkitBridge.get_activity();
    Intent intent = new Intent();
    intent.setAction(INTENT_ACTION_GET_ALL_FILES);
    intent.setComponent(new ComponentName(QAToolkitBridge.QA_TOOLKIT_PACKAGE_NAME, QA_TOOLKIT_FILE_PROVIDER_ACTIVITY));
    intent.putExtra(INTENT_DATA_KEY_INTERNAL_GAME_ID, s_game_id);
    activity.startActivityForResult(intent, INTENT_REQUEST_CODE);
  }

  public static void load_file(String file_name)
  {
    Activity activity = QAToolkitBridge.get_activity();
    Intent intent = new Intent();
    intent.setAction(INTENT_ACTION_GET_FILE);
    intent.setComponent(new ComponentName(QAToolkitBridge.QA_TOOLKIT_PACKAGE_NAME, QA_TOOLKIT_FILE_PROVIDER_ACTIVITY));
    intent.putExtra(INTENT_DATA_KEY_INTERNAL_GAME_ID, s_game_id);
    intent.putExtra(INTENT_DATA_KEY_FILE_NAME, file_name);
    activity.startActivityForResult(intent, INTENT_REQUEST_CODE);
  }

  /**
   * A null or empty string is rejected here; otherwise the text is encoded with the platform
   * default charset.
   */
  public static void create_file(String file_name, String file_contents)
  {
    if(TextUtils.isEmpty(file_contents))
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: create_file: No data provided.");
      return;
    }

    create_file(file_name, file_contents.getBytes());
  }

  public static void create_file(String file_name, byte[] file_contents)
  {
    if(file_contents == null || file_contents.length <= 0)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: create_file: No data provided.");
      return;
    }

    Activity activity = QAToolkitBridge.get_activity();

    // Stored before the request is sent; a second create for the same name before the reply
    // replaces the waiting bytes.
    s_pending_create_files.put(file_name, file_contents);

    Intent intent = new Intent();
    intent.setAction(INTENT_ACTION_CREATE_FILE);
    intent.setComponent(new ComponentName(QAToolkitBridge.QA_TOOLKIT_PACKAGE_NAME, QA_TOOLKIT_FILE_PROVIDER_ACTIVITY));
    intent.putExtra(INTENT_DATA_KEY_INTERNAL_GAME_ID, s_game_id);
    intent.putExtra(INTENT_DATA_KEY_FILE_NAME, file_name);
    activity.startActivityForResult(intent, INTENT_REQUEST_CODE);
  }

  public static void delete_file(String file_name)
  {
    Activity activity = QAToolkitBridge.get_activity();
    Intent intent = new Intent();
    intent.setAction(INTENT_ACTION_DELETE_FILE);
    intent.setComponent(new ComponentName(QAToolkitBridge.QA_TOOLKIT_PACKAGE_NAME, QA_TOOLKIT_FILE_PROVIDER_ACTIVITY));
    intent.putExtra(INTENT_DATA_KEY_INTERNAL_GAME_ID, s_game_id);
    intent.putExtra(INTENT_DATA_KEY_FILE_NAME, file_name);
    activity.startActivityForResult(intent, INTENT_REQUEST_CODE);
  }

  /**
   * Must be forwarded from the host activity. Replies with other request codes, non-OK results, or
   * no ClipData are ignored. A GET_FILE reply is handled as a GET_ALL_FILES reply is.
   */
  public static void onActivityResult(int request_code, int result_code, Intent data)
  {
    if(request_code != INTENT_REQUEST_CODE)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "QAToolkitFileHandler: onActivityResult: Intent request_code does not match: " + request_code);
      return;
    }

    if(result_code != Activity.RESULT_OK)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.WARNING, "QAToolkitFileHandler: onActivityResult: Unexpected intent result: " + result_code);
      return;
    }

    if(data == null)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: onActivityResult: No data provided in response.");
      return;
    }

    ClipData response_data = data.getClipData();
    if(response_data == null)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: onActivityResult: No ClipData provided in response.");
      return;
    }

    // Dispatch uses the action on the returned intent, not the request, so the toolkit must echo
    // the action it was sent.
    String action = data.getAction();

    if(TextUtils.isEmpty(action))
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: onActivityResult: Unknown intent action received.");
    }
    else if(action.equals(INTENT_ACTION_GET_ALL_FILES) || action.equals(INTENT_ACTION_GET_FILE))
    {
      parse_loaded_files(response_data);
    }
    else if(action.equals(INTENT_ACTION_CREATE_FILE))
    {
      handle_created_file(response_data);
    }
    else if(action.equals(INTENT_ACTION_DELETE_FILE))
    {
      handle_deleted_files(response_data);
    }
    else
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: onActivityResult: Unknown intent action received: " + action);
    }
  }

  /**
   * Any failure is logged and gives an empty string, so callers can't tell an empty file from one
   * that could not be read. Bytes are decoded with the platform default charset.
   */
  public static String read_file(String file_name)
  {
    String file_contents = "";
    try
    {
      Uri file_uri = s_permitted_files.get(file_name);
      ContentResolver content_resolver = QAToolkitBridge.get_activity().getContentResolver();
      try(InputStream input_stream = content_resolver.openInputStream(file_uri))
      {
        file_contents = new String(read_all(input_stream));
      }
    }
    catch(Exception e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: read_file: Exception reading file: " + e.getMessage());
    }

    return file_contents;
  }

  /**
   * Reads to the end of the stream, since available() and one read may give only part of it.
   */
  private static byte[] read_all(InputStream input_stream) throws IOException
  {
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while((read = input_stream.read(buffer)) != -1)
    {
      contents.write(buffer, 0, read);
    }
    return contents.toByteArray();
  }

  /**
   * Like read_file, returns an empty array on any failure.
   */
  public static byte[] read_file_as_bytes(String file_name)
  {
    byte[] buffer = new byte[]{};
    try
    {
      Uri file_uri = s_permitted_files.get(file_name);
      ContentResolver content_resolver = QAToolkitBridge.get_activity().getContentResolver();
      try(InputStream input_stream = content_resolver.openInputStream(file_uri))
      {
        buffer = read_all(input_stream);
      }
    }
    catch(Exception e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: read_file_as_bytes: Exception reading file: " + e.getMessage());
      buffer = new byte[]{};
    }

    return buffer;
  }

  /**
   * The array is sized to the reply's item count. An item that throws leaves a null at its index,
   * so the callback may receive null entries. A path such as "/QAToolkit/save.dat" is registered
   * as "save.dat"; paths without the prefix are kept whole.
   */
  private static void parse_loaded_files(ClipData response_data)
  {
    String[] file_names = new String[response_data.getItemCount()];
    for(int i = response_data.getItemCount() - 1; i >= 0; i--)
    {
      try
      {
        Uri file_uri = response_data.getItemAt(i).getUri();
        String file_name = file_uri.getPath();

        if(file_name.startsWith(QATOOLKIT_PATH_PREFIX))
        {
          file_name = file_name.substring(QATOOLKIT_PATH_PREFIX_LENGTH);
        }

        s_permitted_files.put(file_name, file_uri);
        file_names[i] = file_name;
      }
      catch(Exception e)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: parse_loaded_files: Exception reading file: " + e.getMessage());
      }
    }

    // Called for GET_FILE replies too, with just the names in that reply.
    s_callback_object.files_loaded_callback(file_names);
  }

  /**
   * Only the first item of the reply is used.
   */
  private static void handle_created_file(ClipData response_data)
  {
    Uri created_file_uri;

    try
    {
      created_file_uri = response_data.getItemAt(0).getUri();

      String file_name = created_file_uri.getPath();

      if(file_name.startsWith(QATOOLKIT_PATH_PREFIX))
      {
        file_name = file_name.substring(QATOOLKIT_PATH_PREFIX_LENGTH);
      }

      // Registering the Uri before writing is what lets write_data_to_file write directly; without
      // it, that method would call create_file and send another create request.
      s_permitted_files.put(file_name, created_file_uri);

      // Write file contents into file
      String request_uri_file_name = created_file_uri.getLastPathSegment();
      // If no bytes are waiting under this name, the get returns null and write_data_to_file only
      // logs.
      byte[] file_contents = s_pending_create_files.get(request_uri_file_name);
      write_data_to_file(file_name, file_contents);
      s_pending_create_files.remove(request_uri_file_name);
    }
    catch(Exception e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: set_created_file_contents: Exception writing to file: " + e.getMessage());
    }
  }

  /**
   * Deleted files are no longer permitted, so a later write asks the toolkit to create them again.
   */
  private static void handle_deleted_files(ClipData response_data)
  {
    // Names are stripped of the prefix in the same way as on load, so they match the keys in
    // s_permitted_files.
    for(int i = 0; i < response_data.getItemCount(); i++)
    {
      String file_name = response_data.getItemAt(i).getUri().getPath();

      if(file_name.startsWith(QATOOLKIT_PATH_PREFIX))
      {
        file_name = file_name.substring(QATOOLKIT_PATH_PREFIX_LENGTH);
      }

      s_permitted_files.remove(file_name);
    }
  }

  /**
   * Rejects null or empty text, then encodes it with the platform default charset.
   */
  public static void write_data_to_file(String file_name, String file_contents)
  {
    if(TextUtils.isEmpty(file_contents))
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: write_data_to_file: No data provided.");
      return;
    }

    write_data_to_file(file_name, file_contents.getBytes());
  }

  public static void write_data_to_file(String file_name, byte[] file_contents)
  {
    if(file_contents == null || file_contents.length <= 0)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: write_data_to_file: No data provided.");
      return;
    }

    // A name not yet granted turns the write into a create request, so the data reaches the file
    // only after the toolkit replies.
    if(!s_permitted_files.containsKey(file_name))
    {
      create_file(file_name, file_contents);
      return;
    }

    try
    {
      Uri file_uri = s_permitted_files.get(file_name);
      ContentResolver content_resolver = QAToolkitBridge.get_activity().getContentResolver();
      try(OutputStream output_stream = content_resolver.openOutputStream(file_uri))
      {
        output_stream.write(file_contents);
      }
    }
    catch(Exception e)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "QAToolkitFileHandler: get_file_contents: Exception reading file: " + e.getMessage());
    }
  }
}
