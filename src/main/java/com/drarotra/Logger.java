package com.drarotra;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

public class Logger
{
    public static final String DEFAULT_SYSTEM_IDENTIFIER = "Default";
    public static final String CORE_TECH_SYSTEM_IDENTIFIER = "CoreTech";
    public static final String SYSTEM_IDENTIFIER = CORE_TECH_SYSTEM_IDENTIFIER + ".DebugManager";

    public static final String MESSAGE_TAG = "DraroTra";

    /**
     * Longer messages are split into chunks of at most this many characters of message text.
     */
    private static final int LOGCAT_MESSAGE_LIMIT = 4000;

    private static LOG_LEVEL s_log_level = LOG_LEVEL.ERROR;
    private static LOG_LEVEL[] s_logging_levels = LOG_LEVEL.values();

    private static HashSet<String> s_disabled_systems = new HashSet<String>();

    /**
     * Updates the logging level.
     * Anything at and above the set level will be logged
     * @param level - the new level to log at => 0 = Verbose and above, 1 = Debug and above, 2 = Warning and above, 3 = Error, 4 = None
     */
    public static void set_log_level(int level)
    {
        // Out-of-range values are ignored and the current level is kept; 4 (NONE) silences log_msg
        // but not log_raw.
        if(level > -1 && level < s_logging_levels.length)
        {
            LOG_LEVEL new_level = s_logging_levels[level];

            // only do anything if the log level changes
            if(new_level != s_log_level)
            {
                Log.i(MESSAGE_TAG, "Replacing Native Logger level:"
                        + s_log_level.toString() + " with " + new_level.toString());
                s_log_level = new_level;
            }
        }
    }

    public static void log_msg(int level, String msg)
    {
        log_msg(level, DEFAULT_SYSTEM_IDENTIFIER, msg);
    }

    /**
     * Logs a message at the specified level, prefixed with the level and system
     * @param level - the level of this message
     * @param msg - the message
     * @param system_id - the system used to generate the message
     */
    public static void log_msg(int level, String system_id, String msg)
    {
        // Drops messages from systems that match a disabled pattern, and any level outside 0..4.
        if (level > -1 && level < s_logging_levels.length
                && is_system_enabled(system_id))
        {

            LOG_LEVEL msg_level = s_logging_levels[level];
            // With level DEBUG, WARNING and ERROR messages pass but VERBOSE does not; NONE never
            // prints either way.
            if (s_log_level.getValue() <= msg_level.getValue() && s_log_level != LOG_LEVEL.NONE
                    && msg_level != LOG_LEVEL.NONE)
            {
                String formatted_message;
                if(system_id.equals(DEFAULT_SYSTEM_IDENTIFIER))
                {
                    formatted_message = msg_level.toString() + ": " + msg;
                }
                else
                {
                    formatted_message = msg_level.toString() + ": " + system_id + ": " + msg;
                }
                process_log_msg(msg_level, formatted_message, MESSAGE_TAG);
            }
        }
    }

    /**
     * Enables the set of systems within the provided array. This also removes those entries from
     * the disabled systems.
     * @param systems_to_enable the array of systems to enable
     */
    public static void enable_system_logging(String[] systems_to_enable)
    {
        // A null or empty array re-enables every system. The removal matches exact strings, so a
        // wildcard pattern must be passed exactly as it was disabled.
        if(systems_to_enable == null || systems_to_enable.length == 0)
        {
            s_disabled_systems.clear();
        }
        else
        {
            s_disabled_systems.removeAll(Arrays.asList(systems_to_enable));
        }
    }

    /**
     * Disables the set of systems within the provided array
     * @param systems_to_disable the array of systems to disable
     */
    public static void disable_system_logging(String[] systems_to_disable)
    {
        // Throws on a null array, unlike enable_system_logging.
        s_disabled_systems.addAll(Arrays.asList(systems_to_disable));
    }

    /**
     * Determines if the provided system is enabled
     * @param system_id the system to test
     * @return if the system is enabled
     */
    private static boolean is_system_enabled(String system_id)
    {
        for(String disabled_system : s_disabled_systems)
        {
            if(system_string_comparison(disabled_system, system_id))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Does advanced string matching
     * @param disabled_system the string to test against including wild cards
     * @param system_id the system to check
     * @return if the system passes the check
     */
    private static boolean system_string_comparison(String disabled_system, String system_id)
    {
        boolean has_start_wild_card = disabled_system.startsWith("*");
        boolean has_end_wild_card = disabled_system.endsWith("*");

        String trimmed_system = StringUtils.trim(disabled_system, "*");

        if(has_start_wild_card && has_end_wild_card)
        {
            return system_id.contains(trimmed_system);
        }
        else if(has_start_wild_card)
        {
            return system_id.endsWith(trimmed_system);
        }
        else if(has_end_wild_card)
        {
            return system_id.startsWith(trimmed_system);
        }

        return disabled_system.equals(system_id);
    }

    public static void log(LOG_LEVEL level, String msg)
    {
        log_msg(level.getValue(), msg);
    }

    /**
     * Logs the message with verbose style.
     *
     * @param msg - the message
     */
    public static void log_raw(String msg)
    {
        log_raw(LOG_LEVEL.VERBOSE.getValue(), msg, null);
    }

    public static void log_raw(String msg, String tag)
    {
        log_raw(LOG_LEVEL.VERBOSE.getValue(), msg, tag);
    }

    /**
     * Logs the message at the specified level, regardless of the current logging level
     *
     * @param level - the level to log this message at
     * @param msg - the message
     * @param tag - the tag to use, or the default tag if empty
     */
    public static void log_raw(int level, String msg, String tag)
    {
        if (level <= -1 || level >= s_logging_levels.length) {
            level = LOG_LEVEL.VERBOSE.getValue();
        }

        LOG_LEVEL msg_level = s_logging_levels[level];
        process_log_msg(msg_level, msg, TextUtils.isEmpty(tag) ? MESSAGE_TAG : tag);
    }

    /**
     * Performs the logic to process a logging message. This does the necessary splitting of the
     * message into a chunk sequence to handle Logcat's message character length limitation.
     * @param level the logging level
     * @param line the message to log
     * @param tag the tag to use for the logging
     */
    private static void process_log_msg(LOG_LEVEL level, String line, String tag)
    {
        // check if the message needs to be chunked.
        if(line.length() > LOGCAT_MESSAGE_LIMIT)
        {
            int chunk_prefix_size = 20;
            int chunk_length = LOGCAT_MESSAGE_LIMIT + chunk_prefix_size;
            // reserve extra space for the chunk prefix
            StringBuilder chunk_builder = new StringBuilder(chunk_length);
            // Rounds up, so 8000 characters give chunks 1/2 and 2/2 with 4000 characters each.
            int chunk_num = (line.length() + LOGCAT_MESSAGE_LIMIT - 1) / LOGCAT_MESSAGE_LIMIT;
            int start = 0;
            for(int index = 0; index < chunk_num; index++, start += LOGCAT_MESSAGE_LIMIT)
            {
                int end = start + LOGCAT_MESSAGE_LIMIT;
                chunk_builder.append("[Message " + (index + 1) + "/" + chunk_num + "]: ");
                if(end < line.length())
                {
                    chunk_builder.append(line.substring(start, end));
                }
                else
                {
                    chunk_builder.append(line.substring(start));
                }
                log_internal(level, chunk_builder.toString(), tag);
                // empties the builder to reuse the allocated memory
                chunk_builder.setLength(0);
            }
        }
        else
        {
            log_internal(level, line, tag);
        }
    }

    /**
     * Performs the actual logging.
     * @param level the logging level
     * @param line the message to log
     * @param tag the tag to use for the logging
     */
    private static void log_internal(LOG_LEVEL level, String line, String tag)
    {
        switch (level)
        {
            case VERBOSE:
                Log.v(tag, line);
                break;
            case DEBUG:
                Log.d(tag, line);
                break;
            case WARNING:
                Log.w(tag, line);
                break;
            case ERROR:
                Log.e(tag, line);
                break;
            // NONE reaches here and prints nothing.
            default:
                break;
        }
    }

    /**
     * Ordinals match the values, which lets integer levels index values().
     */
    public enum LOG_LEVEL
    {
        VERBOSE(0),
        DEBUG(1),
        WARNING(2),
        ERROR(3),
        NONE(4);

        private int level = 0;

        LOG_LEVEL(int level) {
            this.level = level;
        }

        public int getValue() {
            return level;
        }
    }

}
