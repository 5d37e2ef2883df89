/*
 * Stand-in server for the two services the game talks to, which can't be had here:
 * - /license stands in for the licence server: it always refuses, with a reason.
 * - /scores stands in for the online score service: it keeps the scores it is sent in memory, per
 *   game id, serves them back best first, and answers a submission with its rank. Submissions
 *   carry no name, so every entry gets the name "Player".
 * Start: java stubs/StandInServer.java [port]   (port 8123 by default, on this machine only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer
{
    private final Map<String, List<Integer>> tables = new HashMap<String, List<Integer>>();

    public static void main(String[] args)
        throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
    }

    /**
     * Starts the server on localhost; port 0 takes a free one. Returns the server to stop it.
     */
    public static HttpServer start(int port)
        throws IOException
    {
        final StandInServer stand = new StandInServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/license", exchange -> answer(exchange, "no\nThis build holds no licence.\n"));
        server.createContext("/scores", exchange -> answer(exchange, stand.scores(query(exchange))));
        server.start();
        return server;
    }

    private synchronized String scores(Map<String, String> query)
    {
        List<Integer> table = tables.get(query.get("game"));

        if (table == null)
        {
            table = new ArrayList<Integer>();
            tables.put(query.get("game"), table);
        }

        StringBuilder text = new StringBuilder();
        String score = query.get("score");

        if (score != null)
        {
            int value = Integer.parseInt(score);
            int rank = 0;

            while (rank < table.size() && table.get(rank) >= value)
            {
                rank++;
            }

            table.add(rank, value);
            return text.append("Score received\nYour score of ").append(value).append(" is ranked ")
                .append(rank + 1).append(".\n").toString();
        }

        for (int value : table)
        {
            text.append(value).append(" Player\n");
        }

        return text.toString();
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> values = new HashMap<String, String>();
        String query = exchange.getRequestURI().getQuery();

        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            int equals = pair.indexOf('=');

            values.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
        }

        return values;
    }

    private static void answer(HttpExchange exchange, String text)
        throws IOException
    {
        byte[] body = text.getBytes("UTF-8");

        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();

        out.write(body);
        out.close();
    }
}
