/*
 * Turns a sign number and an optional plate code into a PNG image read from the classpath folder
 * signs/ and returned as a base64 data URI, or into a plain error text when the numbers are
 * rejected or the file is missing. The constructor fills a static id-to-name table from
 * signsTable.json once; every instance shares it and getSignsTable exposes it. Image generation
 * itself never reads that table.
 */
package ru.renrafen.proxyboss.emulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.FileCopyUtils;

import ru.renrafen.utils.DMUtils;

public class ZpiPack {

    private static final Logger log = LoggerFactory.getLogger(ZpiPack.class);
    private final static Map<Integer, String> SIGNS_TABLE = new HashMap<>();

    public ZpiPack() throws IOException {
        // Only a construction that finds the table empty reads the JSON, so later instances reuse
        // the static map already filled.
        if (SIGNS_TABLE.isEmpty()) {
            final ResourceLoader resourceLoader = new DefaultResourceLoader();
            final Resource resource = resourceLoader.getResource("classpath:signsTable.json");
            final Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8);
            String content = FileCopyUtils.copyToString(reader);
            // Strips the U+FEFF byte-order mark so that a file saved with a BOM still parses as a
            // JSON array.
            content = content.replace("\uFEFF", "");
            JSONArray array = new JSONArray(content);
            for (Object obj : array) {
                JSONObject jo = (JSONObject) obj;
                // optInt yields 0 for a missing or non-numeric field, so all such entries land on
                // key 0 and the last one read wins.
                final int id = jo.optInt("signPlateNumbers");
                final String txt = jo.optString("signPlateName");
                SIGNS_TABLE.put(id, txt);
            }
            SIGNS_TABLE.put(484, "");
        }
    }

    /**
     * Draws a random pair and hands it to the two-argument overload, which does all validation and
     * resource loading.
     */
    public String generateImage() throws IOException {
        final Random random = new Random();

        final int messageId = random.nextInt(11) + 1;    // число 1-11 - идентификатор знака
        final int messageExtraId = random.nextInt(473) + 12;  // число в диапазоне 12 - 484 содержит код знака в специальной таблице

        return generateImage(messageId, messageExtraId);
    }

    public String generateImage(int messageId, int messageExtraId) throws IOException {
        // Accepts sign 1-11 or 17-19, and an extra id of -1 means no plate, otherwise 12..484. For
        // example, (3, -1) loads signs/sign3.png, (3, 100) loads signs/sign3_100.png, (3, 5)
        // returns the plate error text and (12, -1) returns the sign error text.
        if (messageId > 0 && messageId <= 11 || messageId >= 17 && messageId <= 19) {
            if (messageExtraId != -1 && (messageExtraId <= 11 ||
                    messageExtraId > 484)) {
                return "Неверный идентификатор таблички: " + messageExtraId;
            }
            String fn = messageExtraId == -1 ?
                    "sign" + messageId + ".png" : "sign" + messageId + "_" + messageExtraId + ".png";
            InputStream stream = getClass().getClassLoader().getResourceAsStream("signs/" + fn);
            // A missing image file is reported as an error string rather than an exception, so
            // callers must tell text from a data URI themselves.
            if (stream == null) {
                return "Ошибка генерации png изображения";
            }
            String base64Img = "data:image/png;base64," + DMUtils.toBase64(stream.readAllBytes());
            stream.close();
            return base64Img;
        }
        return "Неверный идентификатор знака: " + messageId;
    }

    /**
     * Returns the static map itself, so a caller's changes are seen by every instance.
     */
    public static Map<Integer, String> getSignsTable() {
        return SIGNS_TABLE;
    }
}
