/*
 * HTTP client for the phone-typing service. start posts a label, a masked flag and optional field
 * descriptions, and returns the session code and url. poll later fetches the text stored under
 * that code. Every request goes through open, which adds the install-id Authorization header and
 * timeouts, and is disconnected in a finally block. Checked I/O and parse errors leave both public
 * methods unchanged, through sneakyThrow, without being declared.
 */
package com.selnovan.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;

import unnamed.CollectionSupport;
import unnamed.Encodings;
import unnamed.FunctionLambda;
import unnamed.InputStreams;
import unnamed.JsonCodec;
import unnamed.JsonCodecFactory;
import unnamed.JsonCodecSettings;
import unnamed.JsonNullNode;
import unnamed.JsonObjectNode;
import unnamed.JsonPrimitiveNode;
import unnamed.JsonValues;
import unnamed.LangSupport;
import unnamed.StringOps;
import unnamed.UnitValue;

public final class PhoneTyping {
    private final JsonCodec json;
    private final String installId;
    private final String root;

    public PhoneTyping(String baseUrl, String installId) {
        this.installId = installId;
        this.root = StringOps.trimEnd(StringOps.trim(baseUrl).toString(), '/');
        this.json = JsonCodecFactory.create(new FunctionLambda((byte) 21));
    }

    public static CharSequence jsonOfField(PhoneField field) {
        return fieldToJson(field);
    }

    /**
     * Public entry to applyJsonSettings for code that configures the codec.
     */
    public static UnitValue configureJson(JsonCodecSettings settings) {
        return applyJsonSettings(settings);
    }

    private static UnitValue applyJsonSettings(JsonCodecSettings settings) {
        // Lets responses carry keys this client does not read, and accepts non-strict JSON syntax.
        settings.ignoreUnknownKeys = true;
        settings.isLenient = true;
        return UnitValue.INSTANCE;
    }

    /**
     * Only configures the request and does not connect yet. The connect timeout is 15 s and the
     * read timeout is 20 s, and the server sees the install id as "Install <id>".
     */
    private final HttpURLConnection open(String path, String method) throws IOException {
        URLConnection c = URI.create(this.root + path).toURL().openConnection();
        HttpURLConnection conn = (HttpURLConnection) c;
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Authorization", "Install " + this.installId);
        conn.setRequestProperty("User-Agent", "Corvane/1.0");
        return conn;
    }

    public final PhoneSession start(String label, boolean masked, List<PhoneField> fields) {
        try {
            HttpURLConnection conn = open("/v1/type/new", "POST");
            try {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // The "fields" key is left out entirely when the list is null or empty, so the
                // body then has only label and secret.
                String fieldsJson = fields != null && !fields.isEmpty()
                        ? ",\"fields\":[" + CollectionSupport.joinToString(fields, ",", null, null, new FunctionLambda((byte) 22), 30) + "]"
                        : "";
                OutputStream out = conn.getOutputStream();
                try {
                    // The label is cut to its first 60 characters and JSON-escaped through
                    // primitiveOf, while masked is written as a bare true or false. A typical body
                    // is {"label":"Wi-Fi","secret":true,"fields":[{...}]}.
                    byte[] bytes = ("{\"label\":" + JsonValues.primitiveOf(StringOps.take(60, label)) + ",\"secret\":" + masked + fieldsJson + "}").getBytes(Encodings.DEFAULT);
                    out.write(bytes);
                } catch (Throwable e) {
                    // Closes the stream with the write failure attached, then rethrows, so the
                    // connection is still disconnected by the outer finally.
                    LangSupport.closeFinally(out, e);
                    throw e;
                }
                out.close();
                // Reading the status sends the request. 429 and 403 get their own user-facing
                // messages, and any other status outside 200–299 gets a generic message.
                int status = conn.getResponseCode();
                if (status == 429) {
                    throw new IOException("Too many phone codes just now. Wait a few minutes.");
                }
                if (status == 403) {
                    throw new IOException("The Corvane server does not allow this TV to use the phone.");
                }
                if (200 > status || status >= 300) {
                    throw new IOException("The Corvane server answered HTTP " + status + ".");
                }
                JsonCodec json = this.json;
                InputStream in = conn.getInputStream();
                byte[] body;
                try {
                    body = InputStreams.readBytes(in);
                } catch (Throwable e) {
                    LangSupport.closeFinally(in, e);
                    throw e;
                }
                in.close();
                // A top-level value that is not a JSON object fails this cast; the error is
                // rethrown as-is by the catch at the end.
                JsonObjectNode response = (JsonObjectNode) json.parse(new String(body, Encodings.DEFAULT));
                Object okValue = response.get("ok");
                JsonPrimitiveNode okPrimitive = okValue instanceof JsonPrimitiveNode ? (JsonPrimitiveNode) okValue : null;
                // ok is true only when "ok" is a primitive whose boolean value is true. A missing
                // key, an object, or a non-boolean value all count as false.
                boolean ok = okPrimitive != null ? LangSupport.areEqual(JsonValues.booleanOrNull(okPrimitive), Boolean.TRUE) : false;
                Object codeValue = response.get("code");
                JsonPrimitiveNode codePrimitive = codeValue instanceof JsonPrimitiveNode ? (JsonPrimitiveNode) codeValue : null;
                // A JSON null is treated the same as a missing key.
                String code = codePrimitive != null && !(codePrimitive instanceof JsonNullNode) ? codePrimitive.content() : null;
                Object urlValue = response.get("url");
                JsonPrimitiveNode urlPrimitive = urlValue instanceof JsonPrimitiveNode ? (JsonPrimitiveNode) urlValue : null;
                String url = urlPrimitive != null && !(urlPrimitive instanceof JsonNullNode) ? urlPrimitive.content() : null;
                // The session needs all three: ok true, plus a non-null code and url.
                if (!ok || code == null || url == null) {
                    throw new IOException("The Corvane server gave an unexpected answer.");
                }
                PhoneSession session = new PhoneSession(code, url);
                return session;
            } finally {
                // Runs on both success and failure, so no connection is left open.
                conn.disconnect();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null when the answer has no "text" or has it as JSON null or a non-primitive. Unlike
     * start, only exactly 200 counts as success here.
     */
    public final String poll(String code) {
        try {
            // The code is appended to the path as given, without URL encoding.
            HttpURLConnection conn = open("/v1/type/".concat(code), "GET");
            try {
                int status = conn.getResponseCode();
                // 404 is reported as an expired code so the user knows to ask for a new one.
                if (status == 404) {
                    throw new IOException("The phone code expired. Press the phone button again.");
                }
                if (status != 200) {
                    throw new IOException("The Corvane server answered HTTP " + status + ".");
                }
                JsonCodec json = this.json;
                InputStream in = conn.getInputStream();
                byte[] body;
                try {
                    body = InputStreams.readBytes(in);
                } catch (Throwable e) {
                    LangSupport.closeFinally(in, e);
                    throw e;
                }
                in.close();
                JsonObjectNode response = (JsonObjectNode) json.parse(new String(body, Encodings.DEFAULT));
                Object textValue = response.get("text");
                JsonPrimitiveNode textPrimitive = textValue instanceof JsonPrimitiveNode ? (JsonPrimitiveNode) textValue : null;
                String text = null;
                if (textPrimitive != null && !(textPrimitive instanceof JsonNullNode)) {
                    text = textPrimitive.content();
                }
                return text;
            } finally {
                conn.disconnect();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static CharSequence fieldToJson(PhoneField f) {
        // The id and the label, cut to 60 characters, are JSON-escaped, and secret is emitted as a
        // bare boolean. For example, {"id":"pw","label":"Password","secret":true}.
        JsonPrimitiveNode jsonPrimitive = JsonValues.primitiveOf(f.getId());
        JsonPrimitiveNode jsonPrimitive2 = JsonValues.primitiveOf(StringOps.take(60, f.getLabel()));
        return "{\"id\":" + jsonPrimitive + ",\"label\":" + jsonPrimitive2 + ",\"secret\":" + f.getSecret() + "}";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)" so the compiler sees the method end.
        throw (T) thrown;
    }
}
