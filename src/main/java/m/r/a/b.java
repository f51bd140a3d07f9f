/*
 * Gson-based converter that turns a value into JSON bytes. convert writes the value with the
 * stored TypeAdapter through a JsonWriter onto an in-memory Buffer, encoding as UTF-8. It then
 * pairs the buffer's bytes with the static application/json media type in a new a0.
 */
package m.r.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import j.MediaType;
import j.a0;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import k.Buffer;
import k.e_2;

import m.Converter;

import okio.ByteString;

public final class b<T> implements Converter {
    public static final MediaType a = MediaType.b("application/json; charset=UTF-8");
    public static final Charset b = Charset.forName("UTF-8");
    public final Gson c;
    public final TypeAdapter<T> d;

    public b(Gson gson, TypeAdapter<T> adapter) {
        this.c = gson;
        this.d = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        Buffer buffer = new Buffer();
        Writer writer = new OutputStreamWriter(new e_2(buffer), b);
        JsonWriter jsonWriter = this.c.newJsonWriter(writer);
        this.d.write(jsonWriter, (T) value);
        // Closing the JsonWriter also closes and flushes the OutputStreamWriter; reading the
        // buffer earlier could miss characters still held in the writer.
        jsonWriter.close();
        MediaType mediaType = a;
        ByteString content = buffer.B();
        return new a0(mediaType, content);
    }
}
