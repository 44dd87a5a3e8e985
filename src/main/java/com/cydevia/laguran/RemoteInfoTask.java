package com.cydevia.laguran;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener stats from its SHOUTcast server. It executes on the stream URL
 * and fetches /7.html from that URL's server, whose body is one line
 * "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE".
 *
 * <p>On success the listener gets onMetadata with the stats. On failure it first gets onError
 * with the stream URL and one of the ERROR_ codes (StreamMetadataListener switches on them), then
 * onMetadata({@link IcyMetadata#empty()}), so the track info still opens, without stats. A
 * cancelled task reports nothing.
 */
public class RemoteInfoTask extends TrackInfoTask<String, IcyMetadata> {

    /** The page was fetched but its body is not a 7.html status line. */
    static final int ERROR_PARSE = -1;
    /** The page could not be fetched (bad URL, no connection, timeout, read error). */
    static final int ERROR_IO = -2;
    /** The server answered with a status other than 200 OK. */
    static final int ERROR_HTTP = -3;

    /** A SHOUTcast server sends its status pages only to browsers; to others it sends the stream. */
    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Applied separately to connecting and to each read, so a slow server can hold the task longer
     * than 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    private static final String TAG = "RemoteInfoTask";

    /**
     * Receives the result of one fetch.
     */
    public interface Listener {
        void onMetadata(IcyMetadata metadata);

        /**
         * Called before onMetadata(IcyMetadata.empty()) when the stats could not be had.
         *
         * @param url the stream URL the task executed on. The activity keeps it (as
         *            lastBadStatusUrl) for ERROR_PARSE and ERROR_HTTP, and then shows that
         *            stream's info without fetching its page again; ERROR_IO may pass, so it
         *            is not kept
         * @param errorCode ERROR_PARSE, ERROR_IO or ERROR_HTTP
         */
        void onError(String url, int errorCode);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected IcyMetadata doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(streamUrl), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode connects and sends the request; a failure there lands in the
            // IOException handler.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            // errorCode is read only when the result is null, so a successful parse leaves it
            // unset.
            IcyMetadata metadata = parse(readBody(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_PARSE;
            }
            return metadata;
        } catch (IOException e) {
            // A malformed stream URL throws MalformedURLException, an IOException, so it also ends
            // here as ERROR_IO.
            Log.w(TAG, "Could not fetch the status page of " + streamUrl, e);
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early HTTP error return.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(IcyMetadata metadata) {
        if (metadata == null) {
            listener.onError(streamUrl, errorCode);
            metadata = IcyMetadata.empty();
        }
        listener.onMetadata(metadata);
    }

    /**
     * Parses a 7.html page: the tags are dropped and the remaining line is split at its first six
     * commas (the title, last, may hold commas itself). Returns null when the line has fewer than
     * seven fields or a number does not parse.
     */
    static IcyMetadata parse(String html) {
        // The limit of 7 keeps commas inside the title. Example: "<body>3,1,9,100,2,128,Song,
        // Live</body>" gives the numbers 3, 1, 9, 100, 2 and 128, and the title "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            // For instance, an error page without commas.
            return null;
        }
        try {
            return new IcyMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Always decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
