/*
 * Gson-based converter that reads one value from a ResponseBody with the stored TypeAdapter. It
 * builds a character reader only when none is cached in the body's a field, and stores the new one
 * there. The body is closed once reading ends.
 */
package m.r.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import j.MediaType;
import j.ResponseBody;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

import k.BufferedSource;

import m.Converter;

public final class c<T> implements Converter {
    public final Gson a;
    public final TypeAdapter<T> b;

    public c(Gson gson, TypeAdapter<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        ResponseBody body = (ResponseBody) value;
        Gson gson = this.a;
        Reader reader = body.a;
        if (reader == null) {
            // Create the body's character reader once, using the declared charset or UTF-8
            BufferedSource source = body.c();
            MediaType contentType = body.b();
            Charset charset = j.i0.c.i;
            if (contentType != null) {
                // Charset.forName throws IllegalArgumentException subclasses for illegal or
                // unsupported names; those are swallowed so the default charset stays in use.
                try {
                    String charsetName = contentType.e;
                    if (charsetName != null) {
                        charset = Charset.forName(charsetName);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            reader = new ResponseBody.a(source, charset);
            body.a = reader;
        }
        JsonReader jsonReader = gson.newJsonReader(reader);
        try {
            return this.b.read(jsonReader);
        } finally {
            // Closing in finally releases the body even when read throws.
            body.close();
        }
    }
}
