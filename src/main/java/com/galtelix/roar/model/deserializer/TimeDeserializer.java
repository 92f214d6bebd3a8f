/*
 * Jackson deserializer that turns an RFC 3339 text timestamp into epoch milliseconds as a Long,
 * using android.text.format.Time set to UTC.
 */
package com.galtelix.roar.model.deserializer;

import android.text.format.Time;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class TimeDeserializer extends JsonDeserializer {

    private static final String TAG = "d";

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return parseTime(jp,ctxt);
    }


    public Long parseTime(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        String dateTime = jp.getText();

        // A timestamp with an offset, such as one ending in +02:00, is converted to UTC by
        // parse3339; malformed text throws TimeFormatException.
        Time time = new Time("UTC");

        // Parses an RFC 3339 timestamp
        time.parse3339(dateTime);

        return time.toMillis(false);

    }


}
