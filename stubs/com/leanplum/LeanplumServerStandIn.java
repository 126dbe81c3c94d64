// Stand-in for the Leanplum API server, which can't be had here: a small HTTP server on 127.0.0.1,
// on a port of its own choosing, that answers each API call of a batch with success and keeps the
// calls it received. It holds the variable values it is given (set_variables, standing in for the
// dashboard) and answers each start and getVars call with them as "vars". The product never names
// it: a test or the start example points the SDK at it with
// Leanplum.setApiConnectionSettings(get_host(), "api", false).
package com.leanplum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeanplumServerStandIn
{
    private final HttpServer m_server;
    private final List<JSONObject> m_received_calls = Collections.synchronizedList(new ArrayList<JSONObject>());
    private volatile JSONObject m_variables;

    public LeanplumServerStandIn() throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public String get_host()
    {
        return "127.0.0.1:" + m_server.getAddress().getPort();
    }

    /**
     * Every API call received so far, oldest first, each with its "action" and arguments.
     */
    public List<JSONObject> get_received_calls()
    {
        synchronized (m_received_calls)
        {
            return new ArrayList<JSONObject>(m_received_calls);
        }
    }

    /**
     * The variable values, by name, that the dashboard holds; null for none.
     */
    public void set_variables(JSONObject variables)
    {
        m_variables = variables;
    }

    public void stop()
    {
        m_server.stop(0);
    }

    /**
     * A batch ("multi") carries its calls as the JSON form field "data"; any other request is one
     * call made of its form fields.
     */
    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = parse_form((query == null ? "" : query) + "&" + body);

            JSONArray calls = new JSONArray();
            if (fields.containsKey("data"))
            {
                calls = new JSONObject(fields.get("data")).getJSONArray("data");
            }
            else
            {
                calls.put(new JSONObject(fields));
            }

            JSONArray responses = new JSONArray();
            for (int i = 0; i < calls.length(); i++)
            {
                JSONObject call = calls.getJSONObject(i);
                m_received_calls.add(call);
                JSONObject response = new JSONObject().put("success", true);
                if (call.has("reqId"))
                {
                    response.put("reqId", call.get("reqId"));
                }
                String action = call.optString("action");
                JSONObject variables = m_variables;
                if (variables != null && (action.equals("start") || action.equals("getVars")))
                {
                    response.put("vars", variables);
                }
                responses.put(response);
            }
            reply(exchange, 200, new JSONObject().put("response", responses).toString());
        }
        catch (Exception e)
        {
            reply(exchange, 400, String.valueOf(e));
        }
    }

    private static Map<String, String> parse_form(String form) throws IOException
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&"))
        {
            int split = pair.indexOf('=');
            if (split > 0)
            {
                fields.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
