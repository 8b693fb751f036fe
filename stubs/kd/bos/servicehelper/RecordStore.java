/*
 * Stand-in for the host platform's database: one list of records per entity number, read from a
 * JSON data file ({"entity": [record, ...]}) and written back to it on every save. In a record a
 * nested object is a referenced record and an array of objects an entry collection. Loads answer
 * copies, so nothing here changes until a save; a record saved without an id gets a new one.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

public class RecordStore {

    private static Path file;

    private static JSONObject data;

    public static synchronized void open(Path dataFile) throws IOException {
        file = dataFile;
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static synchronized List<DynamicObject> records(String entity) {
        return rows(entity).stream().map(row -> DynamicObject.fromMap(entity, (Map<?, ?>) row)).collect(Collectors.toList());
    }

    public static synchronized void save(DynamicObject record) {
        JSONArray rows = rows(record.getDynamicObjectType().getName());
        if (record.getLong("id") == 0L) {
            record.set("id", rows.stream().mapToLong(RecordStore::idOf).max().orElse(0L) + 1);
        }
        int at = 0;
        while (at < rows.size() && idOf(rows.get(at)) != record.getLong("id")) {
            at++;
        }
        if (at < rows.size()) {
            rows.set(at, record.toMap());
        } else {
            rows.add(record.toMap());
        }
        try {
            Files.write(file, JSON.toJSONString(data, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONArray rows(String entity) {
        if (!data.containsKey(entity)) {
            data.put(entity, new JSONArray());
        }
        return data.getJSONArray(entity);
    }

    private static long idOf(Object row) {
        Object id = ((Map<?, ?>) row).get("id");
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }
}
