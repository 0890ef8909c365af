// Stand-in for the RichLinkPreview library (io.github.ponnamkarthik:richlinkpreview), which Maven Central
// does not serve. It fetches the page on a background thread, reads its title, description and image
// from the og: meta tags (falling back to <title> and meta name="description") and reports to the
// listener on the main thread.
package io.github.ponnamkarthik.richlinkpreview;

import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichPreview {
    private static final int MAX_BYTES = 512 * 1024;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Meta tags are picked out by regular expression, not parsed as HTML as the library does with
     * jsoup. So a <meta> inside a comment or script counts here too, and a '>' inside a quoted
     * attribute value cuts the tag short.
     */
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private static final Map<String, String> NAMED_ENTITIES = new HashMap<>();

    static {
        // Only these named entities are turned into characters. Any other, such as &eacute;, is
        // left as written, whereas jsoup decodes every named entity.
        String[] pairs = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ",
                "ndash", "\u2013", "mdash", "\u2014", "hellip", "\u2026", "laquo", "\u00ab", "raquo", "\u00bb"};
        for (int i = 0; i < pairs.length; i += 2) NAMED_ENTITIES.put(pairs[i], pairs[i + 1]);
    }

    private final ResponseListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RichPreview(ResponseListener listener) {
        this.listener = listener;
    }

    public void getPreview(final String url) {
        new Thread(() -> {
            try {
                final MetaData data = fetch(url);
                mainHandler.post(() -> listener.onData(data));
            } catch (final Exception e) {
                mainHandler.post(() -> listener.onError(e));
            }
        }).start();
    }

    private static MetaData fetch(String address) throws IOException {
        URL url = new URL(address);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    // Followed by hand, to cross between http and https and to know the page's final address.
                    url = new URL(url, location);
                    continue;
                }
                if (code >= 400) throw new IOException("HTTP " + code + " for " + url);
                byte[] body;
                try (InputStream in = connection.getInputStream()) {
                    body = readAtMost(in, MAX_BYTES);
                }
                return parse(decode(body, connection.getContentType()), url);
            } finally {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAtMost(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while (out.size() < limit && (read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static String decode(byte[] body, String contentType) {
        Charset charset = StandardCharsets.UTF_8;
        // Without a charset in the header, the page's own <meta charset> is looked at.
        String source = contentType != null && CHARSET.matcher(contentType).find() ? contentType
                : new String(body, 0, Math.min(body.length, 4096), StandardCharsets.ISO_8859_1);
        Matcher m = CHARSET.matcher(source);
        if (m.find()) {
            try {
                charset = Charset.forName(m.group(1));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new String(body, charset);
    }

    static MetaData parse(String html, URL pageUrl) {
        Map<String, String> meta = new HashMap<>();
        Matcher tags = META.matcher(html);
        while (tags.find()) {
            String key = null, content = null;
            Matcher a = ATTRIBUTE.matcher(tags.group());
            while (a.find()) {
                String name = a.group(1).toLowerCase(Locale.ROOT);
                String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                if (name.equals("property") || name.equals("name")) key = value.toLowerCase(Locale.ROOT);
                else if (name.equals("content")) content = value;
            }
            if (key != null && content != null && !meta.containsKey(key)) meta.put(key, text(content));
        }
        String title = meta.get("og:title");
        if (title == null || title.isEmpty()) {
            Matcher t = TITLE.matcher(html);
            title = t.find() ? text(t.group(1)) : "";
        }
        String description = meta.get("og:description");
        if (description == null || description.isEmpty()) description = meta.get("description");
        String image = meta.get("og:image");
        if (image != null && !image.isEmpty()) {
            try {
                image = new URL(pageUrl, image).toString();
            } catch (IOException ignored) {
            }
        }
        return new MetaData(title, description != null ? description : "", image != null ? image : "");
    }

    /** Drops tags, turns the common HTML entities into characters and squeezes whitespace. */
    private static String text(String html) {
        Matcher m = ENTITY.matcher(html.replaceAll("<[^>]*>", ""));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1), value;
            try {
                value = name.startsWith("#x") || name.startsWith("#X")
                        ? new String(Character.toChars(Integer.parseInt(name.substring(2), 16)))
                        : name.startsWith("#") ? new String(Character.toChars(Integer.parseInt(name.substring(1))))
                        : NAMED_ENTITIES.getOrDefault(name, m.group());
            } catch (IllegalArgumentException e) {
                value = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString().replaceAll("\\s+", " ").trim();
    }
}
