/*
 * Jackson deserializer that turns a JSON array of button objects into a List of Button subclasses.
 * parseButtons reads the whole value as a tree and walks its elements in order. For each element
 * it reads data.type, turns the element back into a JSON string, and maps it with a new
 * ObjectMapper to UrlButton, FbLikeButton, PhoneButton or plain Button.
 */
package com.galtelix.roar.model.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtelix.roar.model.roar.Button;
import com.galtelix.roar.model.roar.FbLikeButton;
import com.galtelix.roar.model.roar.PhoneButton;
import com.galtelix.roar.model.roar.UrlButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ButtonListDeserializer extends JsonDeserializer {

    private static final String TAG = "a";

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return parseButtons(jp,ctxt);
    }


    public List<Button> parseButtons(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        // The parser's codec builds the tree; an empty array yields an empty list.
        ObjectCodec objectCodec = jp.getCodec();

        JsonNode node = objectCodec.readTree(jp);
        Iterator<JsonNode> iterator = node.elements();

        List<Button> buttonsList = new ArrayList<>();
        // A default ObjectMapper, so settings of the parser's own codec do not reach the
        // per-button mapping.
        ObjectMapper mapper = new ObjectMapper();

        Button tempButton = null;
        while (iterator.hasNext()) {

            JsonNode json = iterator.next();

            // Every element needs data.type: if data or type is absent, get returns null and this
            // line throws NullPointerException.
            String type = json.get("data").get("type").asText();
            String buttonJSON = json.toString();

            // The button subclass is chosen by data.type
            switch (type) {

                case "url":

                    tempButton = mapper.readValue(buttonJSON, UrlButton.class);
                    break;

                case "like":

                    tempButton = mapper.readValue(buttonJSON, FbLikeButton.class);
                    break;

                case "phone":

                    tempButton = mapper.readValue(buttonJSON, PhoneButton.class);
                    break;

                // Any other type, for example "video", still becomes a plain Button.
                default:
                    tempButton = mapper.readValue(buttonJSON, Button.class);

            }

            buttonsList.add(tempButton);
        }
        return buttonsList;
    }
}
