/*
 * Jackson deserializer that reads a float from the current token's text, so both 2.5 and the
 * string "2.5" give 2.5f.
 */
package com.galtelix.roar.model.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class FloatDeserializer extends JsonDeserializer {

    private static final String TAG = "c";

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return parseFloat(jp,ctxt);
    }

    public Float parseFloat(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        // Text that is not a float, such as "abc", throws NumberFormatException rather than a
        // Jackson exception.
        return Float.parseFloat(jp.getText());


    }
}
