/*
 * Jackson deserializer that returns the negated float of a numeric JSON token, so 3.5 gives -3.5f
 * and -2 gives 2.0f.
 */
package com.galtelix.roar.model.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class NegatedFloatDeserializer extends JsonDeserializer {

    private static final String TAG = "b";

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return parseNegatedFloat(jp,ctxt);
    }

    public Float parseNegatedFloat(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        // getFloatValue needs a numeric token; a quoted number such as "3.5" makes Jackson throw
        // instead of converting.
        Float val = jp.getFloatValue();

        // The stored value has the opposite sign
        return val * -1f;

    }
}
